/*
 * Does nothing for every lifecycle step. start returns itself, onEvent answers true for any input,
 * and getSlotIds returns null.
 */
package com.vivo.pem.eco;

import org.xmlpull.v1.XmlPullParser;

public class NoopFeature extends PemItem {
    /**
     * Never assigned, so getSlotIds always returns null.
     */
    private int[] eventTypes = null;

    @Override
    public void onEnter() {
    }

    @Override
    public PemItem start() {
        return this;
    }

    @Override
    public int[] getSlotIds() {
        return eventTypes;
    }

    @Override
    public void onQuit() {
    }

    @Override
    public void parseArgs(XmlPullParser parser, boolean read) throws IllegalArgumentException {

    }

    @Override
    public boolean onEvent(int type, int count, Object obj) {
        return true;
    }

    @Override
    public void setArg(String arg1, String arg2) throws IllegalArgumentException {

    }
}
