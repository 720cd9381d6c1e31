/*
 * Checks that the processes running at startup become ProcessState records in StateBase.AS. Two
 * processes are added to ShadowActivityManager's static list between PemHost.prepare and the
 * creation of the application; an idle then lets startup work read them. The test then checks the
 * records for its own pid, for a system-uid process and for an app process: their label, owner,
 * processRecord and the package's pidMap.
 */
package com.vivo.pem.core.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.ActivityManager;
import android.os.Process;

import com.vivo.pem.PemHost;
import com.vivo.pem.core.State;
import com.vivo.pem.core.StateBase;
import com.vivo.pem.core.netpolicy.PemStateManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ProcCpuTrackerTest {

    @Test
    public void runningProcessesBecomeRecords() throws Exception {
        // With lazy application loading, the application is only created by
        // RuntimeEnvironment.getApplication below. The processes added in between are therefore in
        // the list when startup reads it.
        PemHost.prepare();
        List<ActivityManager.RunningAppProcessInfo> processes =
                ReflectionHelpers.getStaticField(ShadowActivityManager.class, "processes");
        ActivityManager.RunningAppProcessInfo ui = new ActivityManager.RunningAppProcessInfo(
                "com.android.systemui", 4321, new String[]{"com.android.systemui"});
        // The constructor used does not set uid, so it is assigned afterwards.
        ui.uid = Process.SYSTEM_UID;
        ActivityManager.RunningAppProcessInfo push = new ActivityManager.RunningAppProcessInfo(
                "com.example.app:push", 4322, new String[]{"com.example.app"});
        push.uid = 10160;
        processes.add(ui);
        processes.add(push);
        RuntimeEnvironment.getApplication();
        PemHost.idle();

        // The test's own process runs as the system uid in this host, so its record sits in the
        // system uid's pidMap under myPid.
        State.ProcessState self = (State.ProcessState) StateBase.AS.get(Process.SYSTEM_UID).pidMap.get(Process.myPid());
        assertEquals("com.vivo.pem", self.label);
        assertSame(PemStateManager.getPkgStateByName("com.vivo.pem"), self.owner);

        State.ProcessState systemui = (State.ProcessState) StateBase.AS.get(Process.SYSTEM_UID).pidMap.get(4321);
        assertSame("pem_process's record", PemStateManager.getAppCacheByName("com.android.systemui"), systemui.processRecord);
        assertEquals(0, systemui.processRecord.groupStats.priority);

        State.ProcessState app = (State.ProcessState) StateBase.AS.get(10160).pidMap.get(4322);
        State.PackageState pkg = PemStateManager.getPkgStateByName("com.example.app");
        assertEquals("com.example.app:push", app.label);
        assertSame(pkg, app.owner);
        assertSame(app, pkg.pidMap.get(4322));
        // An app process with no record of its own is tied to the shared allOtherRecord, while its
        // package's pidMap still lists it.
        assertSame(PemStateManager.allOtherRecord, app.processRecord);
    }
}
