package com.vivo.analysis;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

import org.json.JSONObject;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Cloud statistics client. The collection server is only reachable from the phone, so records
 * are sent to the stand-in end of this class: they are appended, one JSON line each with their
 * module id, to the file "cloud_data" in the app's files directory.
 */
public final class VivoCloudData {

    private static final String TAG = "VivoCloudData";

    private static VivoCloudData instance;

    private final Context context;

    private VivoCloudData(Context context) {
        this.context = context;
    }

    public static synchronized VivoCloudData getInstance(Context context) {
        if (instance == null) {
            instance = new VivoCloudData(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        }
        return instance;
    }

    /**
     * The last network fix as "latitude,longitude", or "" when there is none.
     */
    public Object getLocation() {
        try {
            LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            Location loc = lm == null ? null : lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if (loc != null) {
                return loc.getLatitude() + "," + loc.getLongitude();
            }
        } catch (SecurityException e) {
            Log.w(TAG, "getLocation " + e);
        }
        return "";
    }

    /**
     * One record: the event id and its data.
     */
    public static String initOneData(String eventId, JSONObject dt) {
        JSONObject record = new JSONObject();
        try {
            record.put("id", eventId);
            record.put("dt", dt);
        } catch (Exception e) {
            Log.e(TAG, "initOneData " + e);
        }
        return record.toString();
    }

    public synchronized void sendData(int moduleId, ArrayList<String> data) {
        if (data == null || data.isEmpty()) {
            return;
        }
        try (FileWriter out = new FileWriter(new File(context.getFilesDir(), "cloud_data"), true)) {
            for (String record : data) {
                out.write(moduleId + " " + record + "\n");
            }
        } catch (IOException e) {
            Log.e(TAG, "sendData " + e);
        }
    }
}
