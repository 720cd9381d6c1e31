/*
 * Stand-in for the phone maker's usage-tracker SDK event (com.vivo.vcode.bean.SingleEvent), which is
 * not published. One event: an id "module|event", its start time, duration and parameters.
 */
package com.vivo.vcode.bean;

import java.util.HashMap;
import java.util.Map;

public class SingleEvent {
    private final String moduleId;
    private final String eventId;
    private final long startTime;
    private final long duration;
    private final Map<String, String> params;

    public SingleEvent(String id, long startTime, long duration, Map params) {
        int sep = id == null ? -1 : id.indexOf('|');
        this.moduleId = sep < 0 ? id : id.substring(0, sep);
        this.eventId = sep < 0 ? id : id.substring(sep + 1);
        this.startTime = startTime;
        this.duration = duration;
        this.params = params == null ? new HashMap<>() : new HashMap<String, String>(params);
    }

    public String getModuleId() {
        return moduleId;
    }

    public String getEventId() {
        return eventId;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getDuration() {
        return duration;
    }

    public Map<String, String> getAllParams() {
        return params;
    }
}
