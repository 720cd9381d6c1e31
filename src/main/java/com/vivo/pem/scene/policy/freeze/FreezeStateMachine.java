/*
 * Runs a three-level hierarchical state machine that freezes app packages once a static-detection
 * period finishes without interruption, and unfreezes them when the sequence is broken. Alarms
 * armed through AlarmFacade, with this object as listener, come back through onEvent, which posts
 * the alarm code as a message to the current state. Level1 times an inactivity period. It then
 * uses checkDeviceMoving and startStaticDetect to wait out a static period with the sensor
 * registered, and moves to Level2 when that alarm arrives. Level2 unfreezes whatever is recorded
 * when it is entered; on a further static alarm it collects idle packages through freezeProcesses
 * and shouldFreeze, freezes them and moves to Level3, where background processes can be
 * force-stopped. The alarm flags and moveCount are shared by all three states, and changes to
 * pendingEvents made after construction are written back through saveChangeRecord.
 */
package com.vivo.pem.scene.policy.freeze;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Message;
import android.os.SystemClock;

import com.vivo.pem.core.EventListener;
import com.vivo.pem.core.StateBase;
import com.vivo.pem.core.PemCore;
import com.vivo.pem.core.PemUtils2;
import com.vivo.pem.core.State;
import com.vivo.pem.core.alarm.AlarmFacade;
import com.vivo.pem.core.alarm.FrozenManager;
import com.vivo.pem.core.alarm.VirtualDisplayUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import vivo.util.VLog;

/**
 * Hierarchical states: Level1 is the root, Level2 its child, and Level3 the child of Level2. Alarm
 * magic numbers come back as message codes through onEvent. pendingEvents holds the packages
 * this machine froze and is mirrored as uids in the prefs file, so it can be rebuilt on the next
 * construction.
 */
public class FreezeStateMachine extends StateMachine implements EventListener {

    private static FreezeStateMachine sInstance = null;
    /**
     * True while the 2021601 alarm (armed with PackPolicy.gameNoInputTime) is pending; it stops
     * that alarm being armed twice and tells Level1.enter whether to cancel it.
     */
    public boolean useAlarm = false;
    /**
     * True while the 2021602 alarm is pending and the sensor is registered; startStaticDetect
     * returns early while it is set, so a second static period is not started on top of the first.
     */
    public boolean staticMode = false;
    /**
     * True while the 2021604 recheck alarm is pending, so Level1.enter knows to cancel it.
     */
    public boolean delayedDetect = false;
    /**
     * Static counter of static-detection rounds started since the last reset; checkDeviceMoving
     * compares it with PackPolicy.staticCheckMaxTimes, and it goes back to 0 in Level1.enter or
     * once that limit is passed.
     */
    public static int moveCount = 0;

    public BaseState level1State = null;
    public BaseState level2State = null;
    public BaseState level3State = null;
    final FrozenManager freezer = FrozenManager.getInstance();
    /**
     * Filled lazily by KillBgProcessTask on its own thread when it has to resolve an "unknow"
     * package name.
     */
    PackageManager packageManager;
    private static final String PREFS_FILE = "pack_freeze_apps";
    public PackPolicy policy;

    /**
     * Both are created on first use by loadChangeRecord or saveChangeRecord, and the editor is
     * then reused for every later save.
     */
    private SharedPreferences prefs = null;
    private SharedPreferences.Editor prefsEditor = null;

    /**
     * Builds the states before loading the saved record. The rebuilt pendingEvents therefore only
     * holds packages whose AppState is already in StateBase.AS at this point.
     */
    protected FreezeStateMachine(PackPolicy policy) {
        super(PackPolicy.getLooper());
        this.policy = policy;
        initStateMachine();
        loadChangeRecord();
    }

    /**
     * The parent links make Level2 a child of Level1 and Level3 a child of Level2.
     * enterInitialState runs Level1.enter, which starts with every alarm flag false and so only
     * zeroes moveCount.
     */
    public void initStateMachine() {
        level1State = new Level1State("Level1State", 1);
        level2State = new Level2State("Level2State", 2);
        level3State = new Level3State("Level3State", 3);
        addState(level1State, null);
        addState(level2State, level1State);
        addState(level3State, level2State);
        setInitialState(level1State);
        enterInitialState();
        if (PemCore.isAndroid9) {
            VLog.v("Pack_Def_SM", "initStateMachine");
        }
    }

