/*
 * Tracks music and download apps and reports them to the kernel as semicolon-separated uid lists
 * and a speed level, written to three /proc/aware files. Callers post add, remove, refresh and
 * stop requests to ControlHandler, whose looper runs every change to the app sets and every
 * uid-list rebuild. init must succeed before any post method is called, because those methods use
 * handler. The cached fgUids, bgUids and lastSpeedLevel values mean a file is written only when
 * its value changes, except in resetAll.
 */
package com.vivo.pem.aware;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.SparseArray;

import com.vivo.pem.core.PemCore;
import com.vivo.pem.core.State;
import com.vivo.pem.core.StateBase;
import com.vivo.pem.core.State.PackageState;
import com.vivo.pem.core.State.AppState;
import com.vivo.pem.core.category.ConfigProvider.ConfigItem;

import java.io.FileOutputStream;

import vivo.util.VLog;

public final class AwareController {

	public boolean running = false;
	private final int levelLimitMusic = 500;
	private final int levelLimitDownload = 500;
	private final int levelLimitMax = 500;

	private final int typeNone = 0;
	private final int typeForeground = 1;
	private final int typeBackground = 2;
	private final int typeMusic = 3;
	private final int typeDownload = 4;

	private FileOutputStream awareCtrlStream = null;
	private FileOutputStream fgUidsStream = null;
	private FileOutputStream bgUidsStream = null;

	private int speedLevel = -1;
	private int lastSpeedLevel = -1;

	/**
	 * bgUids starts as "-2", so the first bg update writes "-1" even when nothing is tracked.
	 * fgUids starts as "-1", so an empty first fg update writes nothing.
	 */
	private String fgUids = "-1";
	private String bgUids = "-2";

	private ControlHandler handler = null;

	private SparseArray<AppState> downloadApps = new SparseArray<>();
	private SparseArray<AppState> musicApps = new SparseArray<>();

	public AwareController() {

	}

	/**
	 * Lists download uids that are not music apps, do not have stateFlags[4] set and are not in a
	 * foreground group. For example, two eligible uids 10100 and 10200 give "10100;10200", and an
	 * empty result gives "-1".
	 */
	private void updateBgUids() {

		String bg;

		if (downloadApps.size() > 0) {
			StringBuilder build = new StringBuilder();
			AppState cur;

			for (int i = 0; i < downloadApps.size(); i++) {

				cur = downloadApps.valueAt(i);


				if (cur != null) {

					if (musicApps.get(cur.uid) != null) {
						// Removing shifts the later entries down by one, so i-- makes the loop
						// read the same index again and skip nothing.
						downloadApps.remove(cur.uid);
						i--;
						continue;
					}

					if (cur.stateFlags[4] > 0 || cur.ptary.processRecordState.groupState.foreground)
						continue;

					build.append(cur.uid);
					build.append(";");
				}
			}
			if (build.length() > 0) {
				// Drops the trailing ';' left by the last append.
				build.deleteCharAt(build.length() - 1);
				bg = build.toString();
			} else {
				bg = "-1";
			}
		} else {
			bg = "-1";
		}
		if (!bgUids.equals(bg)) {
			bgUids = bg;
			writeToKernel(bgUidsStream, bgUids, "bg");
		}
	}

	/**
	 * Lists music uids outside the background group, then the current package and one other
	 * package, each added only if appendIfEligible accepts it.
	 */
	private void updateFgUids() {
		String fg;
		StringBuffer build = new StringBuffer();
		AppState stateRecord;
		int l = musicApps.size();
		for (int i = 0; i < l; i++) {
			stateRecord = musicApps.valueAt(i);
			if (stateRecord == null || stateRecord.ptary.processRecordState.groupState.background) {
				continue;
			}
			build.append(stateRecord.uid);
			build.append(";");
		}
		appendIfEligible(build, State.CPKG);
		// The second package is ANOH_PKG when CPKG is MAIN_PKG, and MAIN_PKG otherwise.
		appendIfEligible(build, State.CPKG == State.MAIN_PKG ? State.ANOH_PKG : State.MAIN_PKG);

		if (build.length() > 0) {
			build.deleteCharAt(build.length() - 1);
			fg = build.toString();
		} else {
			fg = "-1";
		}
		if (!fgUids.equals(fg)) {
			fgUids = fg;
			writeToKernel(fgUidsStream, fgUids, "fg");
		}
	}

