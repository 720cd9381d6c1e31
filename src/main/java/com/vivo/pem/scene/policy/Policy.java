/*
 * Builds and indexes scene policies from an XML configuration. The static parse walks the document
 * element by element and creates or reuses a Policy for each policy element. It feeds that
 * policy's arg and args children to it, and routes cmd, cmds, perf and gp children to the one
 * shared CmdLimiter. Each policy registers itself by name when it is constructed, and auto
 * elements add it to three integer-keyed tables that find consults to pick a policy for a package
 * state. A section is open from its policy or limiter element until the next one or the end of the
 * document, and a closed policy receives event 100.
 */
package com.vivo.pem.scene.policy;

import android.util.SparseArray;

import com.android.internal.util.XmlUtils;
import com.vivo.pem.core.PemCore;
import com.vivo.pem.core.PemUtils2;
import com.vivo.pem.core.State;
import com.vivo.pem.scene.policy.freeze.PackPolicy;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.xmlpull.v1.XmlPullParser;

import vivo.util.VLog;

/**
 * Subclasses get their configuration through setAttribute and parseArgs, and the end-of-section
 * event through handle. The static side holds the registries and the parser that all of them
 * share.
 */
public abstract class Policy {
    /**
     * Filled by the constructor, so constructing a second policy with an existing name replaces
     * the first in this map. getByName reads it, and parse uses it to decide whether a system
     * document may update a registered policy.
     */
    private static final Map<String, Policy> policiesByName = new ConcurrentHashMap<>();
    /**
     * The key is an integer from an auto element's type list, and find uses this table second,
     * keyed by the package source's level. SparseArray is not synchronized, so every access here
     * locks the array itself.
     */
    private static final SparseArray<Policy> policiesByType = new SparseArray<>();
    /**
     * Keys come from the subType list; find checks these first, against each of the source's ids
     * in order.
     */
    private static final SparseArray<Policy> policiesBySubType = new SparseArray<>();
    /**
     * Keys come from the supType list; find uses this table last, matched against the source's
     * order.
     */
    private static final SparseArray<Policy> policiesBySupType = new SparseArray<>();

    /**
     * One limiter shared by all policies: every accepted limiter section in any parsed document
     * writes into it, and InitTask runs commands through it.
     */
    public final static CmdLimiter limiter = new CmdLimiter();

    /**
     * Set once an auto element is seen inside this policy's section.
     */
    public boolean autoEnabled = false;
    public boolean enabled = false;
    /**
     * Taken from the policy element's pri attribute, and stays 0 when that attribute is absent.
     */
    public int priority = 0;
    /**
     * The version the policy was last configured with. A system document only reconfigures a
     * registered policy whose ver attribute is higher, and a missing ver counts as 0.
     */
    private int version = 0;
    public String name;
    public String type;
    /**
     * Holds the last collectName flag passed to parse, and stays set after parsing finishes.
     */
    public static boolean collectNames = false;

    /**
     * Called once for each attribute of each arg element in this policy's section, in document
     * order.
     */
    public abstract void setAttribute(String name, String value) throws IllegalArgumentException;
    public abstract void parseArgs(XmlPullParser parser, boolean checkVersion) throws IllegalArgumentException;

    /**
     * Receives event 100 with a null argument when the policy's section closes.
     */
    public abstract Object handle(int event, Object arg);
    public abstract boolean handleEvent(int device, int what, Object arg);

    public abstract boolean dispatch(int event, Object arg);
    public abstract boolean accept(Object pkg);

    /**
     * The map entry is made before any subclass initialization runs, so the registry can briefly
     * hold an object that is still being built.
     */
    public Policy(String name) {
        this.name = name;
        policiesByName.put(name, this);
    }

