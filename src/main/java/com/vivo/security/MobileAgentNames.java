/*
 * Supplies the shared log tag that SoInfoCollector passes to SecurityLog.
 */
package com.vivo.security;

public class MobileAgentNames {
    public static String MANAGER_NAME = "MobileAgentManager";
}
