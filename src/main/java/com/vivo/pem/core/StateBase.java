/*
 * Holds device-wide conditions in public static fields that any code can read or overwrite. These
 * cover screen, battery, network, sensors, volumes and usage times, alongside the record types for
 * apps, packages and pids. A concrete subclass implements the accessors for current and previous
 * package and app states and for the input-method app. Constructing it stores it in mStateBase, so
 * static code can reach those accessors. AS is the shared map of app records by integer key. The
 * constant groups give usage slot indices, touch event codes, network type codes and app category
 * ids.
 */
package com.vivo.pem.core;

import com.vivo.pem.core.category.ConfigProvider;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class StateBase {

    /**
     * Holds seven entries, the same count as the NET_* codes 0 to 6 below. The array is public and
     * mutable, so an element written here is seen by every reader.
     */
    public static long[] WEAK_NET = {-100, -95, -95, -100, -100, -100, -100};
	public static int COOL_LOAD = 1;
    /**
     * Both activity names start as "/" rather than null, so they can be compared or logged before
     * the first update without a null check.
     */
    public static String C_ACTIVITY = "/";
    public static String P_ACTIVITY = "/";
    public static int PAUSED_UID = 0;
    public static int LOCK_UID = 0;
    /**
     * UNDER_PHONE_UID starts at -1 while the other uid fields start at 0. Android uids are never
     * negative, so -1 cannot match an app.
     */
    public static int UNDER_PHONE_UID = -1;
    public static int INPUT_WINDOW = 0;
    public static long SCREEN_TIME = 0L;
    /**
     * -1 lies outside the range of a real battery level, lux value or step count, so it can be
     * told apart from a real reading.
     */
    public static int BATTERY_LEVEL = -1;
    public static int LIGHT_LUX = -1;
    public static int STEP_COUNTER = -1;
    public static int BRIGHTNESS = 100;
    public static int MEDIA_VOLUME = 10;
    public static int RING_VOLUME = 0;
    public static int ALARM_VOLUME = 0;
    public static int FINGER_PRINT = 0;
    public static boolean HEADSET = false;
    public static int NET_STATE = 0;
    public static boolean CONNECT_NETWORK = true;
    public static boolean MOBILE_ON = false;
    public static boolean IsSupport5G = true;
    public static long APP_DOWNLOAD = 0;
    public static long T_CAMERA = 0L;
    public static long T_CAMERA_APP = 0L;
    public static long T_GPS = 0L;
    public static long T_AUDIO = 0L;
    public static long T_MEDIA = 0L;
    public static long T_RECORD = 0L;
    public static long WIFI_ON_TIME = 0L;
    public static int DEFAULT_SIM = -1;
    public static String DEFAULT_CARRIER = null;
    public static String SIM1_CARRIER = null;
    public static String SIM2_CARRIER = null;
    public static int DATA_CARRIER = -1;
    public static int RSRP = -1000;
    public static int RSRQ = -1000;
    public static boolean GOOD_RSR = false;
    public static int HTP_LEVEL = 0;
    public static int DATA_PHONE_ID = -1;
    public static int mStepCount = 0;
    public static int mLastStepCount = 0;
    public static boolean mMotion = false;
    public static boolean mMotionSensorRegisted = false;
    public static String mMotionSensorRegistedReason = "global";
    public static boolean mStepCounterSensorRegisted = false;
    public static long mLastMotionTime = 0L;
    public static long mTotalMotionTime = 0L;
    public static int MUSIC = 0;
    public static boolean SCREEN = false;
    public static boolean BATTERY = false;
    public static boolean INPUTING = false;
    public static boolean TOUCHING = false;
    public static long SCREEN_OFF_TIME = -36000000L;
    public static long SCREEN_ON_TIME = 0L;
    public static boolean WIFI_ON = false;
    public static int PSM = -1;
    /**
     * Starts null rather than empty, so readers must check for null before iterating.
     */
    public static List<ProcUsage> sysProcList = null;
    public static long mLastInputTime = 0;
    public static long mLastInputTimeUptime = 0;
    public static int WALL_UID = 0;

    /**
     * ConcurrentHashMap allows reads and updates from several threads at once without
     * ConcurrentModificationException. It rejects null keys and values with NullPointerException.
     */
    public static Map<Integer, AppState> AS = new ConcurrentHashMap<>();

    /**
     * Holds the most recently constructed instance; each new StateBase replaces the previous one.
     */
    public static StateBase mStateBase;

    /**
     * The field is set in the superclass constructor, before any subclass field initializer or
     * constructor body runs. Code reaching the object through mStateBase at that point sees
     * subclass fields still at their defaults.
     */
    public StateBase() {
        mStateBase = this;
    }

    /**
     * Each of the five accessors below is implemented by the concrete subclass and reached from
     * static code through mStateBase.
     */
    public abstract PackageState getCPKG();

    public abstract AppState getCState();

    public abstract AppState getInputMethodApp();

    public abstract PackageState getPPKG();

    public abstract AppState getPState();

    /**
     * Six slot indices, 0 to 5. S_MAX equals their count, and the stateFlags array in AppState has
     * the same length of six.
     */
    public static final int RECORD = 0;
    public static final int AUDIO = 1;
    public static final int MEDIA = 2;
    public static final int GPS = 3;
    public static final int LAYER = 4;
    public static final int VEDIO = 5;

    public static final int S_MAX = 6;

    /**
     * Touch event codes start at 1, so none of them uses 0.
     */
    public static final int TOUCH_DOWN = 1;
    public static final int TOUCH_UP = 2;
    public static final int TOUCH_SCROLL = 3;
    public static final int TOUCH_FLING = 4;
    public static final int TOUCH_BACK = 5;

    /**
     * Network type codes 0 to 6, one per radio technology named.
     */
    public static final int NET_LTE = 0;
    public static final int NET_EVDO = 1;
    public static final int NET_WCDMA = 2;
    public static final int NET_TDSCDMA = 3;
    public static final int NET_CDMA = 4;
    public static final int NET_GSM = 5;
    public static final int NET_NR = 6;



    /**
     * Category ids come in two sets: TYPE_* for top-level categories and TYPE_SUB_* for
     * subcategories. The sets share numbers; for example, 105 is both TYPE_NEWS_READING and
     * TYPE_SUB_GAME_SHOOT. A number only identifies a category once it is known which set it came
     * from.
     */
    public static final int TYPE_MSN_SOCIAL = 101;//社交通讯
    public static final int TYPE_SUB_CALL_MESG = 10;//通讯短信
    public static final int TYPE_SUB_DATING = 11;//网络交线
    public static final int TYPE_SUB_BBS = 12;//网络社区
    public static final int TYPE_SUB_VIDEO = 13;//音视频通讯
    public static final int TYPE_SUB_MUSIC = 14;//音乐电台
    public static final int TYPE_SUB_RING = 15;//铃声彩铃
    public static final int TYPE_SUB_FM = 16;//收音机
    public static final int TYPE_SUB_NEWS = 17;//新闻报纸
    public static final int TYPE_SUB_MAGAZINES = 18;//杂志
    public static final int TYPE_SUB_NOVEL = 19;//小说
    public static final int TYPE_SUB_CARTOON = 20;//动漫
    public static final int TYPE_SUB_AUDIOBOOKS = 21;//有声读物
    public static final int TYPE_SUB_CATE= 23;

    public static final int TYPE_SHOPPING = 104;//购物
    public static final int TYPE_SUB_TICKETS = 35;//票务
    public static final int TYPE_SUB_BUS = 36;//公交出行
    public static final int TYPE_SUB_MAPS = 37;//导航地图
    public static final int TYPE_SUB_MALL = 38;//电商购物
    public static final int TYPE_SUB_GPOUPON = 39;//团购
    public static final int TYPE_SUB_SALE_GUIDE = 40;//折扣
    public static final int TYPE_SUB_DISCOUNT = 41;//降价
    public static final int TYPE_SUB_FONT = 47;//字体
    public static final int TYPE_SUB_CAMERA = 49;//摄影摄像
    public static final int TYPE_SUB_PS = 50;//图像视频编辑美化处理器


    public static final int TYPE_NEWS_READING = 105;//新闻阅读

    public static final int TYPE_FAMILY_COMMUITY = 103;//亲子社区
    public static final int TYPE_BABYMUMS = 107;//母婴用品
    public static final int TYPE_CAMERA_PS = 109;//摄影摄像

    public static final int TYPE_TRAVEL = 106;//旅游出行
    /**
     * Holds 133 in the top-level set; TYPE_SUB_CONVENIENT_LIFE below holds the same number in the
     * subcategory set.
     */
    public static final int TYPE_UTILITY = 133;//便民生活
    public static final int TYPE_SYSTEM_TOOLS = 102;//工具
    public static final int TYPE_SUB_TOOLS = 1;//工具Assistant
    public static final int TYPE_SUB_IME= 2;//输入法
    public static final int TYPE_SUB_POWER_SAVE = 6;//手机管家
    public static final int TYPE_SUB_SOCIAL = 8;//社交
    public static final int TYPE_SUB_HOROSCOPE = 31;//生肖星座
    public static final int TYPE_SUB_GROGSHOP = 32;
    public static final int TYPE_AMUSEMENT = 131;//娱乐工具
    /**
     * Same value, 131, as TYPE_AMUSEMENT above, but in the subcategory set.
     */
    public static final int TYPE_SUB_BIUR_TOOLS = 131;
    public static final int TYPE_LIFE = 132;//生活
    public static final int TYPE_SUB_CONVENIENT_LIFE = 133;//便民生活
    public static final int TYPE_FINANCIAL_PLANNING = 112;//理财
    public static final int TYPE_QUICK_OFFICE = 111;//快办公
    public static final int TYPE_MOBILE_DRESS = 113;//手机美容
    public static final int TYPE_ELECTRONIC_BOOK = 114;//电子图书
    public static final int TYPE_OTHER_SOFTWARE = 115;//其他软件
    public static final int TYPE_GAME_PUZ = 116;//休闲益智
    /**
     * Every TYPE_GAME_* id also appears as a TYPE_SUB_* id: 116 is TYPE_SUB_GAME_FANTASY, 118
     * TYPE_SUB_GAME_TURN_BASED, 120 TYPE_SUB_GAME_ERRANT, 121 TYPE_SUB_PLAYER, 123
     * TYPE_SUB_GAME_WESTWARD, 126 TYPE_SUB_GAME_SPORT and 128 TYPE_SUB_LIVE_K.
     */
    public static final int TYPE_GAME_ACT = 118;//动作
    public static final int TYPE_GAME_STG = 120;
    /**
     * TYPE_GAME_SLG is 126 while TYPE_SUB_GAME_SLG is 119, so the two cannot stand in for each
     * other.
     */
    public static final int TYPE_GAME_SLG = 126;//模拟经营
    public static final int TYPE_GAME_RPG = 128;//角色扮演
    public static final int TYPE_SUB_LIVE_K = 128;//直播K歌
    /**
     * 1000 lies above every other category id in this class, so it clashes with neither set.
     */
    public static final int TYPE_SUP_GAME = 1000;
    public static final int TYPE_SUB_GAME_AVG = 94;//AVG
    public static final int TYPE_SUB_GAME_FTG = 91;//格斗
    public static final int TYPE_SUB_GAME_PARKOUR = 90;//跑酷
    public static final int TYPE_SUB_GAME_RIDDLE = 89;//解谜
    public static final int TYPE_SUB_GAME_PUZZLE = 88;//益智
    public static final int TYPE_SUB_GAME_ELIMINATION = 87;//消除
    public static final int TYPE_SUB_GAME_OFFBEAT = 86;//休闲
    public static final int TYPE_SUB_GAME_FISH = 85;
    public static final int TYPE_SUB_GAME_MUSIC = 84;//音乐
    public static final int TYPE_SUB_GAME_CASUAL = 83;
    public static final int TYPE_SUB_GAME_DEUL = 93;//对决
    public static final int TYPE_SUB_GAME_SHOOT = 105;//射击
    /**
     * Several game sub ids reuse top-level numbers, such as 109 here, which is also
     * TYPE_CAMERA_PS, and 100, which is also TYPE_VIDEO_MUSIC.
     */
    public static final int TYPE_SUB_GAME_TD = 109;//塔防
    public static final int TYPE_SUB_GAME_TCG = 108;//卡牌战斗
    public static final int TYPE_SUB_GAME_STRATEGY = 107;//策略
    public static final int TYPE_SUB_GAME_FLIGHT = 104;//飞行
    public static final int TYPE_SUB_GAME_PLANE = 102;//飞机
    public static final int TYPE_SUB_GAME_BILLARDS = 101;//台球
    public static final int TYPE_SUB_GAME_BASKETBALL = 100;//篮球
    public static final int TYPE_SUB_GAME_MOTO = 99;//赛车
    public static final int TYPE_SUB_GAME_ULTIMATE = 98;//终极
    public static final int TYPE_SUB_GAME_FOOTBALL = 97;//足球
    public static final int TYPE_SUB_GAME_RCG = 96;//竞速
    public static final int TYPE_SUB_GAME_PEP = 95;
    public static final int TYPE_SUB_GAME_SIMUL = 110;
    public static final int TYPE_SUB_GAME_MAHJONG = 112;//智力麻将
    public static final int TYPE_GAME_CHESS_CARD = 123;//棋牌类
    public static final int TYPE_SUB_GAME_CHESS = 111;//棋牌
    public static final int TYPE_SUB_GAME_SINGLE = 113;//单机
    public static final int TYPE_SUB_GAME_LANDLOADS = 114;//斗地主
    public static final int TYPE_SUB_GAME_CARD = 115;//卡牌
    public static final int TYPE_SUB_GAME_FANTASY = 116;//魔幻幻想游戏
    public static final int TYPE_SUB_GAME_XIANXIA = 117;//仙侠动作游戏
    public static final int TYPE_SUB_GAME_TURN_BASED = 118;//回合制游戏
    public static final int TYPE_SUB_GAME_SLG = 119;//模拟经营游戏
    public static final int TYPE_SUB_GAME_SANDBOX = 122;
    public static final int TYPE_SUB_GAME_WESTWARD = 123;//西游记类
    public static final int TYPE_SUB_GAME_ERRANT = 120;//侠客类游戏
    public static final int TYPE_SUB_GAME_TANK = 124;
    public static final int TYPE_SUB_GAME_FPS = 125;//第一人称类游戏
    public static final int TYPE_SUB_GAME_SPORT = 126;//体育经营类、体育竞速类
    public static final int TYPE_SUB_GAME_BOARD = 127;//棋牌类

    public static final int TYPE_OTHER_GAME = 130;//其他游戏

    public static final int TYPE_HEALTH_BEAUTY = 108;//身体美容
    public static final int TYPE_SUB_WHIMSY = 30;//趣味娱乐
    public static final int TYPE_VIDEO_MUSIC = 100;//影视音乐

    public static final int TYPE_SUB_BEAUTY_DRESS = 62;//美容美妆
    public static final int TYPE_SUB_REGIMEN = 61;//饮食保健
    public static final int TYPE_SUB_FITNESS = 60;//健身体育
    public static final int TYPE_SUB_WEIGHT_LOSS = 59;//减肥瘦身
    public static final int TYPE_SUB_MENSTRUAL = 58;//经期管理
    public static final int TYPE_SUB_DRIVER_MAIL = 57;
    public static final int TYPE_SUB_CLOUD_STORAGE = 56;//云存储
    public static final int TYPE_SUB_OFFICE_SOFTWARE = 55;//企业软件
    public static final int TYPE_SUB_NOTES = 53;//笔记
    public static final int TYPE_SUB_PAY = 63;
    public static final int TYPE_SUB_BANK = 64;
    public static final int TYPE_SUB_STOCK = 65;//股票
    public static final int TYPE_SUB_LOTTERY = 66;//彩票
    public static final int TYPE_SUB_TALLY = 67;//记账
    public static final int TYPE_SUB_NURSERY_TALE = 68;//儿童童话
    public static final int TYPE_SUB_PREGNANCY = 71;
    public static final int TYPE_SUB_DRIVER_EXAM = 76;
    public static final int TYPE_SUB_LANGUAGE_STUDY = 78;
    public static final int TYPE_SUB_NOTP = 77;
    public static final int TYPE_SUB_EXAM_SLOVE = 74;
    public static final int TYPE_SUB_TRANSIAITON = 75;
    public static final int TYPE_SUB_ENGLISH = 73;
    public static final int TYPE_SUB_EARLY_EDUCATION = 72;//kindergarden
    public static final int TYPE_SUB_CHLID_REARING = 70;
    /**
     * TYPE_SUB_GAME_SIMUL holds the same number, 110, as a sub id.
     */
    public static final int TYPE_EDUCATION_STUDY = 110;
    public static final int TYPE_SUB_CALCULATOR = 143;//计算器
    public static final int TYPE_SUB_JOB = 153;
    public static final int TYPE_SUB_HOUSE = 154;
    public static final int TYPE_SUB_FILM = 152;
    public static final int TYPE_SUB_SCAN_CODE = 145;//扫一扫
    public static final int TYPE_SUB_SCREEN_SHOTS = 146;//截屏录屏
    public static final int TYPE_SUB_EBOOK = 148;//图书
    public static final int TYPE_SUB_FLASHLIGHT = 151;//手电筒
    public static final int TYPE_SUB_LIVE_WALLPAPER = 155;//动态壁纸
    public static final int TYPE_SUB_FITER_EFFECTS = 149;//滤镜
    public static final int TYPE_SUB_CLOCK = 144;//时钟
    public static final int TYPE_SUB_PORTRAIT= 28;
    public static final int TYPE_SUB_JOKE= 29;//笑话
    public static final int TYPE_SUB_P2P = 135;
    public static final int TYPE_SUB_SNATCH= 156;
    public static final int TYPE_SUB_SYSTEM_OTHERS = 137;
    public static final int TYPE_SUB_DGOT = 136;
    public static final int TYPE_SUB_WEATHER_CALENDAR = 142;//天气日历
    //优化管理
    public static final int TYPE_SUB_OPTIMIZATION = 134;
    public static final int TYPE_SUB_PLAYER = 121;
    public static final int TYPE_SUB_TRAVEL_CAR = 130;
    public static final int TYPE_SUB_SHOOTING_VEDIO = 129;
    public static final int TYPE_SUB_MSN = 7;//通讯
    public static final int TYPE_SUB_WALLPAPER = 45;//壁纸
    public static final int TYPE_SUB_LOCK_SCREEN = 46;//锁屏
    public static final int TYPE_SUB_GALLERY = 51;//图库
    public static final int TYPE_SUB_SHORTVIDEO = 190;

    /**
     * Shares 121 with TYPE_SUB_PLAYER in the subcategory set.
     */
    public static final int TYPE_GAME_RAC_SPORT = 121;//竞速类游戏


    /**
     * Per-name usage figures kept exactly as given. toString derives an extra data figure as total
     * minus lastLongCycle; for example, total 500 and lastLongCycle 320 print data:180.
     */
    public static class ProcUsage {
        public String name;
        public long thisData;
        public long total;
        public long lastLongCycle;

        public ProcUsage(String _name, long _thisData, long _total, long _lastLongCycle) {
            name = _name;
            thisData = _thisData;
            total = _total;
            lastLongCycle = _lastLongCycle;
        }

        @Override
        public String toString() {
            return name+" thisData:"+thisData+" tatal:"+total+" lastLongCycle:"+lastLongCycle+" data:"+
                    (total-lastLongCycle);
        }
    }

    public static final class Transition {
    }

    /**
     * Pairs a pid with two config items.
     */
    public static final class PidPair {
        public int pid;
        public ConfigProvider.ConfigItem first;
        public ConfigProvider.ConfigItem second;

        public static PidPair of(int pid, ConfigProvider.ConfigItem first, ConfigProvider.ConfigItem second) {
            // Both items are required: a null in either gives a null pair rather than a
            // half-filled one, so callers must check the result. The pid is stored as given.
            if (first == null || second == null) return null;
            PidPair pair = new PidPair();
            pair.pid = pid;
            pair.first = first;
            pair.second = second;
            return pair;
        }
    }

    /**
     * Per-process record linked to its owning package. pid is final and fixed by the constructor,
     * while every other field can change afterwards. flagB starts true and flagA false, and the
     * class is abstract, so only a subclass can be created.
     */
    public static abstract class PidRecord {
        public final int pid;
        public String label;
        public PackageState owner;
        public com.vivo.pem.PemBase.Holder stat;
        public com.vivo.pem.PemBase.NamedRecord info;
        public boolean flagA = false;
        public boolean flagB = true;
        public boolean pending;
        public int callFg;

        public PidRecord(PackageState pkg, int p) {
            owner = pkg;
            pid = p;
        }
    }

    /**
     * Mutable per-app record. Counters, flags and times start at Java defaults (0, false, null)
     * unless set here. serviceMap and pidMap are created non-null and concurrent, so they can be
     * iterated while other threads change them.
     */
    public static abstract class AppState {
        public String packageName;
        public String processName;
        public int uid = 0;
        public int srcUid = 0;
        public long starttime;
        public long lasttime;
        public long uptime = 0;
        public boolean isForeground = false;
        public boolean isVisible = false;
        public int netState;
        public boolean isAudioPlaying = false;//正在播放音乐的app
        public int screenState;
        public int batteryState;
        public long wifiTime;
        public long gpsTime;
        public long audioTime;
        public long mediaTime;
        public long recordTime;
        public long cameraTime;
        public boolean isPlaying = false;
        public long cpuTime;
        public long cpuTimeLast;
        public int count = 0;
        public int count2 = 0;
        /**
         * One state byte per slot, six slots. The array starts zero-filled.
         */
        public byte[] stateFlags = new byte[6];
        public Map<String, PackageState> serviceMap = new ConcurrentHashMap<>();
        /**
         * A ConcurrentHashMap iterator never throws ConcurrentModificationException, but it may or
         * may not show entries changed during the walk.
         */
        public Map<Integer, PidRecord> pidMap = new ConcurrentHashMap<>();
        public com.vivo.pem.PemBase.PolicyState stateInfo;
        public String activity;
        public int floatWinCount;
        public int floatWinShown;
        public int floatViewCount;
        public int shortAudioCount;
        public int audioCount;
        public int wakelockCount;
        public int permCode;
        public int lowCount;
        public int activeCount;
        public int appRequestCount;
        public int mobileRequestCount;
        public int mobileWakeCount;
        public int netWakeCount;
        public int frozen;
        public int frozenState;
        public int freezeReason;
        public int frozenCount;
        public int forceFreezeCount;
        public int whitelistState;
        public int tickCount;
        public int userId;
        public int locked;
        public long switchTime;
        public long gpsStartTime;
        public long recordStartTime;
        public long floatWinHideTime;
        public long wakelockStartTime;
        public long wakeTime;
        public long netBytes;
        public long wifiTxBytes, mobileRxBytes, mobileTxBytes;
        public long lastNetBytes;
        public long downloadBytes;
        public long totalTime;
        public long lastStateStartTime;
        public long totalStateTime;
        public long score;
        public long lastTime;
        public long bgTime;
        public long bgStartTime;
        public long lastAudioTime;
        public long frozenTime;
        public boolean lockFloatWindow;
        public boolean wakeBlack;
        public boolean vpn;
        public boolean downloading;
        public boolean exempt;
        public boolean hasFloatWindow;
        public boolean netWakeFrequent;
        public boolean hasLauncher;
        public int note;
        // read and written by monitor.PowerMonitor
        public boolean checkPending, statsScheduled, muteChecked, customizedWhite, gmsPending, dozeWhite, proCompress, ctsApp;
        public boolean netWakeKill, initialized, bgSwitched, parole, wakeLockNoted;
        public int netHold, eventCount, startCount, stopCount, holdCount, frozenFailCount;
        public long periodBytes, lastMobileBytes, totalMobileBytes, bgTotal, totalBytes, totalCount;
        public double totalPower;
    }

    /**
     * Per-package record. packageName is final and set once by the constructor. The links to other
     * records (mainState, firstState, parent, cloneInfo) start null.
     */
    public static abstract class PackageState {
        public int typeId = 0;
        public int subTypeId = 0;
        public long firstTime = 0;
        public long lastTime = 0;
        public long totalTime = 0;
        public long totalTimeLast = 0;
        public long totalCount = 0;
        public String label;
        public String version;
        /**
         * Defaults to true, so a new entry counts as a system app until the flag is cleared.
         */
        public boolean isSystem = true;//系统自带的app
        public boolean isRunning = false;//当前正在运行的app
        public boolean cameraOpen = false;
        public boolean isHidden = false;//app是否隐藏
        public boolean isMain = false;
        public boolean isChanged = false;
        /**
         * A byte, so it holds only -128 to 127.
         */
        public byte level = 0;
        public final String packageName;
        public AppState mainState;
        public AppState firstState = null;
        public PackageState parent = null;
        public com.vivo.pem.PemBase.PolicyRecord info;
        public ConfigProvider.ConfigItem source = null;
        /**
         * Separate from any AppState pidMap, and likewise created non-null and concurrent.
         */
        public Map<Integer, PidRecord> pidMap = new ConcurrentHashMap<>();
        public PackageState cloneInfo;
        public Object cloneSource;
        public Object cloneParams;
        public Object cloneConfig;
        public boolean cloned;
        public boolean persistent;
        public boolean idle;
        public boolean installed;
        public boolean fixed;
        public boolean categoryUpdatable;
        public boolean excluded;
        public Object activeEntry;
        public String lastActivity;
        public long leaveTime;
        public long layerTime;
        public int pkgFloatCount;
        public int pkgFloatShown;
        public int frameFps;
        public int layer;
        // read and written by monitor.PowerMonitor
        public boolean serviceCaller, calledService, selfUpdate, killExempt, skipped;

        public PackageState(String name) {
            packageName = name;
        }
    }
}
