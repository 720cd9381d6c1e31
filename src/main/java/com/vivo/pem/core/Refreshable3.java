/*
 * Contract for objects that can be asked to refresh themselves.
 */
package com.vivo.pem.core;

public interface Refreshable3 {

    public void refresh();

}
