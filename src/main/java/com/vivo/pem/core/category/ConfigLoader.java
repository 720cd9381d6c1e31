/*
 * Downloads config XML files from a content provider, stores them under /data/bbkcore/pem/ and
 * serves them back as XmlPullParsers. At construction, initFileVersions loads the versions already
 * stored from the "fileVersion" file and sets the test and edit flags from the test directories. A
 * call to scheduleUpdate posts message 0, and the handler then runs pullCfgFile on the given
 * looper. For each newer row, pullCfgFile checks that it parses as XML with root "device", passes
 * it through PemUtils2.encryptBytes(..., true), writes it, updates the fileVersions map and
 * rewrites the version file, then hands the changed identifiers to ConfigManager.reloadConfigs.
 * getParser reads a stored file back through encryptBytes(..., false), or, in test mode, first
 * tries a plain test file.
 */
package com.vivo.pem.core.category;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Xml;

import com.android.internal.util.XmlUtils;

import com.vivo.pem.core.PemCore;
import com.vivo.pem.core.PemUtils2;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

import vivo.util.VLog;

/**
 * Loader of config
 */
public class ConfigLoader {
    /**
     * Singleton set by getInstance; pullCfgFile passes it to reloadConfigs, so it is still null
     * there if the loader was built through the public constructor instead of getInstance.
     */
    private static ConfigLoader instance;
    /**
     * Holds the pulled configs, the fileVersion record and the test/ subtree; paths are built by
     * plain concatenation, so the trailing slash is required, e.g. configDir + "fileVersion".
     */
    private final String configDir = "/data/bbkcore/pem/";
    private final int mode = 0;
    private final String defaultVersion = "5.01";
    /**
     * Set to true by initFileVersions when configDir/test/edit/ exists; nothing here ever sets it
     * back to false.
     */
    public static boolean editMode = false;
    /**
     * Maps a config identifier to the version string last stored for it; filled from the
     * fileVersion file at construction and updated after each successful write in pullCfgFile.
     */
    private final HashMap<String, String> fileVersions = new HashMap<String, String>();
    /**
     * True when configDir/test/ exists at construction; makes getParser try the plain test file
     * first.
     */
    private boolean fromTest = false;

    private ConfigHandler handler = null;

    /**
     * Bound to the looper given to the constructor; the third super argument, true, makes its
     * messages asynchronous.
     */
    private class ConfigHandler extends Handler {
        public ConfigHandler(Looper paramLooper) {
            super(paramLooper, null, true);
        }

        @Override
        public void handleMessage(Message paramMessage) {
            // Message 0 is the only one used: scheduleUpdate posts it, and pullCfgFile reposts it
            // through scheduleUpdate on failures.
            if (paramMessage.what == 0) {
                pullCfgFile();
            }
        }
    }

    /**
     * Saved versions and test flags are loaded first; no pull happens until someone calls
     * scheduleUpdate.
     */
    public ConfigLoader(Looper looper) {
        initFileVersions();
        handler = new ConfigHandler(looper);
    }

