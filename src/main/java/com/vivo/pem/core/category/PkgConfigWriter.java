/*
 * Turns a hand-edited package configuration, pem_pkg.xml in a fixed data directory, into a
 * regrouped new_pkg.xml, and also writes package category lines to a plain text list.
 * writePkgConfig reads the XML through openPkgXml and merges each pkg element with category data
 * from AppCategoryManager into a PkgEntry. It files those entries by type and first sub type, then
 * writes them grouped under category comments. Child elements that carry model or platform lists
 * are folded through buildCommonAttr so that attributes shared by several tokens appear once with
 * a joined token list. writeAppInfo and writeAppInfoList both write the same list file and lock on
 * the class, so their writes from different threads of one process do not interleave.
 */
package com.vivo.pem.core.category;

import android.util.SparseArray;
import android.util.Xml;

import com.android.internal.util.XmlUtils;
import com.vivo.pem.core.PemCore;
import com.vivo.pem.core.State;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import libcore.io.IoUtils;

import org.xmlpull.v1.XmlPullParser;

import vivo.util.VLog;

/**
 * Only static methods; writePkgConfig keeps all its maps local, so nothing carries over from one
 * call to the next.
 */
public class PkgConfigWriter {
    /**
     * Collects one package while the input is read. Its header and verbatim children go into
     * content, and its other children are split by whether they list platforms, models or neither,
     * so they can be merged and written later.
     */
    public static class PkgEntry {
        /**
         * Stays true until the entry is filed into the level buckets. While it is true, a pkg
         * element builds the header line, so a repeated package name adds children but never a
         * second header.
         */
        public boolean pending = true;
        public String name;
        public AppCategoryManager.PackageCategoryInfo info = null;
        /**
         * Holds the pkg start tag, the select elements and the children of attributed selects, all
         * written verbatim before the merged elements.
         */
        public StringBuffer content = new StringBuffer();
        /**
         * Maps an element name to its attribute pairs, each stored as name="value" mapped to the
         * bare name. A pair repeated across elements of that name is kept once. LinkedHashMap
         * instances are put here, so pairs come out in reading order.
         */
        public HashMap<String, HashMap<String, String>> attributes = new HashMap<>();
        /**
         * Maps an element name to a model token, and that token to its attribute pair map. The
         * model and platform attributes themselves are left out of the pair map.
         */
        public HashMap<String, HashMap<String, HashMap<String, String>>> modelAttributes = new HashMap<>();
        /**
         * Same shape as modelAttributes, but keyed by platform tokens.
         */
        public HashMap<String, HashMap<String, HashMap<String, String>>> platformAttributes = new HashMap<>();
    }

