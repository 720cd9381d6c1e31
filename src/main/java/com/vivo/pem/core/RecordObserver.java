/*
 * Declares two callbacks: one for an app record updated at a given time, and one for an app record
 * that was removed.
 */
package com.vivo.pem.core;

public interface RecordObserver {
        void onRecordUpdated(State.AppState record, long time);
        void onAppRemoved(State.AppState record);
    }
