/*
 * Ties the shared SceneMonitor2.forceFlag to this policy's lifetime: dispatch raises it and marks
 * the policy enabled, and accept clears both. The enabled guard turns repeated calls into no-ops,
 * and the other overrides do nothing.
 */
package com.vivo.pem.scene.policy;

import com.vivo.pem.core.PemCore;
import com.vivo.pem.scene.SceneMonitor2;

import org.xmlpull.v1.XmlPullParser;

import vivo.util.VLog;

public class FlagScenePolicy extends Policy
{
    public FlagScenePolicy(String name)
    {
        super(name);
    }

    @Override
    public boolean accept(Object value)
    {
        // Already stopped, so the flag is left alone; accept reports true in every case.
        if(!enabled) return true;
        SceneMonitor2.forceFlag = false;
        enabled = false;
        if(PemCore.isAndroid9) VLog.v("SceneMonitor", "stop " + name);
        return true;
    }

    @Override
    public boolean handleEvent(int event, int extra, Object value)
    {
        return true;
    }

    @Override
    public Object handle(int msg, Object data)
    {
        return null;
    }

    @Override
    public void setAttribute(String attr, String srcFile)
    {
    }

    @Override
    public void parseArgs(XmlPullParser parser, boolean isInline)
            throws IllegalArgumentException
    {
    }

    @Override
    public boolean dispatch(int event, Object treeParam)
    {
        // Already started; the flag was raised by the earlier dispatch.
        if(enabled) return true;
        SceneMonitor2.forceFlag = true;
        enabled = true;
        if(PemCore.isAndroid9) VLog.v("SceneMonitor", "start " + name);
        return true;
    }

}
