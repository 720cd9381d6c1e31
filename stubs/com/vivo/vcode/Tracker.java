/*
 * Stand-in for the phone maker's usage-tracker SDK (com.vivo.vcode.Tracker), which uploads events
 * to the maker's servers. This one keeps the events it is given in memory (the newest
 * MAX_EVENTS) and logs them, so they can be read back with getEvents.
 */
package com.vivo.vcode;

import android.util.Log;

import com.vivo.vcode.bean.SingleEvent;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public final class Tracker {
    private static final int MAX_EVENTS = 500;
    private static final LinkedList<SingleEvent> events = new LinkedList<>();

    private Tracker() {
    }

    public static boolean onSingleEvent(SingleEvent event) {
        if (event == null) {
            return false;
        }
        synchronized (events) {
            events.add(event);
            if (events.size() > MAX_EVENTS) {
                events.removeFirst();
            }
        }
        Log.d("Tracker", "event " + event.getModuleId() + "|" + event.getEventId() + " "
                + event.getAllParams().keySet());
        return true;
    }

    public static List<SingleEvent> getEvents() {
        synchronized (events) {
            return new ArrayList<>(events);
        }
    }
}
