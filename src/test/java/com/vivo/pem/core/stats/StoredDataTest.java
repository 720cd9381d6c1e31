/*
 * Checks that per-app power stats survive a save and read through StoredData's journaled file, and
 * that PemBootstrap.readState ignores a parcel whose leading int was overwritten. The journal
 * field is replaced by reflection so the file is written in a JUnit temporary folder. The sequence
 * is to record stats for uid 10601 over 300 s, save with note(6, 0, 0), zero the value and read it
 * back from the file. Then the state is written to a parcel, its first int is replaced, and
 * reading it must leave the value at zero.
 */
package com.vivo.pem.core.stats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import com.android.internal.util.JournaledFile;
import com.vivo.pem.IPemr;
import com.vivo.pem.PemHost;
import com.vivo.pem.core.State;
import com.vivo.pem.core.engine.PemBootstrap;
import com.vivo.pem.monitor.PowerHost;
import com.vivo.pem.monitor.PowerMonitor;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class StoredDataTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void savedSessionsReadBackOnlyUnderTheMarker() throws Exception {
        PowerHost.start();
        IPemr pemr = PemHost.bind(PowerHost.app);
        File file = new File(dir.getRoot(), "batterystats-vivo.bin");
        // The journal writes through a .tmp file beside the target, both inside the temporary
        // folder, so no real stats file is touched.
        ReflectionHelpers.setStaticField(StoredData.class, "journal", new JournaledFile(file, new File(file + ".tmp")));
        pemr.note(11, 1, 10601);
        PowerHost.advance(300000);
        PowerMonitor.AppStats stats = ((State.AppState) State.AS.get(10601)).dr.levelRule.stats;
        // Worked value: 300 s at 100 per hour gives 300 * 100 / 3600, about 8.333.
        assertEquals(300 * 100 / 3600.0, stats.cpuPower, 1e-9); // gps at the shipped 100 an hour

        pemr.note(6, 0, 0);
        assertTrue(file.length() > 4);
        stats.cpuPower = 0;
        // cpuPower was set to 0 just above, so getting 8.333 back proves the value came from the
        // file and not from memory.
        assertTrue(StoredData.read());
        assertEquals(300 * 100 / 3600.0, stats.cpuPower, 1e-9);

        Parcel saved = Parcel.obtain();
        PemBootstrap.writeState(saved);
        saved.setDataPosition(0);
        // Only the first int of the written state is replaced; the rest of the parcel is
        // unchanged, and the reset below shows whether readState loaded anything.
        saved.writeInt(1449750274);
        saved.setDataPosition(0);
        stats.cpuPower = 0;
        PemBootstrap.readState(saved);
        assertEquals(0, stats.cpuPower, 0);
        saved.recycle();
    }
}
