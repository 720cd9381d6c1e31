/*
 * Controls network access per app uid through the network management service's firewall, and sets
 * 5G-related modem options through the telephony service, all on one handler thread. The static
 * entry points post messages to the instance made by getInstance. EventHandler keeps a hold count
 * for each app and calls switchNetForUid, which sets two firewall chain rules by reflection and
 * records blocked uids in a shared-preferences file. Initialization runs first on the handler
 * thread and restores network for every uid found in the stored and legacy policy files. ENDC, SA,
 * 5G and NR requests reuse cached telephony parameter objects and target the default data slot
 * found by updateDataBusinessCard; failed ENDC and SA requests are retried.
 */
package com.vivo.pem.core.netpolicy;

import static com.vivo.pem.core.PemCore.appContext;
import static com.vivo.pem.core.PemCore.isAndroid9;
import static com.vivo.pem.core.StateBase.AS;
import static com.vivo.pem.core.StateBase.DATA_CARRIER;
import static com.vivo.pem.core.StateBase.DEFAULT_CARRIER;
import static com.vivo.pem.core.StateBase.DEFAULT_SIM;
import static com.vivo.pem.core.StateBase.IsSupport5G;
import static com.vivo.pem.core.StateBase.SIM1_CARRIER;
import static com.vivo.pem.core.StateBase.SIM2_CARRIER;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.INetworkManagementService;
import android.os.Looper;
import android.os.Message;
import android.os.ServiceManager;
import android.os.SystemProperties;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import com.android.internal.telephony.ITelephony;
import com.android.internal.telephony.VivoTelephonyApiParams;
import com.android.internal.util.XmlUtils;
import com.vivo.pem.core.State;
import com.vivo.pem.core.OverseasHelper;
import com.vivo.pem.core.StateBase.AppState;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

import vivo.util.VLog;

/**
 * Fields are read and written on the handler thread, except in refreshCardState, which updates
 * card data and resets stored states on its caller's thread.
 */
public final class NetControl {
    private static final String TAG = "pem";
    /**
     * Set only by getInstance. Every static entry point returns without effect while it is null,
     * so requests made before the first getInstance call are dropped.
     */
    private static NetControl instance;
    /**
     * Becomes true once the firewall rule method is resolved. switchNetForUid does nothing until
     * then, and a failed init is retried after 120000 ms.
     */
    private boolean initialized;
    private INetworkManagementService networkManager;
    private SharedPreferences policyPrefs;
    private SharedPreferences.Editor policyEditor;
    /**
     * Reflective handle to setFirewallUidChainRule(int, int, boolean), looked up on the Stub class
     * and invoked on networkManager.
     */
    private Method firewallRuleMethod;

    public final class EventHandler extends Handler {
        public EventHandler(Looper lop) {
            // Uses no callback, and the third argument marks this handler's messages asynchronous.
            super(lop, null, true);
        }

