/*
 * A bound Android service that hands every client one PemBinder and works on shared static state:
 * the per-uid map StateBase.AS and State's current and previous package. onCreate publishes the
 * instance in mPemService and onDestroy clears it, and the static note helpers forward to the
 * binder only while it is set. The package-private helpers switch the current package and notify
 * switch listeners, fill a flag array, export per-uid flags into arrays or a Parcel, read battery
 * or wallpaper values, and zero audio, record and media flags while telling IoRegistry listeners.
 * Verbose logging runs only when PemCore.isAndroid9 is true.
 */
package com.vivo.pem.core.hide.io;

import android.app.Service;
import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.os.Parcel;
import android.os.SystemClock;

import com.vivo.pem.IPemr;
import com.vivo.pem.core.PemCore;
import com.vivo.pem.core.PemUtils2;
import com.vivo.pem.core.StateBase;
import com.vivo.pem.core.State;

import java.util.Iterator;

import vivo.util.VLog;

public class PemService extends Service {
	/**
	 * Integer codes exposed to other classes; within this class only WHICH_ACTIVITY is referenced
	 * by name.
	 */
	public static final int ARGS_DISCONNECT_END = 1653;
	public static final int ARGS_GET_ALL_STATE = -123;
	public static final int ARGS_RECONNECT = 1652;
	public static final int ARGS_SET_VERSION = 1651;
	public static final int CONFIG_DEBUG = 29;
	public static final int MSG_ACTIVE_SERVICE = 36;
	public static final int MSG_ACTIVITY = 14;
	public static final int MSG_ACTIVITY_PAUSED = 5;
	public static final int MSG_ACTIVITY_RESUMED = 4;
	public static final int MSG_ADD_WIN = 31;
	public static final int MSG_ANDROID_PIP = 51;
	public static final int MSG_AP_STATE = 1;
	public static final int MSG_AUDIO_STATE = 12;
	public static final int MSG_BATTERY_LEVEL = 10;
	public static final int MSG_BATTERY_PLUG = 9;
	public static final int MSG_BRIGHTNESS = 2;
	public static final int MSG_DOCKED = 40;
	public static final int MSG_DOWNLOAD_STATE = 13;
	public static final int MSG_FPS = 21;
	public static final int MSG_FRAME_TIME = 24;
	public static final int MSG_GET_NETWORK_STATE = 30001;
	public static final int MSG_GPS_STATE = 11;
	public static final int MSG_INPUT = 17;
	public static final int MSG_MAX = 30;
	public static final int MSG_MEDIA = 15;
	public static final int MSG_MODEM_SIGNAL_STRENGTH_INFO = 35;
	public static final int MSG_NOTE_SEND = 19;
	public static final int MSG_NOTE_SEND_EXT = 20;
	public static final int MSG_PIP = 45;
	public static final int MSG_RECENT_TASK_NOTE = 41;
	public static final int MSG_RECORD_STATE = 16;
	public static final int MSG_REMOTE_REINIT = 10001;
	public static final int MSG_REMOTE_STATE_INIT = 10002;
	public static final int MSG_REMOVE_UID = 3;
	public static final int MSG_REMOVE_WIN = 32;
	public static final int MSG_RESET = 0;
	public static final int MSG_RESO = 28;
	public static final int MSG_SCREEN_STATE = 8;
	public static final int MSG_SENER_START = 25;
	public static final int MSG_SENER_STOP = 26;
	public static final int MSG_SET_GET = 10003;
	public static final int MSG_SET_NETWORK_STATE = 30002;
	public static final int MSG_SHUTDOWN = 7;
	public static final int MSG_SKIP_FRAMES = 22;
	public static final int MSG_TOUCH_EVENT = 23;
	public static final int MSG_VIDEO_FRAME = 50;
	public static final int MSG_VIDEO_STATE = 47;
	public static final int MSG_VIDEO_SURFACE_CHANGED = 49;
	public static final int MSG_VOLUME = 37;
	public static final int MSG_VPN = 46;
	public static final int MSG_WALLPAPER = 18;
	public static final int MSG_WIN_HIDE = 34;
	public static final int MSG_WIN_SHOW = 33;
	public static final int MSG_WRITE_DATA = 6;
	/**
	 * Set by onCreate and cleared by onDestroy. Each static helper copies it into a local first,
	 * so its null check and its binder call use the same reference.
	 */
	public static PemService mPemService;
	public static final int WHICH_ACTIVITY = 48;
	private static final int TYPE_APPLICATION_OVERLAY = 2038;
	private static final int TYPE_NOTIFICATION_SHADE = 2040;
	public static final int WHICH_PID_ADD = 41;
	public static final int WHICH_PID_ADD_OLD = 1;
	public static final int WHICH_PID_DEL = 42;
	public static final int WHICH_PID_DEL_OLD = 2;
	public static final int WHICH_UID_ADD_WAKELOCK = 43;
	public static final int WHICH_UID_DEL_WAKELOCK = 44;
	int lastKey = 0;
	int lastLockUid = 0;
	long lastFingerprintTime = 0L;
	/**
	 * Created once per instance in the constructor, returned by onBind and called by the static
	 * note helpers.
	 */
	private IPemr.Stub mBind;
	boolean mNewNote = false;

