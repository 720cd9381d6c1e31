/*
 * Dims the screen while a configured activity is in front and restores the normal level otherwise.
 * Events 11 and 32 both hand a State.PackageState to onActivityChanged. onActivityChanged cancels
 * any pending decision and posts a new message to a handler on EcoModeMonitor's looper. After 2000
 * ms the handler applies dimmingPercent if the last activity is in dimmingActivities and the
 * camera is closed, or listener.downBriPer otherwise. setArg fills the lists and the percent from
 * configuration attributes. In this class, brightness is set only from that handler.
 */
package com.vivo.pem.eco;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.vivo.pem.core.State;
import com.vivo.pem.core.PemCore;
import com.vivo.pem.core.PemUtils2;

import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

import vivo.util.VLog;

/**
 * Handles events 11 and 32. After 2 s it dims to dimmingPercent while a listed dimming activity is
 * in front and the camera is inactive; otherwise it restores listener.downBriPer.
 */
public class ActivityBrightnessFeature extends PemItem {
    /**
     * Event ids returned by getSlotIds; onEvent treats both the same way.
     */
    private final int[] eventTypes = new int[]{
            11,
            32
    };

    private final List<String> brightenActivities = new ArrayList<>();
    /**
     * Compared by exact string equality with PackageState.lastActivity; setArg drops duplicates.
     */
    private final List<String> dimmingActivities = new ArrayList<>();
    /**
     * Fraction passed to PemUtils2.setDownBrightness while dimming. It defaults to 0.5 and is
     * replaced by the dimming_down_brightness_percent attribute.
     */
    private float dimmingPercent = 0.5F;
    /**
     * Messages run on EcoModeMonitor's looper, so the delayed brightness writes happen there
     * rather than on the caller's thread.
     */
    private Handler handler = new DimmingHandler(EcoModeMonitor.getLooper());

    @Override
    public void onEnter() {
        if(!running) {
            return;
        }
        if(PemCore.isAndroid9) {
            VLog.i("PEM_EMM", itemName + " enter.");
        }

        // Re-evaluates the current package at once, so entering can dim without waiting for the
        // next activity switch.
        onEvent(11, 0, State.CPKG);
    }

    @Override
    public PemItem start() {
        return this;
    }

    @Override
    public int[] getSlotIds() {
        return eventTypes;
    }

    @Override
    public void onQuit() {
        if(!running) {
            return;
        }
        // Both codes are dropped before queuing the restore, so a dim posted just before quitting
        // cannot fire after it.
        handler.removeMessages(0);
        handler.removeMessages(1);
        handler.sendEmptyMessageDelayed(1, 2000L);
        if(PemCore.isAndroid9) {
            VLog.i("PEM_EMM", itemName + " quit.");
        }
    }

    @Override
    public void parseArgs(XmlPullParser parser, boolean read) throws IllegalArgumentException {

    }

    @Override
    public boolean onEvent(int type, int count, Object obj) {
        if(!running) {
            return false;
        }
        if(PemCore.isAndroid9) {
            VLog.i("PEM_EMM", "event: " + eventName(type) + ", arg = " + count);
        }

        // An activity switch and a camera change can each flip the decision, so both re-run the
        // same check. obj must be a State.PackageState, or the cast throws.
        if(type == 11 || type == 32) {
            onActivityChanged((State.PackageState) obj);
        }
        return true;
    }

    private final class DimmingHandler extends Handler {
        public DimmingHandler(Looper looper) {
            super(looper);
        }

        public void handleMessage(Message message) {
            // what 0 applies the dimming fraction and what 1 restores listener.downBriPer; any
            // other code is ignored.
            switch (message.what) {
                case 0:
                    PemUtils2.setDownBrightness(dimmingPercent);
                    break;
                case 1:
                    PemUtils2.setDownBrightness(listener.downBriPer);
                    break;
                default:
                    break;
            }
        }
    }

    private void onActivityChanged(State.PackageState pkg) {
        if(pkg == null) {
            return;
        }
        if(PemCore.isAndroid9) {
            VLog.i("PEM_EMM", "pkg:[" + pkg.packageName + "], activity:[" + pkg.lastActivity + "], camera:" + pkg.cameraOpen);
        }
        // Clearing both codes first leaves at most one pending decision, so only the last event
        // within 2000 ms counts. For example, a dimming activity followed 1 s later by the camera
        // opening ends in a restore.
        handler.removeMessages(1);
        handler.removeMessages(0);
        // Dimming needs both conditions. An activity not in the list, a null lastActivity or an
        // open camera all lead to the restore message.
        if(dimmingActivities.contains(pkg.lastActivity) && !pkg.cameraOpen){
            handler.sendEmptyMessageDelayed(0, 2000L);
        }else {
            handler.sendEmptyMessageDelayed(1, 2000L);
        }
    }

    @Override
    public void setArg(String attr, String val) throws IllegalArgumentException {
        // An empty attribute or value is ignored without logging.
        if(TextUtils.isEmpty(attr) || TextUtils.isEmpty(val)) {
            return;
        }

        // Exact, case-sensitive match on the attribute name; unknown attributes fall through every
        // branch and change nothing.
        boolean bActivity = "activity_brighten".compareTo(attr) == 0;
        boolean bDimming = "activity_dimming".compareTo(attr) == 0;
        boolean bDimmingPercent= "dimming_down_brightness_percent".compareTo(attr) == 0;
        if(bActivity) {
            if(!brightenActivities.contains(val)) {
                brightenActivities.add(val);
            }
        }
        else if(bDimming) {
            if(!dimmingActivities.contains(val)) {
                dimmingActivities.add(val);
            }
        }
        else if(bDimmingPercent) {
            try {
                // A non-numeric value is only logged and leaves the previous fraction. There is no
                // range check, so any float parses into effect.
                dimmingPercent = Float.valueOf(val);
            } catch (Exception e) {
                VLog.e("PEM_EMM", "ex = ", e);
            }
        }
    }

    /**
     * Log label for an event id; unknown ids give an empty string.
     */
    private static String eventName(int type) {
        String ret = "";
        switch (type) {
            case 11:
                ret = "activity switch";
                break;
            case 32:
                ret = "camera";
                break;
        }
        return ret;
    }
}