        @Override
        public void handleMessage(Message msg) {
            // AppState.count is a hold count, and network stays allowed while it is above 0. Holds
            // raise it and allow network on the step from 0 to 1. Unholds lower it without
            // touching the firewall, releases block on the step from 1 to 0, and plain blocks act
            // only when it is 0 or less.
            switch (msg.what) {
                case MSG_BLOCK:
                    AppState appState = (AppState)msg.obj;
                    // Skips apps already blocked (isAudioPlaying true) or still held; for example,
                    // an app with count 2 is left untouched.
                    if (!appState.isAudioPlaying && appState.count <= 0) {
                        switchNetForUid(appState, true);
                    }
                    break;
                case MSG_BLOCK_APPS:
                    List<AppState> states = (List<AppState>)msg.obj;
                    for (int i = 0; i < states.size(); i++) {
                        AppState st = states.get(i);
                        if (!st.isAudioPlaying && st.count <= 0) {
                            switchNetForUid(st, true);
                        }
                    }
                    break;
                case MSG_RELEASE:
                    appState = (AppState)msg.obj;
                    // Blocks before decrementing: count 1 blocks and drops to 0, count 3 only
                    // drops to 2, and count 0 is left alone rather than going negative.
                    if (appState.count > 0) {
                        if (appState.count == 1) {
                            switchNetForUid(appState, true);
                        }
                        appState.count--;
                    }
                    break;
                case MSG_FORCE_BLOCK:
                    appState = (AppState)msg.obj;
                    // Passes false, so network is allowed for the app whatever its hold count, and
                    // the count is not changed.
                    switchNetForUid(appState, false);
                    break;
                case MSG_RELEASE_APPS:
                    // Applies the MSG_RELEASE rule to each element of the list.
                    states = (List<AppState>)msg.obj;
                    for (int i = 0; i < states.size(); i++) {
                        AppState st = states.get(i);
                        if (st.count > 0) {
                            if (st.count == 1) {
                                switchNetForUid(st, true);
                            }
                            st.count--;
                        }
                    }
                    break;
                case MSG_UNHOLD_APP:
                    appState = (AppState)msg.obj;
                    // Lowers the hold without blocking, so a later MSG_BLOCK is needed to cut
                    // network once count reaches 0.
                    if (appState.count > 0) {
                        appState.count--;
                    }
                    break;
                case MSG_UNHOLD_APPS:
                    states = (List<AppState>)msg.obj;
                    for (int i = 0; i < states.size(); i++) {
                        AppState st = states.get(i);
                        if (st.count > 0) {
                            st.count--;
                        }
                    }
                    break;
                case MSG_HOLD_APP:
                    appState = (AppState)msg.obj;
                    // Only the single-app hold checks for null; the list forms assume non-null
                    // elements.
                    if (appState == null) {
                        break;
                    }
                    appState.count++;
                    // Allows network only on the first hold, so nested holds need an equal number
                    // of releases or unholds.
                    if (appState.count == 1) {
                        switchNetForUid(appState, false);
                    }
                    break;
                case MSG_HOLD_APPS:
                    states = (List<AppState>)msg.obj;
                    // Each element gets one hold, and network is allowed for those whose count
                    // becomes 1.
                    for (int i = 0; i < states.size(); i++) {
                        AppState st = states.get(i);
                        st.count++;
                        if (st.count == 1) {
                            switchNetForUid(st, false);
                        }
                    }
                    break;
                case MSG_SET_FIVE:
                    // Any arg1 above 0 asks for 5G; 0 or less asks for 4G.
                    changeDataNetworkSet5G(msg.arg1 > 0);
                    break;
                case MSG_INIT:
                    initNetControl();
                    break;
                case MSG_RESET_5G:
                    // Drops the cached binder and parameter objects. Because mTelephony is now
                    // null, changeDataNetworkEnableEndc rebuilds them, refreshes the data card and
                    // re-sends the stored ENDC state, enabling only when endcState is 1.
                    mTelephony = null;
                    mEnableEndc = null;
                    mSet5GStatus = null;
                    mQueryFiveGStatus = null;
                    mSetNrSwitchState_KB = null;
                    mGetNRSwitchState = null;
                    changeDataNetworkEnableEndc(endcState > 0, false);
                    if (isAndroid9) {
                        VLog.v(TAG, "MSG_RESET_5G");
                    }
                    break;
                case MSG_CHANGE_ENDC:
                    // Skipped when the request matches the last successful ENDC result. endcState
                    // starts at -1, so the first request always goes out.
                    if (endcState != msg.arg1) {
                        changeDataNetworkEnableEndc(msg.arg1 > 0, false);
                    }
                    break;
                case MSG_CHANGE_SA:
                    // saState is -1 until an SA change succeeds, then 1 for enabled or 2 for
                    // disabled.
                    if (saState != msg.arg1) {
                        changeDataNetworkEnableEndc(msg.arg1 > 0, true);
                    }
                    break;
                case MSG_CARD_CHANGED:
                    updateDataBusinessCard();
                    break;
                case MSG_QUERY_SUPPORT_5G:
                    // Runs the query on the handler thread and discards its boolean result, so
                    // IsSupport5G is the only lasting effect.
                    query5GStatus();
                    break;
                case MSG_SET_DUAL_SIM_NR_STATE:
                    // Only arg1 equal to 1 enables; any other value disables.
                    setNrSwitchState(msg.arg1 == 1);
                    break;
                default:
                    break;
            }
        }
    }
    private final EventHandler handler;
    /**
     * Message codes handled by EventHandler; removeMessages and the switch cases depend on each
     * one being distinct.
     */
    private static final int MSG_BLOCK = 1;
    private static final int MSG_BLOCK_APPS = 2;
    private static final int MSG_RELEASE = 7;
    private static final int MSG_FORCE_BLOCK = 9;
    private static final int MSG_RELEASE_APPS = 8;
    private static final int MSG_UNHOLD_APP = 4;
    private static final int MSG_UNHOLD_APPS = 6;
    private static final int MSG_HOLD_APP = 3;
    private static final int MSG_HOLD_APPS = 5;
    private static final int MSG_SET_FIVE = 11;
    private static final int MSG_CHANGE_ENDC = 10;
    private static final int MSG_INIT = 0;
    private static final int MSG_RESET_5G = 14;
    private static final int MSG_CHANGE_SA = 16;
    private static final int MSG_CARD_CHANGED = 13;
    private static final int MSG_QUERY_SUPPORT_5G = 12;
    private static final int MSG_SET_DUAL_SIM_NR_STATE = 15;
    /**
     * Phone id of the default data subscription, used as slotId for 5G and ENDC calls. It stays -1
     * until updateDataBusinessCard first runs.
     */
    private int defaultSim = -1;
    /**
     * Last ENDC result that succeeded: 1 enabled, 0 disabled, -1 unknown (at start or after
     * resetStates).
     */
    private int endcState;
    /**
     * Last SA result that succeeded: 1 enabled, 2 disabled, -1 unknown.
     */
    private int saState;
    /**
     * Failed ENDC or SA attempts since the last success, shared by both paths. It allows two
     * retries 2000 ms apart and returns to 0 on success or when the last retry fails.
     */
    private int endcRetryCount = 0;
    private static final int MAX_ENDC_RETRY_COUNT = 2;
    private static final int ENDC_RETRY_INTERVAL = 2000;