	public PemService() {
		mBind = new PemBinder(this);
	}

	/**
	 * Makes paramPackageState current and the old current package the previous one. The old one
	 * has bit 0x1 of level cleared and, if its totalTime is positive, gains paramLong - totalTime
	 * in lastTime, so totalTime 1000 and paramLong 1600 add 600. Both then take paramLong as
	 * totalTime, so the next switch measures from now; the new one gets bit 0x1 set. State.CPKG
	 * must already be non-null.
	 */
	final void changeCPKG(State.PackageState paramPackageState, long paramLong,
			boolean paramBoolean) {
		State.PPKG = State.CPKG;
		State.CPKG = paramPackageState;
		StateBase.PackageState localPemProcessInfo = State.PPKG;
		localPemProcessInfo.level &= 0xfe;
		if (localPemProcessInfo.totalTime > 0L) {
			localPemProcessInfo.lastTime += paramLong - localPemProcessInfo.totalTime;
		}
		StateBase.PackageState localPemProcessInfo1 = State.PPKG;
		StateBase.PackageState localPemProcessInfo2 = State.CPKG;
		localPemProcessInfo2.totalTime = paramLong;
		localPemProcessInfo1.totalTime = paramLong;
		localPemProcessInfo2.level |= 0x1;

		// With COOL_LOAD positive, the new package's totalTimeLast snapshots its lastTime as it
		// stood when it became current.
		if (StateBase.COOL_LOAD > 0)
			State.CPKG.totalTimeLast = State.CPKG.lastTime;
		State.CPKG.appState.ptary = State.CPKG;
		// A true paramBoolean switches silently: listeners and the log are skipped, but every
		// field above is already updated.
		if (paramBoolean)
			return;
		for (int i = 0; i < IoRegistry.pkgSwitchListeners.length; i++)
			IoRegistry.pkgSwitchListeners[i].onTime(paramLong);
		if (PemCore.isAndroid9)
			VLog.v("pem", "notePkgSwitch pkg = "
					+ State.CPKG.packageName
					+ ", uid = "
					+ State.CPKG.appState.uid
					+ ", last pkg = "
					+ State.PPKG.packageName);
	}

