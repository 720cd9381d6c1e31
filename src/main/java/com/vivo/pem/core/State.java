/*
 * Holds process-wide device and window state as static fields around one singleton. It also
 * defines the concrete app, process and package records built on StateBase. Static helpers create
 * or look up records through PemStateManager. moveRolledPkg and setClonedPkg copy clone data from
 * one package to another, and moveRolledPkg also shares process-record state. The instance getters
 * return the static CPKG, CSTATE, PPKG, PSTATE and INPUT_METHOD_APP slots, so every instance
 * reports the same values. A PackageState queries PackageManager when constructed, so
 * PemCore.appContext should be set before packages are created; otherwise the query fails and is
 * only logged.
 */
package com.vivo.pem.core;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.SparseArray;

import java.util.Map;

import com.vivo.pem.ModuleRegistry;
import com.vivo.pem.core.netpolicy.PemStateManager;
import vivo.util.VLog;

public final class State extends StateBase {
	/**
	 * Category codes. The set is sparse (117, 119, 122 and others are absent) and 1000 stands
	 * apart, so the values cannot serve as a dense array index.
	 */
	public static  final int TYPE_VIDEO_MUSIC = 100;
	public static  final int TYPE_MSN_SOCIAL = 101;
	public static  final int TYPE_SYSTEM_TOOLS = 102;
	public static  final int TYPE_FAMILY_COMMUITY = 103;
	public static  final int TYPE_SHOPPING = 104;
	public static  final int TYPE_NEWS_READING = 105;
	public static  final int TYPE_TRAVEL = 106;
	public static  final int TYPE_BABYMUMS = 107;
	public static  final int TYPE_HEALTH_BEAUTY = 108;
	public static  final int TYPE_CAMERA_PS = 109;
	public static  final int TYPE_EDUCATION_STUDY = 110;
	public static  final int TYPE_QUICK_OFFICE = 111;
	public static  final int TYPE_FINANCIAL_PLANNING  = 112;
	public static  final int TYPE_MOBILE_DRESS = 113;
	public static  final int TYPE_ELECTRONIC_BOOK = 114;
	public static  final int TYPE_OTHER_SOFTWARE = 115;
	public static  final int TYPE_GAME_PUZ = 116;
	public static  final int TYPE_GAME_ACT = 118;
	public static  final int TYPE_GAME_STG = 120;
	public static  final int TYPE_GAME_RAC_SPORT = 121;
	public static  final int TYPE_GAME_CHESS_CARD = 123;
	public static  final int TYPE_GAME_SLG = 126;
	public static  final int TYPE_GAME_RPG = 128;
	public static  final int TYPE_OTHER_GAME = 130;
	public static  final int TYPE_AMUSEMENT = 131;
	public static  final int TYPE_LIFE = 132;
	public static  final int TYPE_UTILITY = 133;
	public static  final int TYPE_MUSIC_FM = 136;
	public static  final int TYPE_SUP_GAME = 1000;
	/**
	 * Sub-category codes share a numeric range with the category codes above. 116 is both
	 * TYPE_GAME_PUZ and TYPE_SUB_GAME_FANTASY, and 136 is both TYPE_MUSIC_FM and TYPE_SUB_DGOT, so
	 * a bare int does not say which family it came from.
	 */
	public static final int TYPE_SUB_MSN = 7;
	public static final int TYPE_SUB_TOOLS = 1;
	public static final int TYPE_SUB_IME = 2;
	public static final int TYPE_SUB_SOCIAL = 8;
	public static final int TYPE_SUB_DATING = 11;
	public static final int TYPE_SUB_CALL_MESG = 10;
	public static final int TYPE_SUB_BBS = 12;
	public static final int TYPE_SUB_VIDEO = 13;
	public static final int TYPE_SUB_MUSIC = 14;
	public static final int TYPE_SUB_RING = 15;
	public static final int TYPE_SUB_FM = 16;
	public static final int TYPE_SUB_NEWS = 17;
	public static final int TYPE_SUB_AUDIOBOOKS = 21;
	public static final int TYPE_SUB_MAGAZINES = 18;
	public static final int TYPE_SUB_NOVEL = 19;
	public static final int TYPE_SUB_CARTOON = 20;
	public static final int TYPE_SUB_BANK = 64;
	public static final int TYPE_SUB_STOCK = 65;
	public static final int TYPE_SUB_PORTRAIT = 28;
	public static final int TYPE_SUB_WHIMSY = 30;
	public static final int TYPE_SUB_JOKE = 29;
	public static final int TYPE_SUB_HOROSCOPE = 31;
	public static final int TYPE_SUB_GROGSHOP = 32;
	public static final int TYPE_SUB_OPTIMIZATION = 134;
	public static final int TYPE_SUB_SCAN_CODE = 145;///扫一扫
	public static final int TYPE_SUB_SCREEN_SHOTS = 146;///截屏
	public static final int TYPE_SUB_FLASHLIGHT = 151;///手电筒
	public static final int TYPE_SUB_CATE = 23;

