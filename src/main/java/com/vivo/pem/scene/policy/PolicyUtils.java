/*
 * Static helpers that drive display refresh-rate policy: they send raw Binder transactions to
 * SurfaceFlinger, write the peak_refresh_rate system setting, and keep per-package frame modes in
 * a shared-preferences file. init must succeed before the transaction methods run, because it
 * caches the binder in mSurfaceFlinger, which setDFPS, enableSFReportFPS, enableSFAuto60To30 and
 * notifySFInputEvent use directly. updateSupportedRefreshRates fills fpsMap from the display
 * modes, and setPanelFPS and getSoftFpsOnPanelFps then read it. All state lives in static fields,
 * so every caller shares one panelMode, sfFps and reportFps.
 */
package com.vivo.pem.scene.policy;

import android.content.SharedPreferences;
import android.os.IBinder;
import android.os.Parcel;
import android.os.ServiceManager;
import android.provider.Settings;
import android.view.Display;
import android.view.WindowManager;

import com.vivo.pem.core.PemCore;
import com.vivo.pem.core.PemUtils2;
import com.vivo.pem.core.State;
import com.vivo.pem.core.netpolicy.PemStateManager;
import com.vivo.pem.scene.SceneMonitor2;
import com.vivo.services.daemon.VivoDmServiceProxy;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import vivo.util.VLog;

public class PolicyUtils {
    /**
     * Maps a bucket key such as "90" to the display's exact rate for that bucket, e.g. "60" ->
     * 60.0f; entries are added or overwritten here, never removed.
     */
    public static Map<String, Float> fpsMap = new HashMap();
    public static IBinder mSurfaceFlinger;
    private static SharedPreferences pPrefs = null;
    private static final String TAG = "PEM_FPS_Utils";
    private static SceneMonitor2.SceneHandler mHandler = null;
    private static boolean mIsLowFpsSupported = false;
    /**
     * -1 until a mode is first set; 1 after setPanelFPS or after setDFPS with 0 or less, 2 after
     * setDFPS with a positive rate.
     */
    public static int panelMode = -1;
    private static int reportFps = 0;
    /**
     * Value that enableSFAuto60To30 sends; init sends it only when non-zero, and
     * notifySFInputEvent acts only while it is 30.
     */
    public static int sfFps = 0;
    /**
     * While this is 0, enableSFReportFPS does nothing.
     */
    public static int sfReportEnabled = 0;
    /**
     * Only rates above this bound can lower PemCore.minCount in updateSupportedRefreshRates.
     */
    private static int minPanelFps = 55;

    /**
     * Looks up and caches the SurfaceFlinger binder and the daemon service proxy, returning false
     * if either lookup yields null; once both are cached, later calls skip the lookups and only
     * refresh the rate table, reload package frames and resend sfFps.
     */
    public static boolean init() {
        if (mSurfaceFlinger == null) {
        		mSurfaceFlinger = ServiceManager.getService("SurfaceFlinger");
            if (mSurfaceFlinger == null) {
            	if (PemCore.isAndroid9)
                VLog.d(TAG, "PolicyUtils init, cannot get mSurfaceFlinger so return false!");
                return false;
            }
        }
        
        if (PemCore.dmServiceProxy == null) {
        		if((PemCore.dmServiceProxy = VivoDmServiceProxy.asInterface(ServiceManager.getService("vivo_daemon.service"))) == null) {
        			if (PemCore.isAndroid9)
                VLog.e(TAG, "Tools init, cannot get VDS so return false!");
                return false;
            }
        }
        
        // Both calls catch their own exceptions, so init still returns true if either of them
        // fails.
        PolicyUtils.updateSupportedRefreshRates();
        PolicyUtils.initPackageFrames();
        if (sfFps != 0) {
        		enableSFAuto60To30();
        }
       return true;
    }

    public static void setSceneListener(SceneMonitor2.SceneHandler handler) {
    	mHandler = handler;
    }


