/*
 * Callbacks through which code hands exceptions, events and screen names to a tracking
 * implementation.
 */
package de.quanolin.android.picturecalendar.util.local;

/**
 * Callback Interface for Tracking activities.
 */
public interface TrackingListener {

    void reportException(Exception e, boolean fatal);

    void sendEvent(String category, String action, String label);

    void sendScreen(String screen);
}