	/**
	 * Writes 1 into supported slots of a caller-sized array and returns true; a null array or one
	 * shorter than 30 is left untouched and gives false. Slots 35-37 need length above 37, slots
	 * 31-34 and 40-49 above 49, and slots 50-51 above 51. Slot 1 is set to 0, and slots 20, 27,
	 * 29, 30, 38 and 39 keep the caller's values unless one is the last slot.
	 */
	final boolean configStateNote(int[] paramArrayOfInt) {
		if ((paramArrayOfInt == null) || (paramArrayOfInt.length < 30))
			return false;
		paramArrayOfInt[0] = 1;
		paramArrayOfInt[1] = 0;
		paramArrayOfInt[8] = 1;
		paramArrayOfInt[9] = 1;
		paramArrayOfInt[2] = 1;
		paramArrayOfInt[3] = 1;
		paramArrayOfInt[4] = 1;
		paramArrayOfInt[5] = 1;
		paramArrayOfInt[10] = 1;
		paramArrayOfInt[6] = 1;
		paramArrayOfInt[7] = 1;
		paramArrayOfInt[14] = 1;
		paramArrayOfInt[11] = 1;
		paramArrayOfInt[12] = 1;
		paramArrayOfInt[13] = 1;
		paramArrayOfInt[15] = 1;
		paramArrayOfInt[16] = 1;
		paramArrayOfInt[17] = 1;
		paramArrayOfInt[19] = 1;
		paramArrayOfInt[18] = 1;
		paramArrayOfInt[23] = 1;
		paramArrayOfInt[21] = 1;
		paramArrayOfInt[22] = 1;
		paramArrayOfInt[24] = 1;
		paramArrayOfInt[25] = 1;
		paramArrayOfInt[26] = 1;
		paramArrayOfInt[28] = 1;
		if (paramArrayOfInt.length > 37) {
			paramArrayOfInt[35] = 1;
			paramArrayOfInt[36] = 1;
			paramArrayOfInt[37] = 1;
		}
		// Slot 14 was set to 1 just above, so this always leaves slot 4 at 0.
		if (paramArrayOfInt[14] > 0)
			paramArrayOfInt[4] = 0;

		// The last-slot write comes after these, so a set slot that happens to be last is
		// overwritten; length 50 turns slot 49 into the flag.
		if (paramArrayOfInt.length > 49) {
			paramArrayOfInt[31] = 1;
			paramArrayOfInt[32] = 1;
			paramArrayOfInt[33] = 1;
			paramArrayOfInt[34] = 1;
			paramArrayOfInt[40] = 1;
			paramArrayOfInt[41] = 1;
			paramArrayOfInt[42] = 1;
			paramArrayOfInt[43] = 1;
			paramArrayOfInt[44] = 1;
			paramArrayOfInt[45] = 1;
			paramArrayOfInt[48] = 1;
			paramArrayOfInt[46] = 1;
			paramArrayOfInt[47] = 1;

			paramArrayOfInt[49] = 1;
			if (paramArrayOfInt.length > 51) {
				paramArrayOfInt[50] = 1;
				paramArrayOfInt[51] = 1;
			}
		}
		// last slot carries the debug flag
		paramArrayOfInt[(-1 + paramArrayOfInt.length)] = (PemCore.isAndroid9 ? 1
				: 0);
		return true;
	}

