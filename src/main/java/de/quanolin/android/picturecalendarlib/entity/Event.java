/*
 * Holds one calendar event as plain mutable fields: an id, start and end times as longs, a
 * recurrence rule string and a title. It implements EventInterface with direct getters and
 * setters. The recurring start time is not stored: its getter returns zero and its setter discards
 * the value, matching the interface's rule for non-recurring events.
 */
package de.quanolin.android.picturecalendarlib.entity;

/**
 * Not necessarily recurring event in the calendar
 *
 */
public class Event implements EventInterface
{

    private long id;
    private long dtStart;
    private long dtEnd;
    private String rRule;
    private String title;

    /**
     * Stores every argument as given, with no checks, so rRule and title may be null; the order is
     * id, start, end, rule, title.
     */
    public Event(long id, long dtStart, long dtEnd, String rRule, String title)
    {
        this.id = id;
        this.dtStart = dtStart;
        this.dtEnd = dtEnd;
        this.rRule = rRule;
        this.title = title;
    }

    @Override
    public long getId()
    {
        return id;
    }

    @Override
    public void setId(long id)
    {
        this.id = id;
    }
    @Override
    public long getDtStart()
    {
        return dtStart;
    }
    @Override
    public void setDtStart(long dtStart)
    {
        this.dtStart = dtStart;
    }
    @Override
    public long getDtEnd()
    {
        return dtEnd;
    }
    @Override
    public void setDtEnd(long dtEnd)
    {
        this.dtEnd = dtEnd;
    }
    @Override
    public String getrRule()
    {
        return rRule;
    }
    @Override
    public void setrRule(String rRule)
    {
        this.rRule = rRule;
    }
    @Override
    public String getTitle()
    {
        return title;
    }
    @Override
    public void setTitle(String title)
    {
        this.title = title;
    }

    /**
     * Does not apply to a single event.
     * @return a zero.
     */
    @Override
    public long getStartTimeRecurring()
    {
        return 0;
    }

    /**
     * Does not apply to a single event; the value is ignored.
     */
    @Override
    public void setStartTimeRecurring(long startTimeRecurring)
    {
    }
}
