/*
 * Chooses whether mobile data runs on 5G (1) or 4G (0) and applies the choice through NetControl,
 * usually after a delay. handleEvent takes numbered events (app switch, screen, temperature,
 * network, user mode, cell site, data card and signal changes), computes a target with
 * calcNetworkType and, when it differs from currentNetworkType, queues message 2 so
 * changeNetworkDataType applies it later. dispatch starts the policy (settings observer,
 * temperature polling, cell listener, wake lock), and accept stops it and requests type 1. Side
 * loops on the same SceneHandler poll modem temperature, sample mobile receive bytes for a
 * low-speed 5G trial, and measure time spent in 5G to post a capped settings notification.
 * setAttribute fills thresholds, carrier codes and per-region defaults from key/value
 * configuration.
 */
package com.vivo.pem.scene.policy;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.TrafficStats;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.telephony.PhoneStateListener;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import com.vivo.pem.core.EventListener;
import com.vivo.pem.core.PemCore;
import com.vivo.pem.core.StateBase;
import com.vivo.pem.core.PemUtils;
import com.vivo.pem.core.PemUtils2;
import com.vivo.pem.core.State;
import com.vivo.pem.core.alarm.AlarmFacade;
import com.vivo.pem.core.alarm.TypeUtils;
import com.vivo.pem.core.netpolicy.NetControl;
import com.vivo.pem.scene.SceneMonitor2;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

import vivo.util.VLog;

public class NetworkPolicy extends Policy implements EventListener, TypeUtils.TypeCallback {
   /**
    * Maps a download threshold to the cities that use it; rebuilt by the "net_thre" attribute and
    * searched by change5GThreshold when event 53 arrives.
    */
   public static HashMap<Integer, ArrayList<String>> cityNetThreshold;
   /**
    * Single shared policy, created lazily by getInstance.
    */
   public static NetworkPolicy instance = null;
   private final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
   private ModeObserver modeObserver = null;
   private SceneHandler sceneHandler = null;
   /**
    * Length in ms of the window in which the share of 5G time is measured; the default 86400000 is
    * 24 hours.
    */
   private long checkTime = 86400000L;
   /**
    * Mode used when the user setting is absent; carrier and region configuration can rewrite it.
    */
   private int defaultMode = 1;
   private boolean notifyEnabled = false;
   /**
    * Percentage of the check window spent in 5G at or above which checkNotify tries to notify.
    */
   private long maxPercent = 50L;
   /**
    * Delay in ms before a switch to 4G after screen, download or net-change events; also the delay
    * of the screen-off backup alarm.
    */
   private int screenOffDelay = 60000;
   private boolean pendingFlag = false;
   private final int paramCode5 = 5;
   private final int paramCode6 = 6;
   private final int paramCode7 = 7;
   private final int paramCode8 = 8;
   /**
    * currTemp, tempHigh and tempLow form a hysteresis band: dispatch and handle(3) set tempLow to
    * tempHigh minus 3.
    */
   private int currTemp = 0;
   private int tempHigh = 0;
   private int tempLow = 0;
   private boolean overTemp = false;
   /**
    * Listener that feeds cell changes into this policy; replaced each time listenForCellSite runs.
    */
   private PhoneStateListener cellSiteListener;
   private final int paramCode2 = 2;
   /**
    * Delay in ms before a switch to 4G for app-switch, cell-site and other events.
    */
   private int normalDelay = 60000;
   private TelephonyManager telephonyManager = null;
   private final int paramCode3 = 3;
   private final int paramCode4 = 4;
   private final int paramCode1 = 1;
   /**
    * Minimum wall-clock gap in ms between two notifications; shared by all instances and persisted
    * with notifyCount by saveConfig.
    */
   private static long minBetween = 86400000L;
   /**
    * Set once carrier codes are loaded; selects the settings screen in sendNotification and the
    * carrier-based default handling.
    */
   private static boolean simSettingsEnabled;
   private PowerManager.WakeLock wakeLock;
   /**
    * Mode read from the "data_network_access_change" setting; values above 999 are treated as a
    * test mode in which dispatch does not start the policy.
    */
   private int userMode = 1;
   /**
    * Wall-clock ms of the last notification, or -1 if none has been posted.
    */
   private static long lastNotifyTime = -1L;
   private static int maxNotify = 3;
   /**
    * True for 90 s after a cell-site change event; while set, several event cases in
    * calcNetworkType return 5G.
    */
   private boolean netRegisterPending = false;
   /**
    * Last target type handed to the switch message; -1 means unknown, so any 0 or 1 result counts
    * as a change.
    */
   private int currentNetworkType = -1;
   /**
    * When 20, the trace string labels a 5G target "SA", otherwise "NSA".
    */
   int networkSubMode = -1;
   /**
    * Five-character carrier prefixes from "carrier_code"; a matching SIM gets default mode 1.
    */
   private ArrayList<String> carrierCodes = new ArrayList<>();
   private static int notifyCount;
   private boolean shareEnabled = false;
   /**
    * Whether the current band and signal allow the low-speed sampling trial; recomputed by
    * updateSbs.
    */
   private boolean goodSbs = false;
   /**
    * Band lists for DATA_CARRIER 0, 1 and 2, parsed from "mbs", "lbs" and "dbs"; for carrier 0 a
    * two-value list is read as a range.
    */
   private int[] mbsRange = null;
   private int[] lbsRange = null;
   private int[] dbsRange = null;
   /**
    * Milliseconds between traffic samples, also the divisor that turns a byte delta into bytes per
    * ms.
    */
   private long calInterval = 3000L;
   /**
    * Sample count of the first trial; checkCount is the count of the follow-up trial run after 5G
    * was forced.
    */
   private int totalCalCount = 7;
   private int checkCount = 4;
   /**
    * Bytes per ms that a single sample must exceed for the trial to be judged fast.
    */
   private long minSpeed = 400L;
   /**
    * True while the running trial is the first one, which decides whether its end forces 5G.
    */
   private boolean firstCheckBytes = false;
   private boolean calBytesActive = false;
   /**
    * Starts true at each trial and is cleared by any sample faster than minSpeed.
    */
   private boolean lowSpeed = false;
   private long lastTotalBytes = 0L;
   private int calCount = 0;
   /**
    * Registration that makes createValue and applyValue receive the per-app calBytes rules parsed
    * by TypeUtils.
    */
   private TypeUtils.TypeRegistration networkTypeParser = TypeUtils.createRegistration(this);
   /**
    * Set when a notification was refused because the screen was locked, so handle(5) can retry it.
    */
   private boolean screenLockBlocked = false;
   private long lowSpeedStartTime = 0L;
   /**
    * Cumulative 5G time from adjustTime at the start of the current check window; checkNotify
    * subtracts it.
    */
   private long last5GTime = 0L;
   private long startCheckTime = 0L;
   /**
    * Type last applied by changeNetworkDataType; a drop from 5G can start a new sampling trial.
    */
   private boolean curReal5G = false;

   /**
    * The handler runs on SceneMonitor2's looper, so every delayed message of this policy is
    * handled on that one thread.
    */
   public NetworkPolicy(String name) {
      super(name);
      this.sceneHandler = new SceneHandler(SceneMonitor2.getLooper());
   }

   // 1 asks for 5G, 0 for 4G
   private int getModeNetworkType() {
      // Returns 0 only when userMode is non-zero, no download is running, no re-register is
      // pending, the package's networkType is at most 1, and it is not the case that mode is 2
      // with package networkType 1. Example: userMode 1, no download, package networkType 0 gives
      // 0; userMode 2 with networkType 1, or any networkType 2, gives 1; userMode 0 always gives
      // 1.
      int mode = this.userMode;
      return mode != 0 && StateBase.APP_DOWNLOAD <= 0L && !this.netRegisterPending
            && (mode != 2 || State.CPKG.processRecordState.sceneState.networkType != 1)
            && State.CPKG.processRecordState.sceneState.networkType <= 1 ? 0 : 1;
   }