	/**
	 * The level starts unset at -1. Any music app sets it to 500, and an eligible package sets it
	 * to 500 when it is unset. The level is sent only while ResourceAdjuster.inputEnabled is true;
	 * otherwise -1 is sent.
	 */
	private void updateSpeed() {
		speedLevel = -1;
		if (musicApps.size() > 0) {
			speedLevel = levelLimitMusic;
		}
		adjustSpeedLevel(State.CPKG);
		adjustSpeedLevel(State.CPKG == State.MAIN_PKG ? State.ANOH_PKG : State.MAIN_PKG);
		if (speedLevel >= 0 && ResourceAdjuster.inputEnabled) {
			setSpeed(speedLevel);
		} else {
			setSpeed(-1);
		}
	}

	private void refreshAll() {
		if (PemCore.isAndroid9)
			VLog.v("PRA", "changeAll");
		updateBgUids();
		updateFgUids();
		updateSpeed();
	}

	/**
	 * Writes all three files without the change checks, so the kernel is cleared even if the
	 * cached values already match.
	 */
	private void resetAll() {
		lastSpeedLevel = -1;
		speedLevel = -1;
		bgUids = "-1";
		fgUids = "-1";
		writeToKernel(fgUidsStream, fgUids, "fg");
		writeToKernel(bgUidsStream, bgUids, "bg");
		writeToKernel(awareCtrlStream, ":-1", "level");
	}

	// Message codes: 0 stop, 1 download app, 2 music app, 3 refresh, 4 initial refresh.
	// For codes 1 and 2, arg1 > 0 adds the app and arg1 < 0 removes it.
	public void postAddApp(AppState stateRecord, long origin) {
		handler.sendMessage(handler.obtainMessage(1, 1, 0, stateRecord));
	}

	public void postRemoveMusicApp(StateBase.AppState procInfo) {
		handler.sendMessage(handler.obtainMessage(2, -1, 0, procInfo));
	}

	public void requestRefresh() {
		handler.sendEmptyMessage(3);
	}

	public void requestStop() {
		handler.sendEmptyMessage(0);
	}

	public void postRemoveApp(AppState stateRecord) {
		handler.sendMessage(handler.obtainMessage(1, -1, 0, stateRecord));
	}

	/**
	 * Runs on the caller's thread, not through the handler.
	 */
	public void resetSpeed() {
		setSpeed(-1);
	}

	public void postAddMusicApp(StateBase.AppState procInfo) {
		handler.sendMessage(handler.obtainMessage(2, 1, 0, procInfo));
	}

	/**
	 * setSpeed still skips the write if the level equals the last one sent.
	 */
	public void applySpeed() {
		if (speedLevel >= 0)
			setSpeed(speedLevel);
	}

	/**
	 * A second call while running does nothing. Streams left from an earlier call are closed
	 * before the files are reopened. The handler is created once and reused. Message 4 queues the
	 * first full refresh. If opening a file fails, running stays false and the streams are closed
	 * again.
	 */
	public void init(Looper looper) {
		if (running) return;
		PemCore.closeQuietly(bgUidsStream);
		PemCore.closeQuietly(fgUidsStream);
		PemCore.closeQuietly(awareCtrlStream);
		try {
			bgUidsStream = new FileOutputStream("/proc/aware/bg_uids");
			fgUidsStream = new FileOutputStream("/proc/aware/fg_uids");
			awareCtrlStream = new FileOutputStream("/proc/aware/aware_ctrl");
			if (handler == null)
				handler = new ControlHandler(looper);
			handler.sendEmptyMessage(4);
			running = true;
		} catch (Exception e) {
			VLog.e("PRA", "init error:", e);
			PemCore.closeQuietly(bgUidsStream);
			PemCore.closeQuietly(fgUidsStream);
			PemCore.closeQuietly(awareCtrlStream);
		}
	}

