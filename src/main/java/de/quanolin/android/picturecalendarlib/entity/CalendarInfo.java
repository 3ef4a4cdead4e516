package de.quanolin.android.picturecalendarlib.entity;

/**
 * Value holder for one calendar: an id, a name that can still be changed, the owning account's
 * name and type, and a color, all set in the constructor.
 */
public class CalendarInfo
{

    private long id;
    private String name;
    private String accountName;
    private String accountType;
    private int color;

    public CalendarInfo(long id, String name, String accountName, String accountType, int color)
    {
        this.id = id;
        this.name = name;
        this.accountName = accountName;
        this.accountType = accountType;
        this.color = color;
    }

    public long getId()
    {
        return id;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getAccountName()
    {
        return accountName;
    }
}