    /**
     * Cached telephony binder; while it is null, callers run initTelephonyParams before any
     * request.
     */
    private ITelephony mTelephony = null;

    private VivoTelephonyApiParams mEnableEndc = null;
    private VivoTelephonyApiParams mSetNrSwitchState = null;
    private VivoTelephonyApiParams mSet5GStatus = null;
    private VivoTelephonyApiParams mQueryFiveGStatus = null;

    private VivoTelephonyApiParams mSetNrSwitchState_KB = null;
    private VivoTelephonyApiParams mGetNRSwitchState = null;
    private TelephonyManager telephonyManager;
    /**
     * Reset to 0 by fetchNrSwitchState and returned once its wait ends.
     */
    int resultNRSwitchState = 0;

    public NetControl() {
        // The handler runs on the looper from PemStateManager. MSG_INIT is queued last, so
        // initNetControl runs on that thread after every field is set.
        handler = new EventHandler(PemStateManager.getNetControlLooper());
        telephonyManager = null;
        endcState = -1;
        saState = -1;
        initialized = false;
        networkManager = null;
        policyPrefs = null;
        policyEditor = null;
        handler.sendEmptyMessage(MSG_INIT);
    }

    /**
     * Returns true only if dual SIM NR is marked unsupported and both SIM cards are ready.
     */
    private boolean isDualSimNrUnsupported() {
        // When the property is unset or false, the answer is false without querying any SIM.
        if (!SystemProperties.getBoolean("persist.vivo.dualsimnr.unsupport", false)) {
            return false;
        }

        // If no telephony manager can be obtained, both slot checks are skipped and the property
        // alone decides, giving true.
        if (telephonyManager == null) {
            telephonyManager = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
        }
        if (telephonyManager != null) {
            int ss0 = telephonyManager.getSimState(0);
            if (isAndroid9) {
                VLog.i(TAG, "ss0 = " + ss0);
            }

            if (ss0 != TelephonyManager.SIM_STATE_READY) { //5 == SIM_STATE_READY
                return false;
            }
        }
        if (telephonyManager != null) {
            int ss1 = telephonyManager.getSimState(1);
            if (isAndroid9) {
                VLog.i(TAG, "ss1 = " + ss1);
            }

            if (ss1 != TelephonyManager.SIM_STATE_READY) {
                return false;
            }
        }
        return true;
    }

