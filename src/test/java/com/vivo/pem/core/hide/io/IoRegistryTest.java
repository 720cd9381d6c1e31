/*
 * Tests IoRegistry's static tables with Probe, a monitor that implements several callback
 * interfaces. A plain Application is used, so the PEM app is never started. reset runs before each
 * test, because the tables are static and would otherwise keep entries from earlier tests in the
 * same JVM.
 */
package com.vivo.pem.core.hide.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Intent;
import android.os.Parcel;

import com.vivo.pem.PemBase;
import com.vivo.pem.core.BaseMonitor;
import com.vivo.pem.core.BroadcastListener;
import com.vivo.pem.core.PackageCallback;
import com.vivo.pem.core.ParcelableData;
import com.vivo.pem.core.StateBase;
import com.vivo.pem.core.TimeCallback;
import com.vivo.pem.core.engine.MonitorRegistry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class IoRegistryTest {

    /**
     * Probe's getParcelSize of 4242 becomes its session key. Its action list is given to the
     * constructor and may hold nulls, or be null as a whole.
     */
    static class Probe extends BaseMonitor implements TimeCallback, ParcelableData, BroadcastListener, PackageCallback {
        final String[] actions;

        Probe(String... actions) {
            this.actions = actions;
        }

        public String getTag() { return "probe"; }
        public String[] getBroadcastActions(int param) { return actions; }
        public void noteBroadcast(String action, Intent data) { }
        public void onTime(long time) { }
        public void writeToParcel(Parcel dest, long offset) { }
        public void readFromParcel(Parcel source) { }
        public int getParcelSize() { return 4242; }
        public void onPackageAdded(String pkg) { }
        public void onPackageRemoved(String pkg) { }
        public void onPackageChanged(String pkg) { }
        public void noteUpdateConfig(boolean logger, int flag) { }
        public void start() { }
        public void stop() { }
        public int parserGlobalConfig(String op, String config, boolean canWrite) { return 0; }
        public int parserConfigBase(String p, String c, PemBase.NamedRecord r, boolean w) { return 0; }
        public int parserConfigBase(String p, String c, StateBase.PackageState s, boolean w) { return 0; }
    }

    @Before
    public void empty() {
        IoRegistry.reset();
    }

    @Test
    public void register2FillsEachMatchingArrayOnceAndTheSessions() {
        Probe probe = new Probe();
        // Registering the same probe twice must still leave a single entry in each matching array.
        IoRegistry.register2(probe);
        IoRegistry.register2(probe);
        assertArrayEquals(new Object[]{probe}, IoRegistry.pkgSwitchListeners);
        assertArrayEquals(new Object[]{probe}, IoRegistry.broadcastListeners);
        assertEquals(0, IoRegistry.processListeners.length);
        // The session table maps the parcel size, 4242, to the probe itself.
        assertSame(probe, IoRegistry.sessions.get(4242));

        IoRegistry.reset();
        assertEquals(0, IoRegistry.pkgSwitchListeners.length);
        assertEquals(0, IoRegistry.sessions.size());
    }

    @Test
    public void broadcastActionsAreIndexedPerTable() {
        // The manager's list contains a null action, and only a.one is expected in its bucket. The
        // listener has two actions.
        Probe manager = new Probe("a.one", null);
        Probe listener = new Probe("a.one", "a.two");
        IoRegistry.register2(listener);
        IoRegistry.indexBroadcastActions(manager);
        IoRegistry.registerBroadcast(listener);
        // A probe with no action list must add nothing to either table.
        IoRegistry.registerBroadcast(new Probe((String[]) null));

        // The two tables are kept apart: broadcastBuckets holds listener entries and
        // receiversByAction holds receiver entries, and in each, the other side stays null.
        assertArrayEquals(new Object[]{manager, listener}, IoRegistry.broadcastBuckets.get("a.one").listeners);
        assertNull(IoRegistry.broadcastBuckets.get("a.one").receivers);
        assertArrayEquals(new Object[]{listener}, IoRegistry.receiversByAction.get("a.two").receivers);
        assertNull(IoRegistry.receiversByAction.get("a.two").listeners);

        // Passing null drops the entries of the manager indexed earlier, while the listener's
        // entry for a.one stays.
        IoRegistry.indexBroadcastActions(null);
        assertArrayEquals(new Object[]{listener}, IoRegistry.broadcastBuckets.get("a.one").listeners);
    }

    @Test
    public void firstMonitorOfATagIsKeptAndListedOnce() {
        // IoRegistry.reset does not clear MonitorRegistry, so a probe monitor from an earlier test
        // in the JVM may already be registered; if so, it remains the one kept.
        BaseMonitor before = MonitorRegistry.monitors.get("probe");
        Probe first = new Probe();
        new Probe();
        assertSame(before != null ? before : first, MonitorRegistry.monitors.get("probe"));
        // Creating a Probe registers it, but only the first of its tag is listed in
        // ItemRegistry.items, so exactly one Probe is counted.
        int callbacks = 0;
        for (PackageCallback c : ItemRegistry.items) {
            callbacks += c instanceof Probe ? 1 : 0;
        }
        assertEquals(1, callbacks);
    }
}
