package com.teldaria.writeas;

/**
 * Publish progress updates to calling classes.
 */
public interface ProgressCallback {
    /**
     * Receives one human-readable progress message for each update.
     */
    void publish(String message);
}
