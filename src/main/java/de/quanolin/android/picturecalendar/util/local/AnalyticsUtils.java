/*
 * Static helpers that each build one Google Analytics hit with HitBuilders and send it at once
 * through the Tracker the caller passes in.
 */
package de.quanolin.android.picturecalendar.util.local;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class AnalyticsUtils {

    /**
     * Sends the exception text as the hit description, flagged fatal or not.
     */
    public static void sendException(Tracker tracker, String exceptionString, boolean fatal) {
        tracker
                .send(new HitBuilders.ExceptionBuilder().setDescription(exceptionString).setFatal(fatal)
                              .build());
    }

    public static void sendEvent(Tracker tracker, String eventCategory, String eventAction, String eventLabel) {
        tracker
                .send(new HitBuilders.EventBuilder().setCategory(eventCategory).setAction(eventAction)
                              .setLabel(eventLabel).build());
    }

}
