/*
 * Manages a device-wide screen resolution level and per-uid density lists, driven by config
 * parsing, settings observers and numbered doWhich requests. The config callbacks
 * (parserGlobalConfig, both parserConfigBase overloads, noteUpdateConfig) update the shared static
 * DdcState and per-package DpiConfig/ViewConfig values, then post messages to a private handler
 * thread. That thread rebuilds the uid and view-draw lists and signals each change through
 * notePem; getCcdList and getViewList write those lists into Parcels. A level change runs
 * requestDpi, then MSG_INIT_APPLY, then applyDpi, which forces the display size, kills processes
 * and broadcasts the new density, while writeBehavior records how long a reduced level lasts.
 * System properties carry the level across restarts: init reconciles them when global mode is on,
 * and ResetTask or MSG_GLOBAL_CHANGED return to full resolution when it is off.
 */
package com.vivo.pem.ddc;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Parcel;
import android.os.Process;
import android.os.ServiceManager;
import android.os.SystemClock;
import android.os.SystemProperties;
import android.os.UserHandle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.IWindowManager;

import com.vivo.pem.PemBase;
import com.vivo.pem.core.BaseMonitor;
import com.vivo.pem.core.EventListener;
import com.vivo.pem.core.PackageChangeListener;
import com.vivo.pem.core.StateBase;
import com.vivo.pem.core.StateBase.AppState;
import com.vivo.pem.core.StateBase.PackageState;
import com.vivo.pem.core.StateBase.PidRecord;
import com.vivo.pem.core.PemCore;
import com.vivo.pem.core.Refreshable2;
import com.vivo.pem.core.alarm.AlarmFacade;
import com.vivo.pem.core.category.ConfigProvider.ConfigItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import vivo.util.VLog;

public final class DdcController extends BaseMonitor implements EventListener, PackageChangeListener, Refreshable2 {
    private final String TAG = "DDC";
    private DdcHandler handler;
    /**
     * Shared static flags and kill lists. Config parsing writes them on the caller's thread, and
     * the handler, applyDpi and the Parcel getters read them.
     */
    public static DdcState state = new DdcState();
    private ContentObserver resolutionObserver;
    private ContentObserver densityObserver;
    /**
     * Mode codes passed to writeBehavior. Each is also reported as its decimal string, so ON
     * reports "31", OFF reports "32" and DURATION reports "33".
     */
    private final int MODE_ON = 31;
    private final int MODE_OFF = 32;
    private final int MODE_DURATION = 33;
    /**
     * Current resolution level index, not a density. It stays -1 until init or requestDpi sets it,
     * and refresh and MSG_WRITE_BEHAVOR skip their duration record while it is not positive.
     */
    private int curDpi = -1;
    /**
     * Set only when init finishes without an exception. requestDpi refuses every request while
     * this is false.
     */
    private boolean initialized = false;
    /**
     * Null until MSG_INIT_GET_DDC first builds it, and set back to null by a reset.
     * noteUpdateConfig treats null as needing a build or having nothing to reset.
     */
    private ArrayList<UidDpiEntry> uidList = null;
    private ArrayList<ViewEntry> viewList = null;
    /**
     * Wall-clock time when the last reduced-resolution interval opened. It is persisted as
     * pem_res_on so MODE_OFF can still measure the interval after a restart.
     */
    private long resOnTime = -1;
    /**
     * Wall-clock start of the current duration window. Each MODE_DURATION or MODE_OFF record
     * advances it to now, so consecutive records never overlap.
     */
    private long elapsedBase = -1;
    private boolean waitingDdc = false;
    private boolean waitingDdcView = false;
    /**
     * Density read once at construction. refreshDensity updates it later, and it is the upper
     * bound for every per-app dpi check.
     */
    private int maxDpi = PemCore.appContext
            .getResources().getDisplayMetrics().densityDpi;
    /**
     * Highest level index, derived as maxDpi / 160 - 2. For example, 640 dpi gives 2 and 480 dpi
     * gives 1, matching the levels applyDpi maps back to densities.
     */
    private int maxRes;
    /**
     * Static, but the constructor overwrites it from ro.sf.lcd_density, with 480 when the property
     * is absent.
     */
    private static int mediumDpi = 480;

    public DdcController() {
        mediumDpi = SystemProperties.getInt("ro.sf.lcd_density", 480);
        maxRes = maxDpi / 160 - 2;
        // Runs ResetTask on the shared core handler 3 minutes after construction. If global mode
        // is still off then, it restores full resolution and clears persist.sys.setres.
        PemCore.getHandler().postDelayed(
                new ResetTask(), 3 * 60 * 1000);
        VLog.v(TAG, "DDC init, MAX_DPI = " + maxDpi
                + " MEDIUM_DPI = " + mediumDpi);
    }

    /**
     * Reconciles the persisted level with the applied one when global mode turns on. It is called
     * directly from start or from MSG_INIT_APPLY_GLOBAL.
     */
    private void init() {
        curDpi = SystemProperties.getInt("persist.sys.curdpi", 10000);
        // A value of 10000 means persist.sys.curdpi was never set, so the level falls back to the
        // default property and then to maxRes.
        if (curDpi == 10000) {
            curDpi = SystemProperties.getInt("ro.vivo.pem.default_dpi", maxRes);
        }
        int setres = SystemProperties.getInt("persist.sys.setres", -1);
        if (PemCore.isAndroid9) {
            VLog.v(TAG, "DDC Init setres = " + setres + ", curdpi = " + curDpi);
        }
        // persist.sys.setres holds the level last applied. A mismatch means the display and apps
        // may not reflect curDpi yet, so the level is re-announced.
        if (setres != curDpi) {
            try {
                SystemProperties.set("persist.sys.setres", String.valueOf(curDpi));
                // A density broadcast is needed only below the maximum level. For example, level 1
                // gives (2 + 1) * 160 = 480.
                if (curDpi < maxRes) {
                    Intent pemIntent = new Intent("com.vivo.pem.forceres");
                    int dpi = (2 + curDpi) * 160;
                    pemIntent.putExtra("dpi", dpi);
                    PemCore.appContext.sendBroadcastAsUser(pemIntent, UserHandle.ALL);
                    if (PemCore.isAndroid9)
                        VLog.v(TAG, "DDC init sendBroadcast com.vivo.pem.forceres");

                    // From API 26 implicit broadcasts do not reach most manifest-declared
                    // receivers, so a fixed receiver component gets an explicit copy.
                    if (PemCore.sdkVersion >= 26) {
                        Intent themeIntent = new Intent("com.vivo.pem.forceres");
                        themeIntent.putExtra("dpi", dpi);
                        themeIntent.setComponent(new ComponentName("com.bbk.theme",
                                "com.bbk.theme.tryuse.ResTryUseReceiver"));
                        PemCore.appContext.sendBroadcast(themeIntent);
                    }
                }
                if (PemCore.isAndroid9) VLog.v(TAG, "setprop persist.sys.setres to curdpi" + " " + curDpi
                        + ", MAX_RES = " + maxRes);
            } catch (Exception e) {
                VLog.e(TAG, "DDC init setprop fail:", e);
                // Returning here leaves initialized false and skips the daily alarm, so requestDpi
                // keeps rejecting levels until init succeeds later.
                return;
            }
        }
        initialized = true;
        // Arms the daily alarm with this controller as the target. MSG_WRITE_BEHAVOR re-arms it
        // after each periodic duration write.
        AlarmFacade.setDailyAlarm(true, 0, this, 0);
        if (PemCore.isAndroid9) VLog.v(TAG, "DDC init sol = " + curDpi);
    }