	public static  final int TYPE_SUB_POWER_SAVE = 6;
	public static  final int TYPE_SUB_BUS = 36;
	public static  final int TYPE_SUB_MAPS = 37;
	public static  final int TYPE_SUB_MALL = 38;
	public static  final int TYPE_SUB_BEAUTY_DRESS = 62;
	public static  final int TYPE_SUB_LOCK_SCREEN = 46;
	public static  final int TYPE_SUB_WALLPAPER = 45;
	public static  final int TYPE_SUB_PAY = 63;
	public static  final int TYPE_SUB_NURSERY_TALE = 68;
	public static  final int TYPE_SUB_CLOUD_STORAGE = 56;
	public static  final int TYPE_SUB_CHLID_REARING = 70;
	public static  final int TYPE_SUB_REGIMEN = 61;
	public static  final int TYPE_SUB_FITNESS = 60;
	public static  final int TYPE_SUB_LOTTERY = 66;
	public static  final int TYPE_SUB_TALLY = 67;
	public static  final int TYPE_SUB_FONT = 47;
	public static  final int TYPE_SUB_CAMERA = 49;
	public static  final int TYPE_SUB_PS = 50;
	public static  final int TYPE_SUB_GALLERY = 51;
	public static  final int TYPE_SUB_NOTES = 53;
	public static  final int TYPE_SUB_DISCOUNT = 41;
	public static  final int TYPE_SUB_SALE_GUIDE = 40;
	public static  final int TYPE_SUB_GPOUPON = 39;
	public static  final int TYPE_SUB_TICKETS = 35;
	public static  final int TYPE_SUB_DRIVER_MAIL = 57;
	public static  final int TYPE_SUB_EBOOK = 148;
	public static  final int TYPE_SUB_OFFICE_SOFTWARE = 55;
	public static  final int TYPE_SUB_MENSTRUAL = 58;
	public static  final int TYPE_SUB_PREGNANCY = 71;
	public static  final int TYPE_SUB_EARLY_EDUCATION = 72;
	public static  final int TYPE_SUB_ENGLISH = 73;
	public static  final int TYPE_SUB_EXAM_SLOVE = 74;
	public static  final int TYPE_SUB_TRANSIAITON = 75;
	public static  final int TYPE_SUB_DRIVER_EXAM = 76;
	public static  final int TYPE_SUB_NOTP = 77;
	public static  final int TYPE_SUB_WEIGHT_LOSS = 59;
	public static  final int TYPE_SUB_MUSIC_NEW = 181;
	public static  final int TYPE_SUB_SHORTVIDEO = 190;
	public static  final int TPE_SUB_FM_NEW = 182;
	public static  final int TYPE_SUB_BIUR_TOOLS = 131;
	public static  final int TYPE_SUB_LANGUAGE_STUDY = 78;
	public static  final int TYPE_SUB_DGOT = 136;
	public static  final int TYPE_SUB_GAME_BOARD = 127;
	public static  final int TYPE_SUB_GAME_AVG = 94;
	public static  final int TYPE_SUB_GAME_PEP = 95;
	public static  final int TYPE_SUB_GAME_RCG = 96;
	public static  final int TYPE_SUB_GAME_DEUL = 93;
	public static  final int TYPE_SUB_GAME_FTG = 91;
	public static  final int TYPE_SUB_GAME_PARKOUR = 90;
	public static  final int TYPE_SUB_GAME_RIDDLE = 89;
	public static  final int TYPE_SUB_GAME_PUZZLE = 88;
	public static  final int TYPE_SUB_GAME_ELIMINATION = 87;
	public static  final int TYPE_SUB_GAME_OFFBEAT = 86;
	public static  final int TYPE_SUB_GAME_FISH = 85;
	public static  final int TYPE_SUB_GAME_MUSIC = 84;
	public static  final int TYPE_SUB_GAME_CASUAL = 83;
	public static  final int TYPE_SUB_GAME_STRATEGY = 107;
	public static  final int TYPE_SUB_GAME_SHOOT = 105;
	public static  final int TYPE_SUB_GAME_FLIGHT = 104;
	public static  final int TYPE_SUB_GAME_MOTO =99;
	public static  final int TYPE_SUB_GAME_ULTIMATE =98;
	public static  final int TYPE_SUB_GAME_FOOTBALL =97;
	public static  final int TYPE_SUB_GAME_BILLARDS =101;
	public static  final int TYPE_SUB_GAME_BASKETBALL =100;
	public static  final int TYPE_SUB_GAME_SPORT  =126;
	public static  final int TYPE_SUB_GAME_FPS  =125;
	public static  final int TYPE_SUB_GAME_TANK  =124;
	public static  final int TYPE_SUB_GAME_WESTWARD  =123;
	public static  final int TYPE_SUB_GAME_SANDBOX  =122;
	public static  final int TYPE_SUB_PLAYER  =121;
	public static  final int TYPE_SUB_GAME_ERRANT  =120;
	public static  final int TYPE_SUB_GAME_SLG  =119;
	public static  final int TYPE_SUB_GAME_TURN_BASED  =118;
	public static  final int TYPE_SUB_GAME_XIANXIA  =117;
	public static  final int TYPE_SUB_GAME_FANTASY  =116;
	public static  final int TYPE_SUB_GAME_CARD  =115;
	public static  final int TYPE_SUB_GAME_LANDLOADS  =114;
	public static  final int TYPE_SUB_GAME_SINGLE  =113;
	public static  final int TYPE_SUB_GAME_MAHJONG  =112;
	public static  final int TYPE_SUB_GAME_CHESS  =111;
	public static  final int TYPE_SUB_GAME_SIMUL  =110;
	public static  final int TYPE_SUB_GAME_TD  =109;
	public static  final int TYPE_SUB_GAME_TCG  =108;
	public static  final int TYPE_SUB_GAME_PLANE  =102;
	public static  final int TYPE_SUB_TRAVEL_CAR  =130;
	public static  final int TYPE_SUB_LIVE_K = 128;
	public static final int TYPE_SUB_SHOOTING_VEDIO = 129;
	public static final int TYPE_SUB_SYSTEM_OTHERS = 137;
	public static final int TYPE_SUB_P2P = 135;
	public static final int TYPE_SUB_CONVENIENT_LIFE = 133;
	public static final int TYPE_SUB_CALCULATOR = 143;
	public static final int TYPE_SUB_CLOCK = 144;
	public static final int TYPE_SUB_WEATHER_CALENDAR = 142;
	public static final int TYPE_SUB_FILM = 152;
	public static final int TYPE_SUB_JOB = 153;
	public static final int TYPE_SUB_HOUSE = 154;
	public static final int TYPE_SUB_SNATCH = 156;
	public static final int TYPE_SUB_LIVE_WALLPAPER = 155;
	public static final int TYPE_SUB_FITER_EFFECTS = 149;

