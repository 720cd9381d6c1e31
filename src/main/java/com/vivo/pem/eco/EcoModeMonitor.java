/*
 * Runs the eco-mode lifecycle on one shared background thread. Callbacks such as doWhich,
 * refresh2, onTime2 and the package hooks only post messages, and EcoHandler carries them out in
 * order by calling PemItem's static init, enter, exit and dispatch methods. Each callback drops
 * its work while running is false, and running becomes true only after start() has been called and
 * msgInit has been handled. Two settings observers keep quitNotify and autoExitBattery current.
 * refresh2 uses autoExitBattery to start the external power-save service once each time the
 * battery level falls to that threshold.
 */
package com.vivo.pem.eco;

import android.content.Intent;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;

import com.vivo.pem.core.ConfigParser;
import com.vivo.pem.core.PackageListener;
import com.vivo.pem.core.PemCore;
import com.vivo.pem.core.PemUtils2;
import com.vivo.pem.core.Refreshable;
import com.vivo.pem.core.State;
import com.vivo.pem.core.StateBase;
import com.vivo.pem.core.TimeListener;
import com.vivo.pem.core.XmlParseListener;
import com.vivo.pem.ModuleRegistry;

import org.xmlpull.v1.XmlPullParser;

import vivo.util.VLog;

public final class EcoModeMonitor extends ConfigParser implements XmlParseListener, Refreshable, TimeListener, PackageListener {
    /**
     * Static, so every instance shares one looper, and the item observers built on getLooper() use
     * the same thread.
     */
    private static Looper looper;
    /**
     * Created by start(); every message-posting method dereferences it, so none of them may run
     * before start().
     */
    private static EcoHandler handler;

    private final String downBriPerKey = "down_bri_per";
    private final int msgInit = 0;
    private final int msgEnter = 1;
    private final int msgExit = 2;
    private final int msgBattery = 3;
    private final int msgTime = 4;
    private final int msgPackage = 5;
    private final int msgNotify = 6;

    private boolean running = false;
    private boolean ecoActive = false;
    private final EcoConfig config = new EcoConfig();
    private int autoExitBattery = 0;
    private boolean quitNotify = false;
    private boolean batteryTriggered = false;

    /**
     * Before start() has created the handler, this returns a new plain Handler on the same looper,
     * which does not run EcoHandler's switch.
     */
    public static Handler getHandler() {
        return handler == null ? new Handler(EcoModeMonitor.getLooper()) : handler;
    }

    /**
     * Starts the thread on the first call; each later call returns the same looper.
     */
    public static Looper getLooper() {
        if (looper == null) {
            HandlerThread thread = new HandlerThread("pem_ecomonitor");
            thread.start();
            looper = thread.getLooper();
        }
        return looper;
    }

    /**
     * Sends an explicit service intent with the command and source extras as they stand;
     * msgBattery is its only caller.
     */
    private void startPowerSaveService() {
        Intent intent = new Intent("intent.action.POWER_MODE_CHANGE_SERVICE");
        intent.putExtra("command", 1005);
        intent.putExtra("source", 21);
        intent.setPackage("com.iqoo.powersaving");
        PemCore.appContext.startService(intent);
    }

    /**
     * Both observers receive the eco handler, so their onChange runs on the same thread as
     * EcoHandler.
     */
    private void registerSettingsObservers() {
        PemCore.appContext.getContentResolver().registerContentObserver(Settings.System.getUriFor("vivo_power_save_flags"), false,
                new PowerSaveFlagsObserver(EcoModeMonitor.handler));
        PemCore.appContext.getContentResolver().registerContentObserver(Settings.System.getUriFor("power_save_auto_exit"), false,
                new AutoExitObserver(EcoModeMonitor.handler));
        quitNotify = Settings.System.getInt(PemCore.appContext.getContentResolver(), "power_save_auto_exit", 1) > 0;
        // The mask keeps the low seven bits, giving 0 to 127; for example, flags 0x94 give 0x14,
        // which is 20. A result of 0 turns off the battery check in refresh2.
        autoExitBattery = Settings.System.getInt(PemCore.appContext.getContentResolver(), "vivo_power_save_flags", 0) & 0x7f;
        if (PemCore.isAndroid9) {
            VLog.e("PEM_EMM", "initAutoEnter mAutoPowerSaverBattery = " + autoExitBattery + ", mQuitNotify = " + quitNotify);
        }
    }