    /**
     * Sends a numeric code through PemCore.invokeMethod on the battery stats service, passing the
     * code twice after a fixed first argument. The codes used here are 0 and 1 for the uid list
     * and 2 and 112 for the view list. Failures are only logged.
     */
    private void notePem(int code) {
        try {
            Object result = PemCore.invokeMethod(PemCore.batteryStatsService,
                    PemCore.getNetworkStateMethod,
                    new Object[]{19,
                            code, code});
            if (result != null && PemCore.isAndroid9) {
                VLog.v(TAG, "DDC notePem arg = " + code + ", result = " + (int) result);
            }
        } catch (Exception e) {
            VLog.e(TAG, "DDC notePem arg = " + code + ", error:", e);
        }
    }

    /**
     * Applies level sol to the whole device by forcing the display size, restarting processes so
     * they pick up the new density, broadcasting it and recording the behaviour interval. It runs
     * on the handler thread through MSG_INIT_APPLY. Debug text collects in sb and is dumped once
     * at the end.
     */
    private void applyDpi(int sol) {
        final StringBuilder sb = new StringBuilder();
        try {
            IWindowManager wm = IWindowManager.Stub.asInterface(ServiceManager.checkService("window"));
            if (wm == null) {
                if (PemCore.isAndroid9) VLog.v(TAG, "DDC set error, because get IWindowManager fail!");
                return;
            }
            // Each unit of sol scales a 160 dpi, 360x640 base. Level 0 gives 320 dpi at 720x1280,
            // level 1 gives 480 dpi at 1080x1920, and level 2 gives 640 dpi at 1440x2560.
            int dpi = (2 + sol) * 160;
            int height = (2 + sol) * 640;
            int width = (2 + sol) * 360;
            wm.setForcedDisplaySize(10000 + dpi, width, height);
            // Persisting the applied level lets init skip re-announcing it after a restart. A
            // failure here is only noted in the dump and does not stop the rest of the apply.
            try {
                SystemProperties.set("persist.sys.setres", String.valueOf(sol));
                Settings.Secure.putInt(PemCore.appContext.getContentResolver(), "pem_setres", 1);
                if (PemCore.isAndroid9) sb.append("DDC set Settings setres ok, and persist.sys.setres to ")
                        .append(curDpi).append("\n");
            } catch (Exception e) {
                if (PemCore.isAndroid9)
                    sb.append("DDC set setprop or Setting error:").append(e.getMessage()).append("\n");
            }

            ActivityManager am = (ActivityManager) PemCore.appContext.getSystemService(Context.ACTIVITY_SERVICE);
            List<RunningAppProcessInfo> procs = am.getRunningAppProcesses();
            try {
                // A fixed package is force-stopped before the loop. Any failure is ignored.
                am.forceStopPackage("com.vivo.nail");
            } catch (Exception e) {
            }

            for (RunningAppProcessInfo proc : procs) {
                try {
                    // Wallpaper processes are left alone here because requestDpi already killed
                    // the wallpaper process before this message ran.
                    if (proc.uid == StateBase.WALL_UID) {
                        continue;
                    } else if (proc.uid < Process.FIRST_APPLICATION_UID) {
                        if (state.killMap.get(proc.processName) != null) {
                            PemCore.dmServiceProxy.runShell(PemCore.killCommand + proc.pid);
                            if (PemCore.isAndroid9) sb.append("DDC set kill ")
                                    .append(proc.processName)
                                    .append(", uid = ")
                                    .append(proc.uid)
                                    .append(", pid = ")
                                    .append(proc.pid)
                                    .append("\n");
                        }
                        continue;
                    } else if (state.noKillMap.get(proc.processName) != null) {
                        if (PemCore.isAndroid9) sb.append("DDC set will no kill ")
                                .append(proc.processName)
                                .append(", uid = ")
                                .append(proc.uid)
                                .append(", pid = ")
                                .append(proc.pid)
                                .append("\n");
                        continue;
                    }
                    // The system UI, the input method app's uid and a fixed launcher process are
                    // spared force-stop but still fall through to the shell kill below.
                    if (!"com.android.systemui".equals(proc.processName)
                            && proc.uid != StateBase.WALL_UID
                            && proc.uid != StateBase.mStateBase.getInputMethodApp().uid
                            && !"com.bbk.launcher2".equals(proc.processName)) {
                        am.forceStopPackage(proc.processName);
                    }
                    if (PemCore.isAndroid9) sb.append("DDC set forceStopPackage ")
                            .append(proc.processName)
                            .append(", uid = ")
                            .append(proc.uid)
                            .append(", pid = ")
                            .append(proc.pid)
                            .append("\n");
                    PemCore.dmServiceProxy.runShell(PemCore.killCommand + proc.pid);
                } catch (Exception e) {
                    if (PemCore.isAndroid9) sb.append("DDC set error, fail to stop ")
                            .append(proc.processName).append(e.getMessage()).append("\n");
                }
            }

            // Processes under the system uid whose PidRecord label is android:ui or system:ui are
            // also killed, so those UI processes restart at the new density.
            AppState info = StateBase.AS.get(Process.SYSTEM_UID);
            if (info != null) {
                try {
                    Iterator iterator = info.pidMap.entrySet().iterator();
                    while (iterator.hasNext()) {
                        Map.Entry entry = (Map.Entry) iterator.next();
                        if (((PidRecord) entry.getValue()).label.equals("android:ui")
                                || ((PidRecord) entry.getValue()).label.equals("system:ui")) {
                            PemCore.dmServiceProxy.runShell(PemCore.killCommand + entry.getKey());
                            if (PemCore.isAndroid9)
                                VLog.v(TAG, "run kill -9 " + entry.getKey() + ", processName: "
                                        + entry.getValue());
                        }
                    }
                } catch (Exception exception) {
                    VLog.e(TAG, "falied to kill android:ui & system:ui");
                }
            }
            Intent pemIntent = new Intent("com.vivo.pem.setres");
            pemIntent.putExtra("dpi", dpi);
            PemCore.appContext.sendBroadcastAsUser(pemIntent, UserHandle.ALL);
            // MSG_INIT_KILL_SMARTSHOT fires 700 ms after the broadcast, which gives
            // receivers time to handle it before that package is force-stopped.
            handler.sendEmptyMessageDelayed(MSG_INIT_KILL_SMARTSHOT, 700);
            if (PemCore.sdkVersion >= 26) {
                Intent themeIntent = new Intent("com.vivo.pem.setres");
                themeIntent.putExtra("dpi", dpi);
                themeIntent.setComponent(new ComponentName("com.bbk.theme",
                        "com.bbk.theme.tryuse.ResTryUseReceiver"));
                PemCore.appContext.sendBroadcast(themeIntent);
            }

            if (PemCore.isAndroid9) sb.append("DDC set sendBroadcast com.vivo.pem.setres");

            // sol equal to maxRes means the panel is back at full resolution, so the
            // reduced-resolution interval is closed; any other value opens one.
            int mode = maxRes == sol ? MODE_OFF : MODE_ON;
            writeBehavior(mode);
            if (PemCore.isAndroid9)
                sb.append("DDC set dpi = ").append(dpi).append(", wh = ")
                        .append(width).append(",").append(height)
                        .append("\n");
        } catch (Exception e) {
            if (PemCore.isAndroid9)
                sb.append("performForceSize error, sol = ").append(sol)
                        .append(e.getMessage()).append("\n");
        }
        if (PemCore.isAndroid9) PemCore.instance.appendDump(sb, TAG);
    }

