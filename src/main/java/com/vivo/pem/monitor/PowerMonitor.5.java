/*
 * Holds the power-monitoring settings and controls the monitor's lifecycle. A caller feeds
 * configuration one key/value pair at a time into parserGlobalConfig, which converts and scales
 * each value into the shared PowerConfig or into this object's own fields, and returns a bitmask
 * saying which tracked switches changed. start must run before stop and before any key that posts
 * to the handler, because it creates the handler thread, the message handler and the process
 * tracker. It then schedules the first messages and writes the "powermonitor" system setting to 1.
 * stop cancels the queued messages, releases the tracker, disconnects and writes the setting back
 * to 0.
 */
package com.vivo.pem.monitor;

import android.database.ContentObserver;
import android.net.INetworkStatsService;
import android.os.BatteryStats;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.PowerManager;
import android.os.SystemProperties;
import android.provider.Settings;
import android.util.SparseArray;
import com.vivo.pem.core.BaseStateListener;
import com.vivo.pem.core.BroadcastListener;
import com.vivo.pem.core.ConfigParser;
import com.vivo.pem.core.DeviceStateListener;
import com.vivo.pem.core.EventListener;
import com.vivo.pem.core.FlagCallback;
import com.vivo.pem.core.IntPairListener;
import com.vivo.pem.core.LevelListener;
import com.vivo.pem.core.NameProvider;
import com.vivo.pem.core.PackageChangeListener;
import com.vivo.pem.core.PackageEventListener;
import com.vivo.pem.core.PackageStateListener;
import com.vivo.pem.core.PemCore;
import com.vivo.pem.core.PemUtils2;
import com.vivo.pem.core.ParcelableData;
import com.vivo.pem.core.PriorityListener;
import com.vivo.pem.core.ProcLifecycleListener;
import com.vivo.pem.core.State;
import com.vivo.pem.core.StateChangeListener2;
import com.vivo.pem.core.StatePairListener;
import com.vivo.pem.core.TimeTickListener;
import com.vivo.pem.core.UsageListener2;
import com.vivo.pem.core.AppListener;
import com.vivo.pem.core.AppObserver;
import com.vivo.pem.core.AppStateListener;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import vivo.util.VLog;

/**
 * Receives configuration through parserGlobalConfig, and its message handler runs on a dedicated
 * thread created by start.
 */