    /**
     * Starts static detection while the counter is within the limit. For example, with
     * staticCheckMaxTimes = 2, calls that see moveCount 0, 1 and 2 arm a static period; the next
     * call sees 3, zeroes the counter and arms the 2021604 recheck instead.
     */
    public void checkDeviceMoving() {
        if (moveCount <= PackPolicy.staticCheckMaxTimes) {
            startStaticDetect();
        } else {
            if (PemCore.isAndroid9) {
                VLog.v("Pack_Def_SM", "device is moving, we should delay to detect device moving status again");
            }
            moveCount = 0;
            delayedDetect = true;
            // When 2021604 fires, Level1 clears delayedDetect and calls checkDeviceMoving again
            // with the counter back at 0.
            AlarmFacade.setAbsoluteAlarm(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime() + PackPolicy.delayCheckStatus,
                    2021604, this);
        }
    }

    /**
     * moveCount is only incremented after the staticMode guard, so a call made while a period is
     * already running does not count as a round. The 2021602 alarm fires after
     * PackPolicy.staticTime, and the sensor stays registered until a state unregisters it.
     */
    public void startStaticDetect() {
        if (staticMode)
            return;
        staticMode = true;
        moveCount++;
        AlarmFacade.setAbsoluteAlarm(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + PackPolicy.staticTime,
                2021602, this);
        if (policy != null) {
            policy.registerAmdSensor();
        }
    }

    /**
     * Walks the list from the end so that remove(i) never shifts an entry that has not been
     * visited yet. Only protected packages are unfrozen and dropped; the shortened list is then
     * saved even if nothing was removed.
     */
    public void unfreezeSnsApps() {
        for (int i = pendingEvents.size() - 1; i >= 0; i--) {
            State.PackageState pkgState = pendingEvents.get(i);
            if (isProtected(pkgState)) {
                String pkgName = pkgState.packageName;
                if (PemCore.isAndroid9) {
                    VLog.v("Pack_Def_SM", "forceUnfrozenSnsApp, pkgName = " + pkgName);
                }
                freezer.unfreezeApp(pkgState);
                pendingEvents.remove(i);
            }
        }
        saveChangeRecord(pendingEvents);
    }

    /**
     * A package counts as protected when its source matches level 7, 8 or 10; a missing package or
     * a missing source gives false.
     */
    public boolean isProtected(State.PackageState appItem) {
        if (appItem == null) {
            return false;
        }
        if (appItem.source == null) {
            return false;
        }
        if (appItem.source.matchesLevel(7) ||
                appItem.source.matchesLevel(8) ||
                appItem.source.matchesLevel(10)) {
            return true;
        }
        return false;
    }
    /**
     * The policy argument is used only by the call that creates the instance; later calls return
     * the existing machine and ignore it.
     */
    public static FreezeStateMachine getInstance(PackPolicy policy) {
        if (sInstance == null) {
            sInstance = new FreezeStateMachine(policy);
        }
        return sInstance;
    }

    /**
     * Freezes every non-null entry with reason 4 and then saves the list. Entries reach the list
     * only after shouldFreeze has passed, in freezeProcesses or handleEvent, or by reload in
     * loadChangeRecord.
     */
    public void forceFrozenPackages() {
        String pkgName;
        for (int i = 0; i < pendingEvents.size(); i++) {
            State.PackageState pkgState = pendingEvents.get(i);
            if (pkgState == null) {
                continue;
            }
            pkgName = pkgState.packageName;
            if (PemCore.isAndroid9) {
                VLog.v("Pack_Def_SM", "forceFrozenPkg, pkgName = " + pkgName);
            }
            freezer.freezeWithReason(pkgState, 4);
        }
        saveChangeRecord(pendingEvents);
    }

    /**
     * Unfreezes every recorded package, then empties the list; saving an empty list clears the
     * prefs file.
     */
    public void unFrozenProcesses() {
        if (PemCore.isAndroid9) {
            VLog.v("Pack_Def_SM", "unFrozenProcess");
        }
        for (int i = 0; i < pendingEvents.size(); i++) {
            State.PackageState pkgState = pendingEvents.get(i);
            if (pkgState == null) {
                continue;
            }
            String pkgName = pkgState.packageName;
            if (PemCore.isAndroid9) {
                VLog.v("Pack_Def_SM", "unFrozenProcess, pkgName = " + pkgName);
            }
            freezer.unfreezeApp(pkgState);
        }
        pendingEvents.clear();
        saveChangeRecord(pendingEvents);
    }