	/**
	 * Fills parallel arrays with one row per entry whose uid is at least 1000 and that has
	 * some nonzero flag or count. ret_fa may be null. Returns true only if at least one row was
	 * written.
	 */
	final boolean getAllState(int parameter, long[] ret_key, long[] ret_value,
			double[] ret_fa) {
		boolean ret = false;
		// Null outputs return false with nothing written. ret_key needs one more slot than the
		// rows written, since the -1 end marker always follows them.
		if ((ret_key == null) || (ret_value == null))
			return ret;

		int i = 0;
		Iterator<StateBase.AppState> localIterator = StateBase.AS.values().iterator();
		while (localIterator.hasNext()) {
			StateBase.AppState localObject = localIterator.next();
			if (localObject == null)
				continue;

			State.AppState localAppState = (State.AppState) localObject;
			if ((localAppState.stateFlags[1] <= 0)
					&& (localAppState.stateFlags[0] <= 0)
					&& (localAppState.stateFlags[3] <= 0)
					&& (localAppState.stateFlags[2] <= 0) && (localAppState.lowCount <= 0)
					&& (localAppState.floatWinShown <= 0))
				continue;
			if (localAppState.uid < 1000)
				continue;

			ret_key[i] = localAppState.uid;

			// Packs the four flags one per byte, flag 1 lowest, then flag 0, flag 3 and flag 2
			// highest; flags 0 to 3 of 1, 2, 0, 1 give 2 + 256 + 65536 = 65794.
			ret_value[i] = (localAppState.stateFlags[1]
					+ localAppState.stateFlags[0] * 256
					+ localAppState.stateFlags[3] * 65536 + localAppState.stateFlags[2]
					* 16777216);
			if (ret_fa != null) {
				// lowCount 3 and floatWinShown 2 give 3 + 512 = 515.
				ret_fa[i] = localAppState.lowCount + 256L
						* localAppState.floatWinShown;
			}
			i++;
			// keep one slot free for the -1 terminator
			if (parameter <= i + 1)
				break;
		}
		// The marker is written even when no row qualified, so an empty result is ret_key[0] = -1
		// with false returned; with parameter 4 the loop stops after three rows and the marker
		// goes to index 3.
		ret_key[i] = -1L;
		if (i > 0)
			ret = true;
		return ret;
	}

	/**
	 * Falls back to a package named "def" when PemCore.findActiveEntry finds none. It is put into
	 * serviceMap so later lookups see it.
	 */
	final void getCurPkg(State.AppState appState) {
		appState.ptary = (State.PackageState) PemCore.findActiveEntry(appState);
		// Each call that finds no active entry creates a fresh "def" package rather than reusing
		// one stored by an earlier call.
		if (appState.ptary == null) {
			State.PackageState localPackageState = new State.PackageState(appState,
					"def");
			appState.serviceMap.put("def", localPackageState);
			localPackageState.isSystem = false;
			appState.ptary = localPackageState;
		}
	}

	/**
	 * Reads a uid array from paramParcel2 and answers into paramParcel1: status 1, then per uid in
	 * request order a flag byte array, uptime and hbr2t. Uids missing from AS get six zero bytes,
	 * 0 and -36000000, keeping the reply aligned with the request. A null or empty uid array or a
	 * null AS writes only status 0 and returns false.
	 */
	public static boolean getUidState(Parcel paramParcel1, Parcel paramParcel2) {
		int[] arrayOfInt = paramParcel2.createIntArray();
		if ((arrayOfInt != null) && (StateBase.AS != null)
				&& (arrayOfInt.length >= 1)) {
			paramParcel1.writeInt(1);
			for (int i = 0; i < arrayOfInt.length; i++) {
				State.AppState localAppState = (State.AppState) StateBase.AS
						.get(arrayOfInt[i]);
				if (localAppState == null) {
					paramParcel1.writeByteArray(new byte[6]);
					paramParcel1.writeLong(0L);
					paramParcel1.writeLong(-36000000L);
				} else {
					if (localAppState.floatWinShown > 0) {
						byte[] arrayOfByte = new byte[6];
						// The copy needs stateFlags to have at most six entries; a longer array
						// makes arraycopy throw.
						System.arraycopy(localAppState.stateFlags, 0, arrayOfByte, 0,
								localAppState.stateFlags.length);
						// Bit 0x4 is set on a copy, so the stored stateFlags is left unchanged.
						arrayOfByte[4] = ((byte) (arrayOfByte[4] | 0x4));
						paramParcel1.writeByteArray(arrayOfByte);
					} else {
						paramParcel1.writeByteArray(localAppState.stateFlags);
					}
					paramParcel1.writeLong(localAppState.uptime);
					paramParcel1.writeLong(localAppState.hbr2t);
				}
			}
			return true;
		}
		paramParcel1.writeInt(0);
		if (PemCore.isAndroid9) {
			VLog.v("pem", "getUidState error, because uids = "
					+ (arrayOfInt == null ? "null" : "ok") + ", AS = "
					+ (StateBase.AS == null ? "null" : "ok") + ", length = "
					+ ((arrayOfInt != null) ? arrayOfInt.length : 0));
		}
		return false;

	}

