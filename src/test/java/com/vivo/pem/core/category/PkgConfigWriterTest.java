/*
 * Checks edit mode: with a pem_pkg.xml placed in /data/bbkcore/pem/test/edit before start, the
 * rewritten new_pkg.xml keeps two alarm elements that share platform "x" as separate elements. The
 * order of steps matters, because the first PemHost.prepare in a JVM deletes whatever is in the
 * host folders.
 */
package com.vivo.pem.core.category;

import static org.junit.Assert.assertEquals;

import com.vivo.pem.PemHost;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Set;
import java.util.TreeSet;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The config edit mode: with /data/bbkcore/pem/test/edit/ present at start, ConfigManager has
 * PkgConfigWriter rewrite the folder's pem_pkg.xml into new_pkg.xml, grouping the packages.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class PkgConfigWriterTest {

    @Test
    public void platformChildrenOfOneTagStayApart() throws Exception {
        // prepare runs before the file is written, because the first makeFolders call of the JVM
        // deletes /data/bbkcore and everything under it.
        PemHost.prepare();
        File edit = new File("/data/bbkcore/pem/test/edit");
        edit.mkdirs();
        Files.write(new File(edit, "pem_pkg.xml").toPath(), ("<device><pkg name=\"com.example.edit\" type=\"100\" app=\"video\" ver=\"1\"/>"
                + "<alarm platform=\"x\" action=\"a\"/><alarm platform=\"x\" action=\"b\"/></device>").getBytes(StandardCharsets.UTF_8));
        // The second prepare inside startApp keeps the file, because the folders are cleared only
        // once per JVM.
        PemHost.startApp();

        NodeList alarms = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new File(edit, "new_pkg.xml")).getElementsByTagName("alarm");
        // A sorted set of actions combined with the count of 2 fails if the two elements were
        // merged into one or if one of them was written twice.
        Set<String> actions = new TreeSet<>();
        for (int i = 0; i < alarms.getLength(); i++) {
            Element alarm = (Element) alarms.item(i);
            assertEquals("x", alarm.getAttribute("platform"));
            actions.add(alarm.getAttribute("action"));
        }
        assertEquals(2, alarms.getLength());
        assertEquals(Set.of("a", "b"), actions);
    }
}
