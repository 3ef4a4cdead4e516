/*
 * Declares the accessors shared by event objects: id, start and end times, a recurrence rule, a
 * title and a recurring start time, which Event does not store and reports as zero.
 */
package de.quanolin.android.picturecalendarlib.entity;

public interface EventInterface
{

    public abstract long getId();

    public abstract void setId(long id);

    public abstract long getDtStart();

    public abstract void setDtStart(long dtStart);

    public abstract long getDtEnd();

    public abstract void setDtEnd(long dtEnd);

    public abstract String getrRule();

    public abstract void setrRule(String rRule);

    public abstract String getTitle();

    public abstract void setTitle(String title);

    public abstract long getStartTimeRecurring();

    /**
     * For non-recurring events, this is always zero.
     */
    public abstract void setStartTimeRecurring(long startTimeRecurring);

}
