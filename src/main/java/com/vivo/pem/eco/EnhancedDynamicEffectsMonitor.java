/*
 * Saves the enhanced_dynamic_effects system setting when eco mode starts, forces it to 0, and
 * watches it so that a user change during eco mode can be detected. On quit, the saved value is
 * written back only if the user did not touch the setting. currentValue and the user flag are also
 * kept through putInt/putBool, so start() can resume watching after a restart in the middle of eco
 * mode. The package-private fields are shared with EnhancedDynamicEffectsObserver.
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

public final class EnhancedDynamicEffectsMonitor extends PemItem {
    /**
     * Never assigned, so getSlotIds returns null.
     */
    private int[] levels = null;

    // -10300 means no value has been saved on entering eco mode
    int currentValue = -10300;
    /**
     * Set by the observer and also stored, so start() can restore it.
     */
    boolean userOperationDuringEco = false;
    /**
     * The last value the observer saw; the observer compares each new read against it.
     */
    int cachedAnimation = 1;
    boolean registered = false;
    private ContentObserver observer = new EnhancedDynamicEffectsObserver(this, new Handler(EcoModeMonitor.getLooper()) );
    /**
     * Returns 1 when the context is null or the setting is missing.
     */
    final int loadBaseData() {
        Context context = PemCore.appContext;
        int numAnimation = 1;
        if (context != null) {
            numAnimation = Settings.System.getInt(context.getContentResolver(), "enhanced_dynamic_effects", 1);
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
                Uri uri = Settings.System.getUriFor("enhanced_dynamic_effects");
                contentResolver.registerContentObserver(uri, false, observer);
                // Read after onEnter's write of 0, so the monitor's own change is already cached
                // and not counted as a user change.
                cachedAnimation = loadBaseData();
                if (PemCore.isAndroid9) {
                    VLog.i("PEM_EMM", "registerContentObserver, mCurEnhancedDynamicEffectsAnimation = " + cachedAnimation);
                }
                // Set only after registration succeeds; an exception leaves it false, so a later
                // call tries again.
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
        putInt("enhanced_dynamic_effects", -10300);
        userOperationDuringEco = false;
        putBool("user_operation_ede_during_eco", false);
        cachedAnimation = 1;
        // Unregistering here means onQuit's later restore write is not seen by the observer.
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
        currentValue = getInt("enhanced_dynamic_effects", -10300);
        userOperationDuringEco = getBool("user_operation_ede_during_eco", false);
        // Stored -10300 means nothing was saved, 0 means the setting was already 0 so there is
        // nothing to watch, and any other value resumes watching.
        if (currentValue == -10300) {
            resetStatus();
        } else if (currentValue != 0) {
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
            VLog.i("PEM_EMM", "quit, mEnhancedDynamicEffectsAnimation = "
                    + currentValue + ", mUserOperationDuringEco = " + userOperationDuringEco);
        }
        // resetStatus() clears currentValue, so keep the saved value first
        int savedValue = currentValue;
        // For example, if 2 was saved and the user never changed the setting, 2 is written back;
        // if the user set 1 during eco mode, the setting stays at 1.
        if (savedValue != 0 && savedValue != -10300 && !userOperationDuringEco) {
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
        // Once a value has been saved, a repeated enter doesn't overwrite it with the forced 0.
        if (currentValue != -10300) {
            return;
        }
        currentValue = loadBaseData();
        putInt("enhanced_dynamic_effects", currentValue);
        if (PemCore.isAndroid9) {
            VLog.i("PEM_EMM", "enter, mEnhancedDynamicEffectsAnimation = " + currentValue);
        }
        if (currentValue != 0) {
            writeAnimationSetting(0);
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
                Settings.System.putInt(PemCore.appContext.getContentResolver(), "enhanced_dynamic_effects", value);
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
