/*
 * Supplies the content and button handling for a PostOffice dialog that edits a calendar package's
 * name and JPEG quality. The constructor inflates the calendar_package_properties layout once and
 * keeps references to its views. Callers configure the dialog through chained setters (max
 * quality, quality, export description, purchase option) and read getName and getQuality back
 * after the user closes it. A seek bar listener keeps the percentage label in step with the bar.
 * The positive button dismisses the dialog, and every other button cancels it.
 */
package de.quanolin.android.picturecalendar.controls;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.r0adkll.postoffice.model.Design;
import com.r0adkll.postoffice.styles.Style;

import de.quanolin.android.picturecalendar.R;

/**
 * Dialog style for the PostOffice library showing the calendar package properties.
 */
public class CalendarPackageStyle implements Style {

    private final ViewGroup contentView;
    private EditText nameEdit;
    private SeekBar qualitySeekBar;
    private TextView qualityText;
    private ImageButton purchaseButton;
    private ImageView hdActiveIcon;
    /**
     * Lower bound for qualities the user picks by dragging; at 0, every progress value passes the
     * check in the listener.
     */
    private int minQuality = 0;
    private DialogInterface dialog;
    private TextView exportDescText;

    public CalendarPackageStyle(Context context) {
        this.contentView = (ViewGroup)LayoutInflater.from(context).inflate(R.layout.calendar_package_properties, null);
        this.nameEdit = (EditText)contentView.findViewById(R.id.etCalPackageName);
        this.qualitySeekBar = (SeekBar)contentView.findViewById(R.id.sbJpgQuality);
        this.qualityText = (TextView)contentView.findViewById(R.id.tvJpgQuality);
        this.exportDescText = (TextView)contentView.findViewById(R.id.tvExportQualityDesc);
        this.purchaseButton = (ImageButton) contentView.findViewById(R.id.ibPurchaseHDOption);
        this.hdActiveIcon = (ImageView) contentView.findViewById(R.id.ivHDOptionActive);

        qualitySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags are clamped, so setProgress calls from setQuality pass through
                // unchanged. For example, with a bound of 30, a drag to 10 resets the bar to 30
                // and the label reads "30 %".
                if(fromUser && progress < minQuality) {
                    progress = minQuality;
                    seekBar.setProgress(progress);
                }
                qualityText.setText(progress+" %");
                seekBar.requestFocus();
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });
    }

    @Override
    public View getContentView() {
        return this.contentView;
    }

    @Override
    public void applyDesign(Design design, int primary) {
    }

    @Override
    public void onButtonClicked(int which, DialogInterface dialog) {
        // Dismiss only closes the dialog, while cancel also runs any cancel listener, so only
        // non-positive buttons count as a cancel.
        switch (which){
            case DialogInterface.BUTTON_POSITIVE:
                dialog.dismiss();
                break;
            default:
                dialog.cancel();
                break;
        }
    }

    @Override
    public void onDialogShow(Dialog dialog) {
        this.dialog = dialog;
    }

    /**
     * SeekBar clamps progress to its maximum, so call this before setQuality; otherwise a quality
     * above the old maximum gets capped.
     */
    public CalendarPackageStyle setMaxQuality(int maxQuality) {
        qualitySeekBar.setMax(maxQuality);
        return this;
    }

    /**
     * @param quality Set text and progress on seekbar
     */
    public CalendarPackageStyle setQuality(int quality) {
        // setProgress may run the listener first, which writes "N %"; the next line then
        // overwrites the label, so after a call with 80 it reads "80%".
        qualitySeekBar.setProgress(quality);
        qualityText.setText(quality + "%");
        return this;
    }

    /**
     *
     * @return current quality of the seekbar
     */
    public int getQuality() {
        // Returns 50 only when no seek bar was found in the layout.
        return (qualitySeekBar != null ? qualitySeekBar.getProgress() : 50);
    }

    public CalendarPackageStyle setExportDescription(String description) {
        exportDescText.setText(description);
        return this;
    }

    /**
     * Exactly one of the buy button and the HD-active icon is visible afterwards. A null listener
     * leaves any earlier click listener on the button in place.
     */
    public CalendarPackageStyle setPurchaseOption(boolean purchase, View.OnClickListener listener) {
        if (purchase) {
            purchaseButton.setVisibility(View.VISIBLE);
            if(listener != null)
                purchaseButton.setOnClickListener(listener);
            hdActiveIcon.setVisibility(View.GONE);
        } else {
            purchaseButton.setVisibility(View.GONE);
            hdActiveIcon.setVisibility(View.VISIBLE);
        }
        return this;
    }

    public String getName() {
        // The fallback "PictureCalendar" applies only when no name field was found; an empty field
        // yields an empty string.
        return nameEdit != null ? nameEdit.getText().toString() : "PictureCalendar";
    }
}