	/**
	 * The single shared instance, built first in the static block below.
	 */
	public static final State mState;

	/**
	 * Process-wide state held in plain static fields; every caller reads and changes the same
	 * values.
	 */
	public static SparseArray<AppState> floatWinList;
	public static int VIVOHYBRID_UID = -1;
	public static boolean MULTI_SCREEN;
	public static boolean NOTIFICATION_SEEN;
	public static boolean PIP;
	public static AppState FOCUSED;
	public static AppState ANOTHER;
	public static AppState INPUT_METHOD_APP;
	public static PackageState INPUT_METHOD_PKG;
	public static PackageState MAIN_PKG;
	public static PackageState ANOH_PKG;
	public static boolean VS_VERSION;
	public static AppState CSTATE;
	public static AppState PSTATE;
	public static PackageState CPKG;
	public static PackageState PPKG;
	public static boolean SCREEN_LOCK;
	public static String LOCAL_CITY;
	public static boolean SPLIT_SCREEN_MODE;
	public static boolean FREE_FORM_MODE;
	public static boolean PINNED_MODE;
	public static String sPkgNameFreeForm;
	public static String sPkgNamePrimaryScreen;
	public static String sPkgNameSecondaryScreen;
	public static String sPkgNamePinned;
	public static PackageState CAMERA_PKG;
	public static AppState MUSIC_APP;
	public static int FPS_SET;
	public static boolean mHasBleEnable;
	public static ProcessState mBleProcessState;
	public static boolean GAMEHANG;
	public static int GAMEHANGUID;
	public static int GAMEHANGUID_END;
	public static boolean NAV_STATE;
	public static boolean mUtualtransmission;
	public static boolean mUsbConnected;
	public static boolean mHallSensorRegisted;
	public static boolean mLeatherIsClose;

