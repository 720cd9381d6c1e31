/*
 * Connects the sleep mode system settings to PatternMonitor's config. SwitchObserver copies
 * power_sleep_mode_enabled into config.sleepEnabled and saves it, and EnterPathObserver tracks
 * where the settings page was opened. enterPath is shared: the dialog button sets it to "dialog"
 * before writing the switch, SwitchObserver reads it as the origin of the change, and
 * SwitchObserver then reloads it from the saved enter-path setting. Each observer must be
 * registered once before any change is seen, and both receive their callbacks on PemCore's
 * handler.
 */
package com.vivo.pem.pattern.ui;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.WindowManager;

import com.vivo.pem.R;
import com.vivo.pem.battery.VcodeSdkUtils;
import com.vivo.pem.core.PemCore;
import com.vivo.pem.pattern.PatternMonitor;

import vivo.util.VLog;

/**
 * The user side of sleep mode: its switch is the system setting power_sleep_mode_enabled (also
 * written by the eco SleepMode item), the settings page writes power_sleep_mode_enter_path with
 * the place it was opened from, and the AI prompt offers to turn the switch on.
 */
public final class SleepModeManager {
    private static final String TAG = "PEM_PTM";
    private static final String switchKey = "power_sleep_mode_enabled";
    private static final String enterPathKey = "power_sleep_mode_enter_path";
    /**
     * Holds the origin to report with the next switch change; it falls back to "settings".
     */
    private static String enterPath = "settings";
    /**
     * These flags make each registration happen only once; registering twice would deliver every
     * change twice.
     */
    private static boolean switchObserved = false;
    private static boolean pathObserved = false;

    private SleepModeManager() {
    }

    /**
     * A switch change that differs from the config turns sleep mode on or off and saves it.
     */
    public static void registerSleepModeObserver() {
        if (switchObserved) {
            return;
        }
        switchObserved = true;
        // Passing false watches only this exact setting URI, not its descendants.
        PemCore.appContext.getContentResolver().registerContentObserver(
                Settings.System.getUriFor(switchKey), false, new SwitchObserver(PemCore.getHandler()));
    }

    public static void registerEnterPathObserver() {
        if (pathObserved) {
            return;
        }
        pathObserved = true;
        PemCore.appContext.getContentResolver().registerContentObserver(
                Settings.System.getUriFor(enterPathKey), false, new EnterPathObserver(PemCore.getHandler()));
    }

    public static void setSleepModeEnabled(boolean enabled) {
        if (PemCore.appContext == null) {
            return;
        }
        // Writes 1 or 0. The config is updated afterward by SwitchObserver, and only if
        // registerSleepModeObserver has run.
        Settings.System.putInt(PemCore.appContext.getContentResolver(), switchKey, enabled ? 1 : 0);
    }

    /**
     * Shown on the main thread as a system dialog; its positive button turns sleep mode on.
     */
    public static void showSleepModeDialog() {
        // The dialog is built and shown inside a Runnable posted to the main looper.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AlertDialog dialog = new AlertDialog.Builder(PemCore.appContext,
                        android.R.style.Theme_DeviceDefault_Light_Dialog_Alert)
                        .setTitle(R.string.pem_sleep_mode_dialog_title)
                        .setMessage(R.string.pem_sleep_mode_dialog_message)
                        .setPositiveButton(R.string.pem_sleep_mode_dialog_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface d, int which) {
                                // Set before the switch is written so that SwitchObserver reports
                                // "dialog" as the origin of this change.
                                enterPath = "dialog";
                                setSleepModeEnabled(true);
                            }
                        })
                        .setNegativeButton(R.string.cancel, null)
                        .create();
                // The overlay window type lets the dialog appear from the application context,
                // with no activity behind it.
                dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
                dialog.show();
                if (PemCore.isAndroid9) {
                    VLog.v(TAG, "showSleepModeDialog");
                }
            }
        });
    }

    private static final class SwitchObserver extends ContentObserver {
        SwitchObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            ContentResolver cr = PemCore.appContext.getContentResolver();
            // A missing setting counts as off.
            boolean enabled = Settings.System.getInt(cr, switchKey, 0) == 1;
            // The origin is captured before enterPath is reset. Example: after the dialog click,
            // path is "dialog", and enterPath becomes the saved enter path, or "settings" when
            // none is saved.
            String path = enterPath;
            String saved = Settings.System.getString(cr, enterPathKey);
            enterPath = saved == null || saved.length() == 0 ? "settings" : saved;
            // When the switch already matches the config, nothing is saved or reported, and this
            // includes repeated notifications of the same value.
            if (enabled == PatternMonitor.config.sleepEnabled) {
                return;
            }
            PatternMonitor.config.sleepEnabled = enabled;
            PatternMonitor.requestSaveConfig();
            VcodeSdkUtils.noteWeakNetworkModeEnabled(enabled, path);
            if (PemCore.isAndroid9) {
                VLog.v(TAG, "sleep mode switch to " + enabled + " from " + path);
            }
        }
    }

    private static final class EnterPathObserver extends ContentObserver {
        EnterPathObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            String path = Settings.System.getString(PemCore.appContext.getContentResolver(), enterPathKey);
            // A missing or empty path is ignored, so the previous enterPath stays in place.
            if (path == null || path.length() == 0) {
                return;
            }
            enterPath = path;
            VcodeSdkUtils.noteEnterWeakNetworkMode(path);
        }
    }

    /**
     * Days of a week schedule (1 to 7) as reported: "1,2,3".
     */
    public static final class SleepModeLevels {
        /**
         * A null or empty array gives ""; for example {1,2,3} gives "1,2,3".
         */
        public static String joinLevels(int[] days) {
            StringBuilder sb = new StringBuilder();
            if (days != null) {
                for (int i = 0; i < days.length; i++) {
                    if (i > 0) {
                        sb.append(",");
                    }
                    sb.append(days[i]);
                }
            }
            return sb.toString();
        }
    }
}
