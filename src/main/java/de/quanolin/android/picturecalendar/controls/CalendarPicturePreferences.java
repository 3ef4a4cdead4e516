/*
 * Provides a dialog preference that edits a picture frame (oval shape, corner radius and border
 * width) and persists it as a single JSON string. The settings object is the shared state between
 * the steps. It is loaded in onSetInitialValue or setSettings and pushed into the dialog controls
 * in onBindDialogView. On a positive close it is written back from the preview image and
 * persisted. When the preference is not persistent, SavedState carries it across recreation. The
 * switch and seek bars update a RoundedImageView preview live, so the preview always shows the
 * values that will be saved.
 */
package de.quanolin.android.picturecalendar.controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.DialogPreference;
import android.preference.Preference;
import android.support.v7.widget.SwitchCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.makeramen.roundedimageview.RoundedImageView;

import de.quanolin.android.picturecalendar.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Frame around the calendar picture
 */
public class CalendarPicturePreferences extends DialogPreference {
    RoundedImageView previewImage;
    SwitchCompat ovalSwitch;
    SeekBar cornerSeekBar;
    SeekBar widthSeekBar;

    private TextView cornerValueText;
    private TextView widthValueText;

    /**
     * Holds the keys oval, roundedCorner and frameWidth. onBindDialogView reads them in that
     * order, so a missing key throws JSONException and leaves every later control at its layout
     * value.
     */
    private JSONObject settings;

    public CalendarPicturePreferences(Context context, AttributeSet attrs) {
        super(context, attrs);

        setDialogLayoutResource(R.layout.prefs_main_picture_frame);

        setPositiveButtonText(android.R.string.ok);
        setNegativeButtonText(android.R.string.cancel);

        setDialogIcon(null);

    }

    /**
     * Updates only the in-memory settings and does not persist them. A malformed string throws
     * before the assignment, so the previous object stays.
     */
    public void setSettings(String json) throws JSONException {
        settings = new JSONObject(json);
    }

    @Override
    protected void onSetInitialValue(boolean restore, Object defaultValue) {
        if (restore) {
            try {
                // getPersistedString returns this literal only when nothing has been stored yet.
                // The unquoted keys are accepted by org.json's lenient parser.
                settings = new JSONObject(getPersistedString("{oval: false, roundedCorner: 2, frameWidth: 0}"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            String value = (String) defaultValue;
            try {
                settings = new JSONObject(value);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Persisting the default means later loads take the restore branch.
            persistString(value);
        }
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        if (positiveResult) {
            try {
                // Values are read from the preview, which the listeners keep in sync with the
                // controls. The float radius and width are cast to int to match the integer seek
                // bar progress they came from.
                settings.put("oval", ovalSwitch.isChecked());
                settings.put("roundedCorner", (int) previewImage.getCornerRadius());
                settings.put("frameWidth", (int) previewImage.getBorderWidth());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            persistString(settings.toString());
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getString(index);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        final Parcelable superState = super.onSaveInstanceState();
        // A persistent preference already keeps its JSON in storage, so only the parent state is
        // needed.
        if (isPersistent()) {
            // No need to save instance state since it's persistent
            return superState;
        }

        final SavedState myState = new SavedState(superState);
        myState.savedSettings = settings.toString();
        return myState;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (state == null || !state.getClass().equals(SavedState.class)) {
            // Didn't save state for us in onSaveInstanceState; we're not the same
            super.onRestoreInstanceState(state);
            return;
        }

        SavedState myState = (SavedState) state;
        super.onRestoreInstanceState(myState.getSuperState());
        try {
            JSONObject restoredSettings = new JSONObject(myState.savedSettings);
            boolean oval = restoredSettings.getBoolean("oval");
            // The restore steps mirror onBindDialogView: controls, preview and labels are set
            // directly, and corner editing is disabled while oval is on.
            ovalSwitch.setChecked(oval);
            previewImage.setOval(ovalSwitch.isChecked());
            int roundedCorner = restoredSettings.getInt("roundedCorner");
            cornerSeekBar.setProgress(roundedCorner);
            cornerSeekBar.setEnabled(!oval);
            previewImage.setCornerRadius(roundedCorner);
            cornerValueText.setText("" + roundedCorner);
            int frameWidth = restoredSettings.getInt("frameWidth");
            widthSeekBar.setProgress(frameWidth);
            previewImage.setBorderWidth((float) frameWidth);
            widthValueText.setText("" + frameWidth);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);

        // Views are looked up on every bind because the dialog view is created anew each time the
        // dialog opens.
        previewImage = (RoundedImageView)view.findViewById(R.id.ivRoundedImagePreview);
        ovalSwitch = (SwitchCompat) view.findViewById(R.id.swFrameOval);
        cornerValueText = (TextView) view.findViewById(R.id.tvRoundedCornerValue);
        widthValueText = (TextView) view.findViewById(R.id.tvFrameWidthValue);

        ovalSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                previewImage.setOval(isChecked);
                // The corner seek bar is disabled while oval is on, since the corner radius does
                // not apply to an oval frame.
                cornerSeekBar.setEnabled(!isChecked);
            }
        });

        // This is assigned after the oval listener is registered; that listener runs only on later
        // changes, by which time the field is set.
        cornerSeekBar = (SeekBar)view.findViewById(R.id.sbRoundedCorner);
        cornerSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                previewImage.setCornerRadius(progress);
                // Forces the preview to redraw with the new radius.
                previewImage.invalidate();
                cornerValueText.setText("" + progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        widthSeekBar = (SeekBar)view.findViewById(R.id.sbFrameWidth);
        widthSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                previewImage.setBorderWidth((float) progress);

                widthValueText.setText("" + progress);

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });


        // The listeners are already attached, so these setters also update the preview and the
        // labels. For example, a frameWidth of 3 moves the width bar to 3, which sets a border
        // width of 3.0 and the label "3".
        try {
            ovalSwitch.setChecked(settings.getBoolean("oval"));
            cornerSeekBar.setProgress(settings.getInt("roundedCorner"));
            widthSeekBar.setProgress(settings.getInt("frameWidth"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Carries the settings JSON string across recreation when the preference is not persistent.
     */
    private static class SavedState extends Preference.BaseSavedState {
        String savedSettings;

        public SavedState(Parcelable superState) {
            super(superState);
        }

        public SavedState(Parcel source) {
            super(source);
            // Reads the field after the parent's data, in the same order writeToParcel writes it.
            savedSettings = source.readString();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeString(savedSettings);
        }

        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }
}