    /**
     * Clearing first means the list holds only this round's packages. forceFrozenPackages runs
     * after the catch, so an exception part-way through still freezes and records whatever was
     * collected before it.
     */
    public void freezeProcesses(boolean onlyIdle) {
        if (PemCore.isAndroid9) {
            VLog.v("Pack_Def_SM", "frozenProcess");
        }
        pendingEvents.clear();
        try {
            // Example: uid 10050 with srcUid 10050 passes the filter below; the same uid with
            // srcUid 99500 is skipped, and so is any uid below 10000.
            for (StateBase.AppState appState : StateBase.AS.values()) {
                if (appState == null)
                    continue;
                // application uids outside the 99000..999999 range
                if (appState.uid >= 10000 &&
                        (appState.srcUid < 99000 ||
                                appState.srcUid >= 1000000)) {
                    // In idle-only mode, apps whose stateFlags[1] is above zero are left running.
                    if (onlyIdle && appState.stateFlags[1] > 0)
                        continue;
                    for (Map.Entry<String, StateBase.PackageState> entry : appState.serviceMap.entrySet()) {
                        State.PackageState pkgState = (State.PackageState) entry.getValue();
                        if (pkgState == null) {
                            continue;
                        }
                        if (shouldFreeze(pkgState)) {
                            pendingEvents.add(pkgState);
                            if (PemCore.isAndroid9) {
                                VLog.v("Pack_Def_SM", " collect app to frozen " + pkgState.packageName);
                            }

                        }
                    }
                }
            }
        } catch (Exception e) {
            if (PemCore.isAndroid9) {
                VLog.v("Pack_Def_SM", "e:" + e.toString());
            }
        }

        forceFrozenPackages();
    }

    @Override
    public void handleEvent(State.PackageState pkg, boolean frozen) {
        // An empty list means no freeze round is recorded, so events are ignored until
        // freezeProcesses or loadChangeRecord has filled it.
        if (pendingEvents != null && !pendingEvents.isEmpty() && pkg != null) {
            String pkgName = pkg.packageName;
            if (PemCore.isAndroid9) {
                VLog.v("Pack_Def_SM", "updateFrozenProcess, pkgName = " + pkgName + ", addProcess = " + frozen);
            }
            boolean modified = false;

            // Applies the same uid and srcUid filter as freezeProcesses. contains() keeps
            // the list free of duplicates.
            if (frozen) {
                if (pkg.appState == null || pkg.appState.uid < 10000) {
                    return;
                }
                boolean isRightAccess = pkg.appState.srcUid < 99000 ||
                        pkg.appState.srcUid >= 1000000;
                if (!isRightAccess) {
                    return;
                }
                if (shouldFreeze(pkg)) {
                    if (!pendingEvents.contains(pkg)) {
                        pendingEvents.add(pkg);
                        modified = true;
                    }
                    // The freeze is applied whenever shouldFreeze passes, even when the package
                    // was already in the list.
                    freezer.freezeWithReason(pkg, 4);
                    if (PemCore.isAndroid9) {
                        VLog.v("Pack_Def_SM", "updateFrozenProcess forceFrozenApp : " + "pkgName = " + pkgName);
                    }
                }
            } else if (pendingEvents.contains(pkg)) {
                // Only the record is dropped here; the package itself is not unfrozen by this
                // method.
                pendingEvents.remove(pkg);
                modified = true;
            }
            if (modified) {
                saveChangeRecord(pendingEvents);
            }
        }
    }

