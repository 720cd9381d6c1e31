/*
 * Answers content queries with package-name lists computed fresh from the shared StateBase.AS app
 * map on every call. query first checks its own process uid and user, then routes through a
 * UriMatcher filled in onCreate to one of three builders. Each builder walks app states that are
 * not visible, then their package states that have no parent and a source config, and selects
 * packages by that config's order, level or ids. Results go into an in-memory MatrixCursor, so
 * nothing is cached between queries. debugLogEnabled is set from PemReceiver and only gates
 * logging.
 */
package com.vivo.pem.core.hide.io;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Process;
import android.os.UserHandle;

import com.vivo.pem.core.StateBase;
import com.vivo.pem.core.StateBase.AppState;
import com.vivo.pem.core.StateBase.PackageState;
import com.vivo.pem.core.State;
import com.vivo.pem.core.category.ConfigProvider.ConfigItem;
import com.vivo.pem.scene.SceneMonitor2.IntHolder;
import com.vivo.pem.scene.SceneMonitor2.SceneConfig;

import java.util.ArrayList;
import java.util.Iterator;

import vivo.util.VLog;

/**
 * Read-only provider that builds package lists from StateBase.AS on each query. Insert, update and
 * delete do nothing and return null or 0.
 */
public class PemProvider extends ContentProvider {

    /**
     * Shared by all instances; created in the static block with -1 as the no-match code, which
     * query's default branch turns into an IllegalArgumentException.
     */
    private static final UriMatcher uriMatcher;
    /**
     * Written by PemReceiver when the bbklog broadcast arrives; here it only switches debug
     * logging on or off.
     */
    public static boolean debugLogEnabled = false;

    /**
     * Static and public, so it can be called without a provider instance. A package is listed when
     * its app state is not visible, it has no parent, and its source config has order 1000. Names
     * are added in map iteration order, and duplicates across apps are not removed. The result is
     * an empty list when nothing matches.
     */
    public static ArrayList<String> getGameList() {
        ArrayList<String> gameList = new ArrayList<>();
        for (AppState appState : StateBase.AS.values()) {
            if (appState != null) {
                if (!appState.isVisible) {
                    for (PackageState pkgState : appState.serviceMap.values()) {
                        if (pkgState != null && pkgState.parent == null) {
                            ConfigItem configItem = pkgState.source;
                            if (configItem != null && configItem.order == 1000) {
                                gameList.add(pkgState.packageName);
                                if (debugLogEnabled) {
                                    VLog.d("PemProvider", "getGameList add " + pkgState.packageName);
                                }
                            }
                        }
                    }
                }
            }
        }
        if (debugLogEnabled) {
            VLog.d("PemProvider", "getGameList size = " + gameList.size());
        }
        return gameList;
    }

    private Cursor queryInstalledGameList() {
        MatrixCursor cursor = new MatrixCursor(new String[]{"package"});
        // Reuses getGameList, so this URI returns the same names as the static list, one row per
        // name in a single package column.
        ArrayList<String> gameList = getGameList();
        if (debugLogEnabled) {
            VLog.d("PemProvider", "queryInstalledGameList, gameList:" + gameList.toString());
        }
        Iterator<String> it = gameList.iterator();
        while (it.hasNext()) {
            cursor.addRow(new Object[]{it.next()});
        }
        return cursor;
    }

