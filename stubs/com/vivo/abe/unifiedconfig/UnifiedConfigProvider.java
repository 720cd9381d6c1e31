/*
 * Stand-in for the phone's unified-config provider (authority com.vivo.abe.unifiedconfig.provider,
 * path configs), the vendor service's store of downloaded config files, which is not part of this
 * app. A plain table of the rows it is given (columns id, identifier, fileversion, filecontent):
 * a query answers every row.
 */
package com.vivo.abe.unifiedconfig;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public class UnifiedConfigProvider extends ContentProvider {
    private static final String[] COLUMNS = {"id", "identifier", "fileversion", "filecontent"};
    public final List<ContentValues> rows = new ArrayList<>();

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        MatrixCursor cursor = new MatrixCursor(COLUMNS);
        for (ContentValues row : rows) {
            Object[] values = new Object[COLUMNS.length];
            for (int i = 0; i < COLUMNS.length; i++) {
                values[i] = row.get(COLUMNS[i]);
            }
            cursor.addRow(values);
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
