/*
 * Declares a provider that returns a list of name strings.
 */
package com.vivo.pem.core;

import java.util.List;

public interface PemListProvider {
        List<String> getNames();
    }