    /**
     * Records reduced-resolution time through reportBehavior. MODE_ON opens an interval and
     * persists its start. MODE_OFF reports the whole interval and then, like MODE_DURATION,
     * reports time since elapsedBase and advances it. For example, ON at 1000 ms, DURATION at 5000
     * and OFF at 7000 report 4000, then 6000 for the interval plus 2000 for the last window.
     */
    private void writeBehavior(int mode) {
        try {
            long now = System.currentTimeMillis();
            // Preferences load lazily from the pembase file. Nothing is recorded if they can't be
            // opened.
            if (PemCore.prefs == null)
                PemCore.prefs = PemCore.instance.getPrefs("data/system/pem/", "pembase");
            if (PemCore.prefs == null) {
                return;
            }
            if (mode == MODE_ON) {
                resOnTime = now;
                elapsedBase = now;
                SharedPreferences.Editor editor = PemCore.prefs.edit();
                editor.putLong("pem_res_on", resOnTime);
                editor.apply();
                if (PemCore.isAndroid9) VLog.v(TAG, "RES TO 1080P on " + resOnTime);
                reportBehavior(mode + "", now, now, 0);
            } else if (mode == MODE_OFF) {
                // After a restart resOnTime is -1 in memory, so the persisted start is used. If
                // none was ever stored there is no interval to close.
                if (resOnTime < 0) {
                    resOnTime = PemCore.prefs.getLong("pem_res_on", -1);
                    if (resOnTime < 0) {
                        return;
                    }
                }
                long duration = now - resOnTime;
                // A wall clock moved backwards would give a negative interval, so it is clamped to
                // 0.
                if (duration < 0) {
                    duration = 0;
                }
                if (PemCore.isAndroid9) VLog.v(TAG, "RES TO 1440P on " + now + ", duration = " + duration);
                reportBehavior(mode + "", resOnTime, now, duration);
            }

            if (mode == MODE_DURATION || mode == MODE_OFF) {
                long duration;
                // With no base yet, uptime since boot is taken as the duration and the base is
                // back-dated to the matching wall-clock time.
                if (elapsedBase < 0) {
                    duration = SystemClock.elapsedRealtime();
                    elapsedBase = now - duration;
                } else {
                    duration = now - elapsedBase;
                }
                if (PemCore.isAndroid9) VLog.v(TAG, "RES on 1080P duration = " + duration);
                // Zero or negative windows are not reported, but elapsedBase still advances to
                // now.
                if (duration > 0) {
                    reportBehavior(mode + "", elapsedBase, now, duration);
                }
                elapsedBase = now;
            }
        } catch (Exception e) {
            VLog.e(TAG, "writeBehavor error:", e);
        }
    }

    @Override
    public void start() {
        // The handler thread is created once, so a stop followed by start reuses the same thread
        // and queue.
        if (handler == null) {
            HandlerThread handlerThread = new HandlerThread("pem_ddc");
            handlerThread.start();
            handler = new DdcHandler(handlerThread.getLooper());
        }
        if (state.global) init();

        resolutionObserver = new ResolutionObserver(handler);
        PemCore.appContext.getContentResolver()
                .registerContentObserver(Settings.System.getUriFor("vivo_screen_resolution")
                        , false, resolutionObserver);
        densityObserver = new DensityObserver(handler);
        PemCore.appContext.getContentResolver()
                .registerContentObserver(Settings.Secure.getUriFor("vivo_settings_density_index")
                        , false, densityObserver);
        // The 3 s delay means MSG_INIT_GET_DDC runs after checkDensityIndex below has set
        // densityReady, which that message requires.
        if (state.scene) handler.sendEmptyMessageDelayed(MSG_INIT_GET_DDC, 3000);
        checkDensityIndex();

        // Publishes persist.sys.supportddc from the scene flag and maxDpi as they stand now.
        handler.sendEmptyMessage(MSG_INIT_CHECK_SUPPORT);
        if (state.scene) handler.sendEmptyMessage(MSG_PARSE_WHITE_LIST);
        if (state.viewDrawEnabled) handler.sendEmptyMessageDelayed(MSG_INIT_GET_VD, 3000);
        VLog.v(TAG, "DDC start!");
    }

    @Override
    public void stop() {
        // stop dereferences handler and both observers without checks, so start must have run
        // first.
        PemCore.appContext.getContentResolver().unregisterContentObserver(resolutionObserver);
        PemCore.appContext.getContentResolver().unregisterContentObserver(densityObserver);
        handler.removeMessages(MSG_INIT_GET_DDC);
        handler.removeMessages(MSG_INIT_GET_VD);
        handler.removeMessages(MSG_INIT_GET_RESOLUTION);
        // The flags are cleared before MSG_INIT_RESET_DDC and MSG_INIT_RESET_VD are posted, because
        // those handlers only reset while scene and viewDrawEnabled are false. global is likewise
        // cleared before MSG_GLOBAL_CHANGED, which only reverts when global is false.
        waitingDdc = false;
        waitingDdcView = false;
        state.scene = false;
        state.viewDrawEnabled = false;
        handler.sendEmptyMessage(MSG_INIT_RESET_DDC);
        handler.sendEmptyMessage(MSG_INIT_RESET_VD);
        state.global = false;
        handler.sendEmptyMessage(MSG_GLOBAL_CHANGED);
        VLog.v(TAG, "DDC stop!");
    }

    /**
     * Schedules rebuilds or resets after config parsing. Bit 4 in updateflags is what
     * parserConfigBase and the add/remove paths return or pass when a per-package value changed.
     * forceUpdate runs a rebuild at once, and otherwise it is deferred by 3 minutes, replacing any
     * pending one.
     */
    @Override
    public void noteUpdateConfig(boolean forceUpdate, int updateflags) {
        if (state.scene) {
            if (((updateflags & 4) > 0)
                    || uidList == null) {
                handler.removeMessages(MSG_INIT_GET_DDC);
                handler.sendEmptyMessageDelayed(MSG_INIT_GET_DDC,
                        forceUpdate ? 0 : 3 * 60 * 1000);
            }
        } else if (uidList != null) {
            handler.sendEmptyMessageDelayed(MSG_INIT_RESET_DDC, 3 * 60 * 1000);
        }

        if (state.viewDrawEnabled) {
            if (((updateflags & 4) > 0)
                    || viewList == null) {
                handler.removeMessages(MSG_INIT_GET_VD);
                handler.sendEmptyMessageDelayed(MSG_INIT_GET_VD,
                        forceUpdate ? 0 : 3 * 60 * 1000);
            }
        } else if (viewList != null) {
            handler.sendEmptyMessageDelayed(MSG_INIT_RESET_VD, 3 * 60 * 1000);
        }

        // A mismatch means global mode changed since init. The literal 3 is MSG_INIT_APPLY_GLOBAL
        // and 1 is MSG_GLOBAL_CHANGED, each posted after 3 minutes.
        if (state.global != initialized) {
            handler.sendEmptyMessageDelayed(state.global ? 3 : 1, 3 * 60 * 1000);
        }
    }