    /**
     * Reads elements until the parser runs out, and returns the names of some newly built policies
     * when collectName is true, otherwise null. newPolicy tracks the open policy section and
     * limiter2 the open limiter section; after a policy or limiter element at most one of them is
     * set. Any exception outside args parsing, including a malformed number, ends the whole parse.
     */
    public static List<String> parse(XmlPullParser parser, boolean isSystem, boolean collectName) {
        List<String> names = null;
        Policy newPolicy = null;
        CmdLimiter limiter2 = null;

        // Gathers log text for the open policy, which is written out when args or the next policy
        // element begins.
        StringBuilder buf = new StringBuilder();
        try {
            // Set by each select element and kept until the next one. While it is true, every
            // other element is skipped, including policy and limiter elements, without closing the
            // open section.
            boolean skipSelect = false;

            collectNames = collectName;
            if (collectName) {
                names = new ArrayList<String>();
            }

            for (;;) {
                // Advances to the next start tag; a null name means the document has ended.
                XmlUtils.nextElement(parser);
                String name = parser.getName();

                if (name == null) {
                    // Closes the last open policy before returning.
                    if (newPolicy != null) {
                        newPolicy.handle(100, null);
                    }
                    break;
                } else if (name.equals("select")) {
                    // A select whose condition fails hides all following elements until another
                    // select is read.
                    skipSelect = !PemUtils2.parseXmlConfig(parser);
                    continue;
                } else if (skipSelect) {
                    continue;
                }

                String model = parser.getAttributeValue(null, "model");
                String platform = parser.getAttributeValue(null, "platform");
                String region = parser.getAttributeValue(null, "region");
                // Each of model, platform and region restricts the element only when present. For
                // example, an element with only a model attribute is kept when the device type
                // contains that token, whatever the platform.
                if ((model == null || PemCore.containsToken(PemCore.deviceType, model))
                        && (platform == null || PemCore.containsToken(PemCore.platform, platform))
                        && (region == null || PemCore.containsToken(PemUtils2.getRegionCode(), region))) {
                    if (name.equals("arg")) {
                        // An arg element outside a policy section is ignored.
                        if (newPolicy == null) {
                            continue;
                        }

                        int cnt = parser.getAttributeCount();
                        for (int i = 0; i < cnt; i++) {
                            String key = parser.getAttributeName(i);
                            String value = parser.getAttributeValue(i);
                            if (key != null && value != null) {
                                newPolicy.setAttribute(key, value);

                                // Collected for the log line started by the policy element.
                                buf.append("; ");
                                buf.append(key);
                                buf.append(" = ");
                                buf.append(value);
                            }
                        }
                        continue;
                    } else if (name.equals("args")) {
                        if (newPolicy == null) {
                            continue;
                        }

                        // Logs the gathered arg pairs before args parsing; the buffer is cleared
                        // even when logging is off.
                        if (buf.length() > 0) {
                            if (PemCore.isAndroid9) {
                                VLog.v("SceneMonitor", buf.toString());
                            }
                            buf.setLength(0);
                        }

                        try {
                            // The second argument is the collectName flag. A failure here is
                            // logged and parsing continues with the next element, unlike failures
                            // elsewhere, which end the parse.
                            newPolicy.parseArgs(parser, collectName);
                        } catch (Exception e) {
                            VLog.e("SceneMonitor", "args:", e);
                        }

                        if (PemCore.isAndroid9) {
                            VLog.v("SceneMonitor", "args, cnt = " + parser.getAttributeCount());
                        }

                        continue;
                    } else if (name.equals("cmds") || name.equals("cmd")) {
                        // Limiter children are only applied inside an accepted limiter section; a
                        // policy element or a rejected limiter clears limiter2.
                        if (limiter2 == null) {
                            continue;
                        }

                        // Tells the limiter whether the pair came from a cmds element or a cmd
                        // element.
                        boolean isCmds = name.equals("cmds");

                        int cnt = parser.getAttributeCount();
                        for (int i = 0; i < cnt; i++) {
                            String key = parser.getAttributeName(i);
                            String value = parser.getAttributeValue(i);
                            if (key != null && value != null) {
                                limiter2.addCmdConfig(isCmds, key, value);
                                if (PemCore.isAndroid9) {
                                    VLog.v("SceneMonitor", key + " = " + value);
                                }
                            }
                        }
                        continue;
                    } else if (name.equals("perf")) {
                        if (limiter2 == null) {
                            continue;
                        }

                        int cnt = parser.getAttributeCount();
                        for (int i = 0; i < cnt; i++) {
                            String key = parser.getAttributeName(i);
                            String value = parser.getAttributeValue(i);
                            if (key != null && value != null) {
                                limiter2.addPerf(key, value);
                                if (PemCore.isAndroid9) {
                                    VLog.v("SceneMonitor", key + " = " + value);
                                }
                            }
                        }
                        continue;
                    } else if (name.equals("policy_path")) {
                        if (limiter2 == null) {
                            continue;
                        }

                        int cnt = parser.getAttributeCount();
                        for (int i = 0; i < cnt; i++) {
                            String key = parser.getAttributeName(i);
                            String value = parser.getAttributeValue(i);
                            if (key != null && value != null) {
                                // Every attribute, whatever its key, replaces the whole list, so
                                // the last one wins. For example, a value of "a;b" gives two
                                // entries.
                                PemUtils2.configList =  value.split(";");
                                if (PemCore.isAndroid9) {
                                    VLog.v("SceneMonitor", key + " = " + value);
                                }
                            }
                        }
                        continue;
                    } else if (name.equals("gp")) {
                        if (limiter2 == null) {
                            continue;
                        }

                        int cnt = parser.getAttributeCount();
                        for (int i = 0; i < cnt; i++) {
                            String key = parser.getAttributeName(i);
                            String value = parser.getAttributeValue(i);
                            if (key != null && value != null) {
                                limiter2.parseGroup(isSystem, key, value);
                                if (PemCore.isAndroid9) {
                                    VLog.v("SceneMonitor", key + " = " + value);
                                }
                            }
                        }
                        continue;
                    } else if (name.equals("auto")) {
                        if (newPolicy == null) {
                            continue;
                        }
                        // Marked even when the element carries none of the three lists.
                        newPolicy.autoEnabled = true;

                        String str = parser.getAttributeValue(null, "type");
                        if (str != null) {
                            // The value is a list of comma-separated integers, so type="3,7" maps
                            // both 3 and 7 to this policy and replaces any policy held there. A
                            // token such as " 7" with a space makes Integer.valueOf throw, which
                            // ends the whole parse.
                            String[] arrayOfString = str.split(",");
                            for (int j = 0; j < arrayOfString.length; j++) {
                                int type = Integer.valueOf(arrayOfString[j]);
                                synchronized (policiesByType) {
                                    policiesByType.put(type, newPolicy);
                                }
                            }
                        }

                        // Same format as the type list, but it fills the subType table.
                        str = parser.getAttributeValue(null, "subType");
                        if (str != null) {
                            String[] arrayOfString = str.split(",");
                            for (int j = 0; j < arrayOfString.length; j++) {
                                int subType = Integer.valueOf(arrayOfString[j]);
                                synchronized (policiesBySubType) {
                                    policiesBySubType.put(subType, newPolicy);
                                }
                            }
                        }

                        str = parser.getAttributeValue(null, "supType");
                        if (str != null) {
                            String[] arrayOfString = str.split(",");
                            for (int j = 0; j < arrayOfString.length; j++) {
                                int supType = Integer.valueOf(arrayOfString[j]);
                                synchronized (policiesBySupType) {
                                    policiesBySupType.put(supType, newPolicy);
                                }
                            }
                        }

                        continue;
                    } else if (name.equals("limiter")) {
                        // Non-system documents take the device level as the limiter mode.
                        int ver = PemCore.deviceLevel;
                        if (newPolicy != null) {
                            // Event 100 ends a policy's section. It is sent when the next limiter
                            // or policy element begins, or at the end of the document.
                            newPolicy.handle(100, null);
                            newPolicy = null;
                        }
                        limiter2 = limiter;
                        // For a system document with a current mode of 2, ver="2" or a missing ver
                        // rejects the section, while ver="3" accepts it and raises the mode to 3.
                        if (isSystem) {
                            String str = parser.getAttributeValue(null, "ver");
                            if (str != null) {
                                ver = Integer.valueOf(str);
                            } else {
                                ver = 0;
                            }
                            if (ver <= limiter2.mode) {
                                limiter2 = null;
                                continue;
                            }
                        }
                        // A non-system document always overwrites the mode, even with a lower
                        // value.
                        limiter2.mode = ver;

                        if (PemCore.isAndroid9) {
                            VLog.v("SceneMonitor", "find limit, ver = " + ver);
                        }

                        continue;
                    } else if (name.equals("policy")) {
                        // Closes the previous policy's section before any check on the new
                        // element.
                        if (newPolicy != null) {
                            newPolicy.handle(100, null);
                        }
                        int ver;

                        String policyName = parser.getAttributeValue(null, "name");
                        // A policy element without a name opens no section, so its children are
                        // dropped.
                        if (policyName == null) {
                            newPolicy = null;
                            limiter2 = null;
                            continue;
                        }

                        if (isSystem) {
                            // an already registered policy keeps receiving updates unless its type creates a new one
                            newPolicy = getByName(policyName);
                            if (newPolicy != null) {
                                String str = parser.getAttributeValue(null, "ver");
                                if (str != null) {
                                    ver = Integer.valueOf(str);
                                } else {
                                    ver = 0;
                                }
                                // For example, a stored version of 4 with ver="4" keeps the old
                                // configuration and drops the section, while ver="5" goes on.
                                if (ver <= newPolicy.version) {
                                    newPolicy = null;
                                    limiter2 = null;
                                    continue;
                                }
                            } else {
                                // A name that is not yet registered takes version 0, whatever its
                                // ver attribute says.
                                ver = 0;
                            }
                        } else {
                            // Non-system documents skip the version check and stamp the device
                            // level as the version.
                            ver = PemCore.deviceLevel;
                        }

                        // Each known type either constructs a new instance, which replaces the
                        // name's registry entry, or gets a shared instance through getInstance or
                        // obtain. Only some constructed types add their name to the returned list.
                        // An unknown type leaves newPolicy as it was before this chain.
                        String type = parser.getAttributeValue(null, "type");
                        if ("game".equals(type)) {
                            newPolicy = new PerfdScenePolicy(policyName);
                            if (collectName) {
                                names.add(policyName);
                            }
                        } else if ("normal".equals(type)) {
                            newPolicy = new NormalPolicy(policyName);
                            if (collectName) {
                                names.add(policyName);
                            }
                       } else if ("normal_priority".equals(type)) {
                           newPolicy = new NormalPriorityPolicy(policyName);
                       } else if ("normal_audio".equals(type)) {
                           newPolicy = new ScenePolicy(policyName);
                           if (collectName) {
                               names.add(policyName);
                           }
                       } else if ("audio".equals(type)) {
                           newPolicy = AudioParamPolicy.getInstance(policyName);
                       } else if ("cabc".equals(type)) {
                           newPolicy = CabcPolicy.getInstance(policyName);
                       } else if ("psm".equals(type)) {
                           newPolicy = new SceneMonitor(policyName, collectName);
                       } else if ("action".equals(type)) {
                           newPolicy = new ActionPolicy(policyName);
                           if (collectName) {
                               names.add(policyName);
                           }
                       } else if ("maction".equals(type)) {
                           newPolicy = new TimedScene(policyName);
                           if (collectName) {
                               names.add(policyName);
                           }
                       } else if ("empty".equals(type)) {
                           newPolicy = new EmptyPolicy2(policyName);
                       } else if ("dfps".equals(type)) {
                           newPolicy = SceneFpsPolicy.getInstance(policyName);
                       } else if ("brightness".equals(type)) {
                           newPolicy = BrightnessPolicy2.getInstance(policyName);
                       } else if ("brightnessPer".equals(type)) {
                           newPolicy = BrightnessPolicy.getInstance(policyName);
                       } else if ("git".equals(type)) {
                           newPolicy = new FpsPolicy(policyName);
                       } else if ("acl".equals(type)) {
                           newPolicy = LuxAclScene.getInstance(policyName);
                       } else if ("hbm".equals(type)) {
                           newPolicy = HbmPolicy.getInstance(policyName);
                       } else if ("camera".equals(type)) {
                           newPolicy = CameraPolicy.getInstance(policyName);
                       } else if ("thermal".equals(type)) {
                           newPolicy = ThermalPolicy.obtain(policyName);
                       } else if ("plugaction".equals(type)) {
                           newPolicy = new PlugActionPolicy(policyName);
                       } else if ("recordaction".equals(type)) {
                           newPolicy = new RecordingSceneMonitor(policyName);
                       } else if ("gitrun".equals(type)) {
                           newPolicy = new FlagScenePolicy(policyName);
                       } else if ("ess".equals(type)) {
                           newPolicy = EssPolicy.getInstance(policyName);
                       } else if ("voice".equals(type)) {
                           newPolicy = VoicePolicy.obtain(policyName);
                       } else if ("monster".equals(type)) {
                           newPolicy = new MonsterModePolicy(policyName, collectName);
                       } else if ("network".equals(type)) {
                           newPolicy = NetworkPolicy.getInstance(policyName);
                       } else if ("network_dualsim".equals(type)) {
                           newPolicy = NetworkDualSimPolicy.getInstance(policyName);
                       } else if ("panel_fps".equals(type)) {
                           newPolicy = PanelFpsPolicy.getInstance(policyName);
                       } else if ("video_fps".equals(type)) {
                           newPolicy = VideoFPSPolicy.getInstance(policyName);
                       } else if ("tmm".equals(type)) {
                           newPolicy = new UltrasoundPolicy(policyName);
                           if (collectName) {
                               names.add(policyName);
                           }
                       } else if ("tempcheck".equals(type)) {
                           newPolicy = TempCheckPolicy.obtain(policyName);
                       } else if ("scenetempcheck".equals(type)) {
                           VLog.v("SceneMonitor", "scenetempcheck check");
                           newPolicy = SceneTempCheckPolicy.obtain(policyName);
                       } else if ("network_eu".equals(type)) {
                           newPolicy = NetworkEuPolicy.getInstance(policyName);
                       } else if ("wifiAutoOpen".equals(type)) {
                           newPolicy = AutoWifiPolicy.obtain(policyName);
                       } else if ("htp".equals(type)) {
                           newPolicy = HighTemperaturePolicy.obtain(policyName);
                       } else if ("dfps_temp".equals(type)) {
                           newPolicy = DfpsTempPolicy.getInstance(policyName);
                       } else if ("TempLimitFreq".equals(type)) {
                           newPolicy = new TempLimitFreqPolicy(policyName);
                           if (collectName) {
                               names.add(policyName);
                           }
                       } else if ("pack".equals(type)) {
                           newPolicy = PackPolicy.obtain(policyName);
                       }
                       // version, type and pri are applied to whatever policy is now open.
                       if (newPolicy != null) {
                           newPolicy.version = ver;
                           newPolicy.type = type;

                           String priority = parser.getAttributeValue(null, "pri");
                           if (priority != null) {
                               // A non-numeric pri throws and ends the whole parse.
                               newPolicy.priority = Integer.valueOf(priority);
                           }

                           // Writes the previous policy's log block, closed with a brace, then
                           // starts this policy's block. These log lines are not gated on
                           // isAndroid9.
                           if (buf.length() > 0) {
                               buf.append("}");
                               VLog.v("SceneMonitor", buf.toString());
                               buf.setLength(0);
                           }
                           buf.append("find ");
                           buf.append(policyName);
                           buf.append(", type = ");
                           buf.append(type);
                           buf.append(", pri = ");
                           buf.append(priority);
                           buf.append(" {");
                       }
                       // A policy element also ends any open limiter section.
                       limiter2 = null;
                       continue;
                    }
                    // Unrecognized element names are ignored.
                    continue;
                }
                // A policy element filtered out by model, platform or region clears newPolicy, so
                // its children are not applied to the previous policy.
                if (name.equals("policy")) {
                    newPolicy = null;
                    continue;
                }
                continue;
            }
            return names;
        } catch (Exception e) {
            VLog.e("SceneMonitor", "obtainPolicy error:", e);
            return names;
        }
    }