   private void listenForCellSite() {
      try {
         // Listening with events 0 detaches the previous listener before a new one is made, so
         // only one stays registered.
         if (this.cellSiteListener != null) {
            this.telephonyManager.listen(this.cellSiteListener, 0);
         }

         // From SDK 29 one listener is used; below it the listener is bound to the default data
         // subscription, or left null when that id is not usable.
         if (PemCore.sdkVersion >= 29) {
            this.cellSiteListener = new SceneDataRatListener(this);
         } else {
            int subId = SubscriptionManager.getDefaultDataSubscriptionId();
            boolean usable = SubscriptionManager.isUsableSubIdValue(subId);
            if (usable) {
               this.cellSiteListener = new SceneSubIdDataRatListener(this, new Integer(subId));
            } else {
               this.cellSiteListener = null;
            }
         }

         this.telephonyManager.listen(this.cellSiteListener, 1);
      } catch (Exception e) {
         // On any failure the listener is dropped so the next run of message 4 starts from
         // nothing.
         if (PemCore.isAndroid9) {
            VLog.e("SceneMonitor", "listenForCellSite  error:", e);
         }

         this.cellSiteListener = null;
      }

   }

   private void resetStatus() {
      // Forgetting the last target makes the next handleEvent treat its result as a change and
      // re-apply it.
      this.currentNetworkType = -1;
      if (PemCore.isAndroid9) {
         VLog.d("SceneMonitor", "reinit status");
      }

   }

   private void setCheckAlarm() {
      long now = SystemClock.elapsedRealtime();
      // Records the window start and 5G-time baseline that checkNotify measures against. The old
      // alarm is cancelled so only one check is pending.
      this.startCheckTime = now;
      this.last5GTime = this.adjustTime(now);
      // Alarm 97 comes back through onEvent as message 5, which runs checkNotify.
      AlarmFacade.cancelAlarm(3, 97, this);
      AlarmFacade.setAbsoluteAlarm(3, this.checkTime + now, 97, this);
      if (PemCore.isAndroid9) {
         VLog.v("SceneMonitor", "notify setCheckAlarm CHECK_TIME = " + this.checkTime + ", mLast5GTime = " + this.last5GTime);
      }

   }

   private void checkTemperature() {
      this.currTemp = this.getTemperature();
      // Example with tempHigh 45: a reading of 46 sets overTemp, and it stays set until a reading
      // below 42. The event is sent before overTemp is set, but case 23 with value 1 yields 4G
      // anyway.
      if (this.currTemp > this.tempHigh && !this.overTemp) {
         this.handleEvent(23, 1, State.CPKG);
         this.overTemp = true;
      }

      // overTemp is cleared before the event so calcNetworkType no longer forces 4G while it
      // evaluates the cool-down.
      if (this.currTemp < this.tempLow && this.overTemp) {
         this.overTemp = false;
         this.handleEvent(23, 0, State.CPKG);
      }

      if (PemCore.isAndroid9) {
         VLog.d("SceneMonitor", "currTemp: " + this.currTemp + ", mTempHigh: " + this.tempHigh + ", mTempLow: " + this.tempLow);
      }

      // Message 1 calls back into this method, keeping a polling chain alive: every 10 s while
      // hot, every 20 s otherwise.
      if (this.overTemp) {
         this.sceneHandler.sendMessageDelayed(this.sceneHandler.obtainMessage(1, (Object)null), 10000L);
      } else {
         this.sceneHandler.sendMessageDelayed(this.sceneHandler.obtainMessage(1, (Object)null), 20000L);
      }

   }

   /**
    * Gates a notification in order: screen lock, the maxNotify cap, then the minBetween gap. Only
    * a lock sets screenLockBlocked for a later retry; the gap case restarts the window, and the
    * cap case leaves no alarm armed.
    */
   private boolean notifyIfAllowed() {
      this.screenLockBlocked = false;
      if (PemCore.isAndroid9) {
         VLog.v("SceneMonitor", "notify canNotify SCREEN_LOCK = " + State.SCREEN_LOCK + ", mNotifyCnt = " + notifyCount
               + ", mLastNotifyTime = " + lastNotifyTime);
      }

      if (State.SCREEN_LOCK) {
         this.screenLockBlocked = true;
         return false;
      } else if (notifyCount >= maxNotify) {
         return false;
      } else {
         long now = (new Date()).getTime();
         // Example: minBetween 86400000 and a notification 3 hours ago gives a gap below the
         // minimum, so nothing is posted and a new window starts.
         if (now - lastNotifyTime < minBetween) {
            if (PemCore.isAndroid9) {
               VLog.v("SceneMonitor", "notify cannot for MIN_BETWEEN = " + minBetween);
            }

            this.setCheckAlarm();
            return false;
         } else {
            // Time and count are stored and written out by saveConfig before the notification is
            // posted; a new measuring window then starts.
            lastNotifyTime = now;
            ++notifyCount;
            saveConfig();
            sendNotification();
            this.setCheckAlarm();
            return true;
         }
      }
   }

   private void checkCalBytes() {
      int totalCount;
      // The first trial runs totalCalCount samples (7 by default), the follow-up trial checkCount
      // (4 by default).
      if (this.firstCheckBytes) {
         totalCount = this.totalCalCount;
      } else {
         totalCount = this.checkCount;
      }

      // Each run is one sample; calCount rises even when the sample is skipped, and a skipped
      // sample schedules no next one, so the chain stops there.
      if (this.calBytesActive && this.calCount < totalCount) {
         ++this.calCount;
         if (StateBase.NET_STATE != 2) {
            if (PemCore.isAndroid9) {
               VLog.d("SceneMonitor", "checkCalBytes net change, now isnot mobile, so return");
            }

         } else {
            long curBytes = TrafficStats.getMobileRxBytes();
            // A negative reading from TrafficStats is treated as zero bytes.
            if (curBytes < 0L) {
               curBytes = 0L;
            }

            // Example: 3,000,000 new bytes over a 3000 ms interval is 1000 bytes per ms, above the
            // default 400, so the trial is judged fast.
            long speed = (curBytes - this.lastTotalBytes) / this.calInterval;
            if (PemCore.isAndroid9) {
               VLog.d("SceneMonitor", "checkCalBytes speed = " + speed + ", curBytes = " + curBytes + ", mLastTotalBytes = "
                     + this.lastTotalBytes + ", uptime = " + this.calInterval);
            }

            this.lastTotalBytes = curBytes;
            if (speed > this.minSpeed) {
               this.lowSpeed = false;
            }

            if (this.calCount < totalCount) {
               this.sceneHandler.sendEmptyMessageDelayed(8, this.calInterval);
            } else if (this.firstCheckBytes) {
               PemCore.lowSpeedTo5G = this.lowSpeed;
               if (PemCore.lowSpeedTo5G) {
                  this.handleEvent(-1, 0, State.CPKG);
                  this.startCheckBytes(curBytes);
                  this.lowSpeedStartTime = SystemClock.elapsedRealtime();
               }
            } else if (this.lowSpeed) {
               PemCore.lowSpeedTo5G = false;
               PemCore.lowSpeedTo5GTime += SystemClock.elapsedRealtime() - this.lowSpeedStartTime;
               if (PemCore.isAndroid9) {
                  VLog.d("SceneMonitor", "checkCalBytes can not up, so mLowSpeedTo5G to false, mLowSpeedTo5GTime = "
                        + PemCore.lowSpeedTo5GTime);
               }

               this.handleEvent(-1, 0, State.CPKG);
            }

            if (PemCore.isAndroid9) {
               VLog.d("SceneMonitor", "checkCalBytes speed = " + speed + ", COOL_LOAD = " + StateBase.COOL_LOAD + ", mLowSpeed = "
                     + this.lowSpeed + ", mMinSpeed = " + this.minSpeed + ", mCalCnt = " + this.calCount
                     + ", mLowSpeedTo5G = " + PemCore.lowSpeedTo5G + ", mFirstCheckBytes= " + this.firstCheckBytes
                     + ", mGoodSBS = " + this.goodSbs + ", totalCnt = " + totalCount);
            }

         }
      }
   }