    /**
     * Refreshes the default data slot and the carrier ids, both in this object and in the shared
     * StateBase statics; the 5G and ENDC calls read the defaultSim set here.
     */
    private void updateDataBusinessCard(){
        try {
            // Written even when telephonyManager is null. The carrier fields below change only
            // when it is set, which initNetControl or isDualSimNrUnsupported does.
            defaultSim = DEFAULT_SIM = SubscriptionManager.getPhoneId(SubscriptionManager.getDefaultDataSubscriptionId());

            if (telephonyManager != null) {
                int[] subId1 = SubscriptionManager.getSubId(0);
                // A slot without a valid subscription keeps its previous carrier value instead of
                // being cleared.
                if (subId1 != null && subId1.length > 0
                        && SubscriptionManager.isValidSubscriptionId(subId1[0])) {
                    SIM1_CARRIER = telephonyManager.getSubscriberId(subId1[0]);
                }
                int[] subId2 = SubscriptionManager.getSubId(1);
                if (subId2 != null && subId2.length > 0
                        && SubscriptionManager.isValidSubscriptionId(subId2[0])) {
                    SIM2_CARRIER = telephonyManager.getSubscriberId(subId2[0]);
                }
                // Any DEFAULT_SIM other than 0, including -1, selects SIM2's value.
                DEFAULT_CARRIER = (DEFAULT_SIM == 0 ? SIM1_CARRIER : SIM2_CARRIER);

                if (DEFAULT_CARRIER != null) {
                    // Sorts the id by prefix into 0, 1 or 2, else -1. For example, an id starting
                    // with 46011 gives 2 and one starting with 46010 gives -1.
                    if (DEFAULT_CARRIER.startsWith("46000") || DEFAULT_CARRIER.startsWith("46002") ||
                            DEFAULT_CARRIER.startsWith("46004") || DEFAULT_CARRIER.startsWith("46007") ||
                            DEFAULT_CARRIER.startsWith("46008") || DEFAULT_CARRIER.startsWith("46013") ||
                            DEFAULT_CARRIER.startsWith("46031")) {
                        DATA_CARRIER = 0;
                    } else if (DEFAULT_CARRIER.startsWith("46001") || DEFAULT_CARRIER.startsWith("46006")
                            || DEFAULT_CARRIER.startsWith("46009") || DEFAULT_CARRIER.startsWith("46030")) {
                        DATA_CARRIER = 1;
                    } else if (DEFAULT_CARRIER.startsWith("46003") || DEFAULT_CARRIER.startsWith("46005") ||
                            DEFAULT_CARRIER.startsWith("46011") || DEFAULT_CARRIER.startsWith("46012")) {
                        DATA_CARRIER = 2;
                    } else {
                        DATA_CARRIER = -1;
                    }
                } else {
                    DATA_CARRIER = -1;
                }
            }
        } catch (Exception e) {
            // On failure, values written before the exception stay as they are; the log below runs
            // either way.
            VLog.e(TAG, "getDataBusinessCard  change fail !!!",e);
        }
        if(isAndroid9){
            VLog.v(TAG, "getDataBusinessCard the default data business card "+defaultSim+", default car: "+DEFAULT_CARRIER+", sim1: "+SIM1_CARRIER+", sim2: "+SIM2_CARRIER+", DATA_CARRIER = "+DATA_CARRIER+", DEFAULT_SIM = "+DEFAULT_SIM);
        }
    }

    /**
     * Reads the NR switch state through the telephony service.
     */
    final int getNrSwitchState() {
        // Returns 0 whenever the parameter objects are missing or the call throws.
        int returnValue = 0;

        try {
            if (mTelephony == null) {
                initTelephonyParams();
            }

            if (mTelephony != null && mGetNRSwitchState != null) {
                // Sends slotId 2, the same value setNrSwitchState uses, rather than defaultSim.
                mGetNRSwitchState.put("slotId", 2);
                returnValue = OverseasHelper.callVivoTelephony(mTelephony, mGetNRSwitchState).getAsInteger("response");
                if (isAndroid9) {
                    VLog.i(TAG, "getNrSwitchStateInternal, state = " + returnValue);
                }
            }
        } catch (Exception e) {
            VLog.e(TAG, "getNrSwitchStateInternal, get fail !!!", e);
        }
        return returnValue;
    }
    /**
     * Runs on the handler thread from MSG_INIT. On any exception it logs and re-posts MSG_INIT
     * after 120000 ms, so it may run several times; later runs skip the reflection lookup but
     * repeat the resets.
     */
    private void initNetControl() {
        try {
            if (!initialized) {
                networkManager = INetworkManagementService.Stub.asInterface(ServiceManager.getService("network_management"));
                Class<?> stubClass = Class.forName("android.os.INetworkManagementService$Stub");
                // getMethod throws NoSuchMethodException when the method is absent, which lands in
                // the catch and schedules a retry.
                firewallRuleMethod = stubClass.getMethod("setFirewallUidChainRule", Integer.TYPE, Integer.TYPE, Boolean.TYPE);
                if (firewallRuleMethod == null) {
                    if (isAndroid9) {
                        VLog.e(TAG, "NetControl init, get mRuleMethod fail");
                    }
                    handler.sendEmptyMessageDelayed(MSG_INIT, 120000L);
                } else {
                    if (isAndroid9){
                        VLog.v(TAG, "NetControl init get mRuleMethod OK!");
                    }
                    // Must be set before the resets below, because switchNetForUid ignores every
                    // request while this is false.
                    initialized = true;
                }
            }

            // This file holds the uids that switchNetForUid blocked, and each of them is unblocked
            // at startup.
            policyPrefs = PemStateManager.getPemSharedPreferences("data/system/pem/", "network_policy");

            // Uids stored in the old policy file get their network access restored
            String historyNetPolicy = "data/data/com.vivo.pem/shared_prefs/network_policy.xml";
            File historyPolicyFile = new File(historyNetPolicy);
            if (historyPolicyFile.exists()) {
                HashSet<String> hidUid = new HashSet<>();
                // Every uid found gets the same reset as the stored ones; the legacy file is only
                // read here, not changed or deleted.
                readHistoryNetworkPolicy(historyNetPolicy,hidUid);
                for (String uid : hidUid) {
                    resetUidNetwork(uid);
                }
            } else {
                if(isAndroid9){
                    VLog.d(TAG, "historyNetPolicy path does not exist: "+historyNetPolicy);
                }
            }

            if (policyPrefs != null) {
                // The editor is kept for switchNetForUid, which removes each uid's key as it
                // unblocks that uid during this loop.
                policyEditor = policyPrefs.edit();
                Map<String, ?> userMap = policyPrefs.getAll();
                if (userMap != null) {
                    Iterator<String> it = userMap.keySet().iterator();
                    while (it.hasNext()) {
                        final String uid = it.next();
                        // A key that is not a number makes parseInt throw, which ends this loop
                        // and re-schedules init.
                        resetUidNetwork(uid);
                    }
                }
            }

            // This uid is reset on every run, even if it was never stored.
            resetUidNetwork(String.valueOf(State.CSTATE.uid));

            if (telephonyManager == null) {
                telephonyManager = (TelephonyManager)appContext.getSystemService(Context.TELEPHONY_SERVICE);
            }
        } catch (Exception e) {
            VLog.e(TAG, "NetControl init fail",e);
            handler.sendEmptyMessageDelayed(MSG_INIT, 120000L);
        }
    }

