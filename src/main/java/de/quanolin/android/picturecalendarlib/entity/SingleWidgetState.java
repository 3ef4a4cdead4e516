/*
 * Holds the changing display state of one widget: the year and month shown, whether the overlay is
 * visible, the current bitmap, its caption and a color palette derived from that bitmap.
 */
package de.quanolin.android.picturecalendarlib.entity;

import android.graphics.Bitmap;
import androidx.palette.graphics.Palette;

/**
 * Stores for a single widget what state it has. The configuration of that widget is not stored here.
 * 
 *
 */
public class SingleWidgetState
{
    /**
     * Displayed month.
     */
    private int mDisplayMonth;
    /**
     * Displayed year.
     */
    private int mDisplayYear;

    /**
     * Flag whether the overlay is displayed
     */
    private boolean mShowOverlay;

    private Bitmap bm;

    private String caption;

    /**
     * Stays null until the first non-null bitmap is passed to setBm.
     */
    private Palette mPalette;
    
    public Palette getmPalette() {
		return mPalette;
	}

	/**
	 * The year comes before the month here, so callers must pass the arguments in that order.
	 */
	public SingleWidgetState(boolean showOverlay, int displayYear, int displayMonth)
    {
        this.mDisplayMonth = displayMonth;
        this.mDisplayYear = displayYear;
        this.mShowOverlay = showOverlay;
    }

    public int getmDisplayYear()
    {
        return mDisplayYear;
    }

    public void setmDisplayYear(int mDisplayYear)
    {
        this.mDisplayYear = mDisplayYear;
    }

    public int getmDisplayMonth()
    {
        return mDisplayMonth;
    }

    public void setmDisplayMonth(int mDisplayMonth)
    {
        this.mDisplayMonth = mDisplayMonth;
    }

    public boolean ismShowOverlay()
    {
        return mShowOverlay;
    }

    public void setmShowOverlay(boolean mShowOverlay)
    {
        this.mShowOverlay = mShowOverlay;
    }

    public Bitmap getBm()
    {
        return bm;
    }

    /**
     * The palette is regenerated only for a non-null bitmap; passing null clears bm but keeps the
     * previous palette, so getmPalette may still describe the earlier picture.
     */
    public void setBm(Bitmap bm)
    {
        this.bm = bm;
        if (bm != null){
        	mPalette = Palette.generate(bm);
        }
    }

    public String getCaption()
    {
        return caption;
    }

    public void setCaption(String caption)
    {
        this.caption = caption;
    }
}