    /**
     * Copies each saved frame mode from the app_frame preferences into the matching PackageState,
     * skipping packages with no state; the preference file is opened lazily and cached in pPrefs,
     * which savePackageFrame shares.
     */
    public static void initPackageFrames() {
        try {
				if (pPrefs == null) {
					pPrefs = PemStateManager.getPemSharedPreferences("data/system/pem/", "app_frame");
					if (PemCore.isAndroid9)
						VLog.d(TAG, "try to get shared preferences for initPackageFrame");
				}
				
				if (pPrefs != null) {
					Map<String, ?> fps = pPrefs.getAll();
					if (fps != null) {
						Set<String> keySet = fps.keySet();
						for (String pkgName : keySet) {
							State.PackageState pkgState = PemUtils2.findAppState(pkgName);
							if (pkgState != null) {
								// getInt throws ClassCastException for a non-int value, which the
								// outer catch logs and which ends the loop.
								int fps_int = pPrefs.getInt(pkgName, 60);
								pkgState.frameFps = fps_int;
								if (PemCore.isAndroid9)
									VLog.v(TAG, "init package: " + pkgName + ", fpsMode = " + pkgState.frameFps);
							}
						}
					}
				}
        } catch (Exception ex) {
        		VLog.e(TAG, "initPackageFrame error:", ex);
        }
    }

    public static boolean isLowFpsSupported() {
        return mIsLowFpsSupported;
    }

    /**
     * Sends transaction code 60001 with only the interface token, and only while sfFps is 30.
     */
    public static void notifySFInputEvent() {
        if (sfFps == 30) {
            Parcel data = Parcel.obtain();
            try {
                data.writeInterfaceToken("android.ui.ISurfaceComposer");
                // Flag 1 is IBinder.FLAG_ONEWAY, so no reply parcel is passed and the call does
                // not wait for SurfaceFlinger.
                mSurfaceFlinger.transact(60001, data, null, 1);
                if (PemCore.isAndroid9)
                	VLog.d(TAG, "notifySFInputEvent");
            } catch (Exception ex) {
            	  VLog.e(TAG, "notifySFInputEvent error:", ex);
            } finally {
                data.recycle();
            }
        }
    }

	/**
	 * Looks up the exact rate for the bucket key pfps (e.g. 90 -> "90" -> 90.0f) and writes it to
	 * peak_refresh_rate, filling fpsMap first if it is empty; a key that is not in the map only
	 * logs. Leaving DFPS mode (panelMode 2) first sends setDFPS(0) so the software rate is cleared
	 * before panel mode takes over.
	 */
	public static void setPanelFPS(int pfps) {
		try {
			if(fpsMap.isEmpty()){
				PolicyUtils.updateSupportedRefreshRates();
			}
			if(!fpsMap.isEmpty() && fpsMap.containsKey(String.valueOf(pfps))){
				float targetFPs = fpsMap.get(String.valueOf(pfps));
				Settings.System.putFloat(PemCore.appContext.getContentResolver(), "peak_refresh_rate",targetFPs);
				if (1 != panelMode){
					if(panelMode == 2){
						setDFPS(0);
					}
					panelMode = 1;
				}
				if (PemCore.isAndroid9)
					 VLog.d(TAG,"setPanelFPS set panel targetFPs = "+targetFPs+", pfps = "+pfps);
			}else
			{
			if (PemCore.isAndroid9)
			    VLog.d(TAG,"setPanelFPS failed to set panel targetFPs: " + pfps);
			}
		} catch (Exception ex) {
		    VLog.e(TAG, "setPanelFPS error:", ex);
		}
	}