    /**
     * Returns null for a null name, because a ConcurrentHashMap lookup with a null key would
     * throw.
     */
    public static Policy getByName(String name) {
        if (name == null) {
            return null;
        }
        return policiesByName.get(name);
    }

    /**
     * Picks one policy for a package state by priority: first the source's ids in the subType
     * table, then its level in the type table, then its order in the supType table. For example,
     * ids {5, 9} with only 9 registered as a subType returns that policy, even when the level is
     * also registered. Returns null when the source is null or nothing matches.
     */
    public static Policy find(State.PackageState core) {
        Policy pol = null;
        if (core.source == null) {
            return null;
        }

        if (core.source.ids != null) {
            int i;
            // Each table is locked only while it is read, so the three lookups are not one atomic
            // step against a parse running at the same time.
            synchronized (policiesBySubType) {
                for (i = 0; i < core.source.ids.length; i++) {
                    pol = policiesBySubType.get(core.source.ids[i]);
                    if (pol != null) {
                        break;
                    }
                }
            }
        }

        if (pol == null) {
            synchronized (policiesByType) {
                pol = policiesByType.get(core.source.level);
            }
        }

        if (pol == null) {
            synchronized (policiesBySupType) {
                pol = policiesBySupType.get(core.source.order);
            }
        }

        return pol;
    }

    /**
     * A Runnable that hands one limiter command to the shared limiter; the policy name is used
     * only for the log.
     */
    public final static class InitTask implements Runnable {
        public final String policyName;
        public final CmdLimiter.Cmd task;

        public InitTask(String policyName, CmdLimiter.Cmd task) {
            this.policyName = policyName;
            this.task = task;
        }

        @Override
        public void run() {
            if (PemCore.isAndroid9) {
                VLog.v("SceneMonitor", "init " + policyName);
            }
            // Runs through the static limiter, not through a limiter held by the policy.
            limiter.limit(task);
        }
    }
}