	private void appendIfEligible(StringBuffer sb, PackageState pkgState) {

		if (pkgState == null || pkgState.source == null)
			return;

		// Music apps are skipped here because updateFgUids has already listed them, which avoids a
		// duplicate uid.
		if (pkgState.appState.ptary.processRecordState.groupState.background || musicApps.get(pkgState.appState.uid) != null)
			return;

		ConfigItem configItem = pkgState.source;

		if (configItem.order == 1000 ||
				configItem.level == 101 ||
				configItem.level == 105 ||
				configItem.level == 100) {
			sb.append(pkgState.appState.uid);
			sb.append(";");
		}
	}

	/**
	 * Both branches give the same result: an unset level, or one above 500, becomes 500. For
	 * example, -1 becomes 500.
	 */
	private void adjustSpeedLevel(PackageState pkgState) {
		if (pkgState == null || pkgState.source == null) return;
		if (pkgState.source.order == 1000) {
			if (speedLevel < 0 || speedLevel > levelLimitMax)
				speedLevel = levelLimitMax;
		} else if (pkgState.source.level == 101 ||
				pkgState.source.level == 105) {
			if (speedLevel < 0 || speedLevel > levelLimitMax)
				speedLevel = levelLimitMax;
		}
	}

	/**
	 * Sends ":7:<level>", for example ":7:500", or ":-1" when the level is negative.
	 */
	private void setSpeed(int level) {
		if (level != lastSpeedLevel) {
			lastSpeedLevel = level;
			if (lastSpeedLevel >= 0) {
				writeToKernel(awareCtrlStream, ":" + 7 + ":" + lastSpeedLevel, "speed");
			} else {
				writeToKernel(awareCtrlStream, ":-1", "speed");
			}
		}
	}

	/**
	 * Exceptions are logged and not rethrown, so a failed write leaves the cached value already
	 * updated.
	 */
	private void writeToKernel(FileOutputStream stream, String data, String tag) {
		try {
			stream.write(data.getBytes());
			if (PemCore.isAndroid9)
				VLog.v("PRA", tag + " setToKernel " + data);
		} catch (Exception e) {
			VLog.e("PRA", "setToKernel error:", e);
		}
	}

	private final class ControlHandler extends android.os.Handler {
		public ControlHandler(Looper looper) {
			super(looper, null);
		}

		@Override
		public void handleMessage(Message msg) {
			AppState stateRecord;
			switch (msg.what) {
				// Pending messages are removed before the reset so that a queued add or refresh
				// cannot rewrite the files afterwards.
				case 0:
					running = false;
					handler.removeMessages(3);
					handler.removeMessages(4);
					handler.removeMessages(2);
					handler.removeMessages(1);
					resetAll();
					if (PemCore.isAndroid9)
						VLog.v("PRA", "to do stop");
					break;
				case 3:
					refreshAll();
					break;
				case 4:
					refreshAll();
					if (PemCore.isAndroid9)
						VLog.v("PRA", "to init change");
					break;
				case 2:
					AppState procInfo;
					procInfo = (AppState) msg.obj;
					// Only apps whose source level is 100 are tracked as music apps. Other apps
					// are ignored for both add and remove.
					if (procInfo.ptary != null && procInfo.ptary.source != null
							&& procInfo.ptary.source.level == 100) {
						if (musicApps.get(procInfo.uid) != null) {
							if (msg.arg1 < 0) {
								musicApps.remove(procInfo.uid);
								refreshAll();
								if (PemCore.isAndroid9)
									VLog.v("PRA", "remove music app " + procInfo.uid);
							}
						} else if (msg.arg1 > 0) {
							musicApps.put(procInfo.uid, procInfo);
							refreshAll();
							if (PemCore.isAndroid9)
								VLog.v("PRA", "add music app " + procInfo.uid);
						}
					}
					break;
				case 1:
					stateRecord = (AppState) msg.obj;
					if (downloadApps.get(stateRecord.uid) != null) {
						if (msg.arg1 < 0) {
							downloadApps.remove(stateRecord.uid);
							updateBgUids();
							if (PemCore.isAndroid9)
								VLog.v("PRA", "remove download app " + stateRecord.uid);
						}
					} else if (msg.arg1 > 0 && musicApps.get(stateRecord.uid) == null) {
						downloadApps.put(stateRecord.uid, stateRecord);
						updateBgUids();
						if (PemCore.isAndroid9)
							VLog.v("PRA", "add download app " + stateRecord.uid);
					}
					break;
				default:
					break;
			}
		}
	}
}