	static {
		mState = new State();
		floatWinList = new SparseArray<>();
		VIVOHYBRID_UID = -1;
		MULTI_SCREEN = false;
		NOTIFICATION_SEEN = false;
		PIP = false;
		FOCUSED = null;
		ANOTHER = null;
		INPUT_METHOD_APP = null;
		INPUT_METHOD_PKG = null;
		MAIN_PKG = null;
		ANOH_PKG = null;
		VS_VERSION = false;
		CSTATE = null;
		PSTATE = null;
		CPKG = null;
		PPKG = null;
		// The lock flag starts true and LOCAL_CITY starts as an empty string rather than null,
		// unlike the other flags and strings here.
		SCREEN_LOCK = true;
		LOCAL_CITY = "";
		SPLIT_SCREEN_MODE = false;
		FREE_FORM_MODE = false;
		PINNED_MODE = false;
		sPkgNameFreeForm = null;
		sPkgNamePrimaryScreen = null;
		sPkgNameSecondaryScreen = null;
		sPkgNamePinned = null;
		CAMERA_PKG = null;
		MUSIC_APP = null;
		FPS_SET = 0;
		mHasBleEnable = false;
		mBleProcessState = null;
		GAMEHANG = false;
		// Both game uid slots start at -1, like VIVOHYBRID_UID.
		GAMEHANGUID = -1;
		GAMEHANGUID_END = -1;
		NAV_STATE = false;
		mUtualtransmission = false;
		mUsbConnected = false;
		mHallSensorRegisted = false;
		mLeatherIsClose = false;
	}

	/**
	 * Delegates to PemStateManager.obtainPkgState, always passing false and null as the last two
	 * arguments; the result is whatever that call returns.
	 */
	public static PackageState addPackages(int id, String name) {
		return PemStateManager.obtainPkgState(id, name, false, null);
	}

	// Moves the state of a rolled package from src to dst and relinks the pid records of dst's packages.
	public static void moveRolledPkg(PackageState dst, PackageState src) {
		// cloned is only raised here, never cleared. If src has no cloneSource, dst keeps its
		// earlier cloned flag, while cloneSource and the other clone fields are still overwritten
		// with src's values.
		if (src.cloneSource != null) {
			dst.cloned = true;
		}
		// dst now holds the same ProcessRecordState object as src; going through setInfo keeps
		// super.info pointing at that object too.
		dst.processRecordState = src.processRecordState;
		dst.setInfo(dst.processRecordState);
		dst.cloneSource = src.cloneSource;
		dst.cloneInfo = src.cloneInfo;
		dst.cloneParams = src.cloneParams;
		dst.cloneConfig = src.cloneConfig;
		// Walks every package in dst's app-state serviceMap, not just dst, and skips null entries.
		// Each package is made to use its mainState's pidMap, so the package and its main state
		// share one map.
		for (Map.Entry<String, StateBase.PackageState> entry : dst.appState.serviceMap.entrySet()) {
			StateBase.PackageState value = entry.getValue();
			if (value == null) {
				continue;
			}
			Map<Integer, PidRecord> records = value.pidMap;
			Map<Integer, PidRecord> map = value.mainState.pidMap;
			// Reference comparison: packages that already share the map are left as they are.
			if (records != map) {
				value.pidMap = map;
			}
		}
		// Diagnostic log, written only when PemCore.isAndroid9 is set; the same flag gates every
		// log in this file.
		if (PemCore.isAndroid9) {
			VLog.v("pem", "moveRolledPkg dst:" + dst.packageName + ", dstu:" + dst.appState.uid + ", src:" + src.packageName + ", srcu:" + src.appState.uid);
		}
	}

