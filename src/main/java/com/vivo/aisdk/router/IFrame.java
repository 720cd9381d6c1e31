package com.vivo.aisdk.router;

/**
 * A feature frame handed out by AISdkManager.
 */
public interface IFrame {
    void clearTasks();
}