    @Override
    public boolean doWhich(int which, Object param2, Object param3) {
        // Any other which value is ignored. The result is false on every path.
        if (running && handler != null && which == 104) {
            if (PemCore.loaded) {
                handler.sendEmptyMessage(msgEnter);
            } else {
                handler.sendEmptyMessage(msgExit);
            }
        }
        return false;
    }

    @Override
    public int parserGlobalConfig(String name, String value, boolean isOverride) throws IllegalArgumentException {
        if (downBriPerKey.equals(name)) {
            // Float.valueOf throws NumberFormatException, a subclass of IllegalArgumentException,
            // before the assignment, so a bad value leaves config unchanged.
            config.downBriPer = Float.valueOf(value);
            if (isOverride) {
                // Applied at once only on override; otherwise the value takes effect when msgInit
                // runs.
                PemUtils2.setDownBrightness(config.downBriPer);
            }
        } else if ("enable".equals(name)) {
            // For example, "1" gives true, while "0" or a negative number gives false.
            config.enable = Integer.valueOf(value) > 0;
        } else if ("storeTime".equals(name)) {
            config.storeTime = Long.valueOf(value);
        }
        // Unknown names are ignored, and the result is always 0.
        return 0;
    }

    @Override
    public int parserConfig(String name, String value, ModuleRegistry.ProcessRecord proc, boolean isOverride) throws IllegalArgumentException {
        return 0;
    }

    @Override
    public int parserConfig(String name, String value, State.PackageState pkg, boolean isOverride) throws IllegalArgumentException {
        return 0;
    }

    @Override
    public void start() {
        // The handler is made only once, but every start() queues another msgInit.
        if (handler == null) {
            handler = new EcoHandler(getLooper());
        }
        handler.sendEmptyMessage(msgInit);
        VLog.v("PEM_EMM", "EcoModeMonitor start!");
    }

    @Override
    public void stop() {
        if (!running) return;
        running = false;
        // A stop that arrives before init has run removes the queued msgInit, so running stays
        // false.
        handler.removeMessages(msgInit);
        VLog.v("PEM_EMM", "EcoModeMonitor stop!");
    }

    @Override
    public String getTag() {
        return "eco";
    }

    @Override
    public void refresh2() {
        if (!running) return;
        if (PemCore.loaded) {
            // The level must be exactly 100. This posts again on every refresh while the condition
            // holds, and msgNotify checks quitNotify a second time.
            if (StateBase.BATTERY_LEVEL == 100 && quitNotify) {
                handler.sendEmptyMessage(msgNotify);
            }
            return;
        }

        // A threshold of 0 from the flags setting turns off auto-triggering.
        if (autoExitBattery <= 0) return;
        // This is posted while the level stays at or below the threshold until msgBattery or
        // msgExit sets batteryTriggered, which clears once the level rises above the threshold.
        if (!batteryTriggered && StateBase.BATTERY && StateBase.BATTERY_LEVEL <= autoExitBattery) {
            handler.sendEmptyMessage(msgBattery);
        } else if (batteryTriggered && StateBase.BATTERY_LEVEL > autoExitBattery) {
            batteryTriggered = false;
        }
    }

    @Override
    public void onParsed(XmlPullParser xpp, boolean flag, boolean isAppend) {
        // Items are loaded with this monitor's shared config object.
        PemItem.loadItems(xpp, flag, isAppend, config);
    }

    @Override
    public void onPackageAdded(StateBase.PackageState pkg) {
        if (!running) return;
        if (PemCore.loaded) {
            // arg1 is 1 for an added package and 0 for a removed one, and it reaches
            // PemItem.dispatchEvent unchanged.
            handler.sendMessage(Message.obtain(handler, msgPackage, 1, 0, pkg));
        }
    }

