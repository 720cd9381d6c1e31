package com.vivo.pem.core;

/**
 * Told when the recent-tasks window is shown (non-zero) or hidden (0).
 */
public interface RecentTaskListener {
    void onRecentTaskWindow(int show);
}