    /**
     * Sends fps as a long with transaction code 9999, then records it in State.FPS_SET and sets
     * panelMode; if transact throws, neither of them changes.
     */
    public static void setDFPS(int fps) {
		Parcel data = Parcel.obtain();
		try {
			data.writeInterfaceToken("android.ui.ISurfaceComposer");
			data.writeLong((long) fps);
			mSurfaceFlinger.transact(9999, data, null, 1);
			if (PemCore.isAndroid9)
				VLog.d(TAG, "setDFPS set fps = " + fps);
			State.FPS_SET = fps;
			if (fps > 0)
				panelMode = 2;
			else
				panelMode = 1;
		} catch (Exception ex) {
			VLog.e(TAG, "setDFPS error:", ex);
		} finally {
			data.recycle();
		}
	}
	
	/**
	 * Returns the smallest bucket key whose rate is at least orgFps, using PemCore.maxCount as the
	 * starting upper bound. With keys 60, 90 and 120, maxCount of at least 90 and orgFps 70, the
	 * result is 90 in any iteration order; if no rate reaches orgFps, maxCount comes back.
	 */
	public static int getSoftFpsOnPanelFps(int orgFps) {
		int pfps = PemCore.maxCount;
		for (Map.Entry<String, Float> entry : fpsMap.entrySet()) {
			if (entry.getValue() >= orgFps && pfps >= entry.getValue())
				pfps = Integer.valueOf(entry.getKey());
		}
		if (PemCore.isAndroid9)
			VLog.d(TAG, "getSoftFpsOnPanelFps set panel PFPS = " + pfps + ", orgfps = " + orgFps);
		return pfps;
	}
    
	/**
	 * Reads the default display's supported modes, sorts their rates ascending and files each one
	 * under a rounded bucket key in fpsMap; any exception, such as a null appContext, is logged
	 * and can leave the map partly filled.
	 */
	public static void updateSupportedRefreshRates(){
		try {
			WindowManager mWindowManager = (WindowManager)PemCore.appContext.getSystemService("window");
			Display.Mode[] mModes = mWindowManager.getDefaultDisplay().getSupportedModes();
			float[] refreshRates = new float[mModes.length];
			for (int i = 0; i < mModes.length; i++) {
				refreshRates[i] = mModes[i].getRefreshRate();
				if(PemCore.isAndroid9)
				VLog.d(TAG, "getSupportedRefreshRates result[" + i + "]: "+refreshRates[i]);
			}
			Arrays.sort(refreshRates);
			for (float rateValue : refreshRates) {
				// Rates that no bucket matches (below 26, 33 to 47, 52 to 59, or 150 and up) keep
				// this default key "60".
				String key = "60";
				if (rateValue >= 26 && rateValue < 59) {
					// Any rate from 26 up to 59 marks low-fps support, even one whose key stays
					// "60".
					mIsLowFpsSupported = true;
					if (rateValue >= 26 && rateValue < 33){
						key = "30";
					}
					if (rateValue >= 47 && rateValue < 49) {
						key = "48";
					}
					if (rateValue >= 49 && rateValue < 52) {
						key = "50";
					}
				} else if (rateValue >= 59 && rateValue < 64) {
					key = "60";
				} else if (rateValue >= 64 && rateValue < 74) {
					key = "70";
				} else if (rateValue >= 74 && rateValue < 84) {
					key = "80";
				} else if (rateValue >= 84 && rateValue < 94) {
					key = "90";
				} else if (rateValue >= 94 && rateValue < 104) {
					key = "100";
				} else if (rateValue >= 104 && rateValue < 114) {
					key = "110";
				} else if (rateValue >= 114 && rateValue < 124) {
					key = "120";
				} else if (rateValue >= 124 && rateValue < 134) {
					key = "130";
				} else if (rateValue >= 134 && rateValue < 150) {
					key = "144";
				}
				if(PemCore.isAndroid9)
				VLog.d(TAG, "getSupportedRefreshRates mFpsMap key: " + " " + key + ", rateValue: " + rateValue);
				// Sorting first means a later, higher rate in the same bucket overwrites an
				// earlier one, e.g. 59.94 and then 60.0 under "60" leaves 60.0.
				fpsMap.put(key, rateValue);
				// Because rates arrive ascending, the first rate above 55 that is below minCount
				// sets minCount to its bucket: with modes 60, 90 and 120 and minCount above 60, it
				// becomes 60, and the later rates fail this check.
				if (PemCore.minCount>rateValue && rateValue>minPanelFps){
					PemCore.minCount = Integer.valueOf(key);
				}
			}
		} catch (Exception ex) {
			VLog.e(TAG, "getSupportedRefreshRates error:", ex);
		}
	}