   private void checkNotify() {
      if (PemCore.isAndroid9) {
         VLog.v("SceneMonitor", "notify checkNotify, mUserMode = " + this.userMode + ", mDefaultMode = " + this.defaultMode
               + ", mStartCheckTime = " + this.startCheckTime + ", CHECK_TIME = " + this.checkTime);
      }

      // Only measured when userMode is 0 and defaultMode is not negative; otherwise no new alarm
      // is set and the check lapses.
      if (this.userMode == 0 && this.defaultMode >= 0) {
         long now = SystemClock.elapsedRealtime();
         long totalCheckTime = now - this.startCheckTime;
         // The alarm can fire early (for example after checkTime changed), so a window shorter
         // than checkTime is restarted instead of judged.
         if (totalCheckTime < this.checkTime) {
            this.setCheckAlarm();
         } else {
            long in5GTime = this.adjustTime(now) - this.last5GTime;
            // Integer percentage: 14 h of 5G in a 24 h window gives 1400/24 = 58, which meets the
            // default 50 and tries to notify.
            long percent = 100L * in5GTime / totalCheckTime;
            if (PemCore.isAndroid9) {
               VLog.v("SceneMonitor", "notify checkNotify, in5GTime = " + in5GTime + ", totalCheckTime = " + totalCheckTime
                     + ", MAX_PERCENT = " + this.maxPercent);
            }

            if (percent >= this.maxPercent) {
               this.notifyIfAllowed();
            } else {
               this.setCheckAlarm();
            }
         }
      }

   }

   private void finishNetRegister() {
      if (PemCore.isAndroid9) {
         VLog.d("SceneMonitor", " finishNetRegister : retry access new network!");
      }

      // Runs 90 s after a cell-site change; clearing the hold and sending event 51 lets the normal
      // rules pick the type again.
      this.netRegisterPending = false;
      this.handleEvent(51, 0, State.CPKG);
   }

   private int getTemperature() {
      // 30 is returned whenever no usable reading exists: no path, a null line, a parse failure,
      // or a value above 90.
      int temperature = 30;

      try {
         if (PemCore.thermalTempPath == null) {
            PemUtils2.INSTANCE.isEnabled();
         }

         // thermalTempPath is checked again because the call above may leave it null.
         if (PemCore.thermalTempPath != null) {
            String value = PemCore.readFirstLine(PemCore.thermalTempPath);
            if (value == null) {
               if (PemCore.isAndroid9) {
                  VLog.d("SceneMonitor", "failed to obtain NTC temmperature, just return a normal value");
               }

               return 30;
            }

            // The last three characters are dropped, e.g. "42500" becomes "42"; a value of three
            // characters or fewer is parsed whole.
            if (value.length() > 3) {
               value = value.substring(0, value.length() - 3);
            }

            temperature = Integer.parseInt(value);
            if (temperature > 90) {
               temperature = 30;
            }
         }
      } catch (Exception e) {
         VLog.e("SceneMonitor", e.getMessage());
      }

      return temperature;
   }

   private void getSettingInit() {
      try {
         int mode = Settings.Global.getInt(PemCore.appContext.getContentResolver(), "data_network_access_change", -1);
         if (PemCore.isAndroid9) {
            VLog.v("SceneMonitor", "getSettingInit mode = " + mode + ", default_mode = " + this.defaultMode);
         }

         // -1 means the setting is absent, in which case the configured default applies.
         if (mode == -1) {
            this.userMode = this.defaultMode;
         } else {
            this.userMode = mode;
         }

         // The observer is created once but registered on every start; accept unregisters it when
         // the policy stops.
         if (this.modeObserver == null) {
            this.modeObserver = new ModeObserver(this.sceneHandler);
         }

         if (this.modeObserver != null) {
            PemCore.appContext.getContentResolver().registerContentObserver(Settings.Global.getUriFor("data_network_access_change"), false, this.modeObserver);
         } else if (PemCore.isAndroid9) {
            VLog.v("SceneMonitor", "getSettingInit mModeContentObserver = " + this.modeObserver);
         }
      } catch (Exception e) {
         // Any failure reading the setting falls back to mode 1.
         this.userMode = 1;
         if (PemCore.isAndroid9) {
            VLog.e("SceneMonitor", "getSettingInit error:", e);
         }
      }

   }

   public void updateCarrierDefaultMode() {
      this.resetStatus();
      // Only runs once carrier codes were loaded. For each SIM whose setting is unset and whose
      // carrier is known, the first five characters of the carrier string are looked up in
      // carrierCodes.
      if (simSettingsEnabled) {
         if (PemCore.isAndroid9) {
            StringBuilder message = new StringBuilder();
            message.append(" updateCarrierDefaultMode  mDefaultMode: ");
            message.append(this.defaultMode);
            message.append(", DEFAULT_SIM: ");
            message.append(StateBase.DEFAULT_SIM);
            message.append(", sim1 car: ");
            message.append(StateBase.SIM1_CARRIER);
            message.append(", sim2 car: ");
            message.append(StateBase.SIM2_CARRIER);
            VLog.d("SceneMonitor", message.toString());
         }

         if (Settings.Global.getInt(PemCore.appContext.getContentResolver(), "data_network_access_change", -1) == -1 && StateBase.SIM1_CARRIER != null) {
            String sim1Code = StateBase.SIM1_CARRIER.substring(0, 5);
            if (this.carrierCodes != null && this.carrierCodes.contains(sim1Code)) {
               // A listed carrier sets mode 1 only when that SIM is the default data SIM, and
               // announces it with event 50; an unlisted one falls back to 0.
               if (StateBase.DEFAULT_SIM == 0) {
                  this.userMode = this.defaultMode = 1;
                  this.handleEvent(50, this.defaultMode, State.CPKG);
               }
            } else if (this.defaultMode != 0) {
               this.userMode = this.defaultMode = 0;
            }

            // The chosen default is written to the SIM's default setting even when it did not
            // change.
            Settings.Global.putInt(PemCore.appContext.getContentResolver(), "data_network_default", this.defaultMode);
         }

         // SIM2 is checked after SIM1, so its result can overwrite the defaultMode chosen for
         // SIM1.
         if (Settings.Global.getInt(PemCore.appContext.getContentResolver(), "data_network_access_change_sim2", -1) == -1 && StateBase.SIM2_CARRIER != null) {
            String sim2Code = StateBase.SIM2_CARRIER.substring(0, 5);
            if (this.carrierCodes != null && this.carrierCodes.contains(sim2Code)) {
               if (StateBase.DEFAULT_SIM == 1) {
                  this.userMode = this.defaultMode = 1;
                  this.handleEvent(50, this.defaultMode, State.CPKG);
               }
            } else if (this.defaultMode != 0) {
               this.userMode = this.defaultMode = 0;
            }

            Settings.Global.putInt(PemCore.appContext.getContentResolver(), "data_network_default_sim2", this.defaultMode);
         }

         if (PemCore.isAndroid9) {
            StringBuilder message = new StringBuilder();
            message.append(" updateCarrierDefaultMode after mDefaultMode: ");
            message.append(this.defaultMode);
            VLog.d("SceneMonitor", message.toString());
         }
      }

   }