    private Cursor queryInstalledGameVideosList() {
        // The attribute column is 0 in every row added below.
        MatrixCursor cursor = new MatrixCursor(new String[]{"package", "audiotype", "attribute"});
        if (debugLogEnabled) {
            VLog.d("PemProvider", "queryInstalledGameVideosList begin");
        }
        for (AppState appState : StateBase.AS.values()) {
            if (appState != null) {
                if (!appState.isVisible) {
                    for (PackageState packageEntry : appState.serviceMap.values()) {
                        // Assumes every serviceMap value is a State.PackageState; any other
                        // PackageState type throws ClassCastException here.
                        State.PackageState pkgState = (State.PackageState) packageEntry;
                        // Unlike getGameList, a package here needs a non-null source before any
                        // branch is tried, and each package yields at most one row.
                        if (pkgState != null && pkgState.parent == null && pkgState.source != null) {
                            // audiotype: the scene's own value if set, else 2 for games, 1 for video apps
                            IntHolder holder = pkgState.processRecordState.sceneState.audioType;
                            // The first matching branch wins, so a set scene value overrides order
                            // 1000. SceneConfig.DEFAULT_SCENE is treated like null.
                            if (holder != null && holder != SceneConfig.DEFAULT_SCENE) {
                                // For example, a package whose scene value is 5 gets audiotype 5
                                // even if its source order is 1000.
                                cursor.addRow(new Object[]{pkgState.packageName, Integer.valueOf(holder.value), Integer.valueOf(0)});
                            } else if (pkgState.source.order == 1000) {
                                cursor.addRow(new Object[]{pkgState.packageName, Integer.valueOf(2), Integer.valueOf(0)});
                            } else if (pkgState.source.level == 100) {
                                // Level 100 alone is not enough: the package is listed only if ids
                                // contains 13 or 190, and otherwise it gets no row at all.
                                boolean isVideoType = false;
                                if (pkgState.source.ids != null) {
                                    // Scans ids from the last element down and stops at the first
                                    // hit; null or empty ids leave isVideoType false.
                                    for (int i = pkgState.source.ids.length; i > 0; i--) {
                                        if (13 == pkgState.source.ids[i - 1] || 190 == pkgState.source.ids[i - 1]) {
                                            isVideoType = true;
                                            break;
                                        }
                                    }
                                }
                                if (isVideoType) {
                                    cursor.addRow(new Object[]{pkgState.packageName, Integer.valueOf(1), Integer.valueOf(0)});
                                }
                            }
                        }
                    }
                }
            }
        }
        if (debugLogEnabled) {
            VLog.d("PemProvider", "queryInstalledGameVideosList end count = " + cursor.getCount());
        }
        return cursor;
    }

    /**
     * Lists a package once when its source level is 100 or 136, with no check on order or ids. A
     * package with order 1000 and level 100 can therefore appear in this list and in the game
     * list.
     */
    private Cursor queryInstalledVideoMusicList() {
        MatrixCursor cursor = new MatrixCursor(new String[]{"package"});
        if (debugLogEnabled) {
            VLog.d("PemProvider", "queryInstalledVideoMusicList begin");
        }
        for (AppState appState : StateBase.AS.values()) {
            if (appState != null) {
                if (!appState.isVisible) {
                    for (PackageState packageEntry : appState.serviceMap.values()) {
                        PackageState pkgState = (State.PackageState) packageEntry;
                        if (pkgState != null && pkgState.parent == null) {
                            ConfigItem configItem = pkgState.source;
                            if (configItem != null) {
                                int level = pkgState.source.level;
                                // Any other level skips to the next package without adding a row.
                                if (!(level == 100 || level == 136)) {
                                    continue;
                                }

                                cursor.addRow(new Object[]{pkgState.packageName});
                            }
                        }
                    }
                }
            }
        }
        if (debugLogEnabled) {
            VLog.d("PemProvider", "queryInstalledVideoMusicList end, count = " + cursor.getCount());
        }
        return cursor;
    }

    @Override
    public boolean onCreate() {
        // Codes 1 to 3 registered here are the cases handled by the switch in query.
        uriMatcher.addURI("com.vivo.pem.provider", "installedgames", 1);
        uriMatcher.addURI("com.vivo.pem.provider", "installedgamesandvideos", 2);
        uriMatcher.addURI("com.vivo.pem.provider", "installedvideoandmusic", 3);
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] strings, String s, String[] strings1, String s1) {
        // Process.myUid is the uid of this provider's own process, not of the caller, so the check
        // below depends on where the provider runs.
        int curUid = Process.myUid();
        int userId = UserHandle.getUserId(curUid);
        if (debugLogEnabled) {
            VLog.d("pem", "PemProvider query curUid: " + curUid + " userId: " + userId);
        }
        // Only answered when running as the system uid for user 0
        if (curUid != 1000 || userId != 0) {
            // A failed check returns null rather than an empty cursor.
            return null;
        }
        switch (uriMatcher.match(uri)) {
            case 1:
                return queryInstalledGameList();

            case 2:
                return queryInstalledGameVideosList();

            case 3:
                return queryInstalledVideoMusicList();

            default:
                VLog.i("PemProvider", "PemProvider exception! Unknown URI");
                // Any URI that does not match one of the three registered paths, including one
                // with a different authority, ends here and throws.
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is reported for any URI.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues contentValues) {
        return null;
    }

    @Override
    public int delete(Uri uri, String s, String[] strings) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues contentValues, String s, String[] strings) {
        return 0;
    }

    static {
        uriMatcher = new UriMatcher(-1);
    }
}