    /**
     * Retry delays: a null cursor retries in 2 minutes, while no rows, a query error, an encrypt
     * error or a write error retries in 1 hour. Rows that fail XML parsing or whose identifier
     * escapes configDir are skipped with no reschedule.
     */
    private void pullCfgFile() {
        if (PemCore.isAndroid9)
            VLog.v("pem", "to do pullCfgFile!");
        File file = new File(configDir);

        // mkdir creates only the last path level and its result is not checked; if it fails, the
        // later file writes fail and reschedule.
        if (!file.exists()) {
            file.mkdir();
        }
        // Selection arguments sent to the provider: the name "pemr", the value "1" and
        // defaultVersion.
        String[] appName = new String[3];
        appName[0] = "pemr";
        appName[1] = "1";
        appName[2] = defaultVersion;
        ContentResolver resolver = PemCore.appContext.getContentResolver();

        Cursor queryCursor = null;

        try {
            String uriString = "content://com.vivo.daemonservice.unifiedconfigprovider/configs";
            // On SDK 28 and above, a different provider authority is queried.
            if (PemCore.sdkVersion >= 28)
                uriString = "content://com.vivo.abe.unifiedconfig.provider/configs";
            if (PemCore.isAndroid9)
                VLog.d("PCFG", "SDKver: " + PemCore.sdkVersion + " ,queryURI: " + uriString);
            queryCursor = resolver.query(Uri.parse(uriString), null, null, appName, null);
            if (queryCursor != null) {
                if (queryCursor.getCount() > 0) {
                    String fileId = null;
                    String fileVer = null;
                    HashMap<String, String> modifiedMap = null;
                    byte[] content = null;
                    // One parser is reused for all rows; setInput resets it for each row's
                    // content.
                    XmlPullParser xml = Xml.newPullParser();
                    modifiedMap = new HashMap<String, String>();

                    // modifiedMap is created only once the cursor has rows, and collects each
                    // identifier written during this pass.
                    for (queryCursor.moveToFirst(); !queryCursor.isAfterLast(); queryCursor.moveToNext()) {
                        fileId = queryCursor.getString(queryCursor.getColumnIndex("identifier"));
                        fileVer = queryCursor.getString(queryCursor.getColumnIndex("fileversion"));
                        // Rows missing an identifier or a version are skipped; they are logged
                        // only when PemCore.isAndroid9 is set.
                        if ((fileId != null) && (fileVer != null)) {
                            String oldVer = fileVersions.get(fileId);
                            // An update happens when the version differs and there is no old one,
                            // it is longer, or it has the same length and is lexically greater. For
                            // example "10" replaces "9" by length, and "5.02" replaces "5.01" by comparison.
                            if ((!fileVer.equals(oldVer))
                                    && ((oldVer == null) || (fileVer.length() > oldVer.length())
                                            || ((fileVer.length() == oldVer.length()) && (fileVer.compareTo(oldVer) > 0)))) {
                                // The blob is read only for rows that passed the version check.
                                content = queryCursor.getBlob(queryCursor.getColumnIndex("filecontent"));
                                try {
                                    xml.setInput(new ByteArrayInputStream(content), "utf-8");
                                    // beginDocument throws unless the first element is "device".
                                    // Such a row is reported through removeConfig with its "id"
                                    // column and skipped, and the version map is left as it was.
                                    XmlUtils.beginDocument(xml, "device");
                                } catch (Exception e) {
                                    VLog.e("PCFG", "pullCfgFile: " + fileId + " from " + oldVer + " update to "
                                            + fileVer + " fail, because parser error:", e);
                                    removeConfig(queryCursor.getString(queryCursor.getColumnIndex("id")));
                                    continue;
                                }

                                try {
                                    // On failure, scheduleUpdate replaces any pending pull with
                                    // one in an hour, but the loop still goes on with the
                                    // remaining rows.
                                    content = PemUtils2.encryptBytes(content, true);
                                } catch (Exception e) {
                                    VLog.e("PCFG", "pullCfgFile: " + fileId + " from " + oldVer + " update to "
                                            + fileVer + " fail, because encrypt error!");
                                    scheduleUpdate(3600000);
                                    continue;
                                }

                                // fileId comes from the provider, so the target is checked by
                                // canonical path; e.g. "../x" resolves outside configDir and is
                                // skipped.
                                File target = new File(configDir + fileId);
                                if (!isInConfigDir(target)) {
                                    VLog.e("PCFG", "pullCfgFile: " + fileId + " from " + oldVer + " update to "
                                            + fileVer + " fail, because identifier is outside config dir!");
                                    continue;
                                }

                                FileOutputStream fs = null;
                                try {
                                    fs = new FileOutputStream(target);
                                    fs.write(content);
                                } catch (Exception e) {
                                    VLog.e("PCFG", "pullCfgFile: " + fileId + " from " + oldVer + " update to "
                                            + fileVer + " fail, because write file error!");
                                    scheduleUpdate(3600000);
                                    continue;
                                } finally {
                                    // An IOException from close goes to the outer catch, which
                                    // ends this pass and schedules a retry in one hour.
                                    if (fs != null)
                                        fs.close();
                                }
                                // The version is recorded only after the file is written, so a
                                // failed write keeps the old version and the row qualifies again
                                // on the next pull.
                                fileVersions.put(fileId, fileVer);
                                // Used as a set: the key and the value are both the identifier.
                                modifiedMap.put(fileId, fileId);
                                if (PemCore.isAndroid9)
                                    VLog.v("PCFG", "pullCfgFile: " + fileId + " updated, from " + oldVer + " to " + fileVer);
                            }

                        } else if (PemCore.isAndroid9) {
                            VLog.e("PCFG", "targetIdentifier = " + fileId + ", fileVersion = " + fileVer);
                        }

                    }

                    // The version file is rewritten only when at least one config changed, and it
                    // holds every known version, not just the changed ones.
                    if (modifiedMap.size() > 0) {
                        String verCollect = "";
                        FileOutputStream fs = null;
                        try {
                            fs = new FileOutputStream(new File(configDir + "fileVersion"));
                            for (Map.Entry<String, String> entry : fileVersions.entrySet()) {
                                // Flat "id,version," pairs; e.g. {a=5.02, b=10} gives
                                // "a,5.02,b,10,", which initFileVersions splits back into pairs.
                                verCollect = verCollect + entry.getKey() + "," + entry.getValue() + ",";
                            }

                            fs.write(verCollect.getBytes());
                        } catch (Exception e) {
                            VLog.e("PCFG", "pullCfgFile: write fileVersion fail!");
                        } finally {
                            if (fs != null) {
                                fs.close();
                            }
                        }
                        // Runs even if writing fileVersion failed, so the loaded configs can be
                        // newer than the versions on disk.
                        ConfigManager.getInstance().reloadConfigs(modifiedMap, instance);
                    }
                } else {
                    VLog.e("PCFG", "pullCfgFile no data!");
                    scheduleUpdate(3600000);
                }
            } else {
                VLog.e("PCFG", "pullCfgFile cursor is null, lock failed, continue checking for update!");
                scheduleUpdate(120000);
            }
        } catch (Exception e) {
            VLog.e("PCFG", "pullCfgFile query error:", e);
            scheduleUpdate(3600000);
        } finally {
            if (queryCursor != null) {
                queryCursor.close();
            }
        }
    }