    /**
     * Creates only the objects that are still null, so callers may run it whenever mTelephony is
     * null.
     */
    private void initTelephonyParams() {
        if (mTelephony == null) {
            IBinder binder = ServiceManager.getService(Context.TELEPHONY_SERVICE);
            mTelephony = ITelephony.Stub.asInterface(binder);
        }
        if (mEnableEndc == null) {
            mEnableEndc = new VivoTelephonyApiParams("API_TAG_enableEndc");
        }
        if (mSet5GStatus == null) {
            mSet5GStatus = new VivoTelephonyApiParams("API_TAG_setFiveGStatus");
        }
        if (mQueryFiveGStatus == null) {
            mQueryFiveGStatus = new VivoTelephonyApiParams("API_TAG_queryFiveGStatus");
        }
        if (mSetNrSwitchState_KB == null) {
            mSetNrSwitchState_KB = new VivoTelephonyApiParams("API_TAG_setNrSwitchState");
        }
        if (mGetNRSwitchState == null) {
            mGetNRSwitchState = new VivoTelephonyApiParams("API_TAG_getNRSwitchState");
        }

        if(isAndroid9){
            VLog.d(TAG, "network Endc mTelephony: "+mTelephony+", mEnableEndc: "+mEnableEndc+",mQueryFiveGStatus: "+mQueryFiveGStatus);
        }
    }

    /**
     * Makes the next ENDC and SA requests go out even if they match the previous values.
     */
    private void resetStates() {
        saState = -1;
        endcState = -1;
    }

    /**
     * Posts MSG_BLOCK_APPS, which blocks each listed app that is not blocked and not held.
     */
    public static void enableApps(List<AppState> apps) {
        if (instance == null) {
            return;
        }
        instance.handler.sendMessage(instance.handler.obtainMessage(MSG_BLOCK_APPS, apps));
    }

    /**
     * Returns true when the query cannot be made or it fails; only a completed query updates
     * IsSupport5G.
     */
    public boolean query5GStatus() {
        boolean result = true;
        try {
            boolean needToUseMSG = mTelephony == null || mQueryFiveGStatus == null;

            if (needToUseMSG) {
                initTelephonyParams();
            }
            // Refreshes the card first so the query targets the current default data slot.
            updateDataBusinessCard();

            if(mQueryFiveGStatus != null && mTelephony != null) {
                mQueryFiveGStatus.put("slotId", defaultSim);
                result = OverseasHelper.callVivoTelephony(mTelephony, mQueryFiveGStatus).getAsBoolean("enable");
                if (isAndroid9) {
                    VLog.v(TAG, "query5GStatus card "+defaultSim + (result ? ", support 5G" : ",donot support 5G"));
                }
                if (IsSupport5G != result) {
                    IsSupport5G = result;
                }
            }
        } catch (Exception e) {
            VLog.e(TAG, "query5GStatus   fail !!!",e);
        }
        return result;
    }