   public void updateCarrierModeByDefault() {
      String key = null;
      // The carriers are compared with ==, so a key is chosen only when DEFAULT_CARRIER is the
      // same String object as one SIM's carrier.
      if (StateBase.DEFAULT_CARRIER == StateBase.SIM1_CARRIER) {
         key = "data_network_access_change";
      } else if (StateBase.DEFAULT_CARRIER == StateBase.SIM2_CARRIER) {
         key = "data_network_access_change_sim2";
      }

      if (key != null) {
         int mode = Settings.Global.getInt(PemCore.appContext.getContentResolver(), key, -1);
         // With no user value, the default carrier's five-character prefix decides: listed gives
         // mode 1, unlisted 0.
         if (mode == -1) {
            String carrier = StateBase.DEFAULT_CARRIER;
            if (carrier != null) {
               String carrierCode = carrier.substring(0, 5);
               if (this.carrierCodes != null && this.carrierCodes.contains(carrierCode)) {
                  this.userMode = this.defaultMode = 1;
               } else {
                  this.userMode = this.defaultMode = 0;
               }

               this.handleEvent(50, this.defaultMode, State.CPKG);
            }
         } else {
            // When the setting holds a value it becomes userMode; the defaultMode passed with
            // event 50 is not read by calcNetworkType's case 50.
            this.userMode = mode;
            this.handleEvent(50, this.defaultMode, State.CPKG);
         }
      }

   }

   public static Policy getInstance(String name) {
      // The first call creates the policy and registers it with SceneMonitor2 as the download
      // policy; later calls only rename it.
      if (instance == null) {
         instance = new NetworkPolicy(name);
         SceneMonitor2.setDownloadPolicy(instance);
      } else {
         instance.name = name;
      }

      return instance;
   }

   private void doForCheckBytes(State.PackageState pkg) {
      if (pkg != null) {
         // calBytes is set per package by applyValue from the parsed rules and reset by
         // onAppChanged when not marked valid.
         if (pkg.processRecordState.sceneState.calBytes) {
            this.calBytesActive = true;
            if (PemCore.isAndroid9) {
               int earfcn;
               if (StateBase.DEFAULT_SIM >= 0 && StateBase.DEFAULT_SIM < 2) {
                  earfcn = PemCore.cpuPair[StateBase.DEFAULT_SIM];
               } else {
                  earfcn = -1;
               }

               StringBuilder message = new StringBuilder();
               message.append("doForCheckBytes mGoodSBS = ");
               message.append(this.goodSbs);
               message.append(", NET_STATE = ");
               message.append(StateBase.NET_STATE);
               message.append(", Global.EARSCN = ");
               message.append(earfcn);
               message.append(", GOOD_RSR = ");
               message.append(StateBase.GOOD_RSR);
               message.append(", mCurReal5G = ");
               message.append(this.curReal5G);
               message.append(", mLowSpeedTo5G = ");
               message.append(PemCore.lowSpeedTo5G);
               message.append(", DEFAULT_SIM = ");
               message.append(StateBase.DEFAULT_SIM);
               VLog.d("SceneMonitor", message.toString());
            }

            // A first trial (start -1) begins only if no forced 5G is in effect, 5G is not
            // applied, data is on mobile (NET_STATE 2) and the band and signal are good.
            if (!PemCore.lowSpeedTo5G && !this.curReal5G && StateBase.NET_STATE == 2 && this.goodSbs) {
               this.startCheckBytes(-1L);
            }
         }

      }
   }

   @Override
   public boolean accept(Object arg) {
      // Stopping an already stopped policy does nothing; both paths return true.
      if (!this.enabled) {
         return true;
      } else {
         this.enabled = false;
         // Pending temperature, re-register and switch messages are removed so none acts after the
         // stop.
         this.sceneHandler.removeMessages(1);
         this.sceneHandler.removeMessages(3);
         this.sceneHandler.removeMessages(2);
         if (this.modeObserver != null) {
            PemCore.appContext.getContentResolver().unregisterContentObserver(this.modeObserver);
         }
         // Type 1 is applied directly, then the target is reset to unknown so the next start
         // re-applies its own choice.
         this.changeNetworkDataType(1);
         this.currentNetworkType = -1;
         if (PemCore.isAndroid9) {
            VLog.v("SceneMonitor", this.name + "  stop");
         }

         return true;
      }
   }

   @Override
   public boolean dispatch(int type, Object arg) {
      if (this.enabled) {
         return true;
      } else {
         if (PemCore.isAndroid9) {
            VLog.v("SceneMonitor", this.name + " start !!");
         }

         // The upper temperature limit comes from the shared config; the lower one is 3 degrees
         // below it for hysteresis.
         this.tempHigh = SceneMonitor2.config.modemTemp;
         this.tempLow = this.tempHigh - 3;
         this.getSettingInit();
         // In test mode the policy returns before enabled is set, so it stays stopped and a later
         // dispatch re-reads the setting.
         if (this.userMode > 999) {
            if (PemCore.isAndroid9) {
               VLog.v("SceneMonitor", "test mode  ,so dont control endc !!");
            }

            return true;
         } else {
            // The telephony service must exist before message 4 runs listenForCellSite, which uses
            // it.
            if (this.telephonyManager == null) {
               this.telephonyManager = (TelephonyManager)PemCore.appContext.getSystemService("phone");
            }

            this.checkTemperature();
            this.sceneHandler.sendMessage(this.sceneHandler.obtainMessage(4, (Object)null));

            try {
               if (this.wakeLock == null) {
                  // A partial wake lock, taken by onEvent(100) so a screen-off switch can finish;
                  // changeNetworkDataType releases it.
                  this.wakeLock = ((PowerManager)PemCore.appContext.getSystemService("power")).newWakeLock(1, "NetworkPolicy");
               }
            } catch (Exception e) {
               VLog.e("SceneMonitor", "NetworkPolicy obtain PARTIAL_WAKE_LOCK error:", e);
            }

            // Event 24 with value 1 makes the first evaluation; because currentNetworkType is -1
            // its result always counts as a change.
            this.handleEvent(24, 1, State.CPKG);
            // The 5G-share window only starts when notifications are configured.
            if (this.notifyEnabled) {
               this.setCheckAlarm();
            }

            this.enabled = true;
            return true;
         }
      }
   }

   private void setScreenOffAlarm(int delay) {
      // Handler delays count uptime, which does not advance in deep sleep, so with the screen off
      // an elapsed-realtime alarm (id 100) also triggers the switch.
      long triggerTime = SystemClock.elapsedRealtime() + delay;
      if (!StateBase.SCREEN) {
         AlarmFacade.setAbsoluteAlarm(2, triggerTime, 100, this);
      }

   }