    /**
     * Reads configDir/test/<path>.xml with no decryption step and returns null when it is missing
     * or unreadable, which makes getParser fall back to the stored file.
     */
    private XmlPullParser parseTestConfig(String path) {
        FileInputStream inputStream = null;
        XmlPullParser parser = null;
        try {
            String url = configDir + "test/" + path + ".xml";
            File file = new File(url);

            if (!file.exists()) {
                return null;
            }
            inputStream = new FileInputStream(file);
            // The file is read with a single read call into a buffer sized by available().
            byte[] bytes = new byte[inputStream.available()];
            inputStream.read(bytes);
            parser = Xml.newPullParser();
            parser.setInput(new ByteArrayInputStream(bytes), "utf-8");
            if (PemCore.isAndroid9)
                VLog.v("PCFG", "will to parser " + configDir + "test/" + path);
        } catch (Exception e) {
            VLog.e("PCFG", "getParserXmlFromTest error:", e);
            return null;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e) {
                }
            }
        }
        return parser;

    }

    /**
     * Lazy singleton with no synchronization; the looper from the first call is used, and later
     * looper arguments are ignored.
     */
    public static ConfigLoader getInstance(Looper looper) {
        if (instance == null) {
            instance = new ConfigLoader(looper);
        }
        return instance;
    }

    /**
     * Removing any pending message 0 first keeps at most one pull queued. Each call replaces the
     * earlier delay, e.g. a 2-minute schedule after a 1-hour one runs in 2 minutes.
     */
    public void scheduleUpdate(long delayMills) {
        this.handler.removeMessages(0);
        this.handler.sendEmptyMessageDelayed(0, delayMills);
    }

    /**
     * Returns a parser at the start of configDir/filename, or null when the file is absent or any
     * read or setup step throws. In test mode, a plain test/<filename>.xml takes priority.
     */
    public XmlPullParser getParser(String filename) {

        FileInputStream inputStream = null;
        XmlPullParser parser = null;

        try {
            byte[] bytes;
            if (fromTest) {
                parser = parseTestConfig(filename);
                if (parser != null) {
                    return parser;
                }
            }

            String url = configDir + filename;
            File file = new File(url);

            if (!file.exists()) {
                return null;
            }

            inputStream = new FileInputStream(file);
            bytes = new byte[inputStream.available()];
            inputStream.read(bytes);
            try {
                // Closed and nulled early so the finally block does not close it again.
                inputStream.close();
                inputStream = null;
            } catch (Exception e) {
            }

            parser = Xml.newPullParser();
            // Stored bytes go through encryptBytes with false, the opposite flag to the true that
            // pullCfgFile used when it wrote them.
            parser.setInput(new ByteArrayInputStream(PemUtils2.encryptBytes(bytes, false)), "utf-8");

            if (PemCore.isAndroid9)
                VLog.v("PCFG", "will to parser " + configDir + filename);
        } catch (Exception e) {
            VLog.e("PCFG", "getParserXml error:", e);
            return null;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e) {
                }
            }
        }

        return parser;

    }

    private void initFileVersions() {

        File file = new File(configDir + "test/");
        if (file.exists()) {
            fromTest = true;
            file = new File(configDir + "test/edit/");
            // The edit directory is checked only when the test directory exists, so editMode
            // implies fromTest.
            if (file.exists())
                editMode = true;
        }
        if (PemCore.isAndroid9)
            VLog.v("PCFG", "Config getFromTest = " + fromTest + ", editCfg = " + editMode);

        FileReader fr = null;
        BufferedReader br = null;
        try {
            file = new File(configDir + "fileVersion");

            if (!file.exists()) {
                return;
            }

            fr = new FileReader(file);
            br = new BufferedReader(fr);
            // Only the first line is read; for an empty file readLine returns null, the split then
            // throws, and the catch leaves the map empty.
            String line = br.readLine();
            String[] arrays = line.split(",");
            int arrayLen = arrays.length;
            // Elements are taken two at a time and an odd last one is ignored; e.g. "a,1,b" gives
            // only a→1, while split drops the trailing empty string of "a,1,".
            int loopLen = arrayLen / 2;
            for (int i = 0; i < loopLen; i++) {
                if (PemCore.isAndroid9)
                    VLog.v("pem", "initFileVersionMap " + arrays[2 * i] + " = " + arrays[2 * i + 1]);
                fileVersions.put(arrays[2 * i], arrays[2 * i + 1]);
            }

            fr.close();
            fr = null;
            br.close();
            br = null;
        } catch (Exception e) {
            VLog.e("PCFG", "initFileVersionMap fail:", e);
        } finally {
            try {
                if (fr != null) {
                    fr.close();
                }
                if (br != null) {
                    br.close();
                }
            } catch (Exception e) {

            }
        }
    }

    /**
     * Passes the rejected row's id to PemUtils2.sendDebugMessage; no local file is touched here.
     */
    public void removeConfig(String fileId) {
        PemUtils2.sendDebugMessage(fileId);
    }

    /**
     * The base gets a trailing separator, so a sibling such as /data/bbkcore/pemx/f does not pass
     * the prefix check; an IOException while resolving counts as outside.
     */
    private boolean isInConfigDir(File file) {
        try {
            String base = new File(configDir).getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

}
