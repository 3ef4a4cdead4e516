package de.quanolin.android.picturecalendarlib.entity;

/**
 * Set of customisable colors.
 *
 */
public class Colors {
    /** Color of Sunday. */
    private int sundayCol;
    /** Faint color of Sundays (outside this month). */
    private int sundayFaintCol;
    /**
     * Color of current day.
     */
    private int currentDayCol;
    /**
     * Color of days.
     */
    private int dayCol;

    /**
     * Faint color of days (outside this month).
     */
    private int dayFaintCol;
    /** Color of Saturday. */
    private int saturdayCol;
    /** Faint color of Saturday (outside this month). */
    private int saturdayFaintCol;
    /** Color for birthdays. */
    private int birthdayCol;
    /** Color of month and year. */
    private int yearMonthCol;
    /** Color for caption. */
    private int captionCol;

    /**
     * Every color starts at 0 until its setter is called. The setters store the value unchecked,
     * so nothing here clamps, validates or defaults it.
     */
    public int getSundayCol() {
        return sundayCol;
    }

    public void setSundayCol(final int sundayCol) {
        this.sundayCol = sundayCol;
    }

    /**
     * The faint variant is kept apart from the normal Sunday color, so both must be set to style
     * days outside the month.
     */
    public int getSundayFaintCol() {
        return sundayFaintCol;
    }

    public void setSundayFaintCol(final int sundayFaintCol) {
        this.sundayFaintCol = sundayFaintCol;
    }

    public int getCurrentDayCol() {
        return currentDayCol;
    }

    public void setCurrentDayCol(final int currentDayCol) {
        this.currentDayCol = currentDayCol;
    }

    public int getDayCol() {
        return dayCol;
    }

    public void setDayCol(final int dayCol) {
        this.dayCol = dayCol;
    }

    public int getDayFaintCol() {
        return dayFaintCol;
    }

    /**
     * Writes the dayFaintCol field despite the parameter name.
     */
    public void setDayFaintCol(final int faintDayCol) {
        this.dayFaintCol = faintDayCol;
    }

    public int getSaturdayCol() {
        return saturdayCol;
    }

    public void setSaturdayCol(final int saturdayCol) {
        this.saturdayCol = saturdayCol;
    }

    public int getSaturdayFaintCol() {
        return saturdayFaintCol;
    }

    /**
     * Writes the saturdayFaintCol field despite the parameter name.
     */
    public void setSaturdayFaintCol(final int faintSaturdayCol) {
        this.saturdayFaintCol = faintSaturdayCol;
    }

    public int getBirthdayCol() {
        return birthdayCol;
    }

    public void setBirthdayCol(final int birthdayCol) {
        this.birthdayCol = birthdayCol;
    }

    public int getYearMonthCol() {
        return yearMonthCol;
    }

    public void setYearMonthCol(final int yearMonthCol) {
        this.yearMonthCol = yearMonthCol;
    }

    public int getCaptionCol() {
        return captionCol;
    }

    public void setCaptionCol(final int captionCol) {
        this.captionCol = captionCol;
    }
    
}