    @Override
    public int parserConfigBase(String key, String value
            , PackageState pkg, boolean forceUpdate) {
        if ("dpi".equals(key)) {
            int v = Integer.parseInt(value);
            if (v != pkg.info.powerState.dpi) {
                pkg.info.powerState.dpi = v;
                return forceUpdate ? 4 : 0;
            }
        } else if ("dpi_2k".equals(key)) {
            int v = Integer.parseInt(value);
            if (v != pkg.info.powerState.dpi2k) {
                pkg.info.powerState.dpi2k = v;
                return forceUpdate ? 4 : 0;
            }
        } else if ("udpi".equals(key)) {
            int v = Integer.parseInt(value);
            if (v != pkg.mainState.stateInfo.powerConfig.udpi) {
                pkg.mainState.stateInfo.powerConfig.udpi = v;
                return forceUpdate ? 4 : 0;
            }
        } else if ("viewdraw".equals(key)) {
            int v = Integer.parseInt(value);
            if (v != pkg.mainState.stateInfo.powerConfig.viewDraw) {
                pkg.mainState.stateInfo.powerConfig.viewDraw = v;
                return forceUpdate ? 4 : 0;
            }
        } else if ("dpi_err".equals(key)) {
            int v = Integer.parseInt(value);
            if (v != pkg.info.powerState.dpiErr) {
                pkg.info.powerState.dpiErr = v;
                if (PemCore.isAndroid9) VLog.d(TAG, "pkg.pkgName = " + pkg.packageName
                        + " , dpiErr = " + v);
                return forceUpdate ? 4 : 0;
            }
        } else if ("def_dpi".equals(key)) {
            int v = Integer.parseInt(value);
            if (v != pkg.info.powerState.defDpi) {
                pkg.info.powerState.defDpi = v;
                return forceUpdate ? 4 : 0;
            }
        }
        return 0;
    }

    @Override
    public int parserGlobalConfig(String key, String value, boolean forceUpdate) {
        if ("scene".equals(key)) {
            final boolean scene = Integer.parseInt(value) > 0;
            if (scene != state.scene) {
                state.scene = scene;
                return forceUpdate ? 1 : 0;
            }
        } else if ("global".equals(key)) {
            boolean global = Integer.parseInt(value) > 0;
            if (global != state.global) {
                state.global = global;
                return forceUpdate ? 2 : 0;
            }
        } else if ("gameauto".equals(key)) {
            int gameAuto = Integer.parseInt(value);
            if (gameAuto != state.gameAuto) {
                state.gameAuto = gameAuto;
            }
        } else if ("viewdraw".equals(key)) {
            boolean enabled = Integer.parseInt(value) > 0;
            if (enabled != state.viewDrawEnabled) {
                state.viewDrawEnabled = enabled;
            }
        } else if ("aisr".equals(key)) {
            boolean aisr = Integer.parseInt(value) > 0;
            if (aisr != state.aisr) {
                state.aisr = aisr;
                enableAisr(state.aisr);
            }
        }
        return 0;
    }

    @Override
    public String getTag() {
        return "ddc";
    }

    @Override
    public void refresh() {
        if (curDpi > 0 && curDpi != maxRes) writeBehavior(MODE_DURATION);
    }

    @Override
    public boolean doWhich(int which, Object arg1, Object arg2) {
        switch (which) {
            case 1:
                return getCcdList((Parcel) arg1);
            case 10:
                return requestDpi((int) arg1);
            case 3:
                return getResolutionList((Parcel) arg1);
            case 111:
                return setUidDpi((PackageState) arg1, (int) arg2);
            case 112:
                return getViewList((Parcel) arg1);
            case 120:
                return getDdcSupport((Parcel) arg1);
            case 121:
                return getGameDdcList((Parcel) arg1);
            case 122:
                return addRemoveDdcPkgs((Parcel) arg1, (Parcel) arg2);
            case 123:
                return addRemoveDdcPkg((Parcel) arg1, (Parcel) arg2);
            case 131:
                return isInDdcList((Parcel) arg1, (Parcel) arg2);
            default:
                return false;
        }
    }

    /**
     * Accepts a level only when it differs from curDpi, init has succeeded and it does not exceed
     * maxRes. No lower bound is checked. curDpi is updated at once and the apply runs 1 s later on
     * the handler thread, while the wallpaper process is killed immediately.
     */
    public boolean requestDpi(int dpi) {
        if (dpi != curDpi && initialized && dpi <= maxRes) {
            curDpi = dpi;
            try {
                handler.sendMessageDelayed(
                        handler.obtainMessage(MSG_INIT_APPLY, curDpi, 0), 1000);
                ActivityManager am = (ActivityManager) PemCore.appContext.getSystemService(Context.ACTIVITY_SERVICE);
                for (RunningAppProcessInfo proc : am.getRunningAppProcesses()) {
                    try {
                        if (proc.uid == StateBase.WALL_UID) {
                            PemCore.dmServiceProxy.runShell(PemCore.killCommand + proc.pid);
                            if (PemCore.isAndroid9)
                                VLog.v(TAG, "run kill -9 " + proc.pid + ",  processName: "
                                        + proc.processName + ", uid: " + proc.uid);
                            // Returns after killing the first wallpaper-uid process. The apply
                            // message was already queued, so the result is true either way.
                            return true;
                        }
                    } catch (Exception e) {
                        VLog.e(TAG, "failed to kill wallpaper");
                    }
                }
                return true;
            } catch (Exception e) {
                VLog.e(TAG, "failed to kill wallpaper cause: " + e.getMessage());
                return false;
            }
        }
        return false;
    }

    /**
     * Writes 1 followed by the labels for the maximum level and the level one below it. For
     * example, maxRes 2 gives 2,2560x1440 and 1,1920x1080. If the monitor is not running or maxRes
     * is not positive, it writes a single 0.
     */
    private boolean getResolutionList(Parcel out) {
        if (mRun && maxRes > 0) {
            out.writeInt(1);
            String[] resMode = {"0,1280x720", "1,1920x1080", "2,2560x1440"};
            String[] mResolution = new String[2];
            mResolution[0] = resMode[maxRes];
            mResolution[1] = resMode[maxRes - 1];
            out.writeStringArray(mResolution);
            return true;
        }
        out.writeInt(0);
        return false;
    }

