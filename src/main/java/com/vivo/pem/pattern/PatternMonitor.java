/*
 * Turns device events into work on one background thread for the pattern module. Listener
 * callbacks (input counters, screen, broadcasts, motion, audio end, package and app changes,
 * config keys) mostly set or check a flag and post a numbered message. PatternHandler receives
 * each message and calls ModeStateControl, PowerConsumption or AiNotifyScheduler. The handler, the
 * stopped flag, the save counter, the one-shot request flags and Config are static, so every
 * instance shares them. start() must run first: it creates the thread and queues init, and until
 * init clears stopped many entry points return early.
 */
package com.vivo.pem.pattern;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.vivo.pem.core.ConfigParser;
import com.vivo.pem.core.DeviceStateListener;
import com.vivo.pem.core.BroadcastListener;
import com.vivo.pem.core.CounterCallback;
import com.vivo.pem.core.FloatCallback;
import com.vivo.pem.core.PackageStateListener;
import com.vivo.pem.core.PairCallback;
import com.vivo.pem.core.State;
import com.vivo.pem.core.StateListener;
import com.vivo.pem.core.BaseStateListener;
import com.vivo.pem.core.PackageListener;
import com.vivo.pem.core.StateBase;
import com.vivo.pem.core.PemCore;
import com.vivo.pem.core.PemUtils2;
import com.vivo.pem.core.StartStopCallback;
import com.vivo.pem.core.TimeCallback;
import com.vivo.pem.core.TimeSource;
import com.vivo.pem.core.BaseMonitor;
import com.vivo.pem.core.engine.MonitorRegistry;
import com.vivo.pem.core.alarm.TimeWindowUtils;
import com.vivo.pem.pattern.ai.AiAbilityManager;
import com.vivo.pem.pattern.ui.SleepModeManager;
import com.vivo.pem.pattern.weaknet.WeakNetController;
import com.vivo.pem.ModuleRegistry;

import java.util.ArrayList;
import java.util.Map;

import vivo.util.VLog;

/**
 * Most callbacks run on the callers' threads and do no work themselves; the work happens later on
 * the "pem_ptm" thread through workHandler.
 */
