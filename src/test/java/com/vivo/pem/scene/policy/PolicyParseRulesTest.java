/*
 * Feeds hand-written pem_ply fragments straight to Policy.parse. It checks the model filter,
 * priority, the order and resolution of init commands, the order of Policy.find lookups and the
 * replace rule for system configs. The daemon proxy records every command, and the init commands
 * appear only after the scene looper idles.
 */
package com.vivo.pem.scene.policy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Binder;
import android.util.Xml;

import com.vivo.pem.core.PemCore;
import com.vivo.pem.core.State;
import com.vivo.pem.core.category.AppCategoryManager;
import com.vivo.pem.scene.SceneMonitor2;
import com.vivo.services.daemon.VivoDmServiceProxy;

import java.io.StringReader;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.xmlpull.v1.XmlPullParser;

/** Policy.parse rules: device filters, system-config versions, auto lookup order, limiter sections. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PolicyParseRulesTest {

    @Test
    public void parseRules() throws Exception {
        // A daemon proxy over a plain Binder; the test reads back the commands handed to it.
        PemCore.dmServiceProxy = VivoDmServiceProxy.asInterface(new Binder());
        // cmd values c91 and c92 are defined before any policy; policy c redefines c91 just before
        // its own init uses it.
        parse(false, "<limiter/><cmd c91='echo one' c92='echo two'/>"
                + "<policy name='other_model' type='normal' model='NO-SUCH-MODEL'/><arg init='c91'/>"
                + "<policy name='a' type='normal' pri='5'/><arg init='c92'/><auto subType='11,12' supType='1000'/>"
                + "<policy name='b' type='normal'/><auto type='7'/>"
                + "<policy name='c' type='normal'/><cmd c91='echo late'/><arg init='c91'/>");

        // A model that matches no device leaves the policy unparsed.
        assertNull(Policy.getByName("other_model"));
        assertEquals(5, Policy.getByName("a").priority);
        // Init commands run on the scene looper: a's c92 first, then c's c91, which still resolves
        // to "echo one" despite the later cmd line.
        shadowOf(SceneMonitor2.getLooper()).idle();
        assertEquals(List.of("echo two", "echo one"), PemCore.dmServiceProxy.getCommands());

        State.PackageState pkg = new State.PackageState(null, "com.example.pkg");
        // A package with no category source matches no policy.
        assertNull(Policy.find(pkg));
        // ids {3, 12} contain 12 from a's subType, so a wins even though level 7 matches b's type.
        pkg.source = new AppCategoryManager.PackageCategoryInfo("com.example.pkg");
        pkg.source.ids = new int[]{3, 12};
        pkg.source.level = 7;
        assertSame(Policy.getByName("a"), Policy.find(pkg));
        // Without ids, level 7 matches b's type 7.
        pkg.source.ids = null;
        assertSame(Policy.getByName("b"), Policy.find(pkg));
        // With level -1, order 1000 matches a's supType.
        pkg.source.level = -1;
        pkg.source.order = 1000;
        assertSame(Policy.getByName("a"), Policy.find(pkg));

        Policy a = Policy.getByName("a");
        // A system config whose ver equals deviceLevel leaves a as it was, priority 5.
        parse(true, "<policy name='a' type='normal' ver='" + PemCore.deviceLevel + "' pri='9'/>");
        assertSame(a, Policy.getByName("a"));
        assertEquals(5, a.priority);
        // ver one above deviceLevel takes effect, and the priority becomes 9.
        parse(true, "<policy name='a' type='normal' ver='" + (PemCore.deviceLevel + 1) + "' pri='9'/>");
        assertEquals(9, Policy.getByName("a").priority);
    }

    /**
     * Wraps the body in a device element and moves the parser onto its start tag before
     * Policy.parse.
     */
    private static void parse(boolean isSystem, String body) throws Exception {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader("<device>" + body + "</device>"));
        parser.next();
        Policy.parse(parser, isSystem, false);
    }
}