	/**
	 * Thin pass-through to PemStateManager.obtainAppState, with create forwarded unchanged.
	 */
	public static AppState obtainAppState(int id, String name, boolean create) {
		return PemStateManager.obtainAppState(id, name, create);
	}

	/**
	 * Unlike moveRolledPkg, marks dst cloned unconditionally and copies only the four clone
	 * fields. dst's ProcessRecordState and the pid maps of its app's packages are left as they
	 * were.
	 */
	public static void setClonedPkg(PackageState dst, PackageState src) {
		dst.cloned = true;
		dst.cloneSource = src.cloneSource;
		dst.cloneInfo = src.cloneInfo;
		dst.cloneParams = src.cloneParams;
		dst.cloneConfig = src.cloneConfig;
	}

	/**
	 * Returns the static CPKG, so the result does not depend on which instance is asked; the four
	 * getters below work the same way.
	 */
	@Override
	public StateBase.PackageState getCPKG() {
		return CPKG;
	}

	@Override
	public StateBase.AppState getCState() {
		return CSTATE;
	}

	@Override
	public StateBase.AppState getInputMethodApp() {
		return INPUT_METHOD_APP;
	}

	@Override
	public StateBase.PackageState getPPKG() {
		return PPKG;
	}

	@Override
	public StateBase.AppState getPState() {
		return PSTATE;
	}

	/**
	 * Concrete app record. Fields not set in the constructor keep Java defaults (0, false, null)
	 * until other code writes them.
	 */
	public static final class AppState extends StateBase.AppState {
		public int hbt;
		public int hbti;
		public long hbrt;
		public long hbit;
		public long hbr2t;
		public long hbi2t;
		public long agbt;
		public long hbst;
		public int aft;
		public long start2;
		public PackageState ptary;
		public boolean mClpd;
		public boolean hadChgd;
		public long flot;
		public boolean flol;
		public boolean netServer;
		public boolean netNotifier;
		public int nodeid;
		public int nodeOId;
		/**
		 * Starts null, so readers must handle a missing SparseArray.
		 */
		public SparseArray<TimeSource> ts;
		/**
		 * Created once per app in the constructor and also installed as super.stateInfo.
		 */
		public final ModuleRegistry.DozeRecord dr;
		public boolean ggtaget;
		public boolean hbActive;
		public int reason;
		public int level;
		public int mode;
		public int flags;
		public int lastState;
		public int retryCount;
		public long lastActiveTime;
		public long lastIdleTime;
		public long lastStartTime;
		public long lastStopTime;
		public long lastUpdateTime;
		public long lastCheckTime;
		public boolean pending;
		public boolean marked;
		public boolean notified;
		public boolean handled;
		public int groupId;
		public boolean hidden;

		public AppState() {
			this.start2 = 0;
			this.hbrt = 0;
			this.hbit = 0;
			// hbr2t starts at -36000000 rather than 0, unlike the other time fields.
			this.hbr2t = -36000000L;
			this.hbi2t = 0;
			this.hbt = 0;
			this.hbti = 0;
			this.aft = 0;
			this.netServer = false;
			this.netNotifier = false;
			this.ptary = null;
			this.mClpd = false;
			// hadChgd is the only boolean here that starts true.
			this.hadChgd = true;
			this.flot = 0;
			this.flol = false;
			// lastState, groupId, nodeid and nodeOId start at -1; the other ints stay 0.
			this.lastState = -1;
			this.groupId = -1;
			this.nodeid = -1;
			this.nodeOId = -1;
			this.ts = null;
			// DozeRecord receives this before the constructor finishes. dr must be assigned before
			// the next line links it into stateInfo.
			this.dr = new ModuleRegistry.DozeRecord(this);
			this.ggtaget = false;
			super.stateInfo = this.dr;
		}
	}