	/**
	 * Does nothing until setSceneListener has supplied a handler.
	 */
	public static void sendDelayedMessage(int what, int arg1, int arg2, Object obj, long delayTime) {
		if (mHandler != null)
			mHandler.sendMessageDelayed(mHandler.obtainMessage(what, arg1, arg2, obj), delayTime);
	}

    /**
     * Stores the frame mode in the same app_frame preferences that initPackageFrames reads;
     * apply() writes asynchronously, and any exception is ignored.
     */
    public static void savePackageFrame(String packageName, int fpsMode) {
        try {
            if (pPrefs == null) {
                pPrefs = PemStateManager.getPemSharedPreferences("data/system/pem/", "app_frame");
                if (PemCore.isAndroid9)
                VLog.d(TAG, "try to get shared preferences for savePackageFrame");
            }
            if (pPrefs != null) {
                SharedPreferences.Editor editor = pPrefs.edit();
                if (editor != null) {
                    editor.putInt(packageName, fpsMode);
                    editor.apply();
                }
            }
        } catch (Exception ex) {
        }
    }

    public static int getReportFps() {
        return reportFps;
    }

    /**
     * Sends enable as an int with transaction code 9997 unless it equals the last value sent or
     * sfReportEnabled is 0; reportFps changes only after transact returns, so after a failed call
     * the same value is tried again next time.
     */
    public static void enableSFReportFPS(int enable) {
       if(reportFps == enable || sfReportEnabled == 0){
       	return;
       }
        Parcel data = Parcel.obtain();
        try {
					data.writeInterfaceToken("android.ui.ISurfaceComposer");
					data.writeInt(enable);
					mSurfaceFlinger.transact(9997, data, null, 1);
					reportFps = enable;
					if (PemCore.isAndroid9)
					VLog.d(TAG, "enableSFReportFPS  enable: " + enable);
        } catch (Exception ex) {
        	VLog.e(TAG, "setDFPS error:", ex);
        } finally {
        	data.recycle();
        }
    }

    /**
     * Rounds a measured rate to its bucket, e.g. 62 -> 60 and 140 -> 144; rates below 59 or 150
     * and up come back unchanged.
     */
    public static int toStandardFps(int fps) {
      if (fps >= 59 && fps < 64) {
          return 60;
      } else if (fps >= 64 && fps < 74) {
          return 70;
      } else if (fps >= 74 && fps < 84) {
          return 80;
      } else if (fps >= 84 && fps < 94) {
          return 90;
      } else if (fps >= 94 && fps < 104) {
          return 100;
      } else if (fps >= 104 && fps < 114) {
          return 110;
      } else if (fps >= 114 && fps < 124) {
          return 120;
      } else if (fps >= 124 && fps < 134) {
          return 130;
      } else if (fps < 134 || fps >= 150) {
          return fps;
      } else {
          return 144;
      }
	}

    /**
     * Reads sfFps at call time and sends it as an int with transaction code 60000, so the field
     * must be set before the call.
     */
    public static void enableSFAuto60To30() {
        Parcel data = Parcel.obtain();
        try {
					data.writeInterfaceToken("android.ui.ISurfaceComposer");
					data.writeInt(sfFps);
					mSurfaceFlinger.transact(60000, data, null, 1);
					if (PemCore.isAndroid9)
					VLog.d(TAG, "enableSFAuto60To30 mEnableSFAuto60_30FPS: " +
					 sfFps);
        } catch (Exception ex) {
        VLog.e(TAG, "enableSFAuto60To30 error:", ex);
        } finally {
        	data.recycle();
        }
    }
}
