/*
 * Holds the state of one widget: twelve main picture paths and captions, twelve thumbnail paths
 * and captions, and several indices and texts. It passes this state between components as a
 * Parcelable. The Parcel constructor reads fields in exactly the order writeToParcel writes them,
 * so a field added to one must be added at the same place in the other. getJSONCaptions turns the
 * main captions into a JSON object.
 */
package de.quanolin.android.picturecalendarlib;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class WidgetState implements Parcelable {
  /**
   * Each array has twelve slots, and the getters return the stored array itself, so a caller
   * writing into it changes this state.
   */
  private String[] mainPicturePaths = new String[] {
      "", "", "", "", "", "", "", "", "", "", "", "" };

  private String[] mainPictureCaptions = new String[] {
	      "", "", "", "", "", "", "", "", "", "", "", "" };

  public final String[] getMainPicturesPaths() {
	return mainPicturePaths;
  }

  public final void setMainPicturesPaths(String[] mainPicturePaths) {
	// Rejects null or any length other than 12, and stores the given array without copying it.
	if (mainPicturePaths == null || mainPicturePaths.length != 12)
	  throw new IllegalArgumentException("mainPicturePaths NULL or not of length 12!");

	this.mainPicturePaths = mainPicturePaths;
  }

  private String[] thumbnailPaths = new String[] {
      "", "", "", "", "", "", "", "", "", "", "", "" };

  public final String[] getThumbnailPaths() {
	return thumbnailPaths;
  }

  private String[] thumbnailCaptions = new String[] {
	      "", "", "", "", "", "", "", "", "", "", "", "" };

  public final String[] getThumbnailCaptions() {
	return thumbnailCaptions;
  }
  
  private int calendarIndex = 0;
  
  public final int getCalendarIndex() {
	return calendarIndex;
  }
  
  public final void setCalendarIndex(int index) {
	this.calendarIndex = index; 
  }

  public final void setMainPictureCaptions(String[] mainPictureCaptions) {
	this.mainPictureCaptions = mainPictureCaptions;
  }

  public final String[] getMainPictureCaptions() {
	return mainPictureCaptions;
  }

  private int idWidget = 0;

  public final int getIdWidget() {
	return idWidget;
  }

  public final void setIdWidget(int idWidget) {
	this.idWidget = idWidget;
  }

  private int pageIndex = 0;

  private int layoutIndex = 0;

  private int frameIndex = 0;

  private String title = "";

  private String subtitle = "";

  @SuppressWarnings("unused")
  private int count = 0;

  public WidgetState() {
	  
  }

  public WidgetState(Parcel source) {
	calendarIndex = source.readInt();
	pageIndex = source.readInt();
	layoutIndex = source.readInt();
	subtitle = source.readString();
	title = source.readString();
	frameIndex = source.readInt();
	// createStringArray rebuilds arrays of whatever length was written, so the twelve-slot rule is
	// not checked here.
	mainPicturePaths = source.createStringArray();
	mainPictureCaptions = source.createStringArray();
	thumbnailPaths = source.createStringArray();
	thumbnailCaptions = source.createStringArray();
	idWidget = source.readInt();
  }

  /**
   * Android looks up this static CREATOR field to rebuild WidgetState objects from a parcel.
   */
  public static final Parcelable.Creator<WidgetState> CREATOR = new WidgetStateCreator();

  @Override
  public int describeContents() {
	return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
	dest.writeInt(calendarIndex);
	dest.writeInt(pageIndex);
	dest.writeInt(layoutIndex);
	dest.writeString(subtitle);
	dest.writeString(title);
	dest.writeInt(frameIndex);
	dest.writeStringArray(mainPicturePaths);
	dest.writeStringArray(mainPictureCaptions);
	dest.writeStringArray(thumbnailPaths);
	dest.writeStringArray(thumbnailCaptions);
	dest.writeInt(idWidget);
  }

  public final JSONObject getJSONCaptions() throws UnsupportedEncodingException {
    JSONObject json = new JSONObject();
    
    try {
      for (int i = 0; i < mainPictureCaptions.length; i++) {
    	// Null captions are skipped, so their keys are absent rather than empty.
    	if (mainPictureCaptions[i] == null)
    	  continue;
    	
    	// Keys are one-based: index 0 becomes CAPTION1 and index 11 becomes CAPTION12.
    	String entryName = "CAPTION" + (i + 1);    	
    	// URLEncoder applies form encoding, so a caption "a b&c" is stored as a+b%26c.
    	String captionText = URLEncoder.encode(mainPictureCaptions[i], "UTF-8");
    	json.put(entryName, captionText);
      }
    } catch (JSONException e) {
      e.printStackTrace();
      Log.e("WidgetState", "JSONException on writing mainPictureCaptions to object!");
    }

    return json;
  }
}