   @Override
   public boolean handleEvent(int event, int value, Object arg) {
      // Event 53 only updates the download threshold for the city in arg and never touches the
      // network type.
      if (event == 53) {
         this.change5GThreshold(arg);
         return true;
      } else {
         if (PemCore.isAndroid9) {
            VLog.d("SceneMonitor", new StringBuilder().append(" NetworkPolicy ").append(this.getEventName(event))
                  .append(" event : current network: is ").append(this.currentNetworkType > 0 ? " 5G" : " 4G").toString());
         }

         State.PackageState pkg = State.CPKG;
         int delay = 0;
         // Without a current package or an argument the event is ignored and reported as no
         // change.
         if (pkg != null && arg != null) {
            // A screen-on event cancels the screen-off backup alarm and releases any wake lock
            // taken by it.
            if (event == 3 && StateBase.SCREEN) {
               AlarmFacade.cancelAlarm(2, 100, this);
               if (this.wakeLock.isHeld()) {
                  this.wakeLock.release();
               }
            }

            // With sharing enabled, an app switch resets the sampling flag and re-checks whether
            // to start a trial; data card (25) and signal (35) changes recompute goodSbs, and a
            // band change (36) forces a recompute and then re-checks.
            if (this.shareEnabled) {
               if (event == 0) {
                  this.calBytesActive = false;
                  this.doForCheckBytes(State.CPKG);
               } else if (event != 25 && event != 35) {
                  if (event == 36) {
                     this.updateSbs(true);
                     this.doForCheckBytes(State.CPKG);
                  }
               } else {
                  this.updateSbs(false);
               }
            }

            int networkType = this.calcNetworkType(event, value);
            // An unchanged target returns false and leaves any already queued switch untouched.
            if (networkType == this.currentNetworkType) {
               if (PemCore.isAndroid9) {
                  VLog.d("SceneMonitor", "so will be not changed");
               }

               return false;
            } else {
               this.currentNetworkType = networkType;
               if (event != 0) {
                  // Switches to 5G are applied at once (delay 0); switches to 4G wait normalDelay,
                  // or screenOffDelay for screen, download and net-change events. Example: screen
                  // off with no download gives 4G after 60 s by default, with the backup alarm set
                  // for the same time.
                  if (event != 3 && event != 22 && event != 24) {
                     if (event == 52) {
                        if (this.currentNetworkType <= 0) {
                           delay = this.normalDelay;
                        }

                        // A cell-site change holds 5G through netRegisterPending until message 3
                        // clears it 90 s later.
                        this.netRegisterPending = true;
                        this.sceneHandler.sendMessageDelayed(this.sceneHandler.obtainMessage(3, (Object)null), 90000L);
                     } else if (event == 25) {
                        // A data card change is followed 5 s later by message 7, which re-reads
                        // the carrier defaults or sends a net-change event; its own switch is not
                        // delayed.
                        this.sceneHandler.sendMessageDelayed(this.sceneHandler.obtainMessage(7, (Object)null), 5000L);
                     } else if (this.currentNetworkType <= 0) {
                        delay = this.normalDelay;
                     }
                  } else {
                     if (this.currentNetworkType <= 0) {
                        delay = this.screenOffDelay;
                     }

                     if (!StateBase.SCREEN) {
                        this.setScreenOffAlarm(this.screenOffDelay);
                     }
                  }
               } else if (this.currentNetworkType <= 0) {
                  delay = this.normalDelay;
               }

               if (event != 52 || event != 25) {
                  // Any queued switch is dropped first so only the latest target is applied.
                  this.sceneHandler.removeMessages(2);
                  String typeName;
                  if (this.currentNetworkType > 0) {
                     if (this.networkSubMode == 20) {
                        typeName = "SA";
                     } else {
                        typeName = "NSA";
                     }
                  } else {
                     typeName = "4G";
                  }

                  this.sceneHandler.sendMessageDelayed(this.sceneHandler.obtainMessage(2, (Object)null), (long)delay);
                  // Stores a trace string of time, event, target label and user mode, e.g.
                  // "14:03:10:3-4G-1".
                  PemCore.imei = this.timeFormat.format(new Date()) + ":" + event + "-" + typeName + "-" + this.userMode;
                  if (PemCore.isAndroid9) {
                     VLog.d("SceneMonitor", new StringBuilder().append(" and will be changed networkType ")
                           .append(this.currentNetworkType > 0 ? " 5G " : " 4G ").append("after ").append(delay / 1000)
                           .append("S").toString());
                  }
               }

               return true;
            }
         } else {
            return false;
         }
      }
   }