	/**
	 * Returns true only for a what other than 8, 9 or 10. Code 10 stores arg as BATTERY_LEVEL, 9
	 * does nothing, and 8 sets WALL_UID from the live wallpaper's service, leaving it unchanged
	 * when the wallpaper is not a live one or has no service info.
	 */
	final boolean initState(int what, int arg) {
		if (PemCore.isAndroid9)
			VLog.v("pem", "initState what = " + what + ", arg = " + arg + ", curVersion = " + PemCore.versionCode);

		WallpaperInfo localWallpaperInfo = null;
		switch (what) {
		default:
			return true;
		case 9:
			return false;
		case 10:
			StateBase.BATTERY_LEVEL = arg;
			return false;
		case 8:
			WallpaperManager localWallpaperManager = WallpaperManager
					.getInstance(PemCore.appContext);
			if (localWallpaperManager == null)
				return false;
			localWallpaperInfo = localWallpaperManager.getWallpaperInfo();
			if ((localWallpaperInfo != null)
					&& (localWallpaperInfo.getServiceInfo() != null)) {
				StateBase.WALL_UID = localWallpaperInfo.getServiceInfo().applicationInfo.uid;
			}
		}
		return false;
	}

	/**
	 * Forwards to the binder's noteActivity through the published instance; it does nothing before
	 * onCreate or after onDestroy, and any exception from the call is dropped without logging.
	 */
	public static void noteActivityByUser(int what, String taskInfo) {
		PemService service = mPemService;
		if (service == null)
			return;
		try {
			service.mBind.noteActivity(what, taskInfo);
		} catch (Exception localException) {
			return;
		}
	}

	/**
	 * Same pattern as the helper above, passing all four arguments to the binder's four-argument
	 * noteWhich.
	 */
	public static void noteWhichByPem(int what, int arg1, int arg2, String arg3) {
		PemService service = mPemService;
		if (service == null)
			return;
		try {
			service.mBind.noteWhich(what, arg1, arg2, arg3);
		} catch (Exception localException) {
			return;
		}
	}

