/*
 * Callback that receives an XML pull parser plus two boolean flags named conf and policy.
 */
package com.vivo.pem.core;

import org.xmlpull.v1.XmlPullParser;

public interface XmlParseListener {
    public void onParsed(XmlPullParser parser, boolean conf, boolean policy);
}