    /**
     * Any pending reset is dropped and a new one runs 3000 ms later, so a burst of calls gives a
     * single reset.
     */
    public void scheduleReset() {
        if (instance == null) {
            return;
        }
        instance.handler.removeMessages(MSG_RESET_5G);
        instance.handler.sendEmptyMessageDelayed(MSG_RESET_5G, 3000L);
    }

    /**
     * Posts MSG_RELEASE_APPS: each held app loses one hold and is blocked when its last hold goes.
     */
    public static void releaseApps(List<AppState> apps) {
        if (instance == null) {
            return;
        }
        instance.handler.sendMessage(instance.handler.obtainMessage(MSG_RELEASE_APPS, apps));
    }

    /**
     * Posts MSG_UNHOLD_APP, which lowers the hold count without changing the firewall.
     */
    public static void releaseApp(AppState app) {
        if (instance == null) {
            return;
        }
        instance.handler.sendMessage(instance.handler.obtainMessage(MSG_UNHOLD_APP, app));
    }

    /**
     * Posts MSG_FORCE_BLOCK, which allows network for the app without changing its hold count.
     */
    public static void forceBlockApp(AppState app) {
        if (instance == null) {
            return;
        }
        instance.handler.sendMessage(instance.handler.obtainMessage(MSG_FORCE_BLOCK, app));
    }

    /**
     * Creates the instance on first call; its constructor also queues initialization.
     */
    public static NetControl getInstance() {
        if (instance == null) {
            instance = new NetControl();
        }
        return instance;
    }

    /**
     * Posts MSG_HOLD_APP: the hold count rises, and the first hold allows network.
     */
    public static void blockApp(AppState app) {
        if (instance == null) {
            return;
        }
        instance.handler.sendMessage(instance.handler.obtainMessage(MSG_HOLD_APP, app));
    }

    /**
     * Replaces any pending SA request, including a queued retry, with this one; values above 0
     * enable.
     */
    public static void changeDataNetworkSA(int action) {
        if (instance == null) {
            return;
        }
        instance.handler.removeMessages(MSG_CHANGE_SA);
        instance.handler.sendMessage(instance.handler.obtainMessage(MSG_CHANGE_SA,action,0,null));
    }

    /**
     * A disable request always goes through; an enable request is dropped when
     * isDualSimNrUnsupported returns true.
     */
    private void setNrSwitchState(boolean isEnable) {
        if(isEnable && isDualSimNrUnsupported()){
            if (isAndroid9) {
                VLog.i(TAG, "Dual sim state ready, modem 1.0 don't support dual sim nr!");
            }
            return;
        }
        try {
            if (mTelephony == null) {
                initTelephonyParams();
            }

            if (mSetNrSwitchState_KB != null && mTelephony != null) {
                mSetNrSwitchState_KB.put("slotId", 2);
                mSetNrSwitchState_KB.put("enable", isEnable);
                OverseasHelper.callVivoTelephony(mTelephony, mSetNrSwitchState_KB);
                if (isAndroid9) {
                    VLog.i(TAG, "setNrSwitchStateInternal, enable = " + isEnable);
                }
            }
        } catch (Exception e) {
            VLog.e(TAG, "setNrSwitchStateInternal, set fail !!!", e);
        }
    }

    /**
     * Posts MSG_HOLD_APPS, the list form of blockApp.
     */
    public static void blockApps(List<AppState> apps) {
        if (instance == null) {
            return;
        }
        instance.handler.sendMessage(instance.handler.obtainMessage(MSG_HOLD_APPS, apps));
    }

    /**
     * Uses defaultSim as it stands, without refreshing the card, so it is -1 if no card refresh
     * has run yet.
     */
    private void changeDataNetworkSet5G(boolean isEnable) {
        try {
            if (mTelephony == null) {
                initTelephonyParams();
            }

            if (mSet5GStatus != null && mTelephony != null) {
                mSet5GStatus.put("slotId", defaultSim);
                mSet5GStatus.put("enable", isEnable);
                OverseasHelper.callVivoTelephony(mTelephony, mSet5GStatus);
                if (isAndroid9) {
                    VLog.v(TAG, "changeDataNetworkSet5G the data network will be changed to " + (isEnable ? "5G" : "4G"));
                }
            }
        } catch (Exception e) {
            VLog.e(TAG, "changeDataNetworkSet5G  change fail !!!",e);
        }
    }

