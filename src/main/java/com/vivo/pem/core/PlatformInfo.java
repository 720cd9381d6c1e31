package com.vivo.pem.core;

/**
 * Platform features the scene monitor asks about. Nothing in this app turns them on, so scene
 * reports and low-latency hints stay off.
 */
public final class PlatformInfo {
    public static boolean supportSceneReport = false;
    public static int sceneReportLevel = 0;
    public static boolean supportLowLatencyHint = false;
}
