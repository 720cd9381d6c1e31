/*
 * Base for collectors, holding one public enabled flag that starts false.
 */
package com.vivo.pem.battery;

public abstract class BaseCollector {
    public boolean enabled = false;
}
