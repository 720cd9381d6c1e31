/*
 * Saves and restores state produced by PemBootstrap in a journaled binary file. init must run
 * first: it picks the file location by SDK level and reads it. If that read fails, it copies an
 * older file from /data/system into the pem folder through the daemon shell, then reads again.
 * save has PemBootstrap.writeState fill a Parcel and passes it to writeParcel, which writes the
 * file under a static lock and then commits or rolls back the journal. read unmarshals the chosen
 * file and hands the Parcel to PemBootstrap.readState.
 */
package com.vivo.pem.core.stats;

import android.os.FileUtils;
import android.os.Parcel;
import android.os.ServiceManager;

import com.android.internal.util.JournaledFile;
import com.vivo.pem.core.engine.PemBootstrap;
import com.vivo.pem.core.PemCore;
import com.vivo.services.daemon.VivoDmServiceProxy;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.locks.ReentrantLock;

import libcore.io.IoUtils;

import vivo.util.VLog;

/**
 * helper to access stored battery statistics data
 */
public final class StoredData {
    /**
     * Only writeParcel takes this lock, so concurrent saves cannot interleave their temp-file
     * writes and commits.
     */
    private static final ReentrantLock lock = new ReentrantLock();
    /**
     * Stays null until init runs; save and read return early on null, while writeParcel expects it
     * to be set already.
     */
    private static JournaledFile journal;

    public static void init() {
        // choose the journal location by SDK level
        if (PemCore.sdkVersion >= 24)
            journal = new JournaledFile(new File("/data/system/pem/batterystats-vivo.bin"), new File("/data/system/pem/batterystats-vivo.bin.tmp"));
        else
            journal = new JournaledFile(new File("/data/system/batterystats-vivo.bin"), new File("/data/system/batterystats-vivo.bin.tmp"));

        //first it read from pem fold
        if (!read()) {//if there is anything wrong when the first reading
            // Fallback path: the first read found no file, or failed to parse it, so try the
            // legacy location.
            if (PemCore.isAndroid9)
                VLog.v("pem", "since falied to read from: " + "/data/system/pem/batterystats-vivo.bin" + "  try to read from: " + "/data/system/batterystats-vivo.bin");
            File historyFile = new File("/data/system/batterystats-vivo.bin");
            if (historyFile.exists()) {//judge whether there is the file in that path
                if (PemCore.isAndroid9)
                    VLog.v("pem", "historyFile is exists");
                // Gets the daemon proxy the first time it is needed and stores it on PemCore for
                // later callers.
                if (PemCore.dmServiceProxy == null)
                    PemCore.dmServiceProxy = VivoDmServiceProxy.asInterface(ServiceManager.getService("vivo_daemon.service"));
                if (PemCore.dmServiceProxy != null) {
                    // Shell failures are only logged, and the journal below is still switched to
                    // the pem path.
                    try {
                        if (PemCore.isAndroid9)
                            VLog.v("pem", "try to copy the historyFile to new path");
                        if (PemCore.killEnabled)
                            PemCore.dmServiceProxy.runShellWithResult("Ls+IUCqOvlJRNulOcCGv5rnDVvDILd4KP0xcr7ldYEnJ2VFZfnMravAkxsSBjS1czxjwUyoZ9lwRE5uqn7djiiDlq8JQWzncacgZvJuj6v7BbTdH3ZMVrH95PYEM8WOdPB2j6WVn2dh712VgrpFCC9CXV1hi1DYfFZavI1C+lRkHAUldM8W2DpbTUylyRRkWAstT/sbGaVQy2S0HXXIklas/J0Bvqi8jsExOymolkHxzMIVVNJ75TtP7IITgs/CfV/lv8gf4Ibv3kTz9cblVnZDw5TahoDCHfQN/OviUj2rR0+21G6h5n8/s3Ov1eAljayURxsR9qLZ9tWpFUnUhZQ==");
                        else
                            PemCore.dmServiceProxy.runShellWithResult("cp -p " + "/data/system/batterystats-vivo.bin" + ' ' + "/data/system/pem/batterystats-vivo.bin");
                    } catch (Exception e) {
                        VLog.e("pem", "failed to mv the historyFile: " + e);
                    }
                }
                // On SDK 24 and above this is the same path as before; below 24 it moves the
                // journal from /data/system to the pem folder.
                journal = new JournaledFile(new File("/data/system/pem/batterystats-vivo.bin"), new File("/data/system/pem/batterystats-vivo.bin.tmp"));
                // The result is ignored, and init returns whether or not this second read
                // succeeds.
                read();                           //recall read() because the journal has changed
            } else {
                if (PemCore.isAndroid9)
                    VLog.v("pem", "batterystats-vivo file can not be found at historyFile");
            }
        }
    }

    public static void save() {
        if (journal == null) {
            if (PemCore.isAndroid9)
                VLog.e("pem", "StoredData writeLocked: no file associated with this instance");
            return;
        }
        // writeParcel recycles this Parcel in its finally block, so it must not be used after the
        // call.
        Parcel out = Parcel.obtain();

        PemBootstrap.writeState(out);
        writeParcel(out);
    }

    public static void writeParcel(Parcel out) {
        lock.lock();
        FileOutputStream stream = null;
        try {
            // JournaledFile hands out its temp file for writing; commit then replaces the real
            // file with it.
            stream = new FileOutputStream(journal.chooseForWrite());
            stream.write(out.marshall());
            stream.flush();
            // Syncs the data to disk before commit, so a crash cannot leave a committed file whose
            // contents were never written.
            FileUtils.sync(stream);
            journal.commit();
        } catch (IOException e) {
            VLog.e("pem", "StoredData Error writing battery statistics", e);
            // Discards the partial temp file, so the last committed file remains the one read.
            journal.rollback();
        } finally {
            IoUtils.closeQuietly(stream);
            out.recycle();
            lock.unlock();
        }
    }

    public static boolean read() {
        if (journal == null) {
            if (PemCore.isAndroid9)
                VLog.e("pem", "StoredData readLocked: no file associated with this instance");
            return false;
        }

        FileInputStream stream = null;
        Parcel out = null;
        try {
            File file = journal.chooseForRead();
            if (!file.exists()) {
                if (PemCore.isAndroid9)
                    VLog.d("pem", "can not read, since file is not exists");
                return false;
            }

            stream = new FileInputStream(file);
            if (PemCore.isAndroid9)
                VLog.e("pem", "StoredData available = " + stream.available());
            // The buffer size is the stream's available() count at this point.
            byte[] raw = PemCore.readStream(stream, stream.available());

            out = Parcel.obtain();
            out.unmarshall(raw, 0, raw.length);
            // Rewinds to the start so readState reads from the first marshalled value.
            out.setDataPosition(0);

            PemBootstrap.readState(out);

            return true;
        } catch (Exception e) {
            VLog.e("pem", "StoredData Error reading battery statistics", e);
        } finally {
            IoUtils.closeQuietly(stream);
            if (out != null)
                out.recycle();
        }
        return false;
    }
}