    /**
     * Runs in two passes. The parse loop copies unknown packages straight out and builds entries;
     * the nested loops over pMap then write the grouped entries. Every error, including a
     * non-numeric type or subType, lands in the single catch, which ends the run with new_pkg.xml
     * only partly written.
     */
    public static void writePkgConfig() {
        XmlPullParser parser = openPkgXml("pem_pkg");
        if (PemCore.isAndroid9) {
            VLog.v("AIS", "createPkgConfig pem_pkg");
        }
        // Without the input file nothing is created, not even an empty output.
        if (parser == null) {
            if (PemCore.isAndroid9) {
                VLog.v("AIS", "createPkgConfig can not find pem_pkg.xml at /data/bbkcore/pem/test/edit/, so return!");
            }
            return;
        }
        // Maps level to first sub type id to entries in reading order. SparseArray keeps its keys
        // sorted, so the output runs from the lowest level and id upward.
        SparseArray<SparseArray<ArrayList<PkgEntry>>> pMap = new SparseArray<>();
        // Holds filed entries by package name, so a repeated pkg element is merged into the entry
        // already filed.
        Map<String, PkgEntry> allMap = new HashMap<>();
        FileOutputStream out = null;
        try {
            // Overwrites any earlier new_pkg.xml in the same directory as the input.
            out = new FileOutputStream(new File("/data/bbkcore/pem/test/edit/new_pkg.xml"));
            out.write("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n".getBytes());
            out.write("<device name=\"Android\">\n".getBytes());
            if (PemCore.isAndroid9) {
                VLog.v("AIS", "createPkgConfig start!");
            }
            // The package whose children are being read. It is null while an unknown package is
            // being copied straight to the output.
            PkgEntry entry = null;
            // true while no pkg element is open, so its children are skipped
            boolean first = true;
            // true while inside a select element that has attributes
            boolean start = false;
            // Extra indentation for children of an attributed select: four spaces in that case,
            // otherwise empty.
            String tempKey = "";
            while (true) {
                // Skips to the next start tag or to the end of the document. At the end getName
                // returns null and the loop breaks.
                XmlUtils.nextElement(parser);
                String name = parser.getName();
                if (name != null) {
                    if (name.equals("pkg")) {
                        // A new pkg ends the select mode of the previous one.
                        start = false;
                        tempKey = "";
                        // With no entry and first false, the previous pkg was an unknown one
                        // written directly, so its closing tag is due now.
                        if (entry == null) {
                            if (!first) {
                                out.write("    </pkg>\n".getBytes());
                            }
                        } else if (entry.pending) {
                            entry.pending = false;
                            SparseArray sArray = pMap.get(entry.info.level);
                            if (sArray == null) {
                                sArray = new SparseArray();
                                pMap.put(entry.info.level, sArray);
                            }
                            ArrayList list = (ArrayList) sArray.get(entry.info.ids == null ? 0 : entry.info.ids[0]);
                            if (list == null) {
                                list = new ArrayList();
                                sArray.put(entry.info.ids == null ? 0 : entry.info.ids[0], list);
                            }
                            list.add(entry);
                            // Only filed entries can be found again by name, so a later pkg with
                            // the same name reuses this entry with pending already false.
                            allMap.put(entry.name, entry);
                        }
                        String _name = parser.getAttributeValue(null, "name");
                        // A pkg with no name has its children skipped until the next pkg. entry
                        // keeps its last value, which is null or already filed, so nothing is
                        // filed twice.
                        if (_name == null) {
                            first = true;
                            continue;
                        }
                        entry = allMap.get(_name);
                        if (entry == null) {
                            entry = new PkgEntry();
                            entry.name = _name;
                        }
                        if (PemCore.isAndroid9) {
                            VLog.v("AIS", "createPkgConfig to get " + _name);
                        }
                        // A reused entry already has info, so the category lookup runs only for a
                        // new name.
                        if (entry.info == null) {
                            entry.info = (AppCategoryManager.PackageCategoryInfo) AppCategoryManager.getInstance().getCategory(_name);
                        }
                        // No known category, so the pkg's own type, app and subType attributes
                        // must supply it.
                        if (entry.info == null) {
                            String type = parser.getAttributeValue(null, "type");
                            String appName = parser.getAttributeValue(null, "app");
                            String subType = parser.getAttributeValue(null, "subType");
                            // Without app or type the package is copied as-is with app="unknow".
                            // entry becomes null, so its children go straight to the output until
                            // the next pkg or the end of the document closes it.
                            if (appName == null || type == null) {
                                out.write(("    <pkg name=\"" + _name + "\" app=\"unknow\" type=\"" + type + "\" ver=\"0\">\n").getBytes());
                                entry = null;
                                first = false;
                                continue;
                            }
                            entry.info = new AppCategoryManager.PackageCategoryInfo(_name);
                            entry.info.description = appName;
                            entry.info.level = Integer.valueOf(type);
                            String[] ss;
                            if (subType != null) {
                                // subType "3,5" gives ids [3, 5], and ids[0] then picks the sub
                                // bucket.
                                ss = subType.split(",");
                                entry.info.ids = new int[ss.length];
                                for (int i = 0; i < ss.length; i++) {
                                    entry.info.ids[i] = Integer.valueOf(ss[i]);
                                }
                            }
                        } else {
                            // A fix attribute, whatever its value, makes this pkg's type override
                            // the looked-up level, and its subType, if given, replace the ids. The
                            // type must then be present and numeric.
                            String fix = parser.getAttributeValue(null, "fix");
                            if (fix != null) {
                                String type2 = parser.getAttributeValue(null, "type");
                                String subType2 = parser.getAttributeValue(null, "subType");
                                entry.info.level = Integer.valueOf(type2);
                                String[] ss2;
                                if (subType2 != null) {
                                    ss2 = subType2.split(",");
                                    entry.info.ids = new int[ss2.length];
                                    for (int i2 = 0; i2 < ss2.length; i2++) {
                                        entry.info.ids[i2] = Integer.valueOf(ss2[i2]);
                                    }
                                }
                            }
                        }
                        // Drops the last dash-separated part and joins the rest without dashes.
                        // "A-B-C" gives "AB", "A-B" gives "A", and a name with no dash is kept as
                        // it is.
                        String[] con = entry.info.description.split("-");
                        if (con.length > 1) {
                            entry.info.description = con[0];
                            if (con.length > 2) {
                                for (int i3 = 1; i3 < con.length - 1; i3++) {
                                    AppCategoryManager.PackageCategoryInfo categoryInfo = entry.info;
                                    categoryInfo.description = categoryInfo.description + con[i3];
                                }
                            }
                        }
                        // The header is built only the first time the package is seen.
                        if (entry.pending) {
                            // Values are written without escaping, and a raw ampersand would make
                            // the output ill-formed XML, so it is swapped for another character.
                            entry.info.description = entry.info.description.replace("&", "与");
                            entry.content.append("    <pkg name=\"").append(_name).append("\" app=\"").append(entry.info.description).append("\" type=\"").append(entry.info.level);
                            if (entry.info.ids != null) {
                                entry.content.append("\" subType=\"");
                                for (int i4 = 0; i4 < entry.info.ids.length; i4++) {
                                    entry.content.append(entry.info.ids[i4]).append(",");
                                }
                                // Drops the comma after the last id.
                                entry.content.deleteCharAt(entry.content.length() - 1);
                            }
                            // A missing ver is written as 0.
                            String ver = parser.getAttributeValue(null, "ver");
                            if (ver == null) {
                                ver = "0";
                            }
                            entry.content.append("\" ver=\"" + ver + "\">\n");
                        }
                        // Marks that a pkg is open, so its children are processed.
                        first = false;
                    } else {
                        // select elements are kept in place rather than merged. One with
                        // attributes turns start on, so later children go verbatim into content,
                        // indented four more spaces, until the next select without attributes or
                        // the next pkg.
                        if (name.equals("select")) {
                            if (!first) {
                                int ac = parser.getAttributeCount();
                                if (ac > 0) {
                                    tempKey = "    ";
                                    start = true;
                                } else {
                                    start = false;
                                    tempKey = "";
                                }
                                StringBuffer buffer = new StringBuffer("        <select ");
                                for (int i5 = 0; i5 < ac; i5++) {
                                    buffer.append(parser.getAttributeName(i5) + "=\"" + parser.getAttributeValue(i5) + "\" ");
                                }
                                // Removes the trailing space. With no attributes that is the space
                                // after select, giving <select/>.
                                buffer.deleteCharAt(buffer.length() - 1);
                                buffer.append("/>\n");
                                if (entry == null) {
                                    out.write(buffer.toString().getBytes());
                                } else {
                                    entry.content.append(buffer.toString());
                                }
                            }
                        } else if (!first) {
                            // A full copy of the element, used only when it is written verbatim.
                            StringBuffer buffer2 = new StringBuffer(tempKey + "        <" + name);
                            int attrCount = parser.getAttributeCount();
                            String model = null;
                            String platform = null;
                            for (int i6 = 0; i6 < attrCount; i6++) {
                                String name2 = parser.getAttributeName(i6);
                                String value = parser.getAttributeValue(i6);
                                buffer2.append(" ");
                                buffer2.append(name2);
                                buffer2.append("=\"");
                                buffer2.append(value + "\"");
                                if (name2.equals("model")) {
                                    model = value;
                                } else if (name2.equals("platform")) {
                                    platform = value;
                                }
                            }
                            StringBuffer buffer3 = null;
                            String[] ms = null;
                            String[] ps = null;
                            // platform wins over model when both are given. Either value is a
                            // dash-separated list of tokens.
                            if (platform != null) {
                                ps = platform.split("-");
                            } else if (model != null) {
                                ms = model.split("-");
                            }
                            buffer2.append("/>\n");
                            // Unknown package: the element is copied straight to the output.
                            if (entry == null) {
                                out.write(buffer2.toString().getBytes());
                            } else if (start) {
                                entry.content.append(buffer2.toString());
                            } else if (ps == null && ms == null) {
                                HashMap<String, String> attr = (HashMap) entry.attributes.get(name);
                                if (attr == null) {
                                    attr = new LinkedHashMap();
                                    entry.attributes.put(name, attr);
                                }
                                buffer3 = new StringBuffer();
                                for (int i7 = 0; i7 < attrCount; i7++) {
                                    String name3 = parser.getAttributeName(i7);
                                    String value2 = parser.getAttributeValue(i7);
                                    buffer3.append(name3 + "=\"" + value2 + "\"");
                                    // The key is the full pair, so the same name with another
                                    // value is kept apart. The value is the bare name, which is
                                    // checked for action when written.
                                    attr.put(buffer3.toString(), name3);
                                    buffer3.setLength(0);
                                }
                            } else if (ps != null) {
                                HashMap<String, HashMap<String, String>> pAttr = (HashMap) entry.platformAttributes.get(name);
                                if (pAttr == null) {
                                    pAttr = new HashMap();
                                    entry.platformAttributes.put(name, pAttr);
                                }
                                // Each token gets its own pair map, so an element listing "p1-p2"
                                // counts once under p1 and once under p2 when buildCommonAttr
                                // groups them.
                                for (int i8 = 0; i8 < ps.length; i8++) {
                                    HashMap<String, String> _ma = (HashMap) pAttr.get(ps[i8]);
                                    if (_ma == null) {
                                        _ma = new HashMap();
                                        pAttr.put(ps[i8], _ma);
                                    }
                                    for (int i9 = 0; i9 < attrCount; i9++) {
                                        String name4 = parser.getAttributeName(i9);
                                        String value3 = parser.getAttributeValue(i9);
                                        // model and platform are left out because buildCommonAttr
                                        // writes the grouping attribute itself.
                                        if (!name4.equals("model")) {
                                            if (!name4.equals("platform")) {
                                                buffer3 = new StringBuffer();
                                                buffer3.append(name4 + "=\"" + value3 + "\"");
                                                _ma.put(buffer3.toString(), name4);
                                                buffer3.setLength(0);
                                            }
                                        }
                                    }
                                }
                            } else {
                                StringBuffer buffer4 = null;
                                HashMap<String, HashMap<String, String>> mAttr = (HashMap) entry.modelAttributes.get(name);
                                if (mAttr == null) {
                                    mAttr = new HashMap();
                                    entry.modelAttributes.put(name, mAttr);
                                }
                                for (int i10 = 0; i10 < ms.length; i10++) {
                                    HashMap<String, String> _ma2 = (HashMap) mAttr.get(ms[i10]);
                                    if (_ma2 == null) {
                                        _ma2 = new HashMap();
                                        mAttr.put(ms[i10], _ma2);
                                    }
                                    for (int i11 = 0; i11 < attrCount; i11++) {
                                        String name5 = parser.getAttributeName(i11);
                                        String value4 = parser.getAttributeValue(i11);
                                        if (!name5.equals("model")) {
                                            if (!name5.equals("platform")) {
                                                buffer4 = new StringBuffer();
                                                buffer4.append(name5 + "=\"" + value4 + "\"");
                                                _ma2.put(buffer4.toString(), name5);
                                                buffer4.setLength(0);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                } else {
                    break;
                }
            }
            // Closes or files the last package the same way a following pkg element would have.
            if (entry == null) {
                if (!first) {
                    out.write("    </pkg>\n".getBytes());
                }
            } else if (entry.pending) {
                SparseArray sArray = pMap.get(entry.info.level);
                if (sArray == null) {
                    sArray = new SparseArray();
                    pMap.put(entry.info.level, sArray);
                }
                ArrayList list = (ArrayList) sArray.get(entry.info.ids == null ? 0 : entry.info.ids[0]);
                if (list == null) {
                    list = new ArrayList();
                    sArray.put(entry.info.ids == null ? 0 : entry.info.ids[0], list);
                }
                list.add(entry);
            }
            // Blank lines separate the directly copied unknown packages from the grouped section
            // that follows.
            out.write("\n\n\n\n".getBytes());
            if (PemCore.isAndroid9) {
                VLog.v("AIS", "createPkgConfig to write start, psize = " + pMap.size());
            }
            // Writes levels in ascending order, then sub type ids in ascending order, then entries
            // in reading order.
            for (int i12 = 0; i12 < pMap.size(); i12++) {
                SparseArray<ArrayList<PkgEntry>> sMap = pMap.valueAt(i12);
                if (sMap != null) {
                    // The main-category comment appears once per level, before its first entry.
                    boolean start2 = true;
                    for (int j = 0; j < sMap.size(); j++) {
                        ArrayList<PkgEntry> pList = sMap.valueAt(j);
                        if (pList != null) {
                            boolean first2 = true;
                            for (int k = 0; k < pList.size(); k++) {
                                PkgEntry info = pList.get(k);
                                if (info != null) {
                                    if (start2) {
                                        // A missing source is taken from typeCache by level.
                                        if (info.info.source == null) {
                                            AppCategoryManager.TypeInfo tInfo = AppCategoryManager.typeCache.get(info.info.level);
                                            if (tInfo != null) {
                                                info.info.source = tInfo.name;
                                            }
                                        }
                                        String title = info.info.source;
                                        out.write(("\n\n    <!-- 主类： " + title + " -->\n").getBytes());
                                        if (PemCore.isAndroid9) {
                                            VLog.v("AIS", "createPkgConfig to write " + info.info.level + ", pList = " + sMap.size());
                                        }
                                        start2 = false;
                                    }
                                    // The sub-category comment appears once per sub type list, and
                                    // only when the entry has both tags and ids.
                                    if (first2) {
                                        if (info.info.tags != null && info.info.ids != null) {
                                            String title2 = info.info.tags[0];
                                            out.write(("\n    <!-- 子类： " + title2 + " -->\n").getBytes());
                                            if (PemCore.isAndroid9 && pList != null) {
                                                VLog.v("AIS", "createPkgConfig to write " + info.info.ids[0] + ", sList = " + pList.size());
                                            }
                                        }
                                        first2 = false;
                                    }
                                    // Writes the header and verbatim children first, then the
                                    // merged elements, then the closing tag.
                                    out.write(info.content.toString().getBytes());
                                    if (PemCore.isAndroid9) {
                                        VLog.v("AIS", "createPkgConfig to write allMap, size = " + info.attributes.size());
                                    }
                                    if (info.attributes.size() > 0) {
                                        for (Map.Entry<String, HashMap<String, String>> e : info.attributes.entrySet()) {
                                            String key = e.getKey();
                                            HashMap<String, String> attr3 = e.getValue();
                                            if (attr3 != null) {
                                                // Element names whose pair map is empty write
                                                // nothing.
                                                if (attr3.size() < 1) {
                                                    continue;
                                                }
                                                // Starts as eight spaces, '<' and the name, which is
                                                // key.length() + 9 chars, so the length test below
                                                // is true once any attribute has followed.
                                                StringBuilder builder = new StringBuilder("        <" + key);
                                                // The attributes come out in the order they were
                                                // first read, so an action splits the element where
                                                // it first appeared.
                                                for (Map.Entry<String, String> e2 : attr3.entrySet()) {
                                                    String key2 = e2.getKey();
                                                    // an action attribute starts a new element once one is filled
                                                    if (e2.getValue().equals("action") && builder.length() > key.length() + 9) {
                                                        builder.append("/>\n");
                                                        builder.append("        <" + key);
                                                    }
                                                    builder.append(" ");
                                                    builder.append(key2);
                                                }
                                                // Example: pairs a="1", action="x", b="2" for key op
                                                // give <op a="1"/> and then <op action="x" b="2"/>.
                                                out.write(builder.append("/>\n").toString().getBytes());
                                            }
                                        }
                                    }
                                    if (PemCore.isAndroid9) {
                                        VLog.v("AIS", "createPkgConfig to write platformMap, size = " + info.platformAttributes.size());
                                    }
                                    if (info.platformAttributes.size() > 0) {
                                        for (Map.Entry<String, HashMap<String, HashMap<String, String>>> e : info.platformAttributes.entrySet()) {
                                            String key = e.getKey();
                                            HashMap<String, HashMap<String, String>> pAttr = e.getValue();
                                            if (pAttr != null && pAttr.size() >= 1) {
                                                // Each call removes at least one pair from the maps
                                                // and returns null once they are all empty, so the
                                                // loop ends. Each call yields one element such as
                                                // <key platform="p1-p2" a="1"/>.
                                                while (true) {
                                                    String common = buildCommonAttr(pAttr, "platform");
                                                    if (common == null) {
                                                        break;
                                                    }
                                                    out.write(("        <" + key + " " + common + "/>\n").getBytes());
                                                }
                                            }
                                        }
                                    }
                                    if (PemCore.isAndroid9) {
                                        VLog.v("AIS", "createPkgConfig to write modelMap, size = " + info.modelAttributes.size());
                                    }
                                    if (info.modelAttributes.size() > 0) {
                                        for (Map.Entry<String, HashMap<String, HashMap<String, String>>> e : info.modelAttributes.entrySet()) {
                                            String key = e.getKey();
                                            HashMap<String, HashMap<String, String>> mAttr = e.getValue();
                                            // Same folding as for platforms, but written with
                                            // model= instead.
                                            if (mAttr != null && mAttr.size() >= 1) {
                                                while (true) {
                                                    String common = buildCommonAttr(mAttr, "model");
                                                    if (common == null) {
                                                        break;
                                                    }
                                                    out.write(("        <" + key + " " + common + "/>\n").getBytes());
                                                }
                                            }
                                        }
                                    }
                                    // Every grouped entry is closed here, whatever it wrote above.
                                    out.write("    </pkg>\n".getBytes());
                                }
                            }
                        }
                    }
                }
            }
            // Closes the root element; this is reached only if no exception was thrown.
            out.write("</device>".getBytes());
            if (PemCore.isAndroid9) {
                VLog.v("AIS", "createPkgConfig end!");
            }
        } catch (Exception e) {
            VLog.e("AIS", "createPkgConfig error:", e);
        } finally {
            // Closes the output also after an error.
            IoUtils.closeQuietly(out);
        }
    }

    /**
     * Takes the attribute shared by most sub keys out of their maps and returns it,
     * together with the sub keys and other attributes of the same count, as one
     * attribute string; returns null when nothing is left.
     */
    private static String buildCommonAttr(HashMap<String, HashMap<String, String>> sdMap, String subTag) {
        // Counts, for each full attribute pair, how many tokens hold it. Example: p1 holding a="1"
        // and b="2", and p2 holding a="1", give a="1":2 and b="2":1.
        Map<String, Integer> cMap = new HashMap<>();
        for (Map.Entry<String, HashMap<String, String>> e : sdMap.entrySet()) {
            HashMap<String, String> sdAttr = e.getValue();
            if (sdAttr != null && sdAttr.size() >= 1) {
                for (Map.Entry<String, String> e2 : sdAttr.entrySet()) {
                    String key2 = e2.getKey();
                    if (key2 == null) {
                        continue;
                    }
                    if (cMap.containsKey(key2)) {
                        cMap.put(key2, cMap.get(key2).intValue() + 1);
                        continue;
                    }
                    cMap.put(key2, 1);
                }
            }
        }
        // Picks a pair with the highest count. On a tie the first in HashMap order wins, because
        // the test is strictly greater.
        int maxCount = 0;
        String bufStr = null;
        for (Map.Entry<String, Integer> e3 : cMap.entrySet()) {
            String attr = e3.getKey();
            int count = e3.getValue();
            if (count > maxCount) {
                maxCount = count;
                bufStr = attr;
            }
        }
        // If every map is empty bufStr is null and the method returns null. Continuing the
        // example, the first call gives platform="p1-p2" a="1", the second platform="p1" b="2",
        // and the third null.
        if (bufStr != null) {
            cMap.remove(bufStr);
            Map<String, String> subArray = new HashMap<>();
            String subKeys = null;
            // The bare names of the attributes chosen so far, so that no name is written twice in
            // one element.
            Set<String> names = new HashSet<>();
            // Removes the chosen pair from every token holding it and joins those tokens with
            // dashes in map order, for example "p1-p2".
            for (Map.Entry<String, HashMap<String, String>> e4 : sdMap.entrySet()) {
                String subKey = e4.getKey();
                HashMap<String, String> sdAttr2 = e4.getValue();
                if (sdAttr2 != null && sdAttr2.size() >= 1 && sdAttr2.containsKey(bufStr)) {
                    names.add(sdAttr2.remove(bufStr));
                    subArray.put(subKey, subKey);
                    if (subKeys == null) {
                        subKeys = subKey;
                        continue;
                    }
                    subKeys = subKeys + "-" + subKey;
                }
            }
            bufStr = subTag + "=\"" + subKeys + "\" " + bufStr;
            // Tries each other pair of the same count. Every try removes that pair from cMap, so
            // the loop ends once none of that count is left.
            while (true) {
                String bufStr2 = null;
                for (Map.Entry<String, Integer> e5 : cMap.entrySet()) {
                    String attr2 = e5.getKey();
                    if (e5.getValue().intValue() == maxCount) {
                        bufStr2 = attr2;
                    }
                }
                if (bufStr2 == null) {
                    return bufStr;
                }
                cMap.remove(bufStr2);
                for (Map.Entry<String, HashMap<String, String>> e6 : sdMap.entrySet()) {
                    String key3 = e6.getKey();
                    HashMap<String, String> sdAttr3 = e6.getValue();
                    // An attribute of equal count joins only if every sub key holding it is
                    // already among the chosen ones, so it must be held by exactly the same set of
                    // sub keys, and only if no chosen attribute has its name.
                    if (sdAttr3 != null && sdAttr3.size() >= 1 && sdAttr3.containsKey(bufStr2) && (!subArray.containsKey(key3) || names.contains(sdAttr3.get(bufStr2)))) {
                        bufStr2 = null;
                        break;
                    }
                }
                // Accepted pairs are removed from the token maps so a later call does not write
                // them again; rejected ones stay for a later call.
                if (bufStr2 != null) {
                    bufStr = bufStr + " " + bufStr2;
                    for (Map.Entry<String, HashMap<String, String>> e7 : sdMap.entrySet()) {
                        HashMap<String, String> sdAttr4 = e7.getValue();
                        if (sdAttr4 != null && sdAttr4.size() >= 1 && sdAttr4.containsKey(bufStr2)) {
                            names.add(sdAttr4.remove(bufStr2));
                        }
                    }
                }
            }
        }
        return bufStr;
    }

    /**
     * Appends one line: the package, the description, the level and each sub type id, joined by
     * ",,,", for example app,,,Name,,,4,,,7. It does nothing when pkg or info is null, and errors
     * are only logged.
     */
    public static synchronized void writeAppInfo(String pkg, AppCategoryManager.PackageCategoryInfo info) {
        if (pkg != null && info != null) {
            FileOutputStream out = null;
            try {
                out = new FileOutputStream("/data/bbkcore/pem/pem_app_info.list", true);
                StringBuffer buffer = new StringBuffer();
                buffer.append(pkg);
                buffer.append(",,,");
                buffer.append(info.description);
                buffer.append(",,,");
                buffer.append(info.level);
                if (info.ids != null) {
                    for (int j = 0; j < info.ids.length; j++) {
                        buffer.append(",,,");
                        buffer.append(info.ids[j]);
                    }
                }
                buffer.append("\n");
                out.write(buffer.toString().getBytes());
            } catch (Exception e) {
                VLog.e("AIS", "createOrSaveInfoConfig error:", e);
            } finally {
                IoUtils.closeQuietly(out);
            }
        }
    }

    /**
     * Writes the title as given, with no newline added, then a line for sysInfo if it has a
     * source, then one line per non-null list entry in the same format as writeAppInfo. With write
     * true the file is appended to; with false it is truncated first.
     */
    public static synchronized void writeAppInfoList(List<State.PackageState> pList, State.PackageState sysInfo, String title, boolean write) {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream("/data/bbkcore/pem/pem_app_info.list", write);
            if (title != null) {
                out.write(title.getBytes());
            }
            if (sysInfo != null) {
                if (sysInfo.source != null) {
                    StringBuffer buffer = new StringBuffer();
                    buffer.append(sysInfo.packageName);
                    buffer.append(",,,");
                    buffer.append(sysInfo.source.description);
                    buffer.append(",,,");
                    buffer.append(sysInfo.source.level);
                    if (sysInfo.source.ids != null) {
                        for (int j = 0; j < sysInfo.source.ids.length; j++) {
                            buffer.append(",,,");
                            buffer.append(sysInfo.source.ids[j]);
                        }
                    }
                    buffer.append("\n");
                    out.write(buffer.toString().getBytes());
                }
            }
            if (pList != null) {
                if (pList.size() > 0) {
                    // All list lines are gathered and written with a single write.
                    StringBuffer subBuffer = new StringBuffer();
                    for (int i = 0; i < pList.size(); i++) {
                        State.PackageState info = pList.get(i);
                        if (info != null) {
                            subBuffer.append(info.packageName);
                            subBuffer.append(",,,");
                            // Each listed entry needs a source. A null one throws, the catch only
                            // logs it, and then none of the list lines are written.
                            subBuffer.append(info.source.description);
                            subBuffer.append(",,,");
                            subBuffer.append(info.source.level);
                            if (info.source.ids != null) {
                                for (int j2 = 0; j2 < info.source.ids.length; j2++) {
                                    subBuffer.append(",,,");
                                    subBuffer.append(info.source.ids[j2]);
                                }
                            }
                            subBuffer.append("\n");
                        }
                    }
                    out.write(subBuffer.toString().getBytes());
                }
            }
        } catch (Exception e) {
            VLog.v("AIS", "createOrSaveInfoConfig error:", e);
        } finally {
            IoUtils.closeQuietly(out);
        }
    }

    /**
     * Returns a parser over <name>.xml in the edit directory, or null when the file is missing or
     * cannot be read.
     */
    public static XmlPullParser openPkgXml(String name) {
        FileInputStream in = null;
        try {
            StringBuilder sb = new StringBuilder();
            sb.append("/data/bbkcore/pem/test/edit/");
            sb.append(name);
            sb.append(".xml");
            File file = new File(sb.toString());
            if (file.exists()) {
                in = new FileInputStream(file);
                // The whole file is read into memory, so the stream can be closed in finally while
                // the returned parser keeps its input.
                byte[] buffer = new byte[in.available()];
                in.read(buffer);
                XmlPullParser xml = Xml.newPullParser();
                xml.setInput(new ByteArrayInputStream(buffer), "utf-8");
                if (PemCore.isAndroid9) {
                    VLog.v("AIS", "getParserXml from /data/bbkcore/pem/test/" + name);
                }
                return xml;
            }
            return null;
        } catch (Exception e) {
            VLog.e("AIS", "getParserXml error:", e);
            return null;
        } finally {
            IoUtils.closeQuietly(in);
        }
    }
}