	/**
	 * Ends audio, record and media activity for every app in AS. On SDK N or later, parameter 1
	 * clears flag 1 (audio) and flag 0 (record), parameter 2 clears flag 2 (media), and any other
	 * value does nothing; below N the parameter is ignored and all three are cleared in one pass.
	 * Listeners hear only about apps whose flag was positive, but the flag is zeroed for every
	 * app.
	 */
	final void resetAppState(int parameter) {
		if (PemCore.isAndroid9) {
			VLog.v("pem", "resetAppState idx = " + parameter);
		}
		
		if (PemCore.sdkVersion >= Build.VERSION_CODES.N) {
			if (1 == parameter) {
				long time = SystemClock.elapsedRealtime();
				Iterator<StateBase.AppState> localIterator = StateBase.AS
						.values().iterator();
				while (localIterator.hasNext()) {
					StateBase.AppState localObject = localIterator.next();
					if (localObject == null)
						continue;

					State.AppState as = (State.AppState) localObject;
					if (as.stateFlags[1] > 0) {
						// Closes the open audio span before listeners run: hbr2t 5000 and now 8000
						// add 3000 to audioTime and move hbr2t to 8000.
						as.audioTime += time - as.hbr2t;
						as.hbr2t = time;
						for (int j = 0; j < IoRegistry.audioListeners.length; j++)
							IoRegistry.audioListeners[j].onAppRemoved2(as);
						if (PemCore.isAndroid9)
							VLog.v("pem", "noteAudioLocked " + as.uid + " stop");
					}
					as.stateFlags[1] = 0;
					if (as.stateFlags[0] > 0) {
						// Record listeners are notified through onAppStarted for an app whose flag
						// 0 was set.
						for (int i = 0; i < IoRegistry.recordListeners.length; i++)
							IoRegistry.recordListeners[i].onAppStarted(as);
						if (PemCore.isAndroid9)
							VLog.v("pem", "noteRecordLocked " + as.uid + " stop");
					}
					as.stateFlags[0] = 0;
				}
			}
			if (2 == parameter) {
				for (StateBase.AppState localObject2 : StateBase.AS
						.values()) {
					if (localObject2 == null) {
						continue;
					}
					State.AppState localAppState2 = (State.AppState) localObject2;
					if (localAppState2.stateFlags[2] > 0) {
						for (int i = 0; i < IoRegistry.mediaListeners.length; i++)
							IoRegistry.mediaListeners[i].onAppBackground(localAppState2);
						if (PemCore.isAndroid9) {
							VLog.v("pem", "noteMediaLocked " + localAppState2.uid + " stop");
						}
					}
					localAppState2.stateFlags[2] = 0;
				}
			}
		} else {
			// Below N the parameter 1 and parameter 2 steps run together for each app, with the
			// same timing and listener calls.
			long time = SystemClock.elapsedRealtime();
			Iterator<StateBase.AppState> localIterator = StateBase.AS
					.values().iterator();
			while (localIterator.hasNext()) {
				StateBase.AppState localObject = localIterator.next();
				if (localObject == null)
					continue;

				State.AppState as = (State.AppState) localObject;
				if (as.stateFlags[1] > 0) {
					as.audioTime += time - as.hbr2t;
					as.hbr2t = time;
					for (int j = 0; j < IoRegistry.audioListeners.length; j++)
						IoRegistry.audioListeners[j].onAppRemoved2(as);
					if (PemCore.isAndroid9)
						VLog.v("pem", "noteAudioLocked " + as.uid + " stop");
				}
				as.stateFlags[1] = 0;
				if (as.stateFlags[0] > 0) {
					for (int i = 0; i < IoRegistry.recordListeners.length; i++)
						IoRegistry.recordListeners[i].onAppStarted(as);
					if (PemCore.isAndroid9)
						VLog.v("pem", "noteRecordLocked " + as.uid + " stop");
				}
				as.stateFlags[0] = 0;
				if (as.stateFlags[2] > 0) {
					for (int i = 0; i < IoRegistry.mediaListeners.length; i++)
						IoRegistry.mediaListeners[i].onAppBackground(as);
					if (PemCore.isAndroid9)
						VLog.v("pem", "noteMediaLocked " + as.uid + " stop");
				}
				as.stateFlags[2] = 0;
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		if (PemCore.isAndroid9)
			VLog.v("pem", "onBind, curVersion = " + PemCore.versionCode);
		return mBind;
	}

	@Override
	public void onCreate() {
		mPemService = this;

		if (PemCore.isAndroid9)
			VLog.v("pem", "onCreate, curVersion = " + PemCore.versionCode);
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// Cleared first, so the static helpers turn into no-ops while the service shuts down.
		mPemService = null;
		if (PemCore.isAndroid9)
			VLog.v("pem", "onDestroy, curVersion = " + PemCore.versionCode);
		super.onDestroy();
	}

	@Override
	public boolean onUnbind(Intent intent) {
		if (PemCore.isAndroid9)
			VLog.v("pem", "onUnbind, curVersion = " + PemCore.versionCode);
		return super.onUnbind(intent);
	}

	/**
	 * Sends WHICH_ACTIVITY for this package's uid and version. It is a no-op while no
	 * service exists, and failures are swallowed.
	 */
	public static void noteActivityByUser(State.PackageState parameter) {
		PemService service = mPemService;
		if (service == null)
			return;
		try {
			service.mBind.noteWhich(WHICH_ACTIVITY,
					parameter.appState.uid,
					0, 0,
					parameter.version, parameter.packageName);
		} catch (Exception localException) {
			return;
		}
	}
}
