/*
 * Keeps one refresh-rate request per video surface and decides, each time state changes, whether
 * that request should hold a refresh rate. handleData creates or updates a request from
 * surface-change data, and handleEvent re-evaluates requests when audio, input, frame rate,
 * multi-screen, notification or process state changes. Each evaluation goes through
 * applyTargetFps: refreshRequestFps computes the target, then find checks isVideoValid and either
 * acquires a handle through RefreshRateManager or releases it, after which reportSfFps tells
 * PolicyUtils whether any request is executed. videoRequests tracks requests and executedRequests
 * those that went through acquireFps; dispatch must run before events take effect. Delayed work
 * runs on a PolicyHandler bound to SceneMonitor2's looper.
 */
package com.vivo.pem.scene.policy;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;

import com.vivo.pem.core.PemCore;
import com.vivo.pem.core.PemUtils2;
import com.vivo.pem.core.State;
import com.vivo.pem.core.State.AppState;
import com.vivo.pem.core.State.PackageState;
import com.vivo.pem.core.StateBase;
import com.vivo.pem.scene.SceneMonitor2;
import com.vivo.pem.scene.SceneMonitor2.SceneConfig2;
import com.vivo.pem.scene.SceneMonitor2.VideoFpsArgs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

import vivo.util.VLog;

public class VideoFPSPolicy extends Policy {

    /**
     * Single shared instance, created by getInstance.
     */
    private static VideoFPSPolicy instance = null;
    // Display size in pixels, video sizes are compared against a part of it.
    private static long displaySize = 2600640L;
    /**
     * Window-size threshold; isVideoValid rejects a request whose windowSize is below it when
     * control bit 0x01 is set. dispatch and updateDisplaySize recompute it from the real display
     * size.
     */
    private static long compareSize = displaySize / 2;
    private static long largeCompareSize = displaySize * 3 / 4;
    private ContentObserver resolutionObserver;
    /**
     * Delay before the SF report message is sent; reportSfFps removes any pending one first, so
     * several quick calls send only the last value.
     */
    private static int reportDelayMs = 300;
    // Settings key of the screen refresh rate mode.
    private final String refreshRateModeKey = "vivo_screen_refresh_rate_mode";
    public final int noticeCode = 0x07;
    private final int inputCode = 0x08;
    /**
     * Message codes: timeCode runs updateDisplaySize, videoCode passes arg1 to
     * PolicyUtils.enableSFReportFPS, cameraCode runs updateTargetFps.
     */
    private final int timeCode = 0x09;
    private final int videoCode = 0x0A;
    private final int cameraCode = 0x0B;
    /**
     * Passed as the first value of the flag call made to batteryStatsService in
     * removeVideoRequestIfNeed.
     */
    private final int surfaceCode = 0x31;

    private PolicyHandler handler;

    /**
     * One-time setup posted by handle(100); the initialized flag turns any later post into a
     * no-op.
     */
    private final class InitTask implements Runnable {

        @Override
        public void run() {
            if (initialized) {
                return;
            }
            initialized = true;
            PolicyUtils.init();
            if (PemCore.isAndroid9) {
                VLog.v("VideoFPS", "init " + name);
            }
        }
    }

    private boolean initialized = false;
    public VideoFPSPolicy(String name) {
        super(name);
        this.panelFpsForVideo = -1;
        this.surfaceFlingerFps = -1;
        initialized = false;
        // All delayed messages of this policy run on SceneMonitor2's looper through this handler.
        handler = new PolicyHandler(SceneMonitor2.getLooper());
    }

    public final class PolicyHandler extends Handler {

        public PolicyHandler(Looper looper) {
            super(looper, null, true);
        }