     /**
      * Collects root packages of non-visible apps whose config source has order 1000, whose dpiErr
      * is not 1 and whose dpi lies in 1..maxDpi. It writes count followed by uid, dpi and name for
      * each, or a single 0 and false when none match.
      */
     private boolean getGameDdcList(Parcel out) {
        ArrayList<PackageState> pkg_ddc_list = new ArrayList<>();
        for (AppState appInfo : StateBase.AS.values()) {
            if (appInfo == null || appInfo.isVisible) {
                continue;
            }
            for (HashMap.Entry<String, PackageState> pkgInfo : appInfo.serviceMap.entrySet()) {
                PackageState value = pkgInfo.getValue();
                if (value != null && value.parent == null) {
                    DpiConfig stateInfo = value.info.powerState;
                    int dpi = stateInfo.dpi;
                    if (dpi == -1) continue;
                    ConfigItem item = value.source;
                    if (item != null
                            && stateInfo.dpiErr != 1
                            && item.order == 1000
                            && dpi > 0 && dpi <= maxDpi) {
                            pkg_ddc_list.add(value);
                            if (PemCore.isAndroid9)
                                VLog.e(TAG, "getGameDdcList add dpi = " +
                                        value.info.powerState.dpi + ", pkgname = " +
                                        value.packageName + ", MAX_DPI = " + maxDpi);
                    }
                }
            }
        }
        if (PemCore.isAndroid9) {
            VLog.e(TAG, "getGameDdcList size = " + pkg_ddc_list.size());
        }

        int count = pkg_ddc_list.size();
        if (count <= 0) {
            out.writeInt(0);
            return false;
        }

        // Layout: count, then uid, dpi and package name for each entry; a lone 0 means the
        // list is empty.
        out.writeInt(count);
        for (int i = 0; i < count; ++i) {
            PackageState entry = pkg_ddc_list.get(i);
            if (entry == null) break;
            out.writeInt(entry.mainState.uid);
            out.writeInt(entry.info.powerState.dpi);
            out.writeString(entry.packageName);
        }
        return true;
    }

    /**
     * Changes the uid-wide density and forces an immediate list rebuild only when the value
     * differs. It returns true in both cases.
     */
    private boolean setUidDpi(PackageState pkg, int udpi) {
        ViewConfig stateInfo = pkg.mainState.stateInfo.powerConfig;
        if (udpi != stateInfo.udpi) {
            stateInfo.udpi = udpi;
            noteUpdateConfig(true, 4);
            return true;
        }
        return true;
    }

    /**
     * Clearing waitingDdc here cancels the MSG_WAIT_GET_DDC re-notify, because the list has been
     * fetched. Layout is 1, then count, then uid, dpi and a package array for each entry, where a
     * null array means every package of the uid. An empty or null list writes a single 0.
     */
    private boolean getCcdList(Parcel out) {
        waitingDdc = false;
        ArrayList<UidDpiEntry> mList = uidList;
        if (PemCore.isAndroid9) VLog.v(TAG, "getCcdList uidList = "
                + (mList == null ? "null" : mList.size()));
        if (mList == null || mList.size() <= 0) {
            out.writeInt(0);
            return false;
        }

        out.writeInt(1);
        int count = mList.size();
        out.writeInt(count);
        for (int i = 0; i < count; ++i) {
            UidDpiEntry entry = mList.get(i);
            if (entry == null) break;
            out.writeInt(entry.uid);
            out.writeInt(entry.dpi);
            out.writeStringArray(entry.pkgNames);
            if (PemCore.isAndroid9) VLog.v(TAG, i + ": uid=" + entry.uid + ", dpi=" + entry.dpi);
        }
        return true;
    }

    /**
     * Same handshake as getCcdList for the view-draw list, with 1, count, then uid and dpi for
     * each entry, or a lone 0 when the list is empty.
     */
    private boolean getViewList(Parcel out) {
        waitingDdcView = false;
        ArrayList<ViewEntry> mList = viewList;
        VLog.v(TAG, "getViewList viewList = "
                + (mList == null ? "null" : mList.size()));
        if (mList == null || mList.size() <= 0) {
            out.writeInt(0);
            return false;
        }

        out.writeInt(1);
        int count = mList.size();
        out.writeInt(count);
        for (int i = 0; i < count; ++i) {
            ViewEntry entry = mList.get(i);
            if (entry == null) break;
            out.writeInt(entry.uid);
            out.writeInt(entry.dpi);
        }
        return true;
    }

    /**
     * Runs from MSG_INIT_GET_RESOLUTION. When the display density differs from maxDpi it adopts
     * the new value and rebuilds the uid list at once, because every dpi bound depends on maxDpi.
     * maxRes is not recomputed here.
     */
    private void refreshDensity() {
        int density = PemCore.appContext
                .getResources().getDisplayMetrics().densityDpi;
        VLog.v(TAG, "getDensity, density = " + density + ", MAX_DPI = " + maxDpi);
        if (maxDpi != density) {
            VLog.v(TAG, "getDensity, density = " + density);
            maxDpi = density;
            handler.removeMessages(MSG_INIT_GET_DDC);
            handler.sendEmptyMessage(MSG_INIT_GET_DDC);
        }
    }

    /**
     * Builds a fresh list of every uid whose viewDraw is set, meaning not -1, and replaces
     * viewList with it in one assignment.
     */
    private void updateViewList() {
        ArrayList<ViewEntry> entryList = new ArrayList<>();
        for (AppState appInfo : StateBase.AS.values()) {
            if (appInfo == null) {
                continue;
            }
            int viewDraw = appInfo.stateInfo.powerConfig.viewDraw;
            if (viewDraw != -1) {
                ViewEntry info = new ViewEntry();
                info.uid = appInfo.uid;
                info.dpi = viewDraw;
                entryList.add(info);
            }
        }
        viewList = entryList;
    }