    @Override
    public void onPackageRemoved(StateBase.PackageState pkg) {
        if (!running) return;
        if (PemCore.loaded) {
            handler.sendMessage(Message.obtain(handler, msgPackage, 0, 0, pkg));
        }
    }

    @Override
    public void onTime2(long elapsed) {
        if (!running) return;
        if (PemCore.loaded) {
            // This obtain overload sets only obj, so arg1 is 0 when dispatched.
            handler.sendMessage(Message.obtain(handler, msgTime, State.CPKG));
        }
    }

    @Override
    public void noteUpdateConfig(boolean appended, int flag) {
    }

    /**
     * Every eco state change runs here on the one looper thread, in the order it was posted.
     */
    final class EcoHandler extends Handler {
        public EcoHandler(Looper looper) {
            super(looper, null, true);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case msgInit:
                    if (PemCore.isAndroid9) {
                        VLog.i("PEM_EMM", "init");
                    }
                    // Init order matters: items need the brightness and config before observers
                    // can change fields, and running is set last so callbacks start posting only
                    // once init is done.
                    PemUtils2.setDownBrightness(config.downBriPer);
                    PemItem.init(config);
                    registerSettingsObservers();
                    PemCore.initialized = true;
                    PemCore.setPatternFlag(8L, false);
                    running = true;
                    break;
                case msgEnter:
                    // A repeated enter is ignored, so PemItem.enterEcoMode runs once for each
                    // transition.
                    if (ecoActive) break;
                    ecoActive = true;
                    batteryTriggered = false;
                    if (PemCore.isAndroid9) {
                        VLog.i("PEM_EMM", "enter");
                    }
                    PemItem.enterEcoMode();
                    break;
                case msgExit:
                    if (!ecoActive) break;
                    ecoActive = false;
                    // With a threshold of 20 and a level of 15, exiting marks the battery as
                    // triggered, so refresh2 won't restart the power-save service until the level
                    // goes above 20.
                    if (StateBase.BATTERY_LEVEL <= autoExitBattery) {
                        batteryTriggered = true;
                    }
                    if (PemCore.isAndroid9) {
                        VLog.i("PEM_EMM", "exit");
                    }
                    PemItem.exitEcoMode();
                    break;
                case msgBattery:
                    // Rechecked because the level, mode or threshold may have changed between
                    // posting and handling.
                    if (autoExitBattery > 0 && !PemCore.loaded &&
                            StateBase.BATTERY_LEVEL <= autoExitBattery) {
                        batteryTriggered = true;
                        startPowerSaveService();
                    }
                    break;
                case msgTime:
                    PemItem.dispatchEvent(11, msg.arg1, msg.obj);
                    break;
                case msgPackage:
                    PemItem.dispatchEvent(32, msg.arg1, msg.obj);
                    break;
                case msgNotify:
                    if (quitNotify) {
                        EcoNotifier.showNotification(PemCore.appContext);
                    }
                    break;
            }
        }
    }

    /**
     * Missing settings read as 0 here, while registerSettingsObservers treats a missing value as
     * 1.
     */
    public final class AutoExitObserver extends ContentObserver {
        public AutoExitObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            quitNotify = Settings.System.getInt(
                    PemCore.appContext.getContentResolver(), "power_save_auto_exit", 0) > 0;
            if (PemCore.isAndroid9) {
                VLog.e("PEM_EMM", "onChange mQuitNotify = " + quitNotify);
            }
        }
    }

    public final class PowerSaveFlagsObserver extends ContentObserver {
        public PowerSaveFlagsObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            // Uses the same seven-bit mask as the initial read.
            autoExitBattery = Settings.System.getInt(
                    PemCore.appContext.getContentResolver(), "vivo_power_save_flags", 0) & 0x7f;
            if (PemCore.isAndroid9) {
                VLog.e("PEM_EMM", "onChange mAutoPowerSaverBattery = " + autoExitBattery);
            }
        }
    }

    /**
     * These defaults apply until parserGlobalConfig overwrites them.
     */
    public class EcoConfig {
        public boolean enable = false;
        public long storeTime = 800;
        public float downBriPer = 0.8f;
    }
}