        @Override
        public void handleMessage(Message msg) {
            switch(msg.what) {
                case timeCode:
                    updateDisplaySize();
                    break;
                case videoCode:
                    PolicyUtils.enableSFReportFPS(msg.arg1);
                    break;
                case cameraCode:
                    updateTargetFps();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Ceiling for every target fps, and the value to which targets below it are raised in
     * multi-screen or notification-seen state.
     */
    private int defaultFps = 60;
    /**
     * When positive, used directly as compareSize and the display is not measured; set by the
     * compareAbsoluteSize attribute.
     */
    private long absoluteSizeOverride = -1;
    /**
     * compareSize is displaySize divided by this; zero or below makes compareSize the whole
     * display size.
     */
    private int relativeSizeDivisor = 2;

    private boolean supportsVideoFps = RefreshRateManager.isSupported();
    /**
     * Requests are handled only while this is exactly 1; it starts as 1 when PemCore.maxCount is
     * above 60 and RefreshRateManager is supported, and the videosurface attribute can overwrite
     * it.
     */
    private int videoFlag = PemCore.maxCount > 60 && supportsVideoFps ? 0x1 : 0;
    /**
     * Default bit mask copied into requests whose params give no considerConfig. Bits as tested
     * below: 0x01 size check, 0x02 audio check, 0x04 input check, 0x08 use SF rate, 0x10 use video
     * frame rate; 23 is 0x10|0x04|0x02|0x01, and dispatch adds 0x08 when low fps is supported.
     */
    private int controlCode = 23;

    /**
     * True while the entered scene has sceneType 6; with smartFrame it lets SF reporting run even
     * without low-fps support.
     */
    private boolean sceneActive = false;

    /**
     * One request per surface id; handle above 0 means a refresh rate is held, and needUpdate
     * forces isVideoValid to fail during a re-acquire.
     */
    private class FpsRequest{
        long id;
        String pkgName;
        String reqActivity;
        int fps;
        int audioState;
        boolean fromInput;
        int pid;
        boolean dynamicFps;
        int controlCodes;
        long handle;
        boolean needUpdate;
        VideoFpsArgs requestParams;

        long windowSize;
        int reqLevel;

        /**
         * reqLevel starts at 30 and becomes the acquire priority; activity-bound requests get 31
         * in acquireVideoFpsLocked.
         */
        FpsRequest(long id, String pkg, int fps, int pid, VideoFpsArgs params) {
            this.id = id;
            this.pkgName = pkg;
            this.fps = fps;
            this.pid = pid;
            audioState = 0;
            dynamicFps = false;
            controlCodes = controlCode;
            requestParams = params;
            reqActivity = null;
            reqLevel = 30;
            fromInput = false;
        }

        /**
         * Resets fps and controlCodes from requestParams, with -1 or missing params falling back
         * to defaultFps and controlCode. For example reqFps 30 and considerConfig -1 give fps 30
         * and the default mask. windowSize is changed only when reqSize is -1, to displaySize;
         * with null params ws is 0 and windowSize stays as it is.
         */
        void applyRequestParams() {
            int reqFps = -1, cc = -1, ws = 0;
            boolean dFps = false;
            if (requestParams != null) {
                reqFps = requestParams.reqFps;
                cc = requestParams.considerConfig;
                dFps = requestParams.dfps;
                ws = requestParams.reqSize;
            }

            this.fps = reqFps == -1 ? defaultFps : reqFps;
            this.controlCodes = cc == -1 ? controlCode : cc;
            if (ws == -1) {
                this.windowSize = displaySize;
            }
            this.dynamicFps = dFps;
        }

        /**
         * Short form used by toDebugString in input logs.
         */
        public String describe() {
            return "Request{" +
                    "id=" + id +
                    ", fps=" + fps +
                    ", audio=" + audioState +
                    ", ws=" + windowSize +
                    ", cc=" + Integer.toBinaryString(controlCodes) +
                    '}';
        }

        @Override
        public String toString() {
            return "Request{" +
                    "id=" + id +
                    ", pkg='" + pkgName + '\'' +
                    ", rA='" + reqActivity + '\'' +
                    ", fps=" + fps +
                    ", pid=" + pid +
                    ", audio=" + audioState +
                    ", dfps=" + dynamicFps +
                    ", handle=" + handle +
                    ", ws=" + windowSize +
                    ", cc=" + Integer.toBinaryString(controlCodes) +
                    ", needUpdate=" + needUpdate +
                    ", aDR=" + requestParams +
                    '}';
        }
    }

    /**
     * Surface id to request map whose printed form can use either the full or the short request
     * text.
     */
    private class RequestHashMap extends HashMap<Long, FpsRequest> {

        private String toStringInternal(boolean debug) {
            Iterator<Map.Entry<Long, FpsRequest>> it = entrySet().iterator();
            if (!it.hasNext())
                return "{}";

            StringBuilder sb = new StringBuilder();
            sb.append('{');
            for (;;) {
                Map.Entry<Long, FpsRequest> e = it.next();
                Long key = e.getKey();
                FpsRequest value = e.getValue();
                sb.append(key);
                sb.append('=');
                sb.append(debug ? value.describe() : value);
                if (!it.hasNext())
                    return sb.append('}').toString();
                sb.append(',').append(' ');
            }
        }

        @Override
        public String toString() {
            return toStringInternal(false);
        }

        public String toDebugString() {
            return toStringInternal(true);
        }
    }

    /**
     * videoRequests holds tracked requests; executedRequests holds those passed to acquireFps and
     * not yet released.
     */
    private final RequestHashMap videoRequests = new RequestHashMap();
    private final RequestHashMap executedRequests = new RequestHashMap();
    /**
     * Package to last reported video frame rate; -1 is a placeholder that getPkgVideoFps maps to
     * defaultFps.
     */
    private final HashMap<String, Integer> pkgVideoFrames = new HashMap<>();
    /**
     * Package to audio state, kept at 0 or 1 by onAudioStateChanged.
     */
    private final HashMap<String, Integer> pkgAudioStates = new HashMap<>();

    /**
     * Taken from the "30" entry of PolicyUtils.fpsMap in dispatch.
     */
    public int panelFpsForVideo = -1;
    /**
     * Last SF frame rate from event 52; stays -1 until the first report, and updateTargetFps does
     * nothing until it is positive.
     */
    private long surfaceFlingerFps = -1;
    private boolean smartFrame = false;

    /**
     * The first call creates the instance and registers it with SceneMonitor2 as the camera-like
     * policy; later calls only rename it.
     */
    public static Policy getInstance(String name) {
        if (instance == null) {
            instance = new VideoFPSPolicy(name);
            SceneMonitor2.setCameraLikePolicy(instance);
        } else {
            instance.name = name;
        }

        return instance;
    }

    /**
     * Runs from the timeCode message after the resolution setting changes. For a 1080x2400
     * display, displaySize is 2,592,000 and with divisor 2 compareSize is 1,296,000. An exception
     * is logged and leaves the old sizes in place.
     */
    private void updateDisplaySize() {
        try {
            if (absoluteSizeOverride > 0) {
                compareSize = absoluteSizeOverride;
            } else {
                Point point = new Point();
                ((DisplayManager) PemCore.appContext.getSystemService("display"))
                        .getDisplay(0)
                        .getRealSize(point);
                // Multiplying as long keeps the product of width and height from wrapping.
                displaySize = (long) point.x * point.y;
                if (relativeSizeDivisor > 0) {
                    compareSize = displaySize / relativeSizeDivisor;
                    largeCompareSize = displaySize * 3 / 4;
                } else {
                    compareSize = displaySize;
                    largeCompareSize = compareSize;
                }

                if (PemCore.isAndroid9) {
                    VLog.v("VideoFPS", "display size = " + displaySize + ", width: " + point.x + ",height: " + point.y);
                }
            }
        } catch (Exception e) {
            VLog.e("VideoFPS", "get the display size err: ", e);
        }
    }

    /**
     * Re-evaluates executed requests after the SF rate changes, but only when a report rate and an
     * SF rate are both positive and low fps is supported or smartFrame is on in an active scene.
     */
    private void updateTargetFps() {
        if (PolicyUtils.getReportFps() > 0 && surfaceFlingerFps > 0) {
            if (!PolicyUtils.isLowFpsSupported() && !(smartFrame && sceneActive)) {
                return;
            }

            if (StateBase.INPUTING) {
                if (PemCore.isAndroid9) {
                    VLog.d("VideoFPS", "inputting and delay updateTargetFps");
                }
                // While input is in progress the work is retried after 3 seconds; removing the
                // pending message keeps a single retry queued.
                handler.removeMessages(cameraCode);
                handler.sendEmptyMessageDelayed(cameraCode, 3000);
            } else {
                if (PemCore.isAndroid9) {
                    VLog.d("VideoFPS", "updateTargetFps, SF:" + surfaceFlingerFps);
                }
                // Iterates a copy because applyTargetFps puts into and removes from
                // executedRequests.
                HashMap<Long, FpsRequest> map = new HashMap<>(executedRequests);
                FpsRequest request;
                for (Iterator<FpsRequest> it = map.values().iterator(); it.hasNext();) {
                    request = it.next();
                    applyTargetFps(request);
                }
            }
        }
    }

    /**
     * Sends a report only on a transition: requests executed while the report value is 0 sends 1,
     * none executed while it is 1 sends 0; otherwise the pending report is only cancelled.
     */
    private void reportSfFps() {
        if (!PolicyUtils.isLowFpsSupported() && !(smartFrame && sceneActive)) {
            return;
        }

        boolean state = executedRequests.size() > 0;
        // 1: requests are executed, 0: no request is executed, -1: nothing to report.
        int fps = -1;
        if (state && PolicyUtils.getReportFps() == 0) {
            fps = 1;
        } else if (!state && PolicyUtils.getReportFps() == 1) {
            fps = 0;
        }
        if (PemCore.isAndroid9) {
            VLog.d("VideoFPS", "whenSupportLowFpsToReportSFrate, mExecutedRequest:" +
                    executedRequests.toString() + ", notify:" + fps);
        }
        if (handler != null) {
            handler.removeMessages(videoCode);
            if (fps != -1) {
                handler.sendMessageDelayed(handler.obtainMessage(videoCode, fps, 0), reportDelayMs);
            }
        }
    }

    /**
     * fromInput requests keep their fps. Otherwise, with bit 0x08 the SF rate floored at 30 is the
     * candidate, and with bit 0x10 the video rate wins when no SF rate is used or the two differ
     * by at most 2; for example SF 48 and video 50 give 50, SF 48 and video 60 keep 48.
     */
    private int refreshRequestFps(FpsRequest request) {
        if (request.fromInput) {
            return request.fps;
        }

        int lastFps = request.fps;
        int videoFps = -1;

        if ((request.controlCodes & 0x10) > 0) {
            videoFps = getPkgVideoFps(request.pkgName);
        }

        int softPanelFps = -1;
        if ((request.controlCodes & 0x08) > 0) {
            long spf = surfaceFlingerFps;
            softPanelFps = (spf >= 30 ? (int)spf : 30);
        }

        int fps = lastFps;
        if (softPanelFps > 0) {
            fps = softPanelFps;
        }

        if (videoFps > 0 && (softPanelFps <= 0 || Math.abs(softPanelFps - videoFps) <= 2)) {
            // Trust the video frame rate when there is no SF rate or both are close.
            fps = videoFps;
        }

        // query config
        if (fps > 0 && !request.dynamicFps) {
            fps = PolicyUtils.getSoftFpsOnPanelFps(fps);
        }

        // For example a target of 30 while MULTI_SCREEN is set becomes defaultFps, and a target
        // above defaultFps is cut down to it.
        if ( fps > defaultFps || ((fps < defaultFps) && (State.MULTI_SCREEN || State.NOTIFICATION_SEEN)) ) {
            fps = defaultFps;
        }
        if (PemCore.isAndroid9) {
            VLog.d("VideoFPS", "refreshRequestFps, request:" + request.id
                    + ", before:" + lastFps + ", after:" + fps
                    + ", CC:" + Integer.toBinaryString(request.controlCodes)
                    + ", SF:" + softPanelFps + ", VF:" + videoFps);
        }
        return fps;
    }

    @Override
    public boolean accept(Object receiver) {
        // Clears enabled, after which handleEvent and handleData ignore events, and stops watching
        // the resolution setting.
        if (!enabled) {
            return true;
        }

        enabled = false;
        if (resolutionObserver != null) {
            PemCore.appContext.getContentResolver().unregisterContentObserver(resolutionObserver);
            resolutionObserver = null;
        }
        if (PemCore.isAndroid9) {
            VLog.v("VideoFPS", "stop " + this.name);
        }

        return true;
    }

    @Override
    public boolean handleEvent(int event, int argument, Object extra) {
        // Events are ignored with false unless the policy is started and videoFlag is 1; any other
        // event, handled or not, returns true.
        if (!enabled || videoFlag != 0x01) {
            return false;
        }

        switch (event) {
            case 55: // E_VIDEO_FRAME_CHANGED
                String pkg = (String)extra;
                if (PemCore.isAndroid9) {
                    VLog.d("VideoFPS", "E_VIDEO_FRAME_CHANGED frame:" + argument + ", pkg:" + pkg);
                }

                // A zero frame rate drops the package's entry, so bit 0x10 stops contributing for
                // it.
                if (argument == 0) {
                    pkgVideoFrames.remove(pkg);
                } else {
                    pkgVideoFrames.put(pkg, argument);
                }
                applyAll(executedRequests);
                break;
            case 16: // E_FG_AUDIO
                PackageState pkgState;
                AppState appState = (AppState)extra;
                if (PemCore.isAndroid9) {
                    VLog.d("VideoFPS", "E_FG_AUDIO uid : " + appState.uid + ", pkgName : "
                            + appState.packageName + ", state = " + appState.stateFlags[1]);
                }
                // stateFlags[1] carries the audio state byte, and positive means playing. The same
                // state is applied to the packages in audioPkgs.
                onAudioStateChanged(appState.packageName, appState.stateFlags[1]);
                // Packages linked to this one for audio get the same state change.
                pkgState = PemUtils2.findAppState(appState.packageName);
                if (pkgState != null && pkgState.processRecordState.sceneState.audioLinkPkgs != null &&
                        pkgState.processRecordState.sceneState.audioLinkPkgs.size() > 0) {
                    Iterator<String> iterator = pkgState.processRecordState.sceneState.audioLinkPkgs.iterator();
                    while (iterator.hasNext()) {
                        onAudioStateChanged(iterator.next(), appState.stateFlags[1]);
                    }
                }
                break;
            case 8: // E_INPUT
                if (PemCore.isAndroid9) {
                    VLog.d("VideoFPS", "E_INPUT, VR:" + videoRequests.toDebugString() + "\n" + "ER:" + executedRequests.toDebugString());
                }
                // Input start re-checks executed requests so those with bit 0x04 release.
                applyAll(executedRequests);
                break;
            case 9: // E_INPUT_TIME_PASS
                if (PemCore.isAndroid9) {
                    VLog.d("VideoFPS", "E_INPUT_TIME_PASS");
                }
                // When input time passes every tracked request is re-checked, so released ones can
                // acquire again.
                applyAll(videoRequests);
                break;
            case 51: // process of the video requests is gone
                removeVideoRequestIfNeed(argument);
                break;
            case 52: // SF frame rate changed
                surfaceFlingerFps = argument;
                updateTargetFps();
                break;
            case 28: // E_MULTI_SCREEN
                if (PemCore.isAndroid9) {
                    VLog.d("VideoFPS", "E_MULTI_SCREEN, state:" + argument);
                }
                // Entering multi-screen re-checks executed requests, which may now be raised or
                // released; leaving it re-checks all tracked ones so they can acquire again.
                if (argument == 1) {
                    applyAll(executedRequests);
                } else {
                    applyAll(videoRequests);
                }
                break;
            case 56: // E_NOTIFICATION_SEEN
                if (PemCore.isAndroid9) {
                    VLog.d("VideoFPS", "E_NOTIFICATION_SEEN, seen:" + (argument == 1));
                }
                if (argument == 1) {
                    applyAll(executedRequests);
                } else {
                    applyAll(videoRequests);
                }
                break;
            // Uses the fixed surface id 99999 with fromInput true, so refreshRequestFps keeps
            // defaultFps. On open the mask is controlCode with bit 0x04 toggled, which for the
            // default 23 clears it so input does not release the request; argument 1 passes
            // compareSize as window size, anything else passes -1.
            case 59: { // E_COMPOSED_FLOAT_WIN_WITH_CAMERA_CHANGED
                Bundle b = (Bundle) extra;
                int pid1 = b.getInt("pid");
                String name = b.getString("pkgName");
                boolean state = (argument > 0);
                if (PemCore.isAndroid9) {
                    VLog.d("VideoFPS", "E_COMPOSED_FLOAT_WIN_WITH_CAMERA_CHANGED: open:" + state + ", pkgName = " + name);
                }
                VideoFpsArgs params = null;
                if (state) {
                    params = new VideoFpsArgs();
                    params.considerConfig = controlCode ^ 4;
                }
                acquireVideoFpsLocked(99999, name, pid1,
                        defaultFps, argument==1 ? compareSize : -1, params, null, true);
                break;
            }
            case 0: { // scene entered
                PackageState packageState = (PackageState) extra;
                sceneActive = packageState.processRecordState.sceneState.sceneType == 6;
                break;
            }
        }
        return true;
    }

    /**
     * Returns -1 when the package has no entry; the -1 placeholder becomes defaultFps, and rates
     * below 30 are raised to 30, so 24 gives 30.
     */
    private int getPkgVideoFps(String pkgName) {
        Integer videoFrame = pkgVideoFrames.get(pkgName);
        if (null != videoFrame) {
            if (videoFrame == -1) {
                videoFrame = defaultFps;
            }
            videoFrame = videoFrame < 30 ? 30 : videoFrame;
        } else {
            videoFrame = -1;
        }

        return videoFrame;
    }

    /**
     * Checks run in order and the first failure makes the request invalid, which makes find
     * release it. For example with mask 23 a request whose audioState is 0 fails the audio check.
     */
    private boolean isVideoValid(FpsRequest request) {
        long surfaceId = request.id;
        if (request.needUpdate) {
            if (PemCore.isAndroid9) {
                VLog.d("VideoFPS", "isVideoValid update request for targetfps change");
            }
            return false;
        }

        if (!(request.audioState > 0) && ((request.controlCodes & 0x02) > 0)) {
            if (PemCore.isAndroid9) {
                VLog.d("VideoFPS", "isVideoValid no audio to acquireVideoFps for surface " + surfaceId);
            }
            return false;
        }

        if (request.windowSize < compareSize && ((request.controlCodes & 0x01) > 0)) {
            if (PemCore.isAndroid9) {
                VLog.d("VideoFPS", "isVideoValid not enough size to acquireVideoFps for surface " + surfaceId);
            }
            return false;
        }

        if (StateBase.INPUTING && ((request.controlCodes & 0x04) > 0)) {
            if (PemCore.isAndroid9) {
                VLog.d("VideoFPS", "isVideoValid is inputting and not to acquire " + surfaceId);
            }
            return false;
        }

        if ((request.controlCodes & 0x10) > 0) {
            int videoFps = getPkgVideoFps(request.pkgName);
            // compare with video frame
            if (videoFps > 0 && request.fps < videoFps - 2) {
                if (PemCore.isAndroid9) {
                    VLog.d("VideoFPS", "isVideoValid videoframe not match, surface " + surfaceId + ", frame:" + videoFps);
                }
                return false;
            }
        }

        String activity = request.reqActivity;
        // A request bound to an activity is valid only while that activity is the current one.
        if (activity != null && !activity.equals(StateBase.C_ACTIVITY)) {
            if (PemCore.isAndroid9) {
                VLog.d("VideoFPS", "isVideoValid not same reqActivity for surface " + surfaceId);
            }
            return false;
        }

        if (request.fps < defaultFps && (State.MULTI_SCREEN || State.NOTIFICATION_SEEN)) {
            if (PemCore.isAndroid9) {
                VLog.d("VideoFPS", "isVideoValid specific state, MS:" + State.MULTI_SCREEN + ", NS:" + State.NOTIFICATION_SEEN);
            }
            return false;
        }

        return true;
    }

    /**
     * Returns true only when RefreshRateManager gives a positive handle, but stores the handle and
     * puts the request in both maps in either case.
     */
    private boolean acquireFps(FpsRequest request) {
        String pkg = request.pkgName;
        long surfaceId = request.id;
        int pid = request.pid;

        int fps = request.fps;
        boolean dFps = request.dynamicFps;

        // The flag value depends only on whether fps reaches defaultFps.
        int flags = fps >= defaultFps ? 8 : 1032;
        // The camera float-window request at id 99999 gets priority 50; others use reqLevel.
        int priority = surfaceId == 99999 ? 50 : request.reqLevel;
        long handle = RefreshRateManager.acquireRefreshRate(
                "AppRequest", "video:" + surfaceId + "|" + pkg,
                fps, priority, 0, pid, flags, dFps, 0);

        if (PemCore.isAndroid9) {
            VLog.d("VideoFPS", "acquireFps surfaceId : " + surfaceId + ", pkgName : "
                    + pkg + ", handle = " + handle + ", fps: " + fps);
        }

        boolean acquired = handle > 0;
        request.handle = handle; // Update release handle.
        videoRequests.put(request.id, request);
        executedRequests.put(request.id, request);
        return acquired;
    }

    /**
     * Releases a held handle, drops the request from executedRequests and resets fps and
     * controlCodes from its params. When params carry reqSize -1, applyRequestParams resets
     * windowSize to displaySize, so the request stays tracked.
     */
    private void releaseFps(FpsRequest request) {
        if (request == null) {
            return;
        }

        long surfaceId = request.id;

        if (PemCore.isAndroid9) {
            VLog.d("VideoFPS", "releaseFps : " + request);
        }

        if (request.handle > 0) {
            RefreshRateManager.releaseRefreshRate(request.handle);
            request.handle = -1;
            videoRequests.put(request.id, request);
        }
        executedRequests.remove(surfaceId);

        request.applyRequestParams();

        // A window size of -1 marks a request whose process is gone or whose float window closed,
        // and it is no longer tracked.
        if (request.windowSize == -1) {
            videoRequests.remove(surfaceId);
        }
    }

    /**
     * Acquires when valid and not held, releases when invalid, and leaves a valid held request
     * alone; true means a new handle was acquired.
     */
    private boolean find(FpsRequest request) {
        boolean valid = isVideoValid(request);
        boolean applied = false;
        if (request.handle <= 0 && valid) {
            applied = acquireFps(request);
        } else  if (!valid) {
            releaseFps(request);
        }
        return applied;
    }

    /**
     * Each resolution setting change restarts a 3-second delay, so a burst of changes triggers one
     * display size refresh.
     */
    private class ResolutionObserver extends ContentObserver {

        public ResolutionObserver(Handler handler) {
            super(handler);
        }
        @Override
        public void onChange(boolean selfChange) {
            if (handler != null) {
                handler.removeMessages(timeCode);
                handler.sendEmptyMessageDelayed(timeCode, 3000);
            }
        }
    }

    @Override
    public boolean dispatch(int event, Object extra) {
        if (enabled) {
            return true;
        }

        enabled = true;
        if (!PolicyUtils.fpsMap.isEmpty() && PolicyUtils.fpsMap.containsKey("30")) {
            // A "30" entry in fpsMap also turns on SF fps reporting.
            panelFpsForVideo = PolicyUtils.fpsMap.get("30").intValue();
            PolicyUtils.sfReportEnabled = 1;
        }

        if (PolicyUtils.isLowFpsSupported()) {
            controlCode |= 0x08;
        }

        if (absoluteSizeOverride > 0) {
            compareSize = absoluteSizeOverride;
        } else {

            Point point = new Point();
            ((DisplayManager) PemCore.appContext.getSystemService("display"))
                    .getDisplay(0).getRealSize(point);
            int x = point.x, y = point.y;
            displaySize = x * y;
            if (relativeSizeDivisor > 0) {
                compareSize = displaySize / relativeSizeDivisor;
                largeCompareSize = displaySize * 3 / 4;
            } else {
                compareSize = largeCompareSize = displaySize;
            }
            if (PemCore.isAndroid9) {
                VLog.i("VideoFPS", "x = " + x + ",y = " + y + ", DISPALY_SIZE = " +  displaySize);
            }
        }

        if (PemCore.isAndroid9) {
            VLog.i("VideoFPS", "compareSize = " + compareSize);
        }

        if (PemCore.isAndroid9) {
            VLog.i("VideoFPS", "video flag = " + videoFlag);
        }
        // Unregistered again by accept.
        resolutionObserver = new ResolutionObserver(handler);
        PemCore.appContext.getContentResolver().registerContentObserver(Settings.System.getUriFor("vivo_screen_resolution"), false, resolutionObserver);
        if (PemCore.isAndroid9) {
            VLog.v("VideoFPS", "start " + this.name + ", curMode= " + PemCore.mode + ", mPanelFpsForVideo: "+ this.panelFpsForVideo);
        }

        return true;
    }

    /**
     * Only event 40 is used; argument is the surface's window size. A request is made only when
     * the package's scene config has maxPfps at or below 0, the current activity is not in
     * maxPfpsActivities and the package source order is not 1000.
     */
    public void handleData(int event, long argument, Object extra) {
        if (enabled && videoFlag == 0x01 && event == 40) {
            Bundle bundle = (Bundle)extra;
            String pkgName = bundle.getString("pkgName");
            long surfaceId = bundle.getLong("surfaceId");
            int pid = bundle.getInt("pid");
            if (PemCore.isAndroid9) {
                VLog.d("VideoFPS", "E_VIDEO_SURFACE_CHANGED: arg: " + argument + ", pkg name: " + pkgName + ", DS = " + displaySize + ", CS = " + compareSize + ", pid = " + pid + ", id = " + surfaceId);
            }

            if (pid >= 0) {
                String className = null;
                PackageState packageState = PemUtils2.findAppState(pkgName);
                SceneConfig2 config2 = null;
                // The assignment inside the condition keeps the scene config for the branches
                // below.
                if (packageState != null && (config2 = packageState.processRecordState.sceneState).maxPfps <= 0) {
                    List<String> activities = config2.maxPfpsActivities;
                    if (activities != null && activities.contains(StateBase.C_ACTIVITY)) {
                        VLog.d("VideoFPS", "contains maxVideo activity:" + StateBase.C_ACTIVITY);
                    } else if (packageState.source != null && packageState.source.order == 1000) {
                        VLog.d("VideoFPS", "E_VIDEO_SURFACE_CHANGED game");
                    } else {
                        VideoFpsArgs params = packageState.processRecordState.sceneState.videoFpsArgs;
                        Map<String, VideoFpsArgs> argsList = packageState.processRecordState.sceneState.videoFpsMap;

                        // Args for the current activity replace the package args and bind the
                        // request to that activity.
                        if (argsList != null && StateBase.C_ACTIVITY != null && argsList.containsKey(StateBase.C_ACTIVITY)) {
                            params = packageState.processRecordState.sceneState.videoFpsMap.get(StateBase.C_ACTIVITY);
                            className = StateBase.C_ACTIVITY;
                        }

                        acquireVideoFps(surfaceId, pkgName, pid, defaultFps, argument, params, className);
                    }
                } else {
                    VLog.d("VideoFPS", "maxforVideo, pkg:" + (packageState == null ? "null" : pkgName));
                }
            }
        }
    }

    @Override
    public Object handle(int cmd, Object extra) {
        if (cmd != 100) {
            return null;
        }
        handler.post(new InitTask());
        return null;
    }

    @Override
    public void parseArgs(XmlPullParser parser, boolean append) throws IllegalArgumentException {

    }

    @Override
    public void setAttribute(String key, String value) throws IllegalArgumentException {
        if (key.equals("videosurface")) {
            if (RefreshRateManager.isSupported()) {
                videoFlag = Integer.parseInt(value);
            }
        } else if (key.equals("compareAbsoluteSize")) {
            absoluteSizeOverride = Long.parseLong(value);
        } else if (key.equals("compareRelativeSize")) {
            relativeSizeDivisor = Integer.parseInt(value);
        } else if (key.equals("sf_report_fps")) {
            PolicyUtils.sfReportEnabled = Integer.parseInt(value);
        } else if (key.equals("default_refresh_rate_mode")) {
            int mode = Integer.parseInt(value);
            if (mode > 0) {
                ContentResolver resolver = PemCore.appContext.getContentResolver();
                // Writes the mode only when the global setting has no value yet, so an existing
                // user choice is kept.
                if (Settings.Global.getInt(resolver, refreshRateModeKey, -1) == -1) {
                    Settings.Global.putInt(resolver, refreshRateModeKey, mode);
                }
            }
        } else if (key.equals("smart_frame")) {
            smartFrame = Integer.parseInt(value) == 1;
        }
    }

    /**
     * The stored state moves up or down by one per event and is clamped to 0..1; stored 1 with a
     * stop gives 0, stored 0 with a stop gives -1, clamped to 0. The first event for a package
     * sets 1 if playing, else 0.
     */
    private void onAudioStateChanged(String pkg, byte stateByte) {
        int curAudioState;
        Integer integer = pkgAudioStates.get(pkg);
        if (integer == null) {
            curAudioState = stateByte > 0 ? 1 : 0;
        } else {
            curAudioState = stateByte > 0 ? integer + 1 : integer - 1;
        }
        // Keep the state within 0..1.
        if (curAudioState < 0) {
            curAudioState = 0;
        }
        if (curAudioState > 1) {
            curAudioState = 1;
        }
        pkgAudioStates.put(pkg, curAudioState);

        // Matching requests are collected first because applyTargetFps can remove entries from
        // videoRequests.
        List<FpsRequest> requests = new ArrayList<>();
        FpsRequest request;
        for (Iterator<FpsRequest> it = videoRequests.values().iterator(); it.hasNext();) {
            request = it.next();
            if (request != null && pkg.equals(request.pkgName)) {
                requests.add(request);
            }
        }
        Iterator<FpsRequest> iterator = requests.iterator();
        int lastAudioState;
        while (iterator.hasNext()) {
            request = iterator.next();
            if (request != null) {
                lastAudioState = request.audioState;
                request.audioState = curAudioState;
                if (PemCore.isAndroid9) {
                    VLog.d("VideoFPS", "resetAudioState lastAudioState=" + lastAudioState +
                            ", curAudioState=" + request.audioState +
                            ", ws=" + request.windowSize + ", id=" + request.id);
                }

                applyTargetFps(request);
            }
        }
    }

    /**
     * Iterates a copy since applyTargetFps changes the maps being walked.
     */
    private void applyAll(HashMap<Long, FpsRequest> requests) {
        if (requests.size() == 0) {
            return;
        }
        HashMap<Long, FpsRequest> map = new HashMap<>(requests);
        FpsRequest request;
        for (Iterator<FpsRequest> it = map.values().iterator(); it.hasNext();) {
            request = it.next();
            applyTargetFps(request);
        }
    }

    private void acquireVideoFps(long surfaceId, String pkgName, int pid, int fps, long windowSize, VideoFpsArgs params, String activity) {
        acquireVideoFpsLocked(surfaceId, pkgName, pid, fps, windowSize, params, activity, false);
    }

    /**
     * An unknown surface with a window size of 0 or less is ignored. A new surface, or a window
     * size of -1, resets the package's video rate to the -1 placeholder.
     */
    private void acquireVideoFpsLocked(long surfaceId, String pkgName, int pid, int fps,
                                       long windowSize, VideoFpsArgs params, String activity,
                                       boolean fromInput) {
        FpsRequest request = videoRequests.get(surfaceId);
        if (PemCore.isAndroid9) {
            VLog.d("VideoFPS", "acquireVideoFpsLocked request : " + request + ", " + params + ", ws:" + windowSize);
        }

        if (request == null && windowSize <= 0) {
            return;
        }
        if (request == null || windowSize == -1) {
            pkgVideoFrames.put(pkgName, -1);
        }

        if (request == null) {
            request = new FpsRequest(surfaceId, pkgName, fps, pid, params);
            if (activity != null) {
                request.reqActivity = activity;
                request.reqLevel = 31;
            }
            request.applyRequestParams();
        }

        // A known audio state for the package replaces the request's own value.
        Integer audioState = pkgAudioStates.get(pkgName);
        if (audioState != null) {
            request.audioState = audioState;
        }
        request.windowSize = windowSize;
        request.fromInput = fromInput;
        videoRequests.put(surfaceId, request);
        applyTargetFps(request);
    }

    /**
     * A target of 0 or less stops here with false. When a held request's target changes,
     * needUpdate makes the first find release the handle, and the second find acquires again at
     * the new fps.
     */
    private boolean applyTargetFps(FpsRequest request) {
        boolean applied;
        int targetFps = refreshRequestFps(request);
        if (targetFps <= 0) {
            if (PemCore.isAndroid9) {
                VLog.d("VideoFPS", "invalid target fps");
            }
            return false;
        }

        boolean active = request.handle > 0;
        if (request.fps != targetFps && active) {
            // Release the current handle so the request is acquired again with the new fps.
            request.needUpdate = true;
            find(request);
            request.needUpdate = false;
        }
        request.fps = targetFps;
        applied = find(request);
        reportSfFps();

        return applied;
    }

    /**
     * Each request of the pid gets window size -1 and is re-evaluated; with bit 0x01 set the size
     * check then fails, so find releases it and releaseFps may drop it.
     */
    public void removeVideoRequestIfNeed(int pid) {
        if (videoFlag != 0x01 || pid < 0) {
            return;
        }
        FpsRequest request;
        List<FpsRequest> reqs = new ArrayList<>();
        for (Iterator<Map.Entry<Long, FpsRequest>> it = videoRequests.entrySet().iterator(); it.hasNext();) {
            request = it.next().getValue();
            if (pid == request.pid) {
                reqs.add(request);
            }
        }
        for (Iterator<FpsRequest> it = reqs.iterator(); it.hasNext();) {
            request = it.next();
            if (PemCore.isAndroid9) {
                VLog.d("VideoFPS", "removeVideoRequestIfNeed pid = " + pid );
            }
            request.windowSize = -1;
            long surfaceId = request.id;
            applyTargetFps(request);

            try {
                // Notifies batteryStatsService by reflection with surfaceCode, 0 and the surface
                // id; a failure is logged and the loop goes on.
                Object result = PemCore.invokeMethod(PemCore.batteryStatsService, PemCore.setPemFlagMethod,
                        new Object[]{surfaceCode, 0, surfaceId});
                if (result != null && PemCore.isAndroid9) {
                    VLog.v("VideoFPS", "PFPS notePemLong surfaceId = " + surfaceId + ", result = " + ((int) result));
                }
            } catch (Exception e) {
                VLog.e("VideoFPS", "PFPS notePemLong surfaceId = " + surfaceId + ", error:", e);
            }
        }
    }
}