    /**
     * Checks run in a fixed order: already frozen, the force bit 2, the no-force bit 1, the
     * platform name, isChanged, then a virtual display. The earliest check that applies decides
     * the result.
     */
    public boolean shouldFreeze(State.PackageState pkg) {
        if (pkg == null) {
            return false;
        }
        if (freezer.isFrozenPackage(pkg.packageName)) {
            if (PemCore.isAndroid9) {
                VLog.v("Pack_Def_SM", pkg.packageName + " is already freeze");
            }
            return false;
        }
        // Bit 2 is tested before bit 1, so packFlags = 3 has both set and still returns true.
        if ((pkg.processRecordState.sceneState.packFlags & 2) == 2) {
            if (PemCore.isAndroid9) {
                VLog.v("Pack_Def_SM", pkg.packageName + " is force freeze");
            }
            return true;
        }
        if ((pkg.processRecordState.sceneState.packFlags & 1) == 1) {
            if (PemCore.isAndroid9) {
                VLog.v("Pack_Def_SM", pkg.packageName + " is no force freeze");
            }
            return false;
        }
        // Names containing PemCore.platformProvider are never frozen.
        if (pkg.packageName != null && pkg.packageName.contains(PemCore.platformProvider)) {
            if (PemCore.isAndroid9) {
                VLog.v("Pack_Def_SM", pkg.packageName + " is platform service");
            }
            return false;
        }
        // Packages flagged isChanged are not frozen.
        if (pkg.isChanged) {
            return false;
        }
        if (VirtualDisplayUtils.hasVirtualDisplay(pkg.packageName)) {
            if (PemCore.isAndroid9) {
                VLog.v("Pack_Def_SM", pkg.packageName + " hasVirtualDisplay!");
            }
            return false;
        }
        return true;
    }

    /**
     * Fills the shared PemCore.activityManager on first use. If it is still null afterwards,
     * nothing is killed. The scan runs on a new thread, so this returns before any package is
     * stopped.
     */
    public void killBgProcess(boolean forceMode) {
        if (PemCore.isAndroid9) {
            VLog.d("Pack_Def_SM", "killBgProcess");
        }
        if (PemCore.activityManager == null) {
            PemCore.activityManager = (ActivityManager)PemCore.appContext.getSystemService(Context.ACTIVITY_SERVICE);
        }
        if (PemCore.activityManager != null) {
            new Thread(new KillBgProcessTask(this, forceMode)).start();
        }
    }

    /**
     * Rebuilds pendingEvents from the saved uids. It does not refreeze anything, and shouldFreeze
     * is not applied. Any exception is logged, and whatever was added before it stays in the list.
     */
    private void loadChangeRecord() {
        try {
            if (prefs == null) {
                prefs = PemUtils2.INSTANCE.getPrefs("data/system/pem/", PREFS_FILE);
                if (PemCore.isAndroid9) {
                    VLog.d("Pack_Def_SM", "try to get shared preferences for readChangeRecord");
                }
            }

            // Only the stored values are used; the "uid" + uid keys written by saveChangeRecord
            // are ignored.
            List<Object> uidList = new ArrayList<>();
            if (prefs != null) {
                Map<String, ?> all = prefs.getAll();
                if (all != null && !all.isEmpty()) {
                    for (Map.Entry<String, ?> entry : all.entrySet()) {
                        uidList.add(entry.getValue());
                    }

                    for (StateBase.AppState appState : StateBase.AS.values()) {
                        if (appState == null)
                            continue;
                        if (appState.uid >= 10000 &&
                                (appState.srcUid < 99000 ||
                                        appState.srcUid >= 1000000)) {
                            // appState.uid is boxed to an Integer, so it matches the Integer
                            // values that putInt stored. Every package of a matching app is added.
                            if (uidList.contains(appState.uid)) {
                                for (Map.Entry<String, StateBase.PackageState> entry : appState.serviceMap.entrySet()) {
                                    State.PackageState pkgState = (State.PackageState) entry.getValue();
                                    if (pkgState == null) {
                                        continue;
                                    }
                                    pendingEvents.add(pkgState);
                                    if (PemCore.isAndroid9) {
                                        VLog.v("Pack_Def_SM", " readChangeRecord: collect app to frozen " + pkgState.packageName);
                                    }

                                }
                            }
                        }
                    }
                } else {
                    VLog.d("Pack_Def_SM", "try to get shared preferences for readChangeRecord, but no data");
                }
            }
        } catch (Exception e) {
            if (PemCore.isAndroid9) {
                VLog.v("Pack_Def_SM", "readChangeRecord error:", e);
            }
        }
    }

