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

public final class PowerMonitor extends ConfigParser
		implements DeviceStateListener, BroadcastListener,
		LevelListener,TimeTickListener, AppStateListener, PackageStateListener, AppListener,
		AppObserver, ParcelableData, BaseStateListener, UsageListener2, PackageChangeListener,
		StateChangeListener2, StatePairListener, IntPairListener, ProcLifecycleListener,
		FlagCallback, EventListener, NameProvider, PriorityListener, PackageEventListener {

	/**
	 * Chosen once at class load from sys.sps.version. A later change to the property is not seen.
	 */
	public static final String servicePackage
			= SystemProperties.getInt("sys.sps.version", 0) > 0 ? "com.vivo.sps" : "com.vivo.abe";

	/**
	 * Index i is bit i of the check, game_check, type_check and subtype_check masks. The parsers
	 * loop over exactly 10 entries, so this order and length must stay in step with them.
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

	public PowerConfig config = new PowerConfig();

	private final List<PowerRecord> powerRecords = new ArrayList<PowerRecord>();

	private final List<State.AppState> appStates = new ArrayList<State.AppState>();

	private List<PemCore.ProcessCpuInfo> eventList = new ArrayList<PemCore.ProcessCpuInfo>();

	private ProcessTrace cpuTracker = null;
	
	boolean enabled = false; 
	private boolean enabled2 = false;

	private SparseArray<Integer> uidMap = null;

	private int killCount = 0;

	private double psmLevel = 0.70D;

	private boolean ccuEnabled = false;

	private static Map<Integer, List<Long>> uidTimes;

	private static Method reflectMethod;

	private Map<String, Double> drainMap = new HashMap<>();

	/**
	 * Change callbacks run on the handler passed in and recompute the sleep white power.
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

	/**
	 * The copy constructor carries every field except count and timeStamp, which restart at 0.
	 */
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
}
