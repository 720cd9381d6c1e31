/*
 * Saves the udfp_unlock_effect_style system setting when eco mode starts, forces it to 100, and
 * watches it for user changes while eco mode lasts. On quit, the saved style is written back
 * unless the user changed it meanwhile. The saved value and the user flag are also stored with
 * putInt/putBool, so start() can resume after a restart. FingerprintRecognitionObserver shares the
 * package-private fields.
 */
package com.vivo.pem.eco;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.provider.Settings;

import com.vivo.pem.core.PemCore;

import org.xmlpull.v1.XmlPullParser;

import vivo.util.VLog;

public final class FingerprintRecognitionMonitor extends PemItem {
    /**
     * Never assigned, so getSlotIds returns null.
     */
    private int[] levels = null;

    // -10300 means no value has been saved on entering eco mode
    int currentValue = -10300;
    /**
     * Set by the observer and stored, so it survives a restart.
     */
    boolean userOperationDuringEco = false;
    /**
     * The last value the observer saw; the observer compares each new read against it.
     */
    int cachedAnimation = 100;
    boolean registered = false;
    private ContentObserver observer = new FingerprintRecognitionObserver(this, new Handler(EcoModeMonitor.getLooper()));
    /**
     * Returns 100 when the context is null or the setting is missing.
     */
    final int loadBaseData() {
        Context context = PemCore.appContext;
        int numAnimation = 100;
        if (context != null) {
            numAnimation = Settings.System.getInt(context.getContentResolver(), "udfp_unlock_effect_style", 100);
            if (PemCore.isAndroid9) {
                VLog.i("PEM_EMM", "numAnimation: " + numAnimation);
            }
        }
        return numAnimation;
    }

    private void loadParcelData() {
        try {
            if (!registered) {
                ContentResolver contentResolver = PemCore.appContext.getContentResolver();
                Uri uri = Settings.System.getUriFor("udfp_unlock_effect_style");
                contentResolver.registerContentObserver(uri, false, observer);
                // Read after onEnter's write of 100, so the monitor's own write is cached and not
                // taken as a user change.
                cachedAnimation = loadBaseData();
                if (PemCore.isAndroid9) {
                    VLog.i("PEM_EMM", "registerContentObserver, mCurFingerprintRecognitionAnimation = " + cachedAnimation);
                }
                // Set only after registration succeeds, so a failed attempt is retried on the next
                // call.
                registered = true;
            }
        } catch (Exception e) {
            if (PemCore.isAndroid9) {
                VLog.e("PEM_EMM", "registerContentObserver failed!", e);
            }
        }
    }

    private void resetStatus() {
        if (PemCore.isAndroid9) {
            VLog.i("PEM_EMM", "resetStatus.");
        }
        currentValue = -10300;
        putInt("udfp_unlock_effect_style", -10300);
        userOperationDuringEco = false;
        putBool("user_operation_udfpues_during_eco", false);
        cachedAnimation = 100;
        // Unregistering first keeps onQuit's restore write from being counted as a user change.
        unregisterObserver();
    }

    private void unregisterObserver() {
        try {
            if (registered) {
                PemCore.appContext.getContentResolver().unregisterContentObserver(observer);
                registered = false;
            }
        } catch (Exception e) {
            if (PemCore.isAndroid9) {
                VLog.e("PEM_EMM", "unregisterContentObserver failed!", e);
            }
        }
    }

    @Override
    public PemItem start() {
        if (!running) {
            return this;
        }
        currentValue = getInt("udfp_unlock_effect_style", -10300);
        userOperationDuringEco = getBool("user_operation_udfpues_during_eco", false);
        // Stored -10300 means nothing was saved, 100 means the style was already 100 so nothing is
        // watched, and any other value resumes watching.
        if (currentValue == -10300) {
            resetStatus();
        } else if (currentValue != 100) {
            loadParcelData();
        } else {
            unregisterObserver();
        }
        return this;
    }

    @Override
    public int[] getSlotIds() {
        return levels;
    }

    @Override
    public void onQuit() {
        if (!running) {
            return;
        }
        if (PemCore.isAndroid9) {
            VLog.i("PEM_EMM", "quit, mFingerprintRecognitionAnimation = "
                    + currentValue + ", mUserOperationDuringEco = " + userOperationDuringEco);
        }
        // resetStatus() clears currentValue, so keep the saved value first
        int savedValue = currentValue;
        // For example, with 3 saved and no user change, 3 is written back; if the user picked
        // another style during eco mode, that style is kept.
        if (savedValue != 100 && savedValue != -10300 && !userOperationDuringEco) {
            resetStatus();
            writeAnimationSetting(savedValue);
        } else {
            resetStatus();
        }
    }

    @Override
    public void onEnter() {
        if (!running) {
            return;
        }
        // A repeated enter keeps the saved original instead of storing the forced 100.
        if (currentValue != -10300) {
            return;
        }
        currentValue = loadBaseData();
        putInt("udfp_unlock_effect_style", currentValue);
        if (PemCore.isAndroid9) {
            VLog.i("PEM_EMM", "enter, mFingerprintRecognitionAnimation = " + currentValue);
        }
        if (currentValue != 100) {
            writeAnimationSetting(100);
            loadParcelData();
        } else {
            unregisterObserver();
        }
    }

    /**
     * Skipped when the context is null; any failure is logged only when PemCore.isAndroid9 is set.
     */
    private void writeAnimationSetting(int value) {
        try {
            if (PemCore.appContext != null) {
                Settings.System.putInt(PemCore.appContext.getContentResolver(), "udfp_unlock_effect_style", value);
            }
        } catch (Exception e) {
            if (PemCore.isAndroid9) {
                VLog.e("PEM_EMM", "Exception: " + e.toString());
            }
        }
    }

    @Override
    public void setArg(String name, String value) throws IllegalArgumentException {
    }

    @Override
    public void parseArgs(XmlPullParser xpp, boolean isOverride) throws IllegalArgumentException {
    }

    @Override
    public boolean onEvent(int paramInt1, int paramInt2, Object paramObject) {
        return true;
    }
}