    /**
     * Builds one UidDpiEntry per uid with a usable density and replaces uidList in one assignment,
     * so the result is never null even when empty. A uid-wide udpi in 1..maxDpi wins. Otherwise
     * qualifying packages contribute, and the last one iterated sets both the density and dpi2k.
     */
    private void updateUidList() {
        ArrayList<String> pkgList = new ArrayList<>();
        ArrayList<UidDpiEntry> entryList = new ArrayList<>();
        for (AppState uidInfo : StateBase.AS.values()) {
            if (uidInfo == null) continue;

            final int udpi = uidInfo.stateInfo.powerConfig.udpi;
            // pkgList is reused across uids, so it must be cleared for each one.
            pkgList.clear();
            int density = udpi;
            int dpi2k_density = -1;
            if (udpi > 0 && udpi <= maxDpi) {
                UidDpiEntry en = new UidDpiEntry();
                en.uid = uidInfo.uid;
                en.dpi = density;
                if (en.dpi >= maxDpi) en.dpi = maxDpi;
                // On panels above 480 dpi the density is replaced by maxDpi or mediumDpi. Here
                // dpi2k_density is still -1, so for example udpi 400 on a 640 dpi panel becomes
                // mediumDpi.
                if (maxDpi > 480) {
                    if (dpi2k_density > 480) en.dpi = maxDpi;
                    if (dpi2k_density <= 480) en.dpi = mediumDpi;
                }
                VLog.v(TAG, " uid = " + en.uid + " dpi = " + density
                        + " MAX_DPI = " + maxDpi + " uc.density = " + en.dpi);
                entryList.add(en);
                continue;
            }
            for (HashMap.Entry<String, PackageState> entry : uidInfo.serviceMap.entrySet()) {
                PackageState value = entry.getValue();
                if (value == null) {
                    continue;
                }
                DpiConfig dpiConfig = value.info.powerState;
                int dpi = dpiConfig.dpi;
                if (dpi > 0 && dpi <= maxDpi) {
                    dpi2k_density = dpiConfig.dpi2k;
                    pkgList.add(value.packageName);
                    density = dpi;
                }
            }

            if (pkgList.size() > 0) {
                UidDpiEntry uc = new UidDpiEntry();
                uc.uid = uidInfo.uid;
                uc.dpi = density;
                if (uc.dpi >= maxDpi) uc.dpi = maxDpi;
                // For example, with maxDpi 640, a package dpi2k of 560 gives 640, while a dpi2k of
                // -1 or 400 gives mediumDpi. On panels of 480 dpi or less the capped package dpi
                // is kept.
                if (maxDpi > 480) {
                    if (dpi2k_density > 480) uc.dpi = maxDpi;
                    if (dpi2k_density <= 480) uc.dpi = mediumDpi;
                }
                VLog.v(TAG, " uid = " + uc.uid + " dpi = " + density
                        + " MAX_DPI = " + maxDpi + " uc.density = " + uc.dpi);
                // Package names are listed only when some but not all of the uid's packages
                // qualify. A null pkgNames means the entry covers the whole uid.
                if (pkgList.size() < uidInfo.serviceMap.size()) {
                    Object[] objArr = pkgList.toArray();
                    uc.pkgNames = new String[objArr.length];
                    for (int i = 0; i < objArr.length; i++) {
                        uc.pkgNames[i] = (String) objArr[i];
                    }
                }
                entryList.add(uc);
            }
        }
        uidList = entryList;
    }

    /**
     * Runs 700 ms after applyDpi's broadcast through MSG_INIT_KILL_SMARTSHOT and force-stops a
     * fixed package. Errors are only logged.
     */
    private void killSmartshot() {
        try {
            if (PemCore.isAndroid9) VLog.d(TAG, "try to kill com.vivo.smartshot");
            ActivityManager mAm = (ActivityManager) PemCore.appContext.
                    getSystemService(Context.ACTIVITY_SERVICE);
            if (mAm == null) {
                if (PemCore.isAndroid9)
                    VLog.d(TAG, "failed to kill com.vivo.smartshot casue mAm is null");
                return;
            }
            mAm.forceStopPackage("com.vivo.smartshot");
        } catch (Exception e) {
            VLog.e(TAG, "failed to kill com.vivo.smartshot");
        }
    }

    /**
     * The density index counts as untouched when it equals the default, which is 1 if
     * PemCore.registered and 2 otherwise. Any other value marks density as not ready and resets
     * the uid list at once. A density refresh is then scheduled 3 s later in either case.
     */
    private void checkDensityIndex() {
        int mDefault = PemCore.registered ? 1 : 2;
        int mCurrent = Settings.Secure.getInt(PemCore.appContext
                        .getContentResolver(), "vivo_settings_density_index",
                mDefault);
        VLog.v(TAG, "getDensity, index = " + mCurrent + ", F_EX = " + PemCore.registered);
        if (mCurrent == mDefault) {
            state.densityReady = true;
        } else {
            state.densityReady = false;
            handler.removeMessages(MSG_INIT_RESET_DDC);
            handler.sendEmptyMessage(MSG_INIT_RESET_DDC);
        }
        handler.removeMessages(MSG_INIT_GET_RESOLUTION);
        handler.sendEmptyMessageDelayed(MSG_INIT_GET_RESOLUTION, 3000);
    }