public final class PowerMonitor extends ConfigParser
		implements DeviceStateListener, BroadcastListener,
		LevelListener,TimeTickListener, AppStateListener, PackageStateListener, AppListener,
		AppObserver, ParcelableData, BaseStateListener, UsageListener2, PackageChangeListener,
		StateChangeListener2, StatePairListener, IntPairListener, ProcLifecycleListener,
		FlagCallback, EventListener, NameProvider, PriorityListener, PackageEventListener {

	/**
	 * Evaluated once at class initialisation: "com.vivo.sps" when the property sys.sps.version is
	 * greater than 0, otherwise "com.vivo.abe", so later property changes are not seen.
	 */
	public static final String servicePackage
			= SystemProperties.getInt("sys.sps.version", 0) > 0 ? "com.vivo.sps" : "com.vivo.abe";

	/**
	 * Labels indexed by bit position in the check masks; the mask loops in parserGlobalConfig run
	 * i from 0 to 9 and index this array, so it must keep at least ten entries.
	 */
	private static final String[] categoryNames = new String[]{
			"Record", "Audio", "Media", "Gps", "LockUid",
			"Download", "Wallpaper", "ScreenOn", "FloatWindow", "Mute",
	};

	private static double threshold = 30.0;

	private double accumulatedPower;
	private long lastCheckTime;
	private long lastSampleTime;
	private long lastReportTime;
	private long lastUpdateTime;
	private long bootTimeMs;
	
	private INetworkStatsService networkStatsService = null;
	private BatteryStats batteryStats;

	private Map<String, Boolean> appStates2 = new HashMap<String, Boolean>();

	private Map<String, Boolean> frozenFlags = new HashMap<String, Boolean>();
	private Map<String, Boolean> alarmFlags = new HashMap<String, Boolean>();

	private PowerManager.WakeLock wakeLock;
	MessageHandler handler;
	private SettingsObserver settingsObserver;

	private Map<String, Boolean> frozenBlackMap = new HashMap<String, Boolean>();
	private Map<String, Boolean> wakeFlags = new HashMap<String, Boolean>();
	private final Map<String, Boolean> lockFlags = new HashMap<String, Boolean>();

	/**
	 * Receives nearly every value parserGlobalConfig parses, and other code reads it through this
	 * public field.
	 */
	public PowerConfig config = new PowerConfig();

	private final List<PowerRecord> powerRecords = new ArrayList<PowerRecord>();

	private final List<State.AppState> appStates = new ArrayList<State.AppState>();

	private List<PemCore.ProcessCpuInfo> eventList = new ArrayList<PemCore.ProcessCpuInfo>();

	private ProcessTrace cpuTracker = null;
	
	boolean enabled = false; 
	private boolean enabled2 = false;

	private SparseArray<Integer> uidMap = null;

	private int killCount = 0;

	/**
	 * Default 0.70, replaced by the "psmlevel" key; it is copied into config.psmConfig.value only
	 * while the ccuEnabled field below is true, and the "ccu" key writes config.ccuEnabled, not
	 * that field.
	 */
	private double psmLevel = 0.70D;

	private boolean ccuEnabled = false;

	/**
	 * Static, so every instance shares it; it is created lazily the first time a "ccu" value
	 * greater than 0 arrives.
	 */
	private static Map<Integer, List<Long>> uidTimes;

	private static Method reflectMethod;

	/**
	 * Stores every key starting with "senser_" verbatim, prefix included, mapped to its parsed
	 * double; a repeated key overwrites the earlier value.
	 */
	private Map<String, Double> drainMap = new HashMap<>();

	/**
	 * Each change notification calls the outer updateSleepWhitePower on the Handler given to the
	 * constructor; stop unregisters the observer and clears the reference.
	 */
	private class SettingsObserver extends ContentObserver {
		public SettingsObserver(Handler handler) {
			super(handler);
		}

		@Override
		public void onChange(boolean selfChange) {
			PowerMonitor.this.updateSleepWhitePower();
		}
	}

	public static final class UidStats {
		public int uid = 0;
		public int count = 0;
		public int alarmCount = 0;
		public int flags = 0;
		public long timeStamp = 0;
		public byte batteryFlag = 0;
		public byte flagB = 0;
		public byte chargeFlag = 0;
		public byte broadcastLevel = 0;

		public UidStats(int id) {
			uid = id;
		}

		/**
		 * Copies uid, alarmCount, flags and the four byte flags; count and timeStamp are not
		 * copied and start at 0 in the new object.
		 */
		public UidStats(UidStats signalFlag) {
			uid = signalFlag.uid;
			alarmCount = signalFlag.alarmCount;
			batteryFlag = signalFlag.batteryFlag;
			flagB = signalFlag.flagB;
			chargeFlag = signalFlag.chargeFlag;
			broadcastLevel = signalFlag.broadcastLevel;
			flags = signalFlag.flags;
		}
	}

	/**
	 * Plain holder for a time, a value and an elapsed amount, set together in the constructor.
	 */
	public static class Sample {
		public long time;
		public double value;
		public long elapsed;

		public Sample(long t, double value, long elapsed) {
			time = t;
			this.value = value;
			this.elapsed = elapsed;
		}
	}

	/**
	 * Checks configVar against fixed keys in order, and only the first match writes, so unknown
	 * keys are ignored and return 0. The result ORs 0x4 for a changed frozen_enable, 0x2 for a
	 * changed use_whitelist and 0x8 for a changed frozen_vmr, each only when configChanged is
	 * true. Outside the try-wrapped branches, a bad number throws NumberFormatException (a
	 * subclass of IllegalArgumentException) out to the caller.
	 */
	@Override
	public int parserGlobalConfig(String configVar, String configValue, boolean configChanged)
			throws IllegalArgumentException {
		int cau = 0;
		if (configVar.equals("pempower")) {
			// Each power factor is divided by 3600, so a value of 180 is stored as 0.05; the array
			// index does not follow the order of the keys.
			config.powerFactors[0].value = Double.valueOf(configValue) / 3600.0D;
		} else if (configVar.equals("ppempower")) {
			config.powerFactors[1].value = Double.valueOf(configValue) / 3600.0D;
		} else if (configVar.equals("spempower")) {
			config.powerFactors[5].value = Double.valueOf(configValue) / 3600.0D;
		} else if (configVar.equals("sppempower")) {
			config.powerFactors[6].value = Double.valueOf(configValue) / 3600.0D;
		} else if (configVar.equals("ffpower")) {
			// The same scaled value goes both into powerFactors[4] and into config.ffpowerFactor.
			config.powerFactors[4].value = (config.ffpowerFactor = Double.valueOf(configValue) / 3600.0D);
		} else if (configVar.equals("highpower")) {
			config.powerFactors[2].value = Double.valueOf(configValue) / 3600.0D;
		} else if (configVar.equals("phighpower")) {
			config.powerFactors[3].value = Double.valueOf(configValue) / 3600.0D;
		} else if (configVar.equals("whitehp")) {
			config.powerFactors[7].value = Double.valueOf(configValue) / 3600.0D;
		} else if (configVar.equals("wipower")) {
			config.powerFactors[8].value = Double.valueOf(configValue) / 3600.0D;
		} else if (configVar.equals("mobile_net_request")) {
			config.mobileNetRequest = Double.valueOf(configValue);
		} else if (configVar.equals("wifi_net_request")) {
			config.wifiNetRequest = Double.valueOf(configValue);
		} else if (configVar.equals("net_request_threshold")) {
			config.netRequestThreshold.value = Double.valueOf(configValue);
		} else if (configVar.equals("time_rate")) {
			// Multiplied by 1000, so "5" stores 5000; the other keys scaled by 1000 below follow
			// the same rule.
			config.timeRate = Long.valueOf(configValue) * 1000L;
		} else if (configVar.equals("alarmtime")) {
			config.alarmTime = Long.valueOf(configValue) * 1000L;
		} else if (configVar.equals("download_rate")) {
			// Multiplied by 1024, so "2" stores 2048.
			config.downloadRate = (Long.valueOf(configValue) * 1024L);
		} else if (configVar.equals("cv_normal")) {
			config.cpuNormal = (Integer.valueOf(configValue));
		} else if (configVar.equals("cv_proc")) {
			config.cpuProc = (Integer.valueOf(configValue));
		} else if (configVar.equals("send")) {
			config.sendInterval = (Long.valueOf(configValue) * 1000L);
		} else if (configVar.equals("black")) {
			config.blackInterval = (Long.valueOf(configValue) * 1000L);
		} else if (configVar.equals("audio_step")) {
			config.audioStep = (Long.parseLong(configValue) * 1000L);
		} else if (configVar.equals("ptt")) {
			config.pttTime = (Long.valueOf(configValue) * 1000L);
		} else if (configVar.equals("trdapp")) {
			config.trdAppConfig.level = (Integer.valueOf(configValue));
		} else if (configVar.equals("trdproc")) {
			config.trdProcConfig.level = (Integer.valueOf(configValue));
		} else if ("others".equals(configVar)) {
			config.trdProcConfig.maxPower2 = (Integer.valueOf(configValue));
		} else if ("restart".equals(configVar)) {
			config.trdProcConfig.restartFlag = (Byte.valueOf(configValue));
		} else if ("kill".equals(configVar)) {
			config.trdProcConfig.killFlag = (Byte.valueOf(configValue));
		} else if ("signal".equals(configVar)) {
			config.trdProcConfig.signalFlag = (Byte.valueOf(configValue));
		} else if ("broadcast".equals(configVar)) {
			config.trdProcConfig.broadcastFlag = (Byte.valueOf(configValue));
		} else if (configVar.equals("stats")) {
			config.statsEnabled = (Integer.valueOf(configValue) > 0);
		} else if (configVar.equals("netrpkill")) {
			config.netRpKill = (Integer.valueOf(configValue) > 0);
		} else if (configVar.equals("cpu")) {
			config.cpuThreshold = (Integer.valueOf(configValue));
		} else if (configVar.equals("mobile")) {
			config.mobileThreshold = (Integer.valueOf(configValue));
		} else if (configVar.equals("wifi")) {
			config.wifiThreshold = (Integer.valueOf(configValue));
		} else if (configVar.equals("wake")) {
			config.wakeThreshold = (Integer.valueOf(configValue));
		} else if (configVar.equals("gps")) {
			config.gpsThreshold = (Integer.valueOf(configValue));
		} else if (configVar.equals("audio")) {
			config.audioThreshold = (Integer.valueOf(configValue));
		} else if (configVar.equals("nvrs")) {
			// True only when the value is nonzero and the system property sys.rms.is_supported is
			// also true.
			config.nvrsEnabled = (Integer.valueOf(configValue) != 0) && SystemProperties.getBoolean("sys.rms.is_supported", false);
		} else if (configVar.equals("psmlevel")) {
			psmLevel = Double.valueOf(configValue).doubleValue();
			if (ccuEnabled)
				config.psmConfig.value = psmLevel;
		} else if (configVar.equals("nowake")) {
			// A positive value maps to 3; zero or a negative value maps to 2.
			config.nowakeMode = ((Integer.valueOf(configValue) > 0) ? 3 : 2);
		} else if (configVar.equals("rmlock")) {
			config.rmLockEnabled = (Integer.valueOf(configValue) > 0);
		} else if (configVar.equals("lock_time")) {
			config.lockTime = Integer.valueOf(configValue);
		} else if ("netkill".equals(configVar)) {
			// The product is computed in int, so inputs above 2147483 wrap around before they are
			// stored.
			config.netKillConfig.value = (Integer.valueOf(configValue) * 1000);
		} else if (configVar.equals("check")) {
			// Binary mask: bit i switches the check for categoryNames[i]
			long check = Long.valueOf(configValue, 2).longValue();
			// Example: configValue "101" parses in base 2 as 5, so checkFlags[0] ("Record") and
			// checkFlags[2] ("Media") become true and the rest false. Bits above 9 are ignored,
			// and digits other than 0 or 1 throw.
			String flagBuild = "STATE_CHECK";
			for (int i = 0; i < 10; i++) {
				config.checkFlags[i] = ((1 << i & check) > 0L);
				flagBuild = flagBuild + ", " + categoryNames[i] + " = " + config.checkFlags[i];
			}
			// The summary is logged only when PemCore.isAndroid9 is set; the same gate applies to
			// the other log calls below.
			if (PemCore.isAndroid9)
				VLog.v("PowerMonitor", flagBuild);
		} else if (configVar.equals("game_check")) {
			// Same binary-mask scheme as "check", but it fills gameCheckFlags.
			long check = Long.valueOf(configValue, 2).longValue();
			String flagBuild = "GAME_CHECK";
			for (int i = 0; i < 10; i++) {
				config.gameCheckFlags[i] = ((1 << i & check) > 0L);
				flagBuild = flagBuild + ", " + categoryNames[i] + " = " + config.gameCheckFlags[i];
			}
			if (PemCore.isAndroid9)
				VLog.v("PowerMonitor", flagBuild);
		} else if (configVar.equals("type_check")) {
			// Format is "type,mask" entries separated by ";". For example, "video,11;game,100"
			// gives video flags 0 and 1 and game flag 2. An entry that does not split into exactly
			// two parts is skipped, and a repeated type replaces its earlier array. The map is not
			// cleared, so types from earlier calls remain.
			String[] types = configValue.split(";");
			String flagBuild = "TYPE_CHECK";
			for (int i = 0; i < types.length; i++) {
				if (types[i] != null) {
					String[] check = types[i].split(",");
					if ((check.length == 2) && (check[0] != null) && (check[1] != null)) {
						String type = check[0];
						// A non-binary mask throws out of the method, and entries already stored
						// from earlier in the same value stay in the map.
						long check2 = Long.valueOf(check[1], 2).longValue();
						boolean[] flag = new boolean[10];
						for (int j = 0; j < 10; j++) {
							flag[j] = ((check2 & 1 << j) > 0L);
							flagBuild = flagBuild + ", " + type + " " + categoryNames[j] + " = " + flag[j];
						}
						config.typeCheckMap.put(type, flag);
					}
				}
			}
			if (PemCore.isAndroid9)
				VLog.v("PowerMonitor", flagBuild);
		} else if (configVar.equals("subtype_check")) {
			// Same "type,mask" parsing as type_check, but it stores into subtypeCheckMap.
			String[] types = configValue.split(";");
			String flagBuild = "SUBTYPE_CHECK";
			for (int i = 0; i < types.length; i++) {
				if (types[i] != null) {
					String[] check = types[i].split(",");
					if ((check.length == 2) && (check[0] != null) && (check[1] != null)) {
						String type = check[0];
						long check2 = Long.valueOf(check[1], 2).longValue();
						boolean[] flag = new boolean[10];
						for (int j = 0; j < 10; j++) {
							flag[j] = ((1 << j & check2) > 0L);
							flagBuild = flagBuild + ", " + type + " " + categoryNames[j] + " = " + flag[j];
						}
						config.subtypeCheckMap.put(type, flag);
					}
				}
			}
			if (PemCore.isAndroid9)
				VLog.v("PowerMonitor", flagBuild);
		} else if ("lowtemp".equals(configVar)) {
			try {
				int lowTemp = Integer.valueOf(configValue).intValue();
				// Posts message 17 with arg1 = 1 and arg2 = the temperature, 500 ms later. Before
				// start has created the handler, the resulting NullPointerException is caught here
				// and logged as a parse error.
				handler.sendMessageDelayed(handler.obtainMessage(17, 1, lowTemp), 500L);
			}catch(Exception e) {
				VLog.e("PowerMonitor", "parser error value = " + configValue, e);
			}
		} else if ("hnt".equals(configVar)) {
			config.hntThreshold = (Integer.valueOf(configValue));
		} else if ("nnt".equals(configVar)) {
			config.nntThreshold = (Integer.valueOf(configValue));
		} else if ("frozen_down".equals(configVar)) {
			config.frozenDownRate = (Long.valueOf(configValue));
		} else if (configVar.equals("frozen_enable")) {
			try {
				int enable = Integer.valueOf(configValue).intValue();
				// On SDK 30 and above, PemCore.overseas forces the value to 0 whatever the config
				// says.
				if ((PemCore.sdkVersion >= 30) && (PemCore.overseas))
					enable = 0;
				if (PemCore.isAndroid9)
					VLog.v("PowerMonitor", "set frozenEnable = " + enable);
				// Acts only on a real change: frozenEnableFlag becomes true for levels 3 and up (3
				// gives true, 2 false), and FrozenMonitor is told the new level.
				if (enable != config.frozenEnable) {
					config.frozenEnable = enable;
					config.frozenEnableFlag = (config.frozenEnable >= 3);
					FrozenMonitor.getInstance().updateFrozenVersion(enable);
					if (configChanged)
						cau = cau | 0x4;
				}
			} catch (Exception e) {
				VLog.e("PowerMonitor", "parser error key = " + configVar + " value = " + configValue, e);
			}
		} else if ("use_whitelist".equals(configVar)) {
			try {
				boolean enable = Integer.valueOf(configValue).intValue() > 0;
				if (PemCore.isAndroid9)
					VLog.v("PowerMonitor", "set useWhiteList = " + enable);
				// Like frozen_enable, a change is recorded in the result (bit 0x2) only when
				// configChanged is true.
				if (enable != config.useWhitelist) {
					config.useWhitelist = enable;
					if (configChanged)
						cau = cau | 0x2;
				}
			} catch (Exception e) {
				VLog.e("PowerMonitor", "parser error key = " + configVar + " value = " + configValue, e);
			}
		} else if ("screen_off_frozen_enable".equals(configVar)) {
			try {
				boolean enable = Integer.valueOf(configValue).intValue() > 0;
				if (PemCore.isAndroid9)
					VLog.v("PowerMonitor", "set screenOffFrozenEnable = " + enable);
				// Any change schedules postDelayedCheck, but it sets no bit in the result.
				if (enable != config.screenOffFrozen) {
					config.screenOffFrozen = enable;
					postDelayedCheck();
				}
			} catch (Exception e) {
				VLog.e("PowerMonitor", "parser error key = " + configVar + " value = " + configValue, e);
			}
		} else if (configVar.startsWith("senser_")) {
			// Placed after every exact key match, so any key that starts with "senser_" lands
			// here.
			double paraValue = Double.valueOf(configValue);
			drainMap.put(configVar, paraValue);
		} else if ("frozen_vmr".equals(configVar)) {
			boolean enable = Integer.valueOf(configValue).intValue() > 0;
			// An unchanged value returns 0 at once, and the method's single return below is not
			// reached for this key.
			if (enable == config.frozenVmr)
				return 0;
			config.frozenVmr = enable;
			if (configChanged)
				cau = cau | 0x8;
		} else if ("parole_enable".equals(configVar)) {
			config.paroleEnable = (Integer.valueOf(configValue).intValue() > 0);
		} else if ("gms_wake".equals(configVar)) {
			config.gmsWake = (Integer.valueOf(configValue).intValue() > 0);
		} else if ("net_warn".equals(configVar)) {
			config.netWarn = Integer.valueOf(configValue);
		} else if ("net_period".equals(configVar)) {
			// Multiplied by 60, so "5" stores 300.
			config.netPeriod = (Integer.valueOf(configValue).intValue() * 60);
		} else if ("location".equals(configVar)) {
			config.locationTime = (Long.valueOf(configValue) * 1000L);
		} else if ("wsensor".equals(configVar)) {
			config.wsensor = (Double.valueOf(configValue));
		} else if ("cts_enable".equals(configVar)) {
			config.ctsEnable = (Integer.valueOf(configValue).intValue() > 0);
		} else if ("gamehang".equals(configVar)) {
			config.gameHang = (Double.valueOf(configValue));
		} else if ("compress".equals(configVar)) {
			config.compress = (Integer.valueOf(configValue).intValue() > 0);
		} else if ("vivohybrid".equals(configVar)) {
			config.vivoHybrid = (Double.valueOf(configValue));
		} else if ("ffpower_high".equals(configVar)) {
			// Divided by 3600 like the power factors, but stored only in ffpowerHigh, not in the
			// powerFactors array.
			config.ffpowerHigh = (Double.valueOf(configValue) / 3600.0D);
		} else if ("ffpower_keep_alive_time".equals(configVar)) {
			config.ffpowerKeepAliveTime = (Long.valueOf(configValue));
		} else if ("customized_report".equals(configVar)) {
			config.customizedReport = (Double.valueOf(configValue));
		} else if ("customized_kill".equals(configVar)) {
			config.customizedKill = (Double.valueOf(configValue));
		} else if ("bg_download_time".equals(configVar)) {
			config.downloadConfig.time = (Long.valueOf(configValue));
		} else if ("loadcontrol".equals(configVar)) {
			config.downloadConfig.loadControl = (Double.valueOf(configValue));
		} else if ("gms_control".equals(configVar)) {
			// Writes the static PemCore.locked, which is true only for a positive value, a
			// gmsversion property that passes the "N" check, and PemCore.registered being false.
			PemCore.locked = (Integer.valueOf(configValue).intValue() > 0) && (SystemProperties.get("ro.com.google.gmsversion", "N") != "N") && (!PemCore.registered);
			if (PemCore.isAndroid9)
				VLog.v("PowerMonitor", " start control gms  " + PemCore.locked);
		} else if ("wifi_on_download".equals(configVar)) {
			config.downloadConfig.wifiOnDownload = (Long.valueOf(configValue));
		} else if ("setTemp".equals(configVar)) {
			config.setTemp = (Integer.valueOf(configValue).intValue() > 0);
		} else if ("ckmute".equals(configVar)) {
			// Enabled only for a positive value while PemCore.registered is false.
			config.ckMute = ((Integer.valueOf(configValue).intValue() > 0) && (!PemCore.registered));
		} else if ("abewhiteinvalid".equals(configVar)) {
			config.abeWhiteInvalid = Integer.valueOf(configValue);
		} else if ("SMThreshold".equals(configVar)) {
			config.smThreshold = Double.valueOf(configValue);
		} else if ("freeze_time".equals(configVar)) {
			try {
				// The list is cleared first, then each "time,count" pair adds time count times, so
				// "30,2;60,1" gives [30.0, 30.0, 60.0], and a zero or negative count adds nothing.
				// A parse error partway leaves a partial list, skips applyFreezePeriods and is
				// only logged.
				config.freezePeriods.clear();
				String[] infos = configValue.split(";");
				if (infos != null) {
					for (String info : infos) {
						if (info != null) {
							String[] item = info.split(",");
							if ((item != null) && (item.length == 2)) {
								double time = Double.parseDouble(item[0]);
								int num = Integer.parseInt(item[1]);
								for (int i = 0; i < num; i++)
									config.freezePeriods.add(Double.valueOf(time));
							}
						}
					}
				}
				applyFreezePeriods();
				if (PemCore.isAndroid9)
					VLog.i("PowerMonitor", "default periods = " + config.freezePeriods);
			} catch (Exception e) {
				VLog.e("PowerMonitor", "parser error key = " + configVar + " value = " + configValue, e);
			}
		} else if ("no_noti_download_type".equals(configVar)) {
			parseNoNotiDownloads(configVar, configValue);
		} else if ("kaf_type".equals(configVar)) {
			parseFrozenKillConfig(configVar, configValue);
		} else if ("kaf_time".equals(configVar)) {
			// The new value is stored before scheduleMessage49 runs, so that call sees it.
			config.kafTime = Integer.valueOf(configValue);
			scheduleMessage49();
		} else if ("ccu".equals(configVar)) {
			config.ccuEnabled = (Integer.parseInt(configValue) > 0);
			// The shared map is created only once; turning "ccu" off later keeps the existing map.
			if ((config.ccuEnabled) && (uidTimes == null)) {
				uidTimes = new HashMap();
			}
		} else if ("cct".equals(configVar)) {
			// Writes a static flag in PemUtils2, so it affects all users of that class.
			PemUtils2.flagC = (Integer.parseInt(configValue) > 0);
		}
		return cau;
	}

	@Override
	public void start() {
		// The thread, handler and process tracker are created only when handler is null; stop does
		// not null handler, so a later start reuses the same thread and tracker.
		if (handler == null) {
			HandlerThread thread = new HandlerThread("pem_powermonitor");
			thread.start();
			handler = new MessageHandler(thread.getLooper());
			cpuTracker = ProcessTrace.create(this);
		}
		// Message 0 is posted 2000 ms after every start call, even a repeated one.
		handler.sendEmptyMessageDelayed(0, 2000L);
		// The boolean result of the settings write is kept only for the log line below.
		boolean setOK = Settings.System.putInt(PemCore.appContext.getContentResolver(), "powermonitor", 1);
		// Wall-clock time of this start call, overwritten on each call.
		bootTimeMs = System.currentTimeMillis();
		// Message 32 is posted only when PemCore.customized is true at start.
		if (PemCore.customized)
			handler.sendEmptyMessageDelayed(32, 10000L);
		VLog.v("PowerMonitor", "PowerMonitor start, setOK = " + setOK);
	}

	@Override
	public void stop() {
		// Clearing pttTime here means a later start runs with 0 until the "ptt" key is parsed
		// again.
		enabled = false;
		config.pttTime = 0L;

		// Drops the pending messages of the listed codes; message 17, posted by the "lowtemp" key,
		// is not among them and stays queued.
		handler.removeMessages(1);
		handler.removeMessages(0);
		handler.removeMessages(5);
		handler.removeMessages(4);
		handler.removeMessages(6);
		handler.removeMessages(3);
		handler.removeMessages(7);
		handler.removeMessages(9);
		handler.removeMessages(10);
		handler.removeMessages(11);
		handler.removeMessages(14);
		handler.removeMessages(12);
		handler.removeMessages(13);
		handler.removeMessages(15);
		handler.removeMessages(16);
		handler.removeMessages(32);

		// The tracker is released but the handler thread keeps running, which matches start
		// reusing them when handler is already set.
		cpuTracker.release();
		disconnectService();
		boolean setOK = Settings.System.putInt(PemCore.appContext.getContentResolver(), "powermonitor", 0);
		// The observer is unregistered only when one was registered; clearing the reference keeps
		// a second stop from unregistering it twice.
		if (settingsObserver != null) {
			PemCore.appContext.getContentResolver().unregisterContentObserver(settingsObserver);
			settingsObserver = null;
		}
		VLog.v("PowerMonitor", "PowerMonitor stop, setOK = " + setOK);
	}
}
