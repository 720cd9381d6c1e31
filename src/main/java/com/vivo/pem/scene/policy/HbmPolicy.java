/*
 * Controls the HBM cap stored in the vivo_max_hbm_limit setting for user 0. Type rules from
 * setAttribute feed createValue, onAppChanged and applyValue, which store a per-app number in the
 * package's scene config. handleEvent turns that number into the cap. It overrides the cap with 1
 * while the high-temperature level is at least 1, and with 0 while a camera-limited app has the
 * camera open. Inside the class, every write goes through applyLimit, which skips a value equal to
 * the last one.
 */
package com.vivo.pem.scene.policy;

import android.content.ContentResolver;
import android.provider.Settings;

import com.vivo.pem.core.PemCore;
import com.vivo.pem.core.StateBase;
import com.vivo.pem.core.State;
import com.vivo.pem.core.alarm.TypeUtils;
import com.vivo.pem.scene.SceneMonitor2;

import org.xmlpull.v1.XmlPullParser;

import vivo.util.VLog;

public class HbmPolicy extends Policy
implements TypeUtils.TypeCallback{

    /**
     * Shared instance from getInstance; building one directly skips the SceneMonitor2
     * registration.
     */
    private static HbmPolicy instance;

    private final String tag = "Hbm";
    private final String limitKey = "vivo_max_hbm_limit";

    private ContentResolver resolver = null;

    private int currentLimit = -1;

    /**
     * limited records that updateLimit last saw clh above 0, so the app's own value is restored
     * once when clh falls to 0 or below.
     */
    private boolean inHighTemp = false, cameraSet, limited;

    private TypeUtils.TypeRegistration hbmListener;

    public HbmPolicy(String name)
    {
        super(name);
        cameraSet = limited =false;
        hbmListener = TypeUtils.createRegistration(this);
    }

    /**
     * Creates and registers the policy on the first call; later calls only rename the existing
     * instance.
     */
    public static Policy getInstance(String name)
    {
        if (instance == null)
        {
            instance = new HbmPolicy(name);
            SceneMonitor2.setCarPolicy(instance);
        }
        else instance.name = name;
        return instance;
    }

    private void updateLimit(State.PackageState curr)
    {
        if(PemCore.isAndroid9) VLog.v(tag, curr.packageName + " limit app live hbm, camera = " + curr.cameraOpen + ", ");

        SceneMonitor2.SceneConfig2 config = curr.processRecordState.sceneState;
        // No camera limit for this app: restore its hbm value if a limit was in force, otherwise
        // leave the cap unchanged.
        if(config.clh <= 0)
        {
            if(limited)
            {
                limited = false;
                applyLimit(config.hbm);
            }
            return;
        }

        if(!limited) limited = true;
        // With clh above 0, an open camera writes 0 and a closed one writes the configured hbm.
        if(curr.cameraOpen) applyLimit(0);
        else applyLimit(curr.processRecordState.sceneState.hbm);
    }

    @Override
    public boolean accept(Object treeParam)
    {
        if (!enabled) return true;
        enabled = false;
        applyLimit(-1);
        if(PemCore.isAndroid9) VLog.v(tag, name + " stop");
        return true;
    }

    @Override
    public boolean handleEvent(int event, int extra, Object treeParam)
    {
        switch (event)
        {
        // Event 0 comes from dispatch with the top package as treeParam; the high-temperature cap
        // of 1 takes precedence over the app value.
        case 0:
            if(inHighTemp)
            {
                applyLimit(1);
                if(PemCore.isAndroid9) VLog.v(tag, "is HighTemperatureMode,set 1");
            }else
            {
                applyLimit(((State.PackageState) treeParam).processRecordState.sceneState.hbm);
            }
            break;
        case 32:
            // Acts only when hbmCameraSet was configured above 0 and no high-temperature cap is
            // active.
            if(cameraSet && !inHighTemp)
                updateLimit(State.CPKG);
            break;
        // high temperature level changed
        case 41:
            // For example, HTP_LEVEL 2 writes 1, and a later level 0 writes the primary app's
            // configured hbm.
            if(StateBase.HTP_LEVEL >= 1)
            {
                inHighTemp = true;
                applyLimit(1);
                if(PemCore.isAndroid9) VLog.v(tag, "enter HighTemperatureMode");
            }else
            {
                inHighTemp = false;
                applyLimit(State.CSTATE.ptary.processRecordState.sceneState.hbm);
                if(PemCore.isAndroid9) VLog.v(tag, "quit HighTemperatureMode");
            }
            break;
        default:
            break;
        }
        return true;
    }

    @Override
    public Object handle(int type, Object treeParam)
    {
        return null;
    }

    @Override
    public boolean dispatch(int event, Object treeParam)
    {
        if (enabled) return true;

        if(PemCore.isAndroid9) VLog.v(tag, name + " start");
        enabled = true;
        // A null treeParam enables the policy without writing a limit until a later event.
        if (treeParam != null) handleEvent(0, 0, treeParam);
        return true;
    }

    @Override
    public void setAttribute(String name, String val) throws IllegalArgumentException
    {
        // The three rule attributes map to TypeUtils levels 0, 1 and 2 on the same registration; a
        // non-numeric hbmCameraSet throws NumberFormatException.
        if (name.equals("suptype"))
        {
            TypeUtils.parseRules(val, 0, hbmListener, SceneMonitor2.getHandler(), collectNames);
        }
        else if (name.equals("type"))
        {
            TypeUtils.parseRules(val, 1, hbmListener, SceneMonitor2.getHandler(), collectNames);
        }
        else if (name.equals("subtype"))
        {
            TypeUtils.parseRules(val, 2, hbmListener, SceneMonitor2.getHandler(), collectNames);
        }
        else if(name.equals("hbmCameraSet"))
        {
            cameraSet = (Integer.valueOf(val) > 0) ? true : false;
        }
    }

    @Override
    public void parseArgs(XmlPullParser xp, boolean isInline) throws IllegalArgumentException
    {
    }

    @Override
    public void onAppChanged(State.PackageState newTop)
    {
        // reset the limit of the new top package to the default value
        if(newTop == null) return;

        SceneMonitor2.SceneConfig2 config = newTop.processRecordState.sceneState;
        // Clears the stored value to -1 unless hbmEnabled is set.
        if(!config.hbmEnabled) config.hbm = -1;
    }

    @Override
    public void applyValue(State.PackageState newTop, Object value)
    {
        // set the limit value matched for the tracked type
        if(newTop == null) return;

        SceneMonitor2.SceneConfig2 config = newTop.processRecordState.sceneState;
        // hbmEnabled configs keep their own value, and a null match changes nothing.
        if(config.hbmEnabled || value == null) return;

        config.hbm = (Integer) value;
    }

    @Override
    public Object createValue(TypeUtils.TypeKey treeParam, String valStr)
    {
        if(valStr == null) return null;
        if(PemCore.isAndroid9) VLog.v(tag, treeParam.type + ":" + treeParam.subType + " hbm will to :" + valStr);

        Integer value = Integer.valueOf(valStr);

        // A negative value marks the key for removal but is still returned.
        if(value < 0) treeParam.remove = true;
        return value;
    }

    private void applyLimit(int value)
    {
        // sets the global hbm limit

        if(value == currentLimit) return;

        currentLimit = value;
        try
        {
            // The resolver is fetched lazily and cached; without one the call returns before
            // writing.
            if(resolver == null)
            {
                resolver = PemCore.appContext.getContentResolver();
                if(resolver == null)
                {
                    VLog.d(tag, "can not get mContentResolver for set hbm, so return");
                    return;
                }
            }

            Settings.System.putIntForUser(resolver, limitKey, value, 0);
            VLog.d(tag, "set hbm to " + value);
        }catch(Exception e)
        {
            VLog.e(tag, "set hbm error:", e);
        }
    }
}