    /**
     * Replaces any pending ENDC request or retry with this one; an action above 0 enables.
     */
    public static void changeDataNetworkEndc(int action) {
        if (instance == null) {
            return;
        }
        instance.handler.removeMessages(MSG_CHANGE_ENDC);
        instance.handler.sendMessage(instance.handler.obtainMessage(MSG_CHANGE_ENDC,action,0,null));
    }

    /**
     * Runs directly on the caller's thread, not through the handler, and clears the stored ENDC
     * and SA states so the next requests are sent again.
     */
    public static void refreshCardState() {
        if (instance == null) {
            return;
        }
        instance.updateDataBusinessCard();
        instance.resetStates();
    }


    /**
     * Sets the firewall rule for one app and records it in the policy file; isAudioPlaying is the
     * record of the current blocked state and is updated before the calls.
     */
    private void switchNetForUid(AppState uid, boolean isBlock) {
        // Acts only when the requested state differs from isAudioPlaying, uid is at least
        // 10000 and init has finished. Blocking also needs stateFlags[4] <= 0; unblocking ignores
        // it.
        if (uid.isAudioPlaying != isBlock && uid.uid >= 10000
                && (!isBlock || uid.stateFlags[4] <= 0)
                && initialized) {
            try {
                uid.isAudioPlaying = isBlock;
                // uid is passed as the uid, and the same rule is set on chains 1 and 0.
                firewallRuleMethod.invoke(networkManager, uid.uid, 1, isBlock);
                firewallRuleMethod.invoke(networkManager, uid.uid, 0, isBlock);
                if (policyPrefs == null) {
                    policyPrefs = PemStateManager.getPemSharedPreferences("data/system/pem/", "network_policy");
                    if (isAndroid9){
                        VLog.d(TAG, "try to get sharedpreferences again");
                    }
                }
                if (policyPrefs != null) {
                    if (policyEditor == null) {
                        policyEditor = policyPrefs.edit();
                    }
                    if (policyEditor != null) {
                        // Blocked uids are stored as true entries and unblocked ones are removed,
                        // so at the next init the file lists the uids that are still blocked here.
                        if (isBlock) {
                            policyEditor.putBoolean(String.valueOf(uid.uid), true);
                        } else {
                            policyEditor.remove(String.valueOf(uid.uid));
                        }
                        // commit writes to disk synchronously on the handler thread.
                        policyEditor.commit();
                        if (isAndroid9){
                            VLog.v(TAG, uid.packageName + ", U:" + uid.uid + " change Net to " + (isBlock ? "noallow" : "allow"));
                        }
                    }
                }
            } catch (InvocationTargetException e) {
                VLog.e(TAG, "NetControl switchNetForUID fail, uid = " + uid.uid + ", name = " + uid.packageName + ", disable = " + isBlock, e);
            } catch (Exception e) {
                VLog.e(TAG, "NetControl switchNetForUID fail, uid = " + uid.uid + ", name = " + uid.packageName + ", disable = " + isBlock, e);
            }
        }
    }

    public int fetchNrSwitchState() {
        // Cleared first, so a timeout or a missing instance returns 0.
        resultNRSwitchState = 0;
        // Runs on the handler thread, waiting at most 5 s
        if(instance != null) {
            instance.handler.runWithScissors(new RefreshTask(this), 5000);
        }
        return resultNRSwitchState;
    }