    /**
     * Created with the controller's handler, so onChange runs on the handler thread. Removing a
     * pending MSG_DENSITY_CHANGED before sending collapses bursts of changes into one check.
     */
    private final class DensityObserver extends ContentObserver {
        public DensityObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            handler.removeMessages(MSG_DENSITY_CHANGED);
            handler.sendEmptyMessage(MSG_DENSITY_CHANGED);
        }
    }

    /**
     * A resolution setting change schedules refreshDensity 3 s out. Repeated changes push that
     * delay back instead of queueing more refreshes.
     */
    private final class ResolutionObserver extends ContentObserver {

        public ResolutionObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            handler.removeMessages(MSG_INIT_GET_RESOLUTION);
            handler.sendEmptyMessageDelayed(MSG_INIT_GET_RESOLUTION, 3000);
        }
    }

    final class DdcHandler extends Handler {

        public DdcHandler(Looper looper) {
            // The third argument makes messages asynchronous, so they are not held back by sync
            // barriers on this looper.
            super(looper, null, true);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_GLOBAL_CHANGED:
                    // Going back to full resolution needs requestDpi, which rejects calls while
                    // initialized is false, so the flag is raised just for that call. Only a
                    // persisted level from 1 to 9 that differs from maxRes triggers it.
                    if (!state.global) {
                        try {
                            initialized = false;
                            int dpi = SystemProperties.getInt("persist.sys.curdpi", -1);
                            if (dpi > 0 && dpi < 10 && dpi != maxRes) {
                                initialized = true;
                                requestDpi(maxRes);
                                initialized = false;
                            }
                            SystemProperties.set("persist.sys.setres", "-1");
                            if (PemCore.isAndroid9) VLog.v(TAG, "setprop persist.sys.setres to -1");
                        } catch (Exception e) {
                            VLog.e(TAG, "getInt persist.sys.curdpi error:", e);
                        }
                    }
                    break;
                case MSG_INIT_APPLY_GLOBAL:
                    if (state.global) {
                        init();
                    }
                    break;
                case MSG_PARSE_WHITE_LIST:
                    parseDdcWhiteList(PemCore.appContext, "enabled_performance_optimization");
                    break;
                case MSG_INIT_APPLY:
                    applyDpi(msg.arg1);
                    break;
                case MSG_INIT_GET_DDC:
                    // Builds and announces the uid list. updateUidList always assigns a list, so
                    // this path sets waitingDdc and notes 1 even when the list is empty.
                    if (state.scene && state.densityReady) {
                        updateUidList();
                        if (uidList != null) {
                            waitingDdc = true;
                            handler.sendEmptyMessageDelayed(MSG_WAIT_GET_DDC, 3000);
                        }
                        notePem(uidList == null ? 0 : 1);
                    }
                    break;
                case MSG_INIT_RESET_DDC:
                    // Checked again because scene or density may have become ready since the reset
                    // was posted. notePem(0) is sent only when a list actually existed.
                    if (!state.scene || !state.densityReady) {
                        waitingDdc = false;
                        handler.removeMessages(MSG_INIT_GET_DDC);
                        if (uidList != null) {
                            uidList = null;
                            notePem(0);
                        }
                    }
                    break;
                // A single re-notify 3 s after a build, sent only if getCcdList has not cleared
                // waitingDdc.
                case MSG_WAIT_GET_DDC:
                    if (waitingDdc && uidList != null) {
                        if (PemCore.isAndroid9) VLog.v(TAG, "MSG_WAIT_GET_DDC waitGetDDC");
                        notePem(1);
                    }
                    break;
                case MSG_WAIT_GET_DDC_VD:
                    if (waitingDdcView && viewList != null) {
                        if (PemCore.isAndroid9) VLog.v(TAG, "MSG_WAIT_GET_DDC waitGetDDC_VD");
                        notePem(112);
                    }
                    break;
                // Shares its code with MSG_INIT_GET_VD, so start, stop and noteUpdateConfig reach
                // these view-draw cases. Code 112 means a view list exists and 2 means none.
                case MSG_NOTE_UPDATE_VD:
                    if (state.viewDrawEnabled) {
                        updateViewList();
                        if (viewList != null) {
                            waitingDdcView = true;
                            handler.sendEmptyMessageDelayed(MSG_WAIT_GET_DDC_VD, 3000);
                        }
                        notePem(viewList == null ? 2 : 112);
                    }
                    break;
                case MSG_NOTE_RESET_VD:
                    if (!state.viewDrawEnabled) {
                        waitingDdcView = false;
                        handler.removeMessages(MSG_NOTE_UPDATE_VD);
                        if (viewList != null) {
                            viewList = null;
                            notePem(2);
                        }
                    }
                    break;
                case MSG_INIT_GET_RESOLUTION:
                    refreshDensity();
                    break;
                // Also reached as MSG_INIT_PERIODIC_TASK from onEvent. It records a duration
                // window while a reduced level is set and re-arms the daily alarm.
                case MSG_WRITE_BEHAVOR:
                    if (curDpi > 0 && curDpi != maxRes) writeBehavior(MODE_DURATION);
                    AlarmFacade.setDailyAlarm(true, 0, DdcController.this, 0);
                    break;
                case MSG_DENSITY_CHANGED:
                    checkDensityIndex();
                    break;
                case MSG_INIT_KILL_SMARTSHOT:
                    killSmartshot();
                    break;
                case MSG_INIT_CHECK_SUPPORT:
                    // Support is advertised only when scene mode is on and the panel is at least
                    // 440 dpi.
                    if (state.scene && maxDpi >= 440)
                        SystemProperties.set("persist.sys.supportddc", "1");
                    else
                        SystemProperties.set("persist.sys.supportddc","0");
                    break;
            }
        }
    }

    /**
     * Runs once, 3 minutes after construction, on the core handler rather than the DDC thread. It
     * repeats the MSG_GLOBAL_CHANGED restore when global mode is off and does nothing when it is
     * on.
     */
    private final class ResetTask implements Runnable {
        public void run() {
            if (state.global) {
                return;
            }
            try {
                initialized = false;
                int dpi = SystemProperties.getInt("persist.sys.curdpi", -1);
                if (dpi > 0 && dpi < 10 && dpi != maxRes) {
                    initialized = true;
                    requestDpi(maxRes);
                    initialized = false;
                }
                SystemProperties.set("persist.sys.setres", "-1");
                VLog.v(TAG, "setprop persist.sys.setres to -1");
            } catch (Exception e) {
                VLog.v(TAG, "getInt persist.sys.curdpi error:", e);
            }
        }
    }

    /**
     * global gates whole-device level changes, scene gates the per-uid density list,
     * viewDrawEnabled gates the view-draw list, and densityReady is set by checkDensityIndex.
     * killMap and noKillMap are keyed by process name and read by applyDpi.
     */
    public static class DdcState {
        public boolean global = false;
        public boolean scene = false;
        public boolean viewDrawEnabled = false;
        public int gameAuto = 0;
        public boolean densityReady = false;
        public HashMap<String, Integer> killMap = new HashMap<>();
        public HashMap<String, Integer> noKillMap = new HashMap<>();
        public boolean aisr = false;
    }

    /**
     * One uid's density in the list sent to getCcdList. A null pkgNames means every package of the
     * uid.
     */
    public static class UidDpiEntry {
        public int uid;
        public int dpi;
        public String[] pkgNames = null;
    }

    public static class ViewEntry {
        public int uid;
        public int dpi = -1;
    }

    /**
     * Per-uid values where -1 means unset. A positive udpi overrides per-package density in
     * updateUidList.
     */
    public static class ViewConfig {
        public int udpi = -1;
        public int viewDraw = -1;
    }

    /**
     * Per-package density config, where a dpi of -1 means none. defDpi of 480 caps the density set
     * by the add paths.
     */
    public static class DpiConfig {
        public int dpi = -1;
        public int dpi2k = -1;
        public int dpiErr = 0;
        public int defDpi = 480;
    }

    @Override
    public int parserConfigBase(String key, String value
            , PemBase.NamedRecord pkg, boolean forceUpdate) {
        if ("kill".equals(key)) {
            int onoff = Integer.parseInt(value);
            if (onoff > 0) {
                state.killMap.put(pkg.label, onoff);
            } else {
                state.killMap.remove(pkg.label);
            }
        } else if ("nokill".equals(key)) {
            int onoff = Integer.parseInt(value);
            if (onoff > 0) {
                state.noKillMap.put(pkg.label, onoff);
            } else {
                state.noKillMap.remove(pkg.label);
            }
        }
        return 0;
    }

    @Override
    public void onEvent(int uid, int pid, long timeMillis) {
        // Only uid 0 events act, and they queue the periodic behaviour write. The null check
        // covers events that arrive before start has created the handler.
        if (uid == 0) {
            Handler h = handler;
            if (h != null) h.sendEmptyMessage(MSG_INIT_PERIODIC_TASK);
        }
    }

    @Override
    public void onPackageChanged(PackageState pkg, StateBase.PidPair pair) {
        ConfigItem item = pkg.source;
        if (item == null) {
            return;
        }
        int dpi_num = pkg.info.powerState.dpi;
        if (dpi_num > 0) {
            return;
        }
        if (state.gameAuto == 0) {
            return;
        }
        if (isGameUid(item.order)) {
            // gameAuto becomes two-thirds of mediumDpi, for example 480 gives 320. It stays
            // nonzero, so later packages keep qualifying.
            state.gameAuto = (int) (mediumDpi * 2.0f / 3.0f);
            pkg.info.powerState.defDpi = pkg.info.powerState.dpi = state.gameAuto;
            handler.removeMessages(MSG_INIT_GET_DDC);
            handler.sendEmptyMessage(MSG_INIT_GET_DDC);
        }
    }

    private void reportBehavior(String type, long startime, long endtime, long duration) {
        PemCore.instance.reportProcess(type, startime,
                endtime, duration, 1, null);
    }

    private boolean isGameUid(int uid) {
        return uid == 1000;
    }

    /**
     * Reads a type (1 adds, 0 removes, anything else writes 0 and returns false) and a
     * package-name array. Adding sets dpi to the smaller of defDpi and two-thirds of mediumDpi,
     * for example min(480, 320) = 320, and removing sets mediumDpi. It writes 1 if any name
     * matched a record.
     */
    private boolean addRemoveDdcPkgs(Parcel out, Parcel in) {
        boolean isAdd, hasDpi = false;
        int type = in.readInt();
        if (type == 1) {
            isAdd = true;
        } else if (type == 0) {
            isAdd = false;
        } else {
            out.writeInt(0);
            return false;
        }
        String[] pkgNames = in.createStringArray();
        if (PemCore.isAndroid9) VLog.d(TAG, "addRemoveDDCPkgs size = " +
                (pkgNames != null ? pkgNames.length : 0));
        if (pkgNames != null) {
            for (String pkgName : pkgNames) {
                PackageState pkg = PemCore.instance.getRecord(pkgName);
                if (pkg != null) {
                    hasDpi = true;
                    if(isAdd) {
                        int i3 = (int) ((mediumDpi * 2.0f) / 3.0f);
                        pkg.info.powerState.dpi = Math.min(pkg.info.powerState.defDpi, i3);
                    } else {
                        pkg.info.powerState.dpi = mediumDpi;
                    }
                }
            }
        }
        // Forces an immediate rebuild, or a reset when scene is off, even when no package matched.
        noteUpdateConfig(true, 4);
        if (hasDpi) out.writeInt(1);
        else out.writeInt(0);
        return true;
    }

    /**
     * Single-package form of addRemoveDdcPkgs, with the same type codes, density values and forced
     * rebuild.
     */
    private boolean addRemoveDdcPkg(Parcel out, Parcel in) {
        boolean isAdd, hasDpi = false;
        int type = in.readInt();
        if (type == 1) {
            isAdd = true;
        } else if (type == 0) {
            isAdd = false;
        } else {
            out.writeInt(0);
            return false;
        }
        String pkgName = in.readString();
        if (PemCore.isAndroid9) VLog.d(TAG, "addRemoveDDCPkg pkgName = " + pkgName);
        if (pkgName != null) {
            PackageState pkg = PemCore.instance.getRecord(pkgName);
            if (pkg != null) {
                hasDpi = true;
                if (isAdd) {
                    int i = (int) ((mediumDpi * 2.0f) / 3.0f);
                    pkg.info.powerState.dpi = Math.min(pkg.info.powerState.defDpi, i);
                } else {
                    pkg.info.powerState.dpi = mediumDpi;
                }
            }
        }
        noteUpdateConfig(true, 4);
        if (hasDpi) out.writeInt(1);
        else out.writeInt(0);
        return true;
    }

    /**
     * Writes the scene flag as 1 or 0 and always returns true.
     */
    private boolean getDdcSupport(Parcel out) {
        if (state.scene) {
            out.writeInt(1);
            if (PemCore.isAndroid9) VLog.d(TAG," support ddc config = " + state.scene);
        } else {
            if (PemCore.isAndroid9) VLog.d(TAG," not support ddc config = " + state.scene);
            out.writeInt(0);
        }
        return true;
    }

    /**
     * Writes 1 only when scene is on and the package's dpi lies strictly between 0 and maxDpi. A
     * dpi equal to maxDpi counts as not reduced.
     */
    private boolean isInDdcList(Parcel out, Parcel in) {
        boolean inList = false;
        String pkgName = in.readString();
        if (PemCore.isAndroid9) VLog.d(TAG, "isInDdcList pkgName = " + pkgName);

        if (state.scene && pkgName != null) {
            PackageState record = PemCore.instance.getRecord(pkgName);
            if (record != null && record.info.powerState.dpi > 0 && record.info.powerState.dpi < maxDpi) inList = true;
        }
        if (inList) out.writeInt(1);
        else out.writeInt(0);
        return true;
    }

    /**
     * Reads a colon-separated package list from the named system setting and sets each listed
     * package in a non-visible app to mediumDpi. A null or empty setting changes nothing.
     */
    public void parseDdcWhiteList(Context context, String listname) {
        if (PemCore.isAndroid9) VLog.d(TAG, "parseDDCWhiteList type = " + listname);
        String pkgPref = Settings.System.
                getString(context.getContentResolver(), listname);
        if (PemCore.isAndroid9) VLog.d(TAG, "parseDDCWhiteList pkgs = " + pkgPref);
        if (!TextUtils.isEmpty(pkgPref)) {
            String[] pkgList = pkgPref.split(":");
            for (String pkgName : pkgList) {
                if (PemCore.isAndroid9) VLog.d(TAG, "pkg = " + pkgName);
                for (AppState uidInfo : StateBase.AS.values()) {
                    if (uidInfo == null || uidInfo.isVisible) {
                        continue;
                    }
                    PackageState pkg = uidInfo.serviceMap.get(pkgName);
                    if (pkg != null) pkg.info.powerState.dpi = mediumDpi;
                }
            }
        }
    }

    /**
     * Writes the AI super-resolution properties. Only the disable flag and supportaisr depend on
     * enable, and the other two are fixed on every call.
     */
    private void enableAisr(boolean enable) {
        try {
            SystemProperties.set("vendor.debug.gpu.aisr_debug", "1");
            SystemProperties.set("vendor.debug.gpu.aisr_freq", "0");
            SystemProperties.set("vendor.debug.gpu.aisr_disable", enable ? "0" : "1");
            SystemProperties.set("persist.sys.supportaisr", enable ? "1" : "0");
            VLog.v(TAG, "enableAisr, enable = " + enable);

        } catch (Exception e) {
            VLog.e(TAG, "enableAisr error : ", e);
        }
    }

    /**
     * Message codes for DdcHandler. The aliases at the end share codes, so each pair reaches the
     * same case, and noteUpdateConfig posts 3 and 1 as literals for MSG_INIT_APPLY_GLOBAL and
     * MSG_GLOBAL_CHANGED.
     */
    private static final int MSG_INIT_CHECK_SUPPORT = 22;
    private static final int MSG_INIT_KILL_SMARTSHOT = 21;
    private static final int MSG_INIT_GET_RESOLUTION = 27;
    private static final int MSG_PARSE_WHITE_LIST = 23;
    private static final int MSG_INIT_APPLY_GLOBAL = 3;
    private static final int MSG_WRITE_BEHAVOR = 26;
    private static final int MSG_INIT_APPLY = 20;
    private static final int MSG_DENSITY_CHANGED = 28;
    private static final int MSG_GLOBAL_CHANGED = 1;
    private static final int MSG_INIT_GET_DDC = 0;
    private static final int MSG_INIT_RESET_DDC = 2;
    private static final int MSG_WAIT_GET_DDC = 4;
    private static final int MSG_INIT_GET_VD = 24;
    private static final int MSG_INIT_RESET_VD = 25;
    private static final int MSG_WAIT_GET_DDC_VD = 5;
    private static final int MSG_NOTE_UPDATE_VD = MSG_INIT_GET_VD;
    private static final int MSG_NOTE_RESET_VD = MSG_INIT_RESET_VD;
    private static final int MSG_INIT_PERIODIC_TASK = MSG_WRITE_BEHAVOR;
}