	/**
	 * Per-process record tied to a PackageState. pkg must be non-null and have a non-null
	 * appState, since the cache lookup reads pkg.appState.uid; note that the uid parameter goes
	 * only to the superclass.
	 */
	public static final class ProcessState extends PidRecord {
		public int procState;
		public int procFlags;
		public PackageState pkg;
		public ModuleRegistry.ProcessRecord processRecord;
		public final ModuleRegistry.RuntimeState runtimeState;

		public ProcessState(final PackageState pkg, final String appname, final int uid) {
			super(pkg, uid);
			this.procState = 0;
			this.procFlags = 0;
			// runtimeState is created first, so super.stat and runtimeState refer to the same
			// object.
			this.runtimeState = new ModuleRegistry.RuntimeState();
			this.pkg = pkg;
			// label must be set before the cache lookup below, which reads super.label.
			super.label = appname;
			super.stat = this.runtimeState;
			// The lookup uses the label together with the owning app state's uid.
			this.processRecord = PemStateManager.getAppCacheForUid(super.label, this.pkg.appState.uid);
			// super.info holds the same ProcessRecord reference as processRecord.
			super.info = this.processRecord;
		}
	}

	/**
	 * Concrete package record. Construction links it to its AppState (also as mainState), installs
	 * a fresh ProcessRecordState, then queries PackageManager for install details.
	 */
	public static final class PackageState extends StateBase.PackageState {
		public ModuleRegistry.ProcessRecordState processRecordState;
		public boolean inDataApp;
		public boolean flagged;
		public boolean checked;
		public boolean handled;
		public int index;
		public int count;
		public AppState appState;
		public String installer;
		public boolean isVideoChat;

		public PackageState(final AppState appState, final String p) {
			super(p);
			this.flagged = false;
			this.checked = false;
			this.handled = false;
			// index starts at -1 and count at 0.
			this.index = -1;
			this.count = 0;
			this.appState = appState;
			super.mainState = appState;
			// info is installed before updateInfo and stays set even when updateInfo fails.
			this.setInfo(new ModuleRegistry.ProcessRecordState());
			this.updateInfo();
		}

		/**
		 * Sets processRecordState and super.info to the same object. Change either one only
		 * through this method so the two stay in step.
		 */
		public void setInfo(final ModuleRegistry.ProcessRecordState i) {
			this.processRecordState = i;
			super.info = i;
		}

		/**
		 * Reads the installer and source location for packageName. Any exception, such as a null
		 * appContext or an unknown package, is caught and logged, which can leave the fields
		 * partly updated. For example, if getInstallerPackageName succeeds and getApplicationInfo
		 * then throws, installer is new but inDataApp keeps its previous value.
		 */
		public void updateInfo() {
			try {
				final PackageManager pm = PemCore.appContext.getPackageManager();
				this.installer = pm.getInstallerPackageName(super.packageName);
				final ApplicationInfo pkgInfo = pm.getApplicationInfo(super.packageName,0);
				String sourceDir = pkgInfo.sourceDir;
				// Example: "/data/app/x/base.apk" gives true; "/system/app/x.apk" or a null
				// sourceDir gives false.
				if (sourceDir != null && sourceDir.startsWith("/data/app")) {
					this.inDataApp = true;
				} else {
					this.inDataApp = false;
				}
				if (PemCore.isAndroid9) {
					VLog.i("pem", "updateInfo: pkg=" + super.packageName + ", installer=" + this.installer + ", inDataApp=" + this.inDataApp);
				}
			} catch (Exception e) {
				if (PemCore.isAndroid9) {
					VLog.e("pem", "updateInfo: " + e.getMessage());
				}
			}
		}
	}
}