    /**
     * Sends one combined ENDC and SA request; isSaFlag picks which value carries the new request
     * and which one is filled from stored state.
     */
    private void changeDataNetworkEnableEndc(boolean isEnable,boolean isSaFlag) {
        boolean suc = false;

        try {
            if (mTelephony == null) {
                initTelephonyParams();
                updateDataBusinessCard();
            }

            if (mEnableEndc != null && mTelephony != null) {
                mEnableEndc.put("slotId", defaultSim);
                // In SA mode, enable carries the stored ENDC state (true only when endcState is
                // 1); otherwise it carries the request.
                mEnableEndc.put("enable", isSaFlag ? (endcState > 0) : isEnable);
                // saValue is 1 or 2 for an SA request; an ENDC request re-sends saState, which is
                // -1 until an SA change has succeeded.
                mEnableEndc.put("saValue", isSaFlag ? (isEnable ? 1 : 2) : saState);
                // Success is read from is_ok; an exception leaves suc false and counts as a
                // failure.
                suc = OverseasHelper.callVivoTelephony(mTelephony, mEnableEndc).getAsBoolean("is_ok");
            }
        } catch (Exception e) {
            VLog.e(TAG, "changeDataNetworkEnableEndc change fail!!!",e);
        }

        // Example of three failures in a row: count 0 posts a retry and becomes 1, count 1 posts
        // another and becomes 2, and the third failure finds 2, gives up and resets to 0. A retry
        // goes through the same message path, so a newer request removes it.
        if (!suc) {
            if (endcRetryCount < MAX_ENDC_RETRY_COUNT) {
                if(isAndroid9){
                    VLog.v(TAG, "changeDataNetworkEnableEndc  retry send endc after 2s retry: " + endcRetryCount + " isSA: "+ isSaFlag);
                }
                if (isSaFlag) {
                    handler.sendMessageDelayed(handler.obtainMessage(MSG_CHANGE_SA, isEnable ? 1 : 0, 0), ENDC_RETRY_INTERVAL);
                } else{
                    handler.sendMessageDelayed(handler.obtainMessage(MSG_CHANGE_ENDC, isEnable ? 1 : 0, 0), ENDC_RETRY_INTERVAL);
                }
                endcRetryCount++;
            } else{
                if(isAndroid9){
                    VLog.v(TAG, "changeDataNetworkEnableEndc change fail...");
                }
                endcRetryCount = 0;
            }
        }

        // Clears the count after a retry succeeds, so later failures get the full retries again.
        if(endcRetryCount > 0 && suc){
            endcRetryCount = 0;
        }

        // Stored states change only on success, so the handler's equality checks compare against
        // the last confirmed value.
        if (suc) {
            if (isSaFlag) {
                saState = isEnable ? 1 : 2;
            } else {
                endcState = isEnable ? 1 : 0;
            }
            if(isAndroid9){
                VLog.v(TAG, "changeDataNetworkEnableEndc the data network will be changed to " + (isSaFlag ? "SA " : "") + (isEnable ? "5G" : "4G"));
            }
        }
    }

    /**
     * Restores network access for a uid found in a stored policy.
     */
    private void resetUidNetwork(String userUid) {
        // Null is ignored; a non-numeric string makes parseInt throw NumberFormatException to the
        // caller.
        if (userUid == null) {
            return;
        }
        if(isAndroid9){
            VLog.v(TAG, "reset the uids network: " + userUid);
        }
        int uid = Integer.parseInt(userUid);
        AppState state = AS.get(uid);
        if (state == null) {
            // A uid that the lookup does not know gets a new state from State.obtainAppState, so
            // the reset works for apps that are not tracked.
            state = State.obtainAppState(uid, null, false);
        }
        // Setting the flag to true first makes switchNetForUid see a change and unblock. The flag
        // is cleared afterward whether or not the switch ran.
        state.isAudioPlaying = true;
        switchNetForUid(state, false);
        state.isAudioPlaying = false;
    }

    /**
     * Collects the uids stored as boolean entries in an old policy file.
     */
    private void readHistoryNetworkPolicy(String path,HashSet<String> hidUid) {
        // Expects a root map element. Each boolean child's name attribute is collected whatever
        // its value, and every other element is skipped.
        try {
            XmlPullParser parser = PemStateManager.getParserXml(path);
            if (parser == null) {
                if(isAndroid9){
                    VLog.v(TAG, "readHistoryNetworkPolicy from "+ path +" failed");
                }
                return;
            }
            XmlUtils.beginDocument(parser, "map");
            while (true) {
                XmlUtils.nextElement(parser);
                String name = parser.getName();
                // nextElement stops at the end of the document, where getName is null, which ends
                // the loop.
                if (name == null) {
                    return;
                }
                if (name.equals("boolean")) {
                    String userUid = parser.getAttributeValue(null, "name");
                    if(userUid != null) {
                        hidUid.add(userUid);
                        if(isAndroid9){
                            VLog.d(TAG, "readHistoryNetworkPolicy find a uid: " + userUid);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Uids added before a parse error stay in the set and are still reset.
            VLog.e(TAG, "readConfig:", e);
        }
    }

    /**
     * Drops any pending NR switch request so only the latest one runs; the handler enables for 1
     * and disables for 0.
     */
    public void setDualSimNrSwitch(boolean isEnable) {
        if (instance == null) {
            return;
        }
        instance.handler.removeMessages(MSG_SET_DUAL_SIM_NR_STATE);
        instance.handler.sendMessage(Message.obtain(instance.handler,
                MSG_SET_DUAL_SIM_NR_STATE, isEnable ? 1 : 0, 0));
    }
}
