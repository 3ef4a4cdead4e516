package de.quanolin.android.picturecalendar.util.local;

import com.google.android.gms.analytics.ExceptionParser;

/**
 * Helper class for parsing application specific Exceptions into a google analytics exception
 */
public class AppExceptionParser implements ExceptionParser {

    /**
     * The description holds the thread name followed by the full stack trace, not just the
     * exception message.
     */
    @Override
    public String getDescription(String threadName, Throwable throwable) {
        StringBuilder sb = new StringBuilder();
        sb.append("Thread: ").append(threadName).append(", Exception: ")
                  .append(org.apache.commons.lang3.exception.ExceptionUtils.getStackTrace(throwable));
        return sb.toString();
    }
}
