/*
 * Builds six AppStats entries and passes them to doWhich(125, ...): one plain app, one app per
 * protection, and a second entry for the plain app marked notKill. PowerHost.restricted() then
 * shows which uids were acted on. A second part shows that notKillAllTime spares even the plain
 * app when the second argument is 0, but not when it is 1.
 */
package com.vivo.pem.monitor;

import android.os.SystemClock;

import com.vivo.pem.core.State;
import com.vivo.pem.core.netpolicy.PemStateManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

/** doWhich 125 (frozen-fail kill list) sends only the apps the kill policy (isValid) gives up. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class PowerMonitorKillPolicyTest {

    @Test
    public void killPolicySparesProtectedApps() throws Exception {
        PowerMonitor pm = PowerHost.start();
        long now = SystemClock.elapsedRealtime();
        State.AppState plain = app(10180);
        // This is 60000 ms ahead of now, so it is still in force at the check 10000 ms later.
        app(10181).dr.levelRule.noKillTime = now + 60000;
        app(10182).isVisible = true;
        State.AppState bg = app(10183);
        bg.dr.levelRule.bgTime = 100000;
        // With a switch just now and a bgTime of 100000, this app is not restricted at the check
        // 10000 ms later.
        bg.switchTime = now;
        app(10184).frozenState = 2;
        ArrayList<PowerMonitor.AppStats> list = new ArrayList<>();
        for (int uid = 10180; uid <= 10185; uid++) {
            // The sixth entry reuses the plain app's state. With notKill set, it adds no second
            // 10180 to the restricted list.
            list.add(new PowerMonitor.AppStats((State.AppState) State.AS.get(uid == 10185 ? 10180 : uid)));
        }
        list.get(5).notKill = true;

        pm.doWhich(125, 0, list);
        PowerHost.advance(10000);
        assertEquals("[10180]", PowerHost.restricted().toString());

        // The time is read again here. The two later checks come 10000 and 20000 ms on, both
        // inside these 70000 ms, so the restriction at the last step comes from the argument 1 and
        // not from the window ending.
        pm.config.notKillAllTime = SystemClock.elapsedRealtime() + 70000;
        pm.doWhich(125, 0, new ArrayList<>(List.of(new PowerMonitor.AppStats(plain))));
        PowerHost.advance(10000);
        assertEquals("[10180]", PowerHost.restricted().toString());
        pm.doWhich(125, 1, new ArrayList<>(List.of(new PowerMonitor.AppStats(plain))));
        PowerHost.advance(10000);
        assertEquals("[10180, 10180]", PowerHost.restricted().toString());
    }

    private static State.AppState app(int uid) {
        // Each app gets frozenState -1 here, so only 10184, set to 2 afterwards, differs in that
        // field.
        State.AppState app = PemStateManager.obtainPkgState(uid, "com.example.k" + uid, true, null).appState;
        app.frozenState = -1;
        return app;
    }
}
