/*
 * Turns off realtime blur for eco mode on devices that support it, and restores it on quit unless
 * the user changed it in between. Support requires both the "vivo.software.rtblur" feature and a
 * meta-data flag in the settings app. The original "realtime_blur_state" value is kept in the
 * item's own storage, separate from the system setting of the same name, with -10300 meaning
 * nothing is saved. While blur is forced off, RealtimeBlurObserver watches the system setting and
 * sets userChangedDuringEco on any change. start() reloads the persisted state so it survives a
 * restart.
 */
package com.vivo.pem.eco;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.os.Handler;
import android.provider.Settings;
import android.util.FtFeature;

import org.xmlpull.v1.XmlPullParser;

import vivo.util.VLog;

import com.vivo.pem.core.PemCore;

public final class RealtimeBlurController extends PemItem {
	private int[] modes = null;
	/**
	 * -10300 is the sentinel for "no saved original state".
	 */
	int animationState = -10300;
	boolean userChangedDuringEco = false;
	/**
	 * The baseline the observer compares new values against; it is reset to 1.
	 */
	int lastAnimation = 1;
	boolean observerRegistered = false;
	private boolean blurSupported = false;
	private boolean switchSupported = false;
	/**
	 * Callbacks run on EcoModeMonitor's looper, and the same instance is used for every register
	 * and unregister.
	 */
	private ContentObserver observer = new RealtimeBlurObserver(this, new Handler(EcoModeMonitor.getLooper()));

	/**
	 * Returns 1 when appContext is null or the setting is absent. It is package-private because
	 * RealtimeBlurObserver also calls it.
	 */
	final int loadBaseData() {
		int state = 1;		
		if (PemCore.appContext != null) {
			state = Settings.System.getInt(PemCore.appContext.getContentResolver(), "realtime_blur_state", 1);
			if (PemCore.isAndroid9)
				VLog.i("PEM_EMM", "numAnimation: " + state);
		}
		return state;
	}

	private boolean loadParcelData() {
		return FtFeature.isFeatureSupport("vivo.software.rtblur");
	}

	/**
	 * Any failure, such as the settings package not being found, leaves the result false, which
	 * turns the whole feature off.
	 */
	private boolean isSwitchSupported() {
		boolean switchSupport = false;
		try {
			ApplicationInfo appInfo = PemCore.appContext.getPackageManager().
					getApplicationInfo("com.android.settings", PackageManager.GET_META_DATA);
			if (appInfo != null && null != appInfo.metaData) {
				switchSupport = appInfo.metaData.getBoolean("realtime_blur_switch_support", false);
				if (PemCore.isAndroid9)
					VLog.i("PEM_EMM", "getMetaData realtime_blur_switch_support: " + switchSupport);
			}
		} catch (Exception e) {
			VLog.e("PEM_EMM", "isSupportRealtimeBlurSwitch", e);
		}
		return switchSupport;
	}

	private void registerObserver() {
		try {
			if (!observerRegistered) {
				PemCore.appContext.getContentResolver().registerContentObserver(
						Settings.System.getUriFor("realtime_blur_state"), false, observer);
				// The baseline is read after registration. onEnter writes 0 before it registers,
				// so its own write is not counted and the baseline reads 0.
				lastAnimation = loadBaseData();
				if (PemCore.isAndroid9) {
					VLog.i("PEM_EMM", "registerContentObserver, mCurRealtimeBlurStateAnimation = "
							+ lastAnimation);
				}
				observerRegistered = true;
			}
		} catch (Exception e) {
			if (PemCore.isAndroid9) {
				VLog.e("PEM_EMM", "registerContentObserver failed!", e);
			}
		}
	}

	/**
	 * Clears both the memory and the persisted state back to the sentinel, then stops watching the
	 * setting.
	 */
	private void resetStatus() {
		if (PemCore.isAndroid9) {
			VLog.i("PEM_EMM", "resetStatus.");
		}
		animationState = -10300;
		putInt("realtime_blur_state", -10300);
		userChangedDuringEco = false;
		putBool("user_operation_rbs_during_eco", false);
		lastAnimation = 1;
		unregisterObserver();
	}

	private void unregisterObserver() {
		try {
			if (observerRegistered) {
				PemCore.appContext.getContentResolver().unregisterContentObserver(observer);
				observerRegistered = false;
			}
		} catch (Exception e) {
			if (PemCore.isAndroid9) {
				VLog.e("PEM_EMM", "unregisterContentObserver failed!", e);
			}
		}
	}

	@Override
	public PemItem start() {
		if (!running) {
			return this;
		}
		blurSupported = loadParcelData();
		switchSupported = isSwitchSupported();
		// If either check fails, the flags stay false and onEnter/onQuit do nothing.
		if (!blurSupported || !switchSupported) {
			return this;
		}
		animationState = getInt("realtime_blur_state", -10300);
		userChangedDuringEco = getBool("user_operation_rbs_during_eco", false);
		// Example: saved 1 means eco is still active, so watching resumes; saved 0 means blur was
		// already off, so no watching is needed.
		if (animationState == -10300) {
			resetStatus();
		} else if (animationState != 0) {
			registerObserver();
		} else {
			unregisterObserver();
		}
		return this;
	}

	@Override
	public int[] getSlotIds() {
		return modes;
	}

	@Override
	public void onQuit() {
		if (!running) {
			return;
		}
		if (blurSupported && switchSupported) {
			if (PemCore.isAndroid9) {
				VLog.i("PEM_EMM", "quit, mRealtimeBlurStateAnimation = " + animationState
						+ ", mUserOperationDuringEco = " + userChangedDuringEco);
			}
			// A copy is needed because resetStatus overwrites animationState.
			int backupAnimationState = animationState;
			if (backupAnimationState != 0 && backupAnimationState != -10300 && !userChangedDuringEco) {
				// resetStatus unregisters the observer first, so the restoring write below is not
				// recorded as a user change.
				resetStatus();
				writeAnimationState(backupAnimationState);
			} else {
				resetStatus();
			}
		}
	}

	@Override
	public void onEnter() {
		if (!running) {
			return;
		} else if (blurSupported && switchSupported && animationState == -10300) {
			animationState = loadBaseData();
			putInt("realtime_blur_state", animationState);
			if (PemCore.isAndroid9) {
				VLog.i("PEM_EMM", "enter, mRealtimeBlurStateAnimation = " + animationState);
			}
			// An original of 0 means blur was already off: there is nothing to restore and no need
			// to watch.
			if (animationState != 0) {
				writeAnimationState(0);
				registerObserver();
			} else {
				unregisterObserver();
			}
		}
	}

	private void writeAnimationState(int animationState) {
		try {
			if (PemCore.appContext != null) {
				Settings.System.putInt(PemCore.appContext.getContentResolver(), "realtime_blur_state", animationState);
			}
		} catch (Exception e) {
			if (PemCore.isAndroid9) {
				VLog.e("PEM_EMM", "Exception: " + e.toString());
			}
		}
	}

	@Override
	public boolean onEvent(int msg, int paramsArg, Object objArg) {
		return true;
	}

	@Override
	public void setArg(String val1, String val2)
			throws IllegalArgumentException {

	}

	@Override
	public void parseArgs(XmlPullParser xmlPullParser, boolean service)
			throws IllegalArgumentException {
	}
}
