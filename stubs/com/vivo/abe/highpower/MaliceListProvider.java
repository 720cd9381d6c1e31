/*
 * Stand-in for the phone's high-power (malice) app list provider (authority
 * com.vivo.abe.highpower.provider, path malicelist), kept by the vendor service that sends the
 * com.vivo.abe.malice.update.* broadcasts; it is not part of this app. A plain table of the rows
 * it is given: a query answers the asked columns (null where a row has none) of the rows whose id
 * its selection names ("id=7 or id=9"), or of every row when there is no selection.
 */
package com.vivo.abe.highpower;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MaliceListProvider extends ContentProvider {
    public final List<ContentValues> rows = new ArrayList<>();

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        List<String> ids = selection == null ? null : Arrays.asList(selection.replace("id=", "").split(" or "));
        MatrixCursor cursor = new MatrixCursor(projection);
        for (ContentValues row : rows) {
            if (ids == null || ids.contains(row.getAsString("id"))) {
                Object[] values = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    values[i] = row.get(projection[i]);
                }
                cursor.addRow(values);
            }
        }
        return cursor;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