   public static void sendNotification() {
      Context context = PemCore.appContext;
      if (context == null) {
         if (PemCore.isAndroid9) {
            VLog.e("SceneMonitor", "sendNotification error, context is null!");
         }

      } else {
         NotificationManager notificationManager = (NotificationManager)context.getSystemService("notification");
         Intent intent = new Intent();
         // The notification opens the SIM settings screen when carrier codes are loaded, otherwise
         // the advanced settings screen.
         if (simSettingsEnabled) {
            intent.setComponent(new ComponentName("com.android.phone", "com.android.phone.SimInfoSettings"));
         } else {
            intent.setComponent(new ComponentName("com.android.phone", "com.android.phone.AdvancedSettings"));
         }

         // The PendingIntent flags differ from SDK 31 on.
         int flags = 134217728;
         if (PemCore.sdkVersion >= 31) {
            flags = 167772160;
         }

         PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, flags);
         NotificationCompat.Builder builder = PemUtils.createPemNotification(notificationManager, context, pendingIntent);
         builder.setContentTitle(context.getString(2131427412));
         builder.setContentText(context.getString(2131427411));
         builder.setContentIntent(pendingIntent);
         builder.setAutoCancel(true);
         if (notificationManager != null) {
            // The previous notification with the same id is cancelled first, so at most one is
            // shown.
            notificationManager.cancel(50303);
            notificationManager.notify(50303, builder.build());
         }

      }
   }

   private void updateSbs(boolean force) {
      boolean result = false;
      // goodSbs can only become true when DEFAULT_SIM is 0 or 1; otherwise it ends false.
      if (StateBase.DEFAULT_SIM >= 0 && StateBase.DEFAULT_SIM < 2) {
         boolean sbs;
         // force lets the band check run without GOOD_RSR, but the final result still requires
         // GOOD_RSR.
         if (!StateBase.GOOD_RSR && !force) {
            sbs = false;
         } else {
            int[] bands = null;
            int carrier = StateBase.DATA_CARRIER;
            if (carrier == 0) {
               int[] range = this.mbsRange;
               // Example: "mbs" of "100,200" accepts any value from 100 to 200 inclusive;
               // "100,200,300" accepts only those three values.
               if (range != null && range.length == 2) {
                  // a two-value list is read as an inclusive range
                  sbs = PemCore.cpuPair[StateBase.DEFAULT_SIM] >= range[0] && PemCore.cpuPair[StateBase.DEFAULT_SIM] <= range[1];
               } else {
                  bands = this.mbsRange;
                  sbs = false;
               }
            } else {
               // Carriers 1 and 2 use plain lists; any other carrier leaves bands null and sbs
               // false.
               if (carrier == 1) {
                  bands = this.lbsRange;
               } else if (carrier == 2) {
                  bands = this.dbsRange;
               }

               sbs = false;
            }

            if (bands != null) {
               for (int index = 0; index < bands.length; ++index) {
                  if (bands[index] == PemCore.cpuPair[StateBase.DEFAULT_SIM]) {
                     sbs = true;
                  }
               }
            }

            // Leaving a matching band ends a forced low-speed 5G period and adds its duration to
            // the running total.
            if (!sbs && PemCore.lowSpeedTo5G) {
               PemCore.lowSpeedTo5G = false;
               PemCore.lowSpeedTo5GTime += SystemClock.elapsedRealtime() - this.lowSpeedStartTime;
               if (PemCore.isAndroid9) {
                  VLog.d("SceneMonitor", "updateSBS fcn is change, so mLowSpeedTo5G to false, mLowSpeedTo5GTime = "
                        + PemCore.lowSpeedTo5GTime);
               }
            }
         }

         if (PemCore.isAndroid9) {
            VLog.d("SceneMonitor", "updateSBS GOOD_RSR = " + StateBase.GOOD_RSR + ", sbs = " + sbs + ", EARSCN = "
                  + PemCore.cpuPair[StateBase.DEFAULT_SIM] + ", DATA_CARRIER = " + StateBase.DATA_CARRIER
                  + ", DEFAULT_SIM = " + StateBase.DEFAULT_SIM);
         }

         // Example: a band match with GOOD_RSR false yields false even when force was set.
         result = sbs & StateBase.GOOD_RSR;
      } else if (PemCore.isAndroid9) {
         VLog.d("SceneMonitor", "updateSBS sbs to false, because DEFAULT_SIM = " + StateBase.DEFAULT_SIM);
      }

      if (result != this.goodSbs) {
         this.goodSbs = result;
         if (PemCore.isAndroid9) {
            VLog.d("SceneMonitor", "updateSBS mGoodSBS to " + this.goodSbs);
         }
      }

   }

   @Override
   public void onEvent(int type, int value, long time) {
      if (this.enabled) {
         // Alarm 100 is the screen-off backup: the wake lock keeps the device up until
         // changeNetworkDataType releases it. Alarm 97 runs the 5G-share check on the handler.
         if (type == 100) {
            if (!StateBase.SCREEN) {
               this.wakeLock.acquire();
            }

            this.sceneHandler.sendMessageDelayed(this.sceneHandler.obtainMessage(2, (Object)null), 0L);
         } else if (type == 97) {
            this.sceneHandler.sendEmptyMessage(5);
         }
      }

   }

   private int calcNetworkType(int event, int value) {
      // Checks run in priority order: the fps-limit mode, overheating and mobile data off force
      // 4G; a forced low-speed trial with the screen on forces 5G; only then does the event
      // decide.
      if (SceneMonitor2.currentMode2 == SceneMonitor2.fpsLimit) {
         if (PemCore.isAndroid9) {
            VLog.d("SceneMonitor", "mCurrMode " + SceneMonitor2.currentMode2);
         }

         return 0;
      } else if (this.overTemp) {
         if (PemCore.isAndroid9) {
            VLog.d("SceneMonitor", ",Warn: " + this.overTemp);
         }

         return 0;
      } else if (!StateBase.MOBILE_ON) {
         if (PemCore.isAndroid9) {
            VLog.d("SceneMonitor", " ON:" + StateBase.MOBILE_ON);
         }

         return 0;
      } else if (PemCore.lowSpeedTo5G && StateBase.SCREEN) {
         if (PemCore.isAndroid9) {
            VLog.d("SceneMonitor", "return 5G, because mLowSpeedTo5G = " + PemCore.lowSpeedTo5G + ", State.SCREEN = "
                  + StateBase.SCREEN);
         }

         return 1;
      } else {
         int result = 0;
         // Most cases use the user-mode rule while the screen is on; with the screen off,
         // downloads, a pending re-register or strictMode can keep 5G. Example: event 23 with
         // value 0, screen off and a download running gives 1.
         switch (event) {
         case -1:
         case 0:
         case 22:
            if (StateBase.SCREEN) {
               result = this.getModeNetworkType();
            }
            break;
         case 3:
            if (StateBase.SCREEN) {
               result = this.getModeNetworkType();
            }

            if (PemCore.isAndroid9) {
               VLog.d("SceneMonitor", "Global.IS_WIFI_AP_OPEN: " + PemCore.strictMode);
            }

            if ((!StateBase.SCREEN && StateBase.APP_DOWNLOAD > 0L) || this.netRegisterPending
                  || (!StateBase.SCREEN && PemCore.strictMode)) {
               result = 1;
            }
            break;
         case 5:
            // Events 5 and 23 with a value of 1 or more give 4G.
            if (value < 1) {
               result = this.getModeNetworkType();
            }
            break;
         case 23:
            if (value < 1) {
               if (StateBase.SCREEN) {
                  result = this.getModeNetworkType();
               } else if (StateBase.APP_DOWNLOAD > 0L || this.netRegisterPending) {
                  result = 1;
               }
            }
            break;
         case 24:
            if (value > 0) {
               if (StateBase.SCREEN) {
                  result = this.getModeNetworkType();
               } else if (StateBase.APP_DOWNLOAD > 0L || PemCore.strictMode) {
                  result = 1;
               }
            } else if (!PemUtils2.isAirplaneModeOn() && PemCore.logEnabled && StateBase.SCREEN) {
               result = 1;
            }
            break;
         case 50:
            result = this.getModeNetworkType();
            break;
         case 51:
            if (StateBase.SCREEN) {
               result = this.getModeNetworkType();
            }

            if (!StateBase.SCREEN && StateBase.APP_DOWNLOAD > 0L) {
               result = 1;
            }
            break;
         case 52:
            // A cell-site change always asks for 5G; handleEvent then holds it for 90 s.
            result = 1;
            break;
         // Events with no case here (25, 35, 36) keep the current type. handleEvent then
         // reports no change unless a check above returned something else.
         default:
            result = this.currentNetworkType;
            break;
         }

         if (PemCore.isAndroid9) {
            VLog.d("SceneMonitor", "DOWNLOAD: " + StateBase.APP_DOWNLOAD + ", networkType: " + State.CPKG.processRecordState.sceneState.networkType
                  + ", SCREEN: " + StateBase.SCREEN + ", mUserMode: " + this.userMode + ", mRst: " + this.netRegisterPending
                  + ", ret: " + result);
         }

         return result;
      }
   }

   private void startCheckBytes(long startBytes) {
      // A negative start marks a first trial and takes the current byte count as baseline; a
      // non-negative start is a follow-up from that baseline. lowSpeed starts true until a fast
      // sample clears it.
      this.calCount = 0;
      this.lowSpeed = true;
      boolean first;
      if (startBytes < 0L) {
         first = true;
      } else {
         first = false;
      }

      this.firstCheckBytes = first;
      if (startBytes < 0L) {
         startBytes = TrafficStats.getMobileRxBytes();
      }

      this.lastTotalBytes = startBytes;
      // Removing pending message 8 keeps a single sampling chain running.
      this.sceneHandler.removeMessages(8);
      this.sceneHandler.sendEmptyMessageDelayed(8, this.calInterval);
   }

   private void changeNetworkDataType(int networkType) {
      boolean is5G;
      if (networkType > 0) {
         is5G = true;
      } else {
         is5G = false;
      }

      // The request goes to NetControl on every call, even when the type did not change.
      NetControl.changeDataNetworkEndc(networkType);
      if (is5G != this.curReal5G) {
         this.curReal5G = is5G;
         // Leaving 5G with sharing enabled re-checks whether a sampling trial should start.
         if (this.shareEnabled && !this.curReal5G) {
            this.doForCheckBytes(State.CPKG);
         }
      }

      if (PemCore.isAndroid9) {
         VLog.d("SceneMonitor", new StringBuilder().append(" changeNetworkDataType : has changed networkType: ")
               .append(this.currentNetworkType > 0 ? " 5G" : " 4G").append(", mCurReal5G = ").append(this.curReal5G).toString());
      }

      // Releases the wake lock taken by onEvent(100) once the switch is done with the screen off.
      if (!StateBase.SCREEN && this.wakeLock.isHeld()) {
         this.wakeLock.release();
      }

   }

   public static void saveConfig() {
      StringBuilder content = new StringBuilder();
      // File format: a "001" header line, then one line "count,lastNotifyTime".
      content.append("001");
      content.append("\n");
      content.append(notifyCount);
      content.append(",");
      content.append(lastNotifyTime);
      content.append("\n");
      PemCore.writeFile("/data/bbkcore/pem/user/netNotify", content.toString());
      if (PemCore.isAndroid9) {
         VLog.v("SceneMonitor", "notify saveCfg, ctx = " + content.toString());
      }

   }

   private void change5GThreshold(Object arg) {
      String city = (String)arg;
      VLog.d("SceneMonitor", "change5GThre, city = " + city);
      // Iteration order of the HashMap is not defined, so if a city appears under two thresholds
      // either may win; the first match ends the search.
      HashMap<Integer, ArrayList<String>> thresholds = cityNetThreshold;
      if (thresholds != null) {
         for (Map.Entry<Integer, ArrayList<String>> entry : thresholds.entrySet()) {
            int threshold = entry.getKey().intValue();
            ArrayList<String> cities = entry.getValue();
            VLog.d("SceneMonitor", "cityList = " + cities.toString() + ",thre = " + threshold);

            for (String name : cities) {
               if (city.equals(name)) {
                  SceneMonitor2.config.downloadMpl = threshold;
                  VLog.d("SceneMonitor", "city match, new thre = " + threshold);
                  return;
               }
            }
         }
      } else {
         VLog.d("SceneMonitor", "cityMap is empty ");
      }

   }

   private void setNetworkDefaultMode(boolean need) {
      if (PemCore.isAndroid9) {
         StringBuilder message = new StringBuilder();
         message.append("setNetworkDefaultMode need : ");
         message.append(need);
         VLog.d("SceneMonitor", message.toString());
      }

      // When needed, the same default is written for both SIMs.
      if (need) {
         Settings.Global.putInt(PemCore.appContext.getContentResolver(), "data_network_default", this.defaultMode);
         Settings.Global.putInt(PemCore.appContext.getContentResolver(), "data_network_default_sim2", this.defaultMode);
      }

   }

   @Override
   public void parseArgs(XmlPullParser parser, boolean flag) throws IllegalArgumentException {
   }

   @Override
   public void setAttribute(String key, String value) throws IllegalArgumentException {
      if (key.equals("default_mode")) {
         // With operatorCust "N" the value is used directly; when registered, 10 is subtracted and
         // negative results are ignored. Example: "11" gives 1, "5" gives -5 and is dropped.
         if ("N".equals(PemCore.operatorCust)) {
            int mode = Integer.parseInt(value);
            if (PemCore.registered) {
               mode -= 10;
               if (mode < 0) {
                  return;
               }
            }

            this.defaultMode = mode;
            this.setNetworkDefaultMode(true);
         }
      } else if (key.equals("cust_mode")) {
         if (!"N".equals(PemCore.operatorCust)) {
            try {
               // Format "region:mode,notify;..."; registered builds look for "EX-" plus
               // operatorCust. Example: "R1:0,1;R2:1,0" with operatorCust R2 and not registered
               // gives mode 1 with notifications off.
               String[] entries = value.split(";");

               for (int index = 0; index < entries.length; ++index) {
                  if (entries[index].contains(":")) {
                     String region = entries[index].split(":")[0];
                     int mode = Integer.parseInt(entries[index].split(":")[1].split(",")[0]);
                     int notify = Integer.parseInt(entries[index].split(":")[1].split(",")[1]);
                     if (PemCore.registered) {
                        if (PemCore.operatorCust != null && ("EX-" + PemCore.operatorCust).equals(region)) {
                           this.defaultMode = mode;
                           this.notifyEnabled = notify > 0;
                           break;
                        }
                     } else if (PemCore.operatorCust != null && PemCore.operatorCust.equals(region)) {
                        this.defaultMode = mode;
                        this.notifyEnabled = notify > 0;
                        break;
                     }
                  }
               }

               if (PemCore.isAndroid9) {
                  VLog.d("SceneMonitor", "cust_mode,  mDefaultMode =" + this.defaultMode + ",check notify : " + this.notifyEnabled);
               }

               this.setNetworkDefaultMode(SceneMonitor2.config.networkRun);
               if (collectNames && this.notifyEnabled) {
                  this.setCheckAlarm();
               }

               return;
            } catch (Exception e) {
               VLog.e("SceneMonitor", "fail to parser cust_mode, value = " + value + ", e = " + e.toString());
            }
         }
      } else if (key.equals("country_code") && PemCore.registered) {
         try {
            String[] entries = value.split(";");
            // networkRun is cleared first and set again only when an entry "country:delayMs"
            // matches operatorCust, whose delay becomes screenOffDelay.
            SceneMonitor2.config.networkRun = false;

            for (int index = 0; index < entries.length; ++index) {
               if (entries[index].contains(":")) {
                  String country = entries[index].split(":")[0];
                  int delay = Integer.parseInt(entries[index].split(":")[1]);
                  if (PemCore.operatorCust != null && PemCore.operatorCust.equals(country)) {
                     this.screenOffDelay = delay;
                     SceneMonitor2.config.networkRun = true;
                     break;
                  }
               }
            }

            if (PemCore.isAndroid9) {
               VLog.d("SceneMonitor", "parserArgs : mScreenOffTime: " + this.screenOffDelay + ", mNetworkRun:"
                     + SceneMonitor2.config.networkRun);
            }

            this.setNetworkDefaultMode(SceneMonitor2.config.networkRun);
            return;
         } catch (Exception e) {
            VLog.e("SceneMonitor", "fail to parser country_code, value = " + value + ", e = " + e.toString());
         }
      } else if (key.equals("maxNotify")) {
         // minBetween and checkTime are given in seconds and stored in ms, e.g. 86400 becomes
         // 86400000.
         maxNotify = Integer.valueOf(value);
      } else if (key.equals("minBetween")) {
         minBetween = Long.valueOf(value) * 1000L;
      } else if (key.equals("checkTime")) {
         this.checkTime = Long.valueOf(value) * 1000L;
         if (collectNames && this.notifyEnabled) {
            this.setCheckAlarm();
         }
      } else if (key.equals("notify")) {
         this.notifyEnabled = Integer.valueOf(value) > 0;
         if (collectNames && this.notifyEnabled) {
            this.setCheckAlarm();
         }
      } else if (key.equals("percent")) {
         this.maxPercent = Long.valueOf(value);
      } else if (key.equals("mbs")) {
         // Band lists are comma-separated integers; a non-numeric item throws
         // NumberFormatException to the caller.
         String[] items = value.split(",");
         this.mbsRange = new int[items.length];

         for (int index = 0; index < items.length; ++index) {
            this.mbsRange[index] = Integer.valueOf(items[index]);
         }
      } else if (key.equals("lbs")) {
         String[] items = value.split(",");
         this.lbsRange = new int[items.length];

         for (int index = 0; index < items.length; ++index) {
            this.lbsRange[index] = Integer.valueOf(items[index]);
         }
      } else if (key.equals("dbs")) {
         String[] items = value.split(",");
         this.dbsRange = new int[items.length];

         for (int index = 0; index < items.length; ++index) {
            this.dbsRange[index] = Integer.valueOf(items[index]);
         }
      } else if (key.equals("ctc")) {
         this.totalCalCount = Integer.valueOf(value);
      } else if (key.equals("check")) {
         this.checkCount = Integer.valueOf(value);
      } else if (key.equals("btt")) {
         this.calInterval = Long.valueOf(value);
      } else if (key.equals("share")) {
         this.shareEnabled = Integer.valueOf(value) > 0;
      } else if (key.equals("suptype")) {
         // suptype, type and subtype pass the rule text to TypeUtils at levels 0, 1 and 2; values
         // come back through createValue.
         TypeUtils.parseRules(value, 0, this.networkTypeParser, this.sceneHandler, collectNames);
      } else if (key.equals("type")) {
         TypeUtils.parseRules(value, 1, this.networkTypeParser, this.sceneHandler, collectNames);
      } else if (key.equals("subtype")) {
         TypeUtils.parseRules(value, 2, this.networkTypeParser, this.sceneHandler, collectNames);
      } else if (key.equals("speed")) {
         this.minSpeed = Long.valueOf(value);
      } else if (key.equals("carrier_code") && PemCore.registered) {
         try {
            // Format "country//group:code,code-group:code;...". Codes are appended, not replaced,
            // so repeating the attribute adds duplicates; a non-empty list enables
            // simSettingsEnabled.
            String[] entries = value.split(";");

            for (int index = 0; index < entries.length; ++index) {
               if (entries[index].contains("//")) {
                  String country = entries[index].split("//")[0];
                  if (PemCore.isAndroid9) {
                     VLog.d("SceneMonitor", "parserArgs : countryCode: " + country);
                  }

                  if (PemCore.operatorCust != null && PemCore.operatorCust.equals(country)) {
                     String[] groups = entries[index].split("//")[1].split("-");

                     for (int group = 0; group < groups.length; ++group) {
                        if (groups[group].contains(":")) {
                           String[] codes = groups[group].split(":")[1].split(",");

                           for (int code = 0; code < codes.length; ++code) {
                              this.carrierCodes.add(codes[code]);
                              if (PemCore.isAndroid9) {
                                 VLog.d("SceneMonitor", "parserArgs : mCarrierCode: " + codes[code]);
                              }
                           }
                        }
                     }
                     break;
                  }
               }
            }

            if (this.carrierCodes != null && this.carrierCodes.size() > 0) {
               simSettingsEnabled = true;
            }

            return;
         } catch (Exception e) {
            VLog.e("SceneMonitor", "fail to parser country_code, value = " + value + ", e = " + e.toString());
         }
      } else if (key.equals("net_thre")) {
         try {
            // Format "cityA-cityB:threshold;...". A new map is built each time, and a repeated
            // threshold replaces the earlier city list.
            cityNetThreshold = new HashMap<>();
            String[] entries = value.split(";");

            for (int index = 0; index < entries.length; ++index) {
               String[] cities = entries[index].split(":")[0].split("-");
               Integer threshold = Integer.parseInt(entries[index].split(":")[1]);
               VLog.d("SceneMonitor", "citys = " + Arrays.toString(cities) + ", thre = " + threshold);
               ArrayList<String> cityList = new ArrayList<>();

               for (int city = 0; city < cities.length; ++city) {
                  VLog.d("SceneMonitor", "city[" + city + "] = " + cities[city]);
                  cityList.add(cities[city]);
               }

               cityNetThreshold.put(threshold, cityList);
            }

            VLog.d("SceneMonitor", "mCityNetThre = " + cityNetThreshold.toString());
         } catch (Exception e) {
            VLog.e("SceneMonitor", "fail to parser net_tred, value = " + value + ", e = " + e.toString());
         }
      }

   }

   @Override
   public void onAppChanged(State.PackageState pkg) {
      if (pkg != null) {
         SceneMonitor2.SceneConfig2 config = pkg.processRecordState.sceneState;
         // Without a validity mark the flag is reset on every app change, so a value set for
         // another app does not carry over.
         if (!config.calBytesValid) {
            config.calBytes = false;
         }
      }

   }

   @Override
   public void applyValue(State.PackageState pkg, Object value) {
      if (pkg != null) {
         SceneMonitor2.SceneConfig2 config = pkg.processRecordState.sceneState;
         // A rule value above 0 turns sampling on for the package.
         if (!config.calBytesValid && value != null) {
            config.calBytes = ((Integer)value).intValue() > 0;
         }
      }

   }

   @Override
   public Object createValue(TypeUtils.TypeKey typeKey, String value) {
      if (value == null) {
         return null;
      } else {
         if (PemCore.isAndroid9) {
            VLog.v("SceneMonitor", typeKey.type + ":" + typeKey.subType + " calBytes will to :" + value);
         }

         // Non-numeric text throws NumberFormatException; a negative value marks the key for
         // removal.
         Integer result = Integer.valueOf(value);
         if (result.intValue() < 0) {
            typeKey.remove = true;
         }

         return result;
      }
   }

   @Override
   public Object handle(int type, Object arg) {
      // Type 3 reloads the temperature limits from config; type 5 retries a notification blocked
      // by the screen lock via message 6.
      if (type == 3) {
         this.tempHigh = SceneMonitor2.config.modemTemp;
         this.tempLow = this.tempHigh - 3;
      } else if (type == 5 && this.screenLockBlocked) {
         this.sceneHandler.sendEmptyMessage(6);
      }

      return null;
   }

   private long adjustTime(long now) {
      // Returns cumulative 5G time: while 5G is active the running session is added, e.g. a 2 h
      // total plus a session started 30 min ago gives 2.5 h.
      return PemCore.nr5gActive ? now - PemCore.nrStartTime + PemCore.nrTotalTime : PemCore.nrTotalTime;
   }

   /**
    * Labels for log output only; an unknown event gives null.
    */
   public String getEventName(int event) {
      String name;
      if (event == 0) {
         name = "app switch";
      } else if (event == 22) {
         name = "download";
      } else if (event == 3) {
         name = "screen state";
      } else if (event == 23) {
         name = "temp change";
      } else if (event == 24) {
         name = "net change";
      } else if (event == 50) {
         name = "user mode change";
      } else if (event == 5) {
         name = "psm mode";
      } else if (event == 51) {
         name = "reaccess net";
      } else if (event == 52) {
         name = "cell site change";
      } else if (event == 25) {
         name = "default data card chg";
      } else if (event == -1) {
         name = "null for change net";
      } else if (event == 35) {
         name = "rsrq or rsrp";
      } else if (event == 36) {
         name = "fcn change";
      } else {
         name = null;
      }

      return name;
   }

   /**
    * Message codes: 1 temperature, 2 apply target, 3 end re-register hold, 4 cell listener, 5
    * 5G-share check, 6 notification retry, 7 data card follow-up, 8 traffic sample.
    */
   public final class SceneHandler extends Handler {
      public SceneHandler(Looper looper) {
         // The third argument marks the handler asynchronous.
         super(looper, null, true);
      }

      @Override
      public void handleMessage(Message message) {
         switch (message.what) {
         case 1:
            NetworkPolicy.this.checkTemperature();
            break;
         case 2:
            NetworkPolicy.this.changeNetworkDataType(NetworkPolicy.this.currentNetworkType);
            break;
         case 3:
            NetworkPolicy.this.finishNetRegister();
            break;
         case 4:
            NetworkPolicy.this.listenForCellSite();
            break;
         case 5:
            if (NetworkPolicy.this.enabled && NetworkPolicy.this.notifyEnabled) {
               NetworkPolicy.this.checkNotify();
            }
            break;
         case 6:
            // Conditions are checked again because the mode or enabled state may have changed
            // since the notification was blocked.
            if (NetworkPolicy.this.enabled && NetworkPolicy.this.notifyEnabled && NetworkPolicy.this.userMode == 0 && NetworkPolicy.this.defaultMode >= 0) {
               NetworkPolicy.this.notifyIfAllowed();
            }
            break;
         case 7:
            // With carrier codes loaded the default-carrier rule decides the mode; otherwise a
            // net-change event re-evaluates.
            if (NetworkPolicy.simSettingsEnabled) {
               NetworkPolicy.this.updateCarrierModeByDefault();
            } else {
               NetworkPolicy.this.handleEvent(24, 0, State.CPKG);
            }
            break;
         case 8:
            NetworkPolicy.this.checkCalBytes();
            break;
         default:
            break;
         }

      }
   }

   public class ModeObserver extends ContentObserver {
      /**
       * Only the SIM1 key is observed; changes are delivered on the policy's handler.
       */
      public ModeObserver(Handler handler) {
         super(handler);
      }

      @Override
      public void onChange(boolean selfChange) {
         try {
            int mode = Settings.Global.getInt(PemCore.appContext.getContentResolver(), "data_network_access_change", -1);
            // An absent setting is ignored; a value above 999 stops the policy, and any other new
            // value becomes userMode and fires event 50.
            if (mode == -1) {
               return;
            }

            if (mode > 999) {
               NetworkPolicy.this.accept((Object)null);
            } else if (NetworkPolicy.this.userMode != mode) {
               NetworkPolicy.this.userMode = mode;
               NetworkPolicy.this.handleEvent(50, mode, State.CPKG);
            }
         } catch (Exception e) {
            if (PemCore.isAndroid9) {
               VLog.e("SceneMonitor", "modeContentObserver onChange error:", e);
            }
         }

         if (PemCore.isAndroid9) {
            VLog.v("SceneMonitor", "modeContentObserver onChange mode = " + NetworkPolicy.this.userMode);
         }
      }
   }
}