public final class PatternMonitor extends ConfigParser implements DeviceStateListener, CounterCallback,
        BroadcastListener, StartStopCallback, FloatCallback, PackageListener, TimeCallback,
        PackageStateListener, PairCallback, StateListener, BaseStateListener {
    /**
     * Filled by parserGlobalConfig and partly by parserConfig, then read by init() and the
     * handler, so a value parsed after init has run only takes effect where it is read again.
     */
    public static Config config = new Config();

    /**
     * Stays null until the first start(). The thread is never quit, so a later stop() and start()
     * reuse the same handler.
     */
    private static Handler workHandler;
    /**
     * Starts true so the first start() queues the init message. init() sets it to false on the
     * handler thread, and stop() sets it back to true.
     */
    private static boolean stopped = true;
    /**
     * Sequence number for save requests. The handler saves only when a message's arg1 still equals
     * this value, so a burst of requests ends in one save.
     */
    private static int configMagic = 0;
    /**
     * One-shot flags: a request arms one, and the matching callback clears it before posting its
     * message, so each request produces at most one event.
     */
    private static boolean inputEventRequested = false;
    private static boolean noAudioRequested = false;
    private static boolean noMotionRequested = false;

    /**
     * Global keys read by parserGlobalConfig. Time values under these keys are given in seconds
     * and stored in milliseconds.
     */
    private final String sleepKey = "sleep";
    private final String maxDelayTimeKey = "maxDelayTime";
    private final String offNetTimeKey = "offNetTime";
    private final String openNetTimeKey = "openNetTime";
    private final String netStartTimeKey = "netStartTime";
    private final String netEndTimeKey = "netEndTime";

    /**
     * Per-package keys read by parserConfig. "white" updates the package's pattern count, and
     * "unfrozen_exit" sets its enabled flag when the value is above zero.
     */
    private final String whiteKey = "white";
    private final String unfrozenExitKey = "unfrozen_exit";
    // mOffStartTime
    private final String offStartTimeKey = "offStartTime";
    // mDownLevel
    private final String levelKey = "level";
    // mFeedbackDownLevel
    private final String feedbackLevelKey = "feedbackLevel";
    // mMinCheckTime
    private final String minTimeKey = "minTime";
    // mMaxMotionTime
    private final String maxMotionKey = "maxMotion";
    // mStaticTime
    private final String staticTimeKey = "staticTime";
    // mNoAudioTime
    private final String noAudioTimeKey = "noAudioTime";
    // mStartAllowCheckTime
    private final String allowStartTimeKey = "allowStartTime";
    // mEndAllowCheckTime
    private final String allowEndTimeKey = "allowEndTime";
    // mUnUseTime
    private final String unuseKey = "unuse";
    /**
     * These values are stored unscaled, except getSignal, which is converted from seconds to
     * milliseconds like the other time keys.
     */
    private final String getSignalKey = "getSignal";
    private final String signalPercentKey = "signalPercent";
    private final String randMinuteKey = "randMinute";
    private final String randSecondKey = "randSecond";
    // configured in hours
    private final String noteTimeKey = "noteTime";
    // mStepThreshold
    private final String stepThresholdKey = "stepThreshold";
    // mLThreshold
    private final String locationThresholdKey = "locationThreshold";
    private final String firstTimeKey = "firstTime";
    private final String secondTimeKey = "secondTime";
    private final String thirdTimeKey = "thirdTime";

    /**
     * speedup is accepted both per package and globally, and both write the same shared Config
     * field.
     */
    private final String speedupKey = "speedup";
    private final String aiSleepKey = "ai_sleep";
    private final String aiConfigKey = "ai_config";

    private final String aiAbilityKey = "aiAbility";
    private final String decUnuseKey = "decUnuse";
    private final String longSleepModeKey = "longSleepMode";
    private final String startOpenNetTimeKey = "startOpenNetTime";
    private final int zeroValue = 0;
    private final int oneValue = 1;
    private final int twoValue = 2;
    private final int threeValue = 3;
    private final int fourValue = 4;
    private final int fiveValue = 5;
    private final int sixValue = 6;
    private final int twelveValue = 12;

    /**
     * These three helpers receive workHandler during init(), so none of them is usable before the
     * init message has run.
     */
    private final ModeStateControl modeStateControl = new ModeStateControl();
    private final PowerConsumption patternHelper = new PowerConsumption();
    private final AiNotifyScheduler sleepPolicy = new AiNotifyScheduler();

    /**
     * Names of packages whose count is -1. It is filled on the parsing thread and read on the
     * handler thread, so every access locks the list itself.
     */
    private final ArrayList<String> pendingPackages = new ArrayList<String>();

    /**
     * Runs only on the handler thread, through message 1. Config has to be loaded first, because
     * the AI and long-sleep branches below test flags that loading fills.
     */
    private void init() {
        PtmConfig.loadConfig();
        modeStateControl.attachHandler(workHandler);
        patternHelper.init(workHandler);
        // Pattern flag 6 is cleared here and set again in stop(), so it tracks whether the monitor
        // is running.
        PemCore.setPatternFlag(6L, false);
        stopped = false;

        SleepModeManager.registerSleepModeObserver();
        SleepModeManager.registerEnterPathObserver();
        if (PemCore.isAndroid9) {
            VLog.v("PEM_PTM",
                    " init, mNetOpenTime = " + config.openNetTime + ", networkInterval = "
                            + config.offNetTime + ", mOffStartTime = " + config.offStartTime
                            + ", mDownLevel = " + config.downLevel + ", mFeedbackDownLevel = "
                            + config.feedbackDownLevel + ", mMinCheckTime = "
                            + config.minCheckTime + ", mUnUseTime = " + config.unUseTime
                            + ", mStartAllowCheckTime = " + config.startAllowCheckTime
                            + ", mEndAllowCheckTime = " + config.endAllowCheckTime
                            + ", mStaticTime = " + config.staticTime + ", mNoAudioTime = "
                            + config.noAudioTime + ", mMaxMotionTime = " + config.maxMotionTime
                            + ", mStepThreshold = " + config.stepThreshold + ", mLThreshold = "
                            + config.locationThreshold + ", mUseAiSleepMode = "
                            + config.aiSleepEnabled + ", mUseAiAbility = "
                            + config.aiAbilityEnabled);
        }
        // AI sleep timing starts only when AI ability is enabled as well, so aiSleepEnabled alone
        // does nothing here.
        if (config.aiAbilityEnabled) {
            AiAbilityManager.getInstance().init2(PemCore.appContext);
            sleepPolicy.init(workHandler);
            if (config.aiSleepEnabled)
                AiSleepTimeManager.init(workHandler);
        }
        if (config.longSleepModeEnabled) {
            PemUtils2.startObserver();
            if (PemCore.isAndroid9) {
                VLog.d("PEM_PTM", "init patternMonitor and register the hall sensor, State.mHallSensorRegisted :"
                        + State.mLeatherIsClose);
            }
        }
        // Hands over any packages queued while config was parsed before the thread existed,
        // because queuePendingPackage only schedules this message once workHandler is set.
        workHandler.sendEmptyMessage(9);
    }

    /**
     * The counter is incremented before the send, so this message carries the newest number. For
     * example, three quick calls send numbers 1, 2 and 3; only the message carrying 3 matches, so
     * only it saves.
     */
    public static void requestSaveConfig() {
        if (stopped)
            return;
        workHandler.sendMessage(workHandler.obtainMessage(7, ++configMagic, 0));
    }

    /**
     * Saves the config on the pattern thread. Unlike requestSaveConfig, the path of the user's
     * switch, it neither re-initializes the mode control nor marks the switch.
     */
    public static void requestConfigSave() {
        if (stopped)
            return;
        // Posting to the same handler keeps this save in order with queued messages. It does not
        // touch configMagic, so every call saves.
        workHandler.post(new Runnable() {
            @Override
            public void run() {
                PtmConfig.saveUserConfig();
            }
        });
    }

    /**
     * Needs only an existing handler, not a running monitor; message 11 re-sends the current
     * speedup value to the power monitor.
     */
    public static void requestSpeedupUpdate() {
        if (workHandler != null) {
            workHandler.sendEmptyMessage(11);
        }
    }

    /**
     * In strict mode the change is dropped and no retry is queued.
     */
    public static void notifyWifiApChanged() {
        if (!PemCore.strictMode) {
            workHandler.sendEmptyMessage(10);
            if (PemCore.isAndroid9) {
                VLog.v("PEM_PTM", "MSG_IS_WIFI_AP_OPEN = " + PemCore.strictMode);
            }
        }
    }

    /**
     * Arms the next onCountSet or onCountCleared to post a key message. Message 0 also calls this
     * again when it ignores a key.
     */
    public static void requestInputEvent() {
        if (PemCore.isAndroid9) {
            VLog.v("PEM_PTM", "requestInputEvent");
        }
        inputEventRequested = true;
    }

    public static void requestNoAudioEvent() {
        if (PemCore.isAndroid9) {
            VLog.v("PEM_PTM", "requestNoAudioEvent");
        }
        noAudioRequested = true;
    }

    public static void requestNoMotionEvent() {
        if (PemCore.isAndroid9) {
            VLog.v("PEM_PTM", "requestNoMotionEvent");
        }
        noMotionRequested = true;
    }

    @Override
    public String getTag() {
        return "ptn";
    }

    @Override
    public void start2() {
    }

    /**
     * Sends message 3 only when a no-audio event was requested, and clears the request first so
     * that it fires once.
     */
    @Override
    public void stop2() {
        if (noAudioRequested) {
            noAudioRequested = false;
            workHandler.sendEmptyMessage(3);
        }
    }

    @Override
    public boolean doWhich(int which, Object para1, Object para2) {
        switch (which) {
        case 2:
            if (sleepPolicy.doTestNote((String) para1, (String) para2)) {
                break;
            }
            if (modeStateControl.handleTestNote((String) para1, (String) para2)) {
                break;
            }
            patternHelper.doTestNote((String) para1, (String) para2);
            break;
        }
        return false;
    }

    @Override
    public void onState(State.AppState stateRecord) {
        modeStateControl.notifyAppState(stateRecord);
    }

    /**
     * Stops the pattern only when the motion sensor was registered before. The delayed flush runs
     * 3000 ms after a pair whose stop key is positive, and only while the monitor runs.
     */
    @Override
    public void onPair(int keyStart, int keyStop) {
        if (ModeStateControl.sPrevMotionSensorRegistered) {
            modeStateControl.stopPattern(keyStop);
        }
        if (PtmConfig.waitSetUpdateTime) {
            if (stopped)
                return;

            if (keyStop > 0) {
                workHandler.sendEmptyMessageDelayed(8, 3000);
            }
        }
    }

    /**
     * Hands only the package name to the handler, where message 13 checks it.
     */
    @Override
    public void onPackageAdded(State.PackageState pkg) {
        if (workHandler != null) {
            Message msg = workHandler.obtainMessage(13, pkg.packageName);
            workHandler.sendMessage(msg);
        }
    }

    /**
     * This StateBase overload is the one that does work on removal; the State.PackageState
     * overloads below are empty.
     */
    @Override
    public void onPackageRemoved(StateBase.PackageState proc) {
        if (sleepPolicy.waitCamera) {
            sleepPolicy.retryAfterCamera();
        }
    }

    @Override
    public void onPackageAdded(StateBase.PackageState proc) {
    }

    @Override
    public void onPackageRemoved(State.PackageState pkg) {
    }

    @Override
    public void onStateTagged(State.PackageState stater, String old) {
    }

    /**
     * Bit 0 of whichCfg selects this module. For example, 3 has the bit set and queues a save,
     * while 2 does not.
     */
    @Override
    public void noteUpdateConfig(boolean inherit, int whichCfg) {
        if ((whichCfg & 1) > 0) {
            workHandler.sendMessage(workHandler.obtainMessage(7, ++configMagic,
                    0));
        }
    }

    /**
     * Parse failures raise NumberFormatException, which is an IllegalArgumentException, so they
     * leave through the declared throws clause. The return value is always 0.
     */
    @Override
    public int parserConfig(String key, String value, State.PackageState state, boolean first)
            throws IllegalArgumentException {
        int notify = 0;
        if (whiteKey.equals(key)) {
            state.processRecordState.patternState.count = Integer.parseInt(value);
            // Must follow the assignment, because queuePendingPackage tests the count just stored.
            queuePendingPackage(state);
        } else if (unfrozenExitKey.equals(key)) {
            int intX = Integer.parseInt(value);
            state.processRecordState.patternState.enabled = (intX > 0);
        } else if (speedupKey.equals(key)) {
            int intX = Integer.parseInt(value);
            config.speedupEnabled = (intX > 0);
        }
        return notify;
    }

    /**
     * Returns 1 only for sleep, netStartTime and netEndTime, and only when first is true; every
     * other key returns 0.
     */
    @Override
    public int parserGlobalConfig(String key, String value, boolean first) throws IllegalArgumentException {
        int notify = 0;
        if (sleepKey.equals(key)) {
            // While sleep mode is running, a new sleep value is ignored and nothing is returned to
            // notify.
            if (ModeStateControl.sleepModeRunning) {
                ;
            } else {
                int intX = Integer.parseInt(value);
                config.sleepEnabled = (intX > 0);
                SleepModeManager.setSleepModeEnabled(config.sleepEnabled);
                notify = first ? 1 : 0;
            }
        } else if ("sleep_off_location".equals(key)) {
            int intX = Integer.parseInt(value);
            config.sleepOffLocation = (intX > 0);
        } else if (maxDelayTimeKey.equals(key)) {
            // Seconds become milliseconds; for example, a value of 300 gives 300,000 ms.
            config.maxDelayTime = Long.parseLong(value) * 1000;
        } else if (offNetTimeKey.equals(key)) {
            config.offNetTime = Long.parseLong(value) * 1000;
        } else if (openNetTimeKey.equals(key)) {
            config.openNetTime = Long.parseLong(value) * 1000;
        } else if (offStartTimeKey.equals(key)) {
            config.offStartTime = Long.parseLong(value) * 1000;
        } else if (levelKey.equals(key)) {
            config.downLevel = Double.parseDouble(value);
        } else if (feedbackLevelKey.equals(key)) {
            double tvalue = Double.parseDouble(value);
            config.feedbackDownLevel = tvalue;
        } else if (minTimeKey.equals(key)) {
            config.minCheckTime = Long.parseLong(value) * 1000;
        } else if (allowStartTimeKey.equals(key)) {
            // Lower clamp: a configured 10 becomes 16, while 20 is kept.
            config.startAllowCheckTime = Integer.parseInt(value);
            if (config.startAllowCheckTime < 16) {
                config.startAllowCheckTime = 16;
            }
        } else if (allowEndTimeKey.equals(key)) {
            // Upper clamp: a configured 20 becomes 15, while 6 is kept.
            config.endAllowCheckTime = Integer.parseInt(value);
            if (config.endAllowCheckTime > 15) {
                config.endAllowCheckTime = 15;
            }
        } else if (unuseKey.equals(key)) {
            config.unUseTime = Long.parseLong(value) * 1000;
        } else if (staticTimeKey.equals(key)) {
            config.staticTime = Long.parseLong(value) * 1000;
        } else if (getSignalKey.equals(key)) {
            config.getSignalTime = Long.parseLong(value) * 1000;
        } else if (signalPercentKey.equals(key)) {
            config.signalPercent = Integer.parseInt(value);
        } else if (maxMotionKey.equals(key)) {
            config.maxMotionTime = Long.parseLong(value) * 1000;
        } else if (noAudioTimeKey.equals(key)) {
            config.noAudioTime = Long.parseLong(value) * 1000;
        } else if (netStartTimeKey.equals(key)) {
            // Expects "hour:minute"; for example, "23:30" gives start 23 and 30. A value without a
            // colon throws ArrayIndexOutOfBoundsException, which is not an
            // IllegalArgumentException.
            String[] times = value.split(":");
            config.netTimeWindow.startHour = Integer.parseInt(times[0]);
            config.netTimeWindow.startMinute = Integer.parseInt(times[1]);
            notify = first ? 1 : 0;
        } else if (netEndTimeKey.equals(key)) {
            String[] times = value.split(":");
            config.netTimeWindow.endHour = Integer.parseInt(times[0]);
            config.netTimeWindow.endMinute = Integer.parseInt(times[1]);
            notify = first ? 1 : 0;
        } else if (randMinuteKey.equals(key)) {
            config.randMinute = Integer.parseInt(value);
        } else if (randSecondKey.equals(key)) {
            config.randSecond = Integer.parseInt(value);
        } else if (noteTimeKey.equals(key)) {
            // Configured in hours. The product is computed in long, so 168 gives 604,800,000 ms.
            config.noteTime = 3600L * 1000 * (Integer.parseInt(value));
        } else if (stepThresholdKey.equals(key)) {
            config.stepThreshold = Integer.parseInt(value);
        } else if (locationThresholdKey.equals(key)) {
            config.locationThreshold = Double.parseDouble(value);
        } else if (firstTimeKey.equals(key)) {
            config.firstTime = Integer.parseInt(value);
        } else if (secondTimeKey.equals(key)) {
            config.secondTime = Integer.parseInt(value);
        } else if (thirdTimeKey.equals(key)) {
            config.thirdTime = Integer.parseInt(value);
        } else if (speedupKey.equals(key)) {
            int intX = Integer.parseInt(value);
            config.speedupEnabled = (intX > 0);
        } else if (aiSleepKey.equals(key)) {
            int intX = Integer.parseInt(value);
            config.aiSleepEnabled = (intX > 0);
        } else if (aiConfigKey.equals(key)) {
            // Needs three comma-separated fields: weight, threshold A, threshold B. With fewer
            // fields, all three keep their previous values, and extra fields are ignored.
            String[] configs = value.split(",");
            if (configs.length >= 3) {
                config.aiWeight = Double.parseDouble(configs[0]);
                config.aiThresholdA = Integer.parseInt(configs[1]);
                config.aiThresholdB = Integer.parseInt(configs[2]);
            }
        } else if (aiAbilityKey.equals(key)) {
            int intX = Integer.parseInt(value);
            config.aiAbilityEnabled = (intX > 0);
        } else if (decUnuseKey.equals(key)) {
            config.decUnuseTime = Long.parseLong(value) * 1000;
        } else if (longSleepModeKey.equals(key)) {
            int intX = Integer.parseInt(value);
            config.longSleepModeEnabled = (intX > 0);
        } else if (startOpenNetTimeKey.equals(key)) {
            // Created on first use, so startOpenNetTimeWindow stays null until this key appears.
            if (config.startOpenNetTimeWindow == null)
                config.startOpenNetTimeWindow = new TimeWindowUtils.WeekSchedule();
            String[] times = value.split(":");
            config.startOpenNetTimeWindow.startHour = Integer.parseInt(times[0]);
            config.startOpenNetTimeWindow.startMinute = Integer.parseInt(times[1]);
            config.startOpenNetTimeWindow.days = new int[] {
                    1, 2, 3, 4, 5, 6, 7
            };
            // The end copies netTimeWindow's start as it stands when this key is parsed; a
            // netStartTime parsed afterwards does not change it.
            config.startOpenNetTimeWindow.endHour = config.netTimeWindow.startHour;
            config.startOpenNetTimeWindow.endMinute = config.netTimeWindow.startMinute;
        }
        return notify;
    }

    // packages whose white value is -1 are collected and handed to the power monitor
    private void queuePendingPackage(State.PackageState state) {
        if (state.processRecordState.patternState.count == -1) {
            synchronized (pendingPackages) {
                if (!pendingPackages.contains(state.packageName)) {
                    pendingPackages.add(state.packageName);
                }
            }
            // Removing before the delayed send restarts a 10-second wait on every queued package,
            // so a burst of entries ends in one handover 10 s after the last one.
            if (workHandler != null) {
                workHandler.removeMessages(9);
                workHandler.sendEmptyMessageDelayed(9, 10000);
            }
        }
    }

    /**
     * This overload takes a ProcessRecord and ignores every key.
     */
    @Override
    public int parserConfig(String key, String value, ModuleRegistry.ProcessRecord stater, boolean configXml)
            throws IllegalArgumentException {
        return 0;
    }

    /**
     * Only keys 304 and 308, and only when BATTERY is true, schedule message 2. A repeat within
     * 1000 ms restarts the wait, so one message follows the last such key.
     */
    private void delayIgnoreKey(int which) {
        if (StateBase.BATTERY && (which == 304 || which == 308)) {
            workHandler.removeMessages(2);
            workHandler.sendEmptyMessageDelayed(2, 1000);
        }
    }

    /**
     * Every message is handled in turn on the "pem_ptm" thread, so the helpers it calls are not
     * run at the same time from here.
     */
    final class PatternHandler extends Handler {
        public PatternHandler(Looper looper) {
            // The third argument makes this handler's messages asynchronous, so synchronization
            // barriers on the looper do not hold them back.
            super(looper, null, true);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            // key / input event, arg2 is the input state
            case 0:
                if (PemCore.isAndroid9) {
                    VLog.v("PEM_PTM", "MSG_KEY val:" + msg.arg1 + ", state:"
                            + msg.arg2 + ", SCREEN_OFF_TIME:" + StateBase.SCREEN_OFF_TIME
                            + ", mLastInputTime:" + StateBase.mLastInputTime + ", mInNormalMode:"
                            + PemCore.logEnabled);
                }
                // A key less than 1000 ms after screen-off is dropped. The input request is armed
                // again so that the next counter callback can deliver a later key.
                if (PemCore.logEnabled
                        && StateBase.mLastInputTime - StateBase.SCREEN_OFF_TIME < 1000) {
                    if (PemCore.isAndroid9) {
                        VLog.v("PEM_PTM",
                                "ignore this key:" + msg.arg1 + ", event diff time:"
                                        + (StateBase.mLastInputTime - StateBase.SCREEN_OFF_TIME));
                    }
                    requestInputEvent();
                    return;
                }

                // With the screen off, retry message 12 is replaced by a new one 2000 ms out,
                // which runs the screen-off path unless the screen is back on by then.
                if (!StateBase.SCREEN) {
                    if (PemCore.isAndroid9) {
                        VLog.v("PEM_PTM", "Screen Off, we set retry message");
                    }
                    workHandler.removeMessages(12);
                    workHandler.sendMessageDelayed(workHandler.obtainMessage(12),
                            2000);
                }
                delayIgnoreKey(msg.arg1);
                // arg2 shows the source: 0 from onCountCleared, 1 from onCountSet, 3 from
                // user-present or the exit-sleep broadcast. The code maps 0 to stop reason 2 and
                // passes 1 and 3 through unchanged.
                switch (msg.arg2) {
                case 3:
                    modeStateControl.stopSleepMode(3);
                    break;
                case 1:
                    modeStateControl.stopSleepMode(1);
                    break;
                case 0:
                    modeStateControl.stopSleepMode(2);
                    break;
                default:
                    break;
                }
                // Calculation stops for every key that is not ignored, whatever arg2 is.
                patternHelper.stopCalculate();
                break;
            // init
            case 1:
                init();
                break;
            // ignore key
            case 2:
                // Sent 1000 ms after a key; if the screen is on by then, it does nothing.
                if (StateBase.SCREEN)
                    break;

                modeStateControl.onBatteryChanged();
                patternHelper.onIdle();
                if (PemCore.isAndroid9) {
                    VLog.v("PEM_PTM", "MSG_IGNORE_KEY");
                }
                break;
            // audio event
            case 3:
                modeStateControl.resumeIfPending();
                patternHelper.resumeCalculate();
                if (PemCore.isAndroid9) {
                    VLog.v("PEM_PTM", "MSG_AUDIO_EVENT MUSIC = " + StateBase.MUSIC);
                }
                break;
            // time set
            case 4:
                modeStateControl.reinitModeAlarm();
                patternHelper.onStart();
                break;
            // screen state / retry
            case 5:
            // Message 5 comes from noteScreenState and message 12 from the key path. Both run the
            // same screen-off work, and a screen that is on cancels any queued retry.
            case 12:
                if (StateBase.SCREEN) {
                    if (PemCore.isAndroid9) {
                        VLog.v("PEM_PTM", "Screen on, we cancel retry message");
                    }
                    workHandler.removeMessages(12);
                    break;
                }
                modeStateControl.onBatteryChanged();
                patternHelper.onIdle();
                if (PemCore.isAndroid9) {
                    VLog.v("PEM_PTM", "MSG_SCREEN_STATE Screen Off");
                }
                break;
            // motion event
            case 6:
                modeStateControl.retryStartPattern();
                if (PemCore.isAndroid9) {
                    VLog.v("PEM_PTM", "MSG_MOTION_EVENT mMotion = " + StateBase.mMotion);
                }
                break;
            // save config, only for the latest request
            case 7:
                // A stale request falls through here, so only the newest one saves, re-initializes
                // mode control and tells the sleep policy the switch is on.
                if (configMagic == msg.arg1) {
                    PtmConfig.saveUserConfig();
                    modeStateControl.initialize();
                    sleepPolicy.onUserSwitchOn();
                }
                if (PemCore.isAndroid9) {
                    VLog.v("PEM_PTM", "MSG_SAVE_CFG mCfgMagic = " + configMagic + ", magic = "
                            + msg.arg1);
                }
                break;
            // Queued 3000 ms after a pair with a positive stop key.
            case 8:
                PtmConfig.flushPendingRemind();
                break;
            // hand the pending packages to the power monitor
            case 9: {
                BaseMonitor power = MonitorRegistry.monitors.get("power");
                if (null != power) {
                    // The lock is held for the whole call, so queuePendingPackage waits until the
                    // power monitor has finished with the list. The list itself is passed, not a
                    // snapshot.
                    synchronized (pendingPackages) {
                        power.doWhich(135, 0, pendingPackages);
                    }
                }
                break;
            }
            // wifi ap state
            case 10:
                modeStateControl.retryStartPatternOnResume();
                if (PemCore.isAndroid9) {
                    VLog.v("PEM_PTM", "MSG_IS_WIFI_AP_OPEN WIFI_AP = " + PemCore.strictMode);
                }
                break;
            // speedup update
            case 11: {
                // The boolean is boxed and passed as it is when this message runs, not when it was
                // requested.
                BaseMonitor power = MonitorRegistry.monitors.get("power");
                if (null != power) {
                    power.doWhich(138, 0, config.speedupEnabled);
                }
                break;
            }
            // package added
            case 13:
                // Reacts only to one package name and only when AI sleep is enabled; other
                // additions are dropped.
                if (config.aiSleepEnabled && "com.vivo.aiengine".equals(msg.obj)) {
                    AiSleepTimeManager.checkAbilitySupport();
                }
                break;
            default:
                break;
            }
        }

    }

    /**
     * Delivers a key with arg2 0 only if a request was armed; otherwise the count change is
     * ignored.
     */
    @Override
    public void onCountCleared(int param) {
        if (inputEventRequested) {
            inputEventRequested = false;
            workHandler.sendMessage(workHandler.obtainMessage(0, param, 0));
        }
    }

    @Override
    public void onCountSet(int param) {
        // Same as onCountCleared but with arg2 1, which message 0 maps to stop reason 1.
        if (inputEventRequested) {
            inputEventRequested = false;
            Message msg = workHandler.obtainMessage();
            msg.what = 0;
            msg.arg1 = param;
            msg.arg2 = 1;
            workHandler.sendMessage(msg);
        }
    }

    @Override
    public void noteBatteryState() {
    }

    /**
     * Screen-on resumes a sleep policy waiting on the screen. Screen-off queues message 5 only
     * when BATTERY is true.
     */
    @Override
    public void noteScreenState() {
        if (stopped)
            return;
        if (StateBase.SCREEN) {
            if (sleepPolicy.waitScreen)
                sleepPolicy.retryWaitScreen();
        } else {
            if (StateBase.BATTERY) {
                Message msg = workHandler.obtainMessage();
                msg.what = 5;
                msg.arg1 = 0;
                workHandler.sendMessage(msg);
            }
        }
    }

    @Override
    public void noteBroadcast(String action, Intent intent) {
        if (stopped)
            return;
        // Each action must also appear in getBroadcastActions, or its branch here never runs.
        if (Intent.ACTION_TIME_CHANGED.equals(action)) {
            if (PemCore.isAndroid9) {
                VLog.v("PEM_PTM", "noteTimeChanged");
            }
            workHandler.sendEmptyMessage(4);
        } else if (Intent.ACTION_USER_PRESENT.equals(action)) {
            if (PemCore.isAndroid9) {
                VLog.v("PEM_PTM", "screenUnlock success");
            }
            workHandler.sendMessage(workHandler.obtainMessage(0, 304, 3));
        } else if ("com.vivo.pem.action.EXIT_SLEEPMODE".equals(action)) {
            // The exit request is accepted only when the intent names this exact package;
            // otherwise it is dropped before any message is sent.
            if (!"com.vivo.pem".equals(intent.getPackage()))
                return;
            if (PemCore.isAndroid9) {
                VLog.v("PEM_PTM", "voice wake up success");
            }
            workHandler.sendMessage(workHandler.obtainMessage(0, 305, 3));
        } else if ("android.net.wifi.WIFI_AP_STATE_CHANGED".equals(action)) {
            int wifiApState = intent.getIntExtra("wifi_state", 0);
            // Only a state value of 11 triggers the retry; every other state, including a missing
            // extra that reads as 0, is ignored.
            if (11 == wifiApState) {
                notifyWifiApChanged();
            }
        } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
            // A radio reopened after sleep mode reports back while its check is pending: 1 Wi-Fi,
            // 2 mobile data.
            NetworkInfo info = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
            if (ModeStateControl.netCheckPending && info != null && info.isConnected()) {
                ModeStateControl.netCheckPending = false;
                WeakNetController.postNetCheck(info.getType() == ConnectivityManager.TYPE_WIFI ? 1 : 2);
            }
        }
    }

    /**
     * Builds a new array on each call and ignores param. It must list every action that
     * noteBroadcast handles.
     */
    @Override
    public String[] getBroadcastActions(int param) {
        return new String[] {
                Intent.ACTION_TIME_CHANGED,
                Intent.ACTION_USER_PRESENT,
                "android.net.wifi.WIFI_AP_STATE_CHANGED",
                "com.vivo.pem.action.EXIT_SLEEPMODE",
                ConnectivityManager.CONNECTIVITY_ACTION
        };
    }

    /**
     * Reacts only while the device is not in motion and a no-motion request is armed, and sends
     * message 6 once per request.
     */
    @Override
    public void onFloatChanged(float param) {
        if (stopped)
            return;

        if (!StateBase.mMotion) {
            if (noMotionRequested) {
                noMotionRequested = false;
                workHandler.sendEmptyMessage(6);
            }
        }
    }

    /**
     * Safe to call again: the thread is created once, and init is queued only while stopped is
     * true. Because init clears stopped later on the handler thread, two quick calls can each
     * queue an init.
     */
    @Override
    public void start() {
        if (workHandler == null) {
            HandlerThread ht = new HandlerThread("pem_ptm");
            ht.start();
            workHandler = new PatternHandler(ht.getLooper());
        }

        if (stopped)
            workHandler.sendEmptyMessage(1);

        VLog.v("PEM_PTM", "PatternMonitor start!");
    }

    /**
     * Does not stop the thread or cancel queued messages. It sets stopped and the pattern flag so
     * that later callbacks return early.
     */
    @Override
    public void stop() {
        VLog.v("PEM_PTM", "PatternMonitor stop!");

        if (stopped)
            return;

        stopped = true;
        PemCore.setPatternFlag(6L, true);

        if (State.mHallSensorRegisted) {
            PemUtils2.releaseHallSensor();
        }
    }

    @Override
    public void onAppAdded2(StateBase.AppState appInfo) {
    }

    /**
     * The cast requires a State.AppState, and any other AppState subtype throws
     * ClassCastException. The match is by identity with State.CSTATE.
     */
    @Override
    public void onAppRemoved2(StateBase.AppState appInfo) {
        State.AppState state = (State.AppState) appInfo;
        if (sleepPolicy.waitAudio && state == State.CSTATE) {
            sleepPolicy.retryAfterAudio();
        }
    }

    /**
     * Ignores the time value and only retries a sleep policy that is waiting on the switch.
     */
    @Override
    public void onTime(long time) {
        if (sleepPolicy.waitSwitch) {
            sleepPolicy.retryAfterSwitch();
        }
    }

    /**
     * Millisecond defaults for the fields that parserGlobalConfig scales by 1000, so parsed and
     * default values share units.
     */
    public static class Config {
        public boolean sleepEnabled = false;
        public boolean sleepOffLocation = false;
        public long openNetTime = 1000 * 90;
        public long offNetTime = 1000 * 60 * 30;
        public long offStartTime = 1000 * 150;
        public double downLevel = 2.5;
        public double feedbackDownLevel = 3.0;

        /**
         * 1000 * 60 * 60 * 5 = 18,000,000, which fits in int arithmetic before widening to long.
         */
        public long minCheckTime = 1000 * 60 * 60 * 5;
        public int stepThreshold = 2000;
        public double locationThreshold = 0.0001;
        public long unUseTime = 1000 * 60 * 30;
        public int startAllowCheckTime = 20;
        public int endAllowCheckTime = 6;
        public long staticTime = 1000 * 60 * 3;
        public long noAudioTime = 1000 * 60;
        public long maxMotionTime = 1000 * 60 * 10;

        public long getSignalTime = 1000 * 60 * 30;
        public int randMinute = 60;
        public int randSecond = 60;
        /**
         * 1000 * 60 * 60 * 24 * 7 = 604,800,000 is int arithmetic, below Integer.MAX_VALUE, so it
         * does not overflow.
         */
        public long noteTime = 1000 * 60 * 60 * 24 * 7;

        public long signalPercent = 30;

        public double motionRateLow = 1.0 / 60000;
        public double tempLimit = 70;

        public double rateSlow = 1.0 / 300000;
        public double rateMid = 1.0 / 360000;
        public double rateFast = 1.0 / 360000;

        public double ratioFactor = 1.0 / 5;
        public int firstTime = 7;
        public int secondTime = 1;
        public int thirdTime = 7;

        public long maxDelayTime = 1000 * 60 * 60 * 5;

        public boolean speedupEnabled = false;
        public boolean aiSleepEnabled = false;
        public double aiWeight = 0.96;
        public int aiThresholdA = 22;
        public int aiThresholdB = 9;

        public boolean aiAbilityEnabled = false;
        public long decUnuseTime = 1000 * 60 * 15;
        public boolean longSleepModeEnabled = false;

        public Config() {
            // Field initializers run before the constructor body in Java, so both windows below
            // already exist when this code runs, even though they are declared later.
            netTimeWindow.days = new int[] {
                    1, 2, 3, 4, 5, 6, 7
            };
            netTimeWindow.endHour = 6;
            defaultNetTimeWindow.days = new int[] {
                    1, 2, 3, 4, 5, 6, 7
            };
            // All four times are -1 here, as opposed to netTimeWindow, whose end hour is set to 6.
            defaultNetTimeWindow.startHour = -1;
            defaultNetTimeWindow.startMinute = -1;
            defaultNetTimeWindow.endHour = -1;
            defaultNetTimeWindow.endMinute = -1;
        }
        public TimeWindowUtils.WeekSchedule netTimeWindow = new TimeWindowUtils.WeekSchedule();
        public TimeWindowUtils.WeekSchedule defaultNetTimeWindow = new TimeWindowUtils.WeekSchedule();
        /**
         * Stays null until a startOpenNetTime key arrives, so readers must check it for null.
         */
        public TimeWindowUtils.WeekSchedule startOpenNetTimeWindow = null;
    }

    /**
     * Time fields are plain longs, and usageMap stays null until something assigns a map.
     */
    public static class UsageRecord {
        public int type = 0;
        public long startTime = 0;
        public long endTime = 0;
        public long lastTime = 0;
        public long totalTime = 0;
        public Map<TimeSource, Long> usageMap = null;
        // per-app use during a PowerConsumption measurement
        public long cpu = 0;
        public long data = 0;
        public long network = 0;
        public long gps = 0;
        public long wakelock = 0;
    }

    public static class StateFlag {
        public int count = 0;
        public boolean enabled = false;
    }
}