    /**
     * Rewrites the whole file from the list: clear() first, then one key per package. Packages of
     * the same app share a key, so two packages of uid 10123 leave a single "uid10123" = 10123. A
     * null or empty list leaves the file empty. apply() writes in the background.
     */
    private void saveChangeRecord(List<State.PackageState> pkgList) {
        try {

            if (prefs == null) {
                prefs = PemUtils2.INSTANCE.getPrefs("data/system/pem/", PREFS_FILE);
                if (PemCore.isAndroid9) {
                    VLog.d("Pack_Def_SM", "try to get shared preferences for saveChangeRecord");
                }
            }

            if (prefs != null) {
                if (prefsEditor == null) {
                    prefsEditor = prefs.edit();
                }
                if (prefsEditor != null) {
                    if (pkgList != null && !pkgList.isEmpty()) {
                        prefsEditor.clear();
                        StateBase.AppState appState;
                        for (int i = 0; i < pkgList.size(); i++) {
                            appState = pkgList.get(i).appState;
                            int uid = appState.uid;
                            prefsEditor.putInt("uid" + uid, uid);
                            if (PemCore.isAndroid9) {
                                VLog.v("Pack_Def_SM", "saveChangeRecord, uid = " + uid);
                            }
                        }
                        prefsEditor.apply();
                    } else {
                        prefsEditor.clear();
                        prefsEditor.apply();
                    }
                }
            }
        } catch (Exception e) {
            if (PemCore.isAndroid9) {
                VLog.v("Pack_Def_SM", "saveChangeRecord error:", e);
            }
        }
    }
    @Override
    public void onEvent(int magic, int type, long elpasedTime) {
        sendMessage(magic);

        if (PemCore.isAndroid9) {
            VLog.v("Pack_Def_SM", "noteAlarmTrigger magic = " + magic + ", type = " + type);
        }
    }
    /**
     * Used by KillBgProcessTask; it matches only the wallpaper uid and the input method app's uid,
     * and null gives false.
     */
    boolean isExemptUid(State.AppState appState) {
        if (appState == null) {
            return false;
        }
        return appState.uid == StateBase.WALL_UID || appState.uid == State.INPUT_METHOD_APP.uid;
    }

    /**
     * Root state: it times inactivity and runs static detection, and the 2021602 alarm moves the
     * machine to Level2.
     */
    class Level1State extends BaseState {

        protected Level1State(String name, int type) {
            super(name, type);
        }

        @Override
        public void enter() {
            super.enter();
            if (PemCore.isAndroid9) {
                VLog.v("Pack_State", "exit mSetUseAlarm = " + useAlarm + ", mSetStatic = " + staticMode);
            }
            moveCount = 0;
            if (useAlarm) {
                useAlarm = false;
                AlarmFacade.cancelAlarm(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                        2021601, FreezeStateMachine.this);
            }
            if (staticMode) {
                staticMode = false;
                AlarmFacade.cancelAlarm(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                        2021602, FreezeStateMachine.this);
                if (policy != null) {
                    policy.unregisterAmdSensor();
                }
            }
            if (delayedDetect) {
                delayedDetect = false;
                AlarmFacade.cancelAlarm(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                        2021604, FreezeStateMachine.this);
            }
        }

        @Override
        public void exit() {
            super.exit();
            if (!StateBase.SCREEN && !StateBase.BATTERY) {
                if (!useAlarm && !State.mUsbConnected) {
                    useAlarm = true;
                    AlarmFacade.setAbsoluteAlarm(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                            SystemClock.elapsedRealtime() + PackPolicy.gameNoInputTime,
                            2021601, FreezeStateMachine.this);
                }
            }
        }

        @Override
        public boolean processMessage(Message msg) {
            if (PemCore.isAndroid9) {
                VLog.v("Pack_State", "processMessage msg.what = " + msg.what);
            }

            switch (msg.what) {
                case 2021621:
                    if (PemCore.isAndroid9) {
                        VLog.v("Pack_State", "MAGIC_SCREEN_OFF mSetUseAlarm = " + useAlarm);
                    }
                    // Same timer as in exit, but here the SCREEN check is not needed.
                    if (!StateBase.BATTERY && !useAlarm && !State.mUsbConnected) {
                        useAlarm = true;
                        AlarmFacade.setAbsoluteAlarm(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                                SystemClock.elapsedRealtime() + PackPolicy.gameNoInputTime,
                                2021601, FreezeStateMachine.this);
                    }
                    break;
                case 2021601:
                    // The inactivity alarm has fired, so the flag is cleared before detection
                    // starts.
                    useAlarm = false;
                    checkDeviceMoving();
                    break;
                case 2021604:
                    delayedDetect = false;
                    checkDeviceMoving();
                    break;
                case 2021603:
                    // Cancels the running static period before checking again. Because staticMode
                    // is now false, checkDeviceMoving starts a fresh period, and moveCount rises
                    // by one; repeated 2021603 messages therefore end in the delayed-recheck path.
                    if (staticMode) {
                        staticMode = false;
                        AlarmFacade.cancelAlarm(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                                2021602, FreezeStateMachine.this);
                        if (policy != null) {
                            policy.unregisterAmdSensor();
                        }
                    }
                    checkDeviceMoving();
                    break;
                case 2021602:
                    // The static period ran out without a cancelling 2021603, so the sensor is
                    // released and Level2 takes over.
                    staticMode = false;
                    if (policy != null) {
                        policy.unregisterAmdSensor();
                    }
                    transitionTo(level2State);
                    break;
                default:
                    break;
            }
            // Each handled or unhandled message is passed on to the base implementation, and its
            // result is returned unchanged.
            return super.processMessage(msg);
        }
    }

    class Level2State extends BaseState {

        protected Level2State(String name, int type) {
            super(name, type);
        }

        @Override
        public void enter() {
            super.enter();

            unFrozenProcesses();
            if (policy != null && PackPolicy.batteryEnabled) {
                policy.unregisterProximitySensor();
            }
        }

        @Override
        public void exit() {
            super.exit();
            if (policy != null && PackPolicy.batteryEnabled) {
                policy.registerProximitySensor();
            }
        }

        @Override
        public boolean processMessage(Message msg) {
            if (PemCore.isAndroid9) {
                VLog.v("Pack_State", "processMessage msg.what = " + msg.what);
            }

            switch (msg.what) {
                case 2021602:
                    // A static period in Level2 leads to a freeze only when BATTERY, mutual
                    // transmission and USB are all off. Otherwise the machine stays in Level2 with
                    // staticMode off until 2021612 arms a new period.
                    staticMode = false;
                    if (policy != null) {
                        policy.unregisterAmdSensor();
                    }
                    if (PemCore.isAndroid9) {
                        VLog.v("Pack_State", "Level2 MAGIC_STATIC utualtransmission = " + State.mUtualtransmission + ", UsbConnected = " + State.mUsbConnected);
                    }
                    if (StateBase.BATTERY || State.mUtualtransmission || State.mUsbConnected) {
                        break;
                    }
                    // Only idle apps are collected.
                    freezeProcesses(true);
                    transitionTo(level3State);
                    break;
                case 2021603:
                    if (staticMode) {
                        staticMode = false;
                        AlarmFacade.cancelAlarm(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                                2021602, FreezeStateMachine.this);
                        if (policy != null) {
                            policy.unregisterAmdSensor();
                        }
                    }
                    if (PemCore.isAndroid9) {
                        VLog.v("Pack_State", "Device is moving, so we should restore to init status!");
                    }
                    // Cancels the running static period, then hands over to reset().
                    reset();
                    break;
                case 2021612:
                    // Starts another static period on the same terms as startStaticDetect, but
                    // without counting it in moveCount.
                    if (!StateBase.BATTERY && !State.mUsbConnected && !staticMode) {
                        staticMode = true;
                        AlarmFacade.setAbsoluteAlarm(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                                SystemClock.elapsedRealtime() + PackPolicy.staticTime,
                                2021602, FreezeStateMachine.this);
                        if (policy != null) {
                            policy.registerAmdSensor();
                        }
                    }
                    break;
                case 2021611:
                    // Unfreezes protected packages and stays in Level2.
                    unfreezeSnsApps();
                    break;
                default:
                    break;
            }
            return super.processMessage(msg);
        }
    }

    class Level3State extends BaseState {

        protected Level3State(String name, int type) {
            super(name, type);
        }

        @Override
        public void enter() {
            super.enter();
        }

        @Override
        public void exit() {
            super.exit();
        }

        @Override
        public boolean processMessage(Message msg) {
            if (PemCore.isAndroid9) {
                VLog.v("Pack_State", "processMessage msg.what = " + msg.what);
            }

            switch (msg.what) {
                case 2021611:
                    unfreezeSnsApps();
                    transitionTo(level2State);
                    break;
                case 2021613:
                    if (!StateBase.BATTERY && !State.mUsbConnected) {
                        enterTime = SystemClock.elapsedRealtime();
                        killBgProcess(true);
                    }
                    break;
            }
            return super.processMessage(msg);
        }
    }
}
