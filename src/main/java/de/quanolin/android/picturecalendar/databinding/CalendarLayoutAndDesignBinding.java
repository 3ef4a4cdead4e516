/*
 * Keeps the calendar layout-and-design screen in step with a DesignSettings view model. Thirteen
 * observable fields of the model drive a rounded preview image, seek bars, switches, a spinner,
 * panel colours and text styling, and listeners fetched from the model are attached to the
 * controls. A new view model, a change to any registered observable, or invalidateAll sets a bit
 * in mDirtyFlags and requests a rebind. executeBindings later takes and clears those bits under
 * the object lock, reads only the dirty values and writes only the views they affect. Each
 * observable is registered under a local id from 0 to 12, and onFieldChange routes its change
 * callback to the onChange method that sets bit 1 shifted left by that id.
 */
package de.quanolin.android.picturecalendar.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.DataBindingUtil;
import android.databinding.DynamicUtil;
import android.databinding.ObservableBoolean;
import android.databinding.ObservableField;
import android.databinding.ObservableInt;
import android.databinding.ViewDataBinding;
import android.databinding.adapters.CompoundButtonBindingAdapter;
import android.databinding.adapters.Converters;
import android.databinding.adapters.SeekBarBindingAdapter;
import android.databinding.adapters.TextViewBindingAdapter;
import android.databinding.adapters.ViewBindingAdapter;
import android.graphics.Typeface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.SeekBar;

import de.quanolin.android.picturecalendar.BR;
import de.quanolin.android.picturecalendar.R;
import de.quanolin.android.picturecalendar.controls.ImageListAdapter;
import de.quanolin.android.picturecalendar.fragments.FragmentCalendarLayout;
import de.quanolin.android.picturecalendar.settings.DesignSettings;

/**
 * Exposes the layout's views as public final fields, each filled once in the constructor from the
 * array returned by mapBindings.
 */
public class CalendarLayoutAndDesignBinding
        extends
        ViewDataBinding {
    /**
     * No other layout is included, so mapBindings gets null for the include table.
     */
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * Maps view ids to slots in the bindings array for views that are looked up by id. Slots 20 to
     * 23 follow slots 0 to 19, which the constructor assigns to the bound views.
     */
    private static final android.util.SparseIntArray sViewsWithIds = new android.util.SparseIntArray();

    static {
        sViewsWithIds.put(R.id.tvRounding, 20);
        sViewsWithIds.put(R.id.tvFrameWidth, 21);
        sViewsWithIds.put(R.id.lyt_PrefsFrameContent, 22);
        sViewsWithIds.put(R.id.fl_Days, 23);
    }

    /**
     * Set through setViewModel or setVariable and may be null. With a null model, every read in
     * executeBindings falls back to null listeners, zero numbers and false flags.
     */
    private de.quanolin.android.picturecalendar.settings.DesignSettings viewModel;
    /**
     * Set of pending changes. Bits 0x1 to 0x1000 each mark one observable, and the bit is 1
     * shifted left by that observable's local field id. 0x2000 marks a replaced view model and
     * 0x4000 a full invalidation. The field starts at -1, with all bits set, until the
     * constructor's invalidateAll replaces it with 0x4000. Every read and write happens inside
     * synchronized (this).
     */
    private long mDirtyFlags = -1L;
    // views
    public final android.widget.Button actionButton;
    public final android.widget.FrameLayout daysFrame;
    public final com.makeramen.roundedimageview.RoundedImageView previewImage;
    public final android.widget.LinearLayout mboundView0;
    public final android.widget.RelativeLayout mboundView2;
    public final android.widget.RelativeLayout leftPanel;
    public final android.widget.LinearLayout prefsFrameContent;
    public final android.widget.ScrollView scrollView;
    public final android.widget.LinearLayout rightPanel;
    public final android.widget.LinearLayout optionsPanel;
    public final android.widget.SeekBar frameWidthSeekBar;
    public final android.widget.SeekBar roundingSeekBar;
    public final android.widget.Spinner modeSpinner;
    public final android.support.v7.widget.SwitchCompat ovalSwitch;
    public final android.support.v7.widget.SwitchCompat roundedCornerBottomLeftSwitch;
    public final android.support.v7.widget.SwitchCompat roundedCornerBottomRightSwitch;
    public final android.support.v7.widget.SwitchCompat roundedCornerTopLeftSwitch;
    public final android.support.v7.widget.SwitchCompat roundedCornerTopRightSwitch;
    public final android.widget.TextView primaryText;
    public final android.widget.TextView frameWidthLabel;
    public final android.widget.TextView frameWidthValueText;
    public final android.widget.TextView secondaryText;
    public final android.widget.TextView roundingValueText;
    public final android.widget.TextView roundingLabel;

    /**
     * Builds the binding over an inflated root view. It finds all 24 mapped views, stores them in
     * the fields, tags the root as owned by this binding and schedules the first full bind.
     */
    public CalendarLayoutAndDesignBinding(DataBindingComponent bindingComponent, View root) {
        // 13 is the number of observable slots, matching the local field ids 0 to 12 used by
        // updateRegistration and onFieldChange.
        super(bindingComponent, root, 13);
        // Returns an array of 24 views indexed by slot. Bound views occupy slots 0 to 19, and the
        // id-only views from sViewsWithIds occupy slots 20 to 23.
        final Object[] bindings = mapBindings(bindingComponent, root, 24, sIncludes, sViewsWithIds);
        this.actionButton = (android.widget.Button) bindings[19];
        // Clearing the tag removes the lookup tag the view carried for mapBindings. The views
        // taken from slots 20 to 23 are left without this call.
        this.actionButton.setTag(null);
        this.daysFrame = (android.widget.FrameLayout) bindings[23];
        this.previewImage = (com.makeramen.roundedimageview.RoundedImageView) bindings[5];
        this.previewImage.setTag(null);
        this.mboundView0 = (android.widget.LinearLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.mboundView2 = (android.widget.RelativeLayout) bindings[2];
        this.mboundView2.setTag(null);
        this.leftPanel = (android.widget.RelativeLayout) bindings[6];
        this.leftPanel.setTag(null);
        this.prefsFrameContent = (android.widget.LinearLayout) bindings[22];
        this.scrollView = (android.widget.ScrollView) bindings[18];
        this.scrollView.setTag(null);
        this.rightPanel = (android.widget.LinearLayout) bindings[14];
        this.rightPanel.setTag(null);
        this.optionsPanel = (android.widget.LinearLayout) bindings[11];
        this.optionsPanel.setTag(null);
        this.frameWidthSeekBar = (android.widget.SeekBar) bindings[15];
        this.frameWidthSeekBar.setTag(null);
        this.roundingSeekBar = (android.widget.SeekBar) bindings[12];
        this.roundingSeekBar.setTag(null);
        this.modeSpinner = (android.widget.Spinner) bindings[1];
        this.modeSpinner.setTag(null);
        this.ovalSwitch = (android.support.v7.widget.SwitchCompat)
                bindings[17];
        this.ovalSwitch.setTag(null);
        this.roundedCornerBottomLeftSwitch = (android.support.v7.widget.SwitchCompat)
                bindings[9];
        // Unlike the other bound views, the four corner switches receive a named string tag
        // instead of null, so each keeps a readable tag after binding.
        this.roundedCornerBottomLeftSwitch.setTag("swRoundedCornerBottomLeft");
        this.roundedCornerBottomRightSwitch = (android.support.v7.widget.SwitchCompat)
                bindings[10];
        this.roundedCornerBottomRightSwitch.setTag("swRoundedCornerBottomRight");
        this.roundedCornerTopLeftSwitch = (android.support.v7.widget.SwitchCompat)
                bindings[7];
        this.roundedCornerTopLeftSwitch.setTag("swRoundedCornerTopLeft");
        this.roundedCornerTopRightSwitch = (android.support.v7.widget.SwitchCompat)
                bindings[8];
        this.roundedCornerTopRightSwitch.setTag("swRoundedCornerTopRight");
        this.primaryText = (android.widget.TextView) bindings[3];
        this.primaryText.setTag(null);
        this.frameWidthLabel = (android.widget.TextView) bindings[21];
        this.frameWidthValueText = (android.widget.TextView) bindings[16];
        this.frameWidthValueText.setTag(null);
        this.secondaryText = (android.widget.TextView) bindings[4];
        this.secondaryText.setTag(null);
        this.roundingValueText = (android.widget.TextView) bindings[13];
        this.roundingValueText.setTag(null);
        this.roundingLabel = (android.widget.TextView) bindings[20];
        // Marks the root view as belonging to this binding, so the binding can later be found from
        // the view.
        setRootTag(root);
        // Replaces the initial all-ones flags with the full-invalidation bit and schedules the
        // first executeBindings pass.
        invalidateAll();
    }

    /**
     * Every mask in executeBindings that reads the view model includes 0x4000. A full invalidation
     * therefore re-reads every value, re-registers every observable and writes every bound view.
     */
    public void invalidateAll() {
        synchronized (this) {
            // The value is assigned rather than ORed in, so any pending bits are dropped; the
            // full-invalidation bit already covers them.
            mDirtyFlags = 0x4000L;
        }
        requestRebind();
    }

    /**
     * Reports true while any bit is pending, including the view-model and invalidation bits, and
     * false only once executeBindings has cleared the flags.
     */
    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        if (variableId == BR.viewModel) {
            setViewModel((DesignSettings) variable);
            return true;
        }
        return false;
    }

    /**
     * Replacing the model sets 0x2000. On the next pass this re-fetches all listeners and the
     * adapter, and re-reads and re-registers every observable of the new model, so the old model's
     * observables stop driving the views.
     */
    public void setViewModel(de.quanolin.android.picturecalendar.settings.DesignSettings viewModel) {
        this.viewModel = viewModel;
        synchronized (this) {
            mDirtyFlags |= 0x2000L;
        }
        // Tells observers of this binding that its viewModel property changed; the rebind request
        // follows.
        notifyPropertyChanged(BR.viewModel);
        super.requestRebind();
    }

    /**
     * Copies dirty values from the view model into the views in two stages. It first reads each
     * observable whose own bit or a 0x6000 bit is set, re-registering on it, and then writes only
     * the views whose mask matches. Example: a change of roundedCornerTopLeft sets 0x80. 0x80
     * matches 0x7690, so all four radii are recomputed, and it matches 0x6080, so the top-left
     * switch is re-checked. It misses 0x6000, so the listeners stay as they are.
     */
    @Override
    protected void executeBindings() {
        long dirtyFlags;
        // Taking and clearing the flags under the lock means a change arriving while the views are
        // being written sets a fresh bit. That bit causes another pass instead of being lost.
        synchronized (this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0L;
        }
        ObservableInt frameWidth = null;
        DesignSettings viewModel = this.viewModel;
        Typeface typefaceValue = null;
        View.OnClickListener viewModelCreateDoneListener = null;
        int bindingDesignValue = 0;
        SeekBar.OnSeekBarChangeListener viewModelFrameWidthListener = null;
        boolean bottomRightChecked = false;
        ImageListAdapter bindingDesignAdapter = null;
        View.OnClickListener viewModelOverlayListener = null;
        ObservableInt roundedCornerRadius;
        int monthYearColorValue;
        boolean ovalValue;
        boolean topLeftChecked;
        int rightPanelColor;
        int leftPanelColor;
        int overlayVisibility;
        int cornerSwitchVisibility;
        boolean roundingEnabled;
        int frameWidthValue;
        int ovalSwitchColor;
        CompoundButton.OnCheckedChangeListener viewModelRoundedUnroundedSwitch;
        boolean topRightChecked;
        SeekBar.OnSeekBarChangeListener viewModelRoundedCornerRadiusListener;
        int captionColorValue;
        CompoundButton.OnCheckedChangeListener viewModelOvalListener;
        String roundedCornerRadiusText;
        boolean bottomLeftChecked;
        float borderWidth;
        AdapterView.OnItemSelectedListener viewModelBindingSpinnerListener;
        int backgroundArgbValue;
        String frameWidthText;
        int roundedCornerRadiusValue;

        // 0x7fff covers bits 0 to 14: every observable plus the view-model and invalidation bits.
        // Each extra bit added later in this method is added only inside this branch.
        if ((dirtyFlags & 0x7fffL) != 0L) {
            // Listeners and the spinner adapter are fetched only when the model itself changed or
            // everything was invalidated. With a null model they all stay null, so the controls
            // lose their listeners when they are written below.
            if ((dirtyFlags & 0x6000L) != 0L && viewModel != null) {
                viewModelRoundedUnroundedSwitch = viewModel.createRoundedUnroundedSwitch();
                viewModelOvalListener = viewModel.createOvalListener();
                viewModelRoundedCornerRadiusListener = viewModel.createRoundedCornerRadiusListener();
                viewModelBindingSpinnerListener = viewModel.createBindingSpinnerListener();
                viewModelCreateDoneListener = viewModel.createDoneListener();
                viewModelFrameWidthListener = viewModel.createFrameWidthListener();
                bindingDesignAdapter = viewModel.createBindingImageDesignAdapter();
                viewModelOverlayListener = viewModel.createOnClickOverlay();
            } else {
                viewModelRoundedUnroundedSwitch = null;
                viewModelOvalListener = null;
                viewModelRoundedCornerRadiusListener = null;
                viewModelBindingSpinnerListener = null;
            }
            // 0x6001 means the frame width changed, a new model was set, or a full rebind was
            // requested.
            if ((dirtyFlags & 0x6001L) != 0L) {
                // read viewModel.frameWidth
                if (viewModel != null) {
                    frameWidth = viewModel.frameWidth;
                }
                // Registers this binding on the frame-width observable under local id 0, replacing
                // any earlier registration. With null, it only drops the old registration, so the
                // old model's field no longer sets bit 0x1.
                updateRegistration(0, frameWidth);
                if (frameWidth != null) {
                    frameWidthValue = frameWidth.get();
                } else {
                    frameWidthValue = 0;
                }
                // Example: a width of 4 gives the text "4" for the value label, progress 4 for the
                // seek bar, and a border width of 4.0f for the preview image.
                frameWidthText = "" + frameWidthValue;
                borderWidth = frameWidthValue;
            } else {
                frameWidthText = null;
                borderWidth = 0.0F;
                frameWidthValue = 0;
            }
            // The spinner position comes straight from the observable. With a null model or field,
            // it stays 0, the first item.
            if ((dirtyFlags & 0x6002L) != 0L) {
                // read viewModel.bindingDesign
                ObservableInt bindingDesign;
                if (viewModel != null) {
                    bindingDesign = viewModel.bindingDesign;
                } else {
                    bindingDesign = null;
                }
                updateRegistration(1, bindingDesign);
                if (bindingDesign != null) {
                    bindingDesignValue = bindingDesign.get();
                }
            }
            // The typeface, or null when the model or field is missing, is later applied unchanged
            // to both the primary and secondary text.
            if ((dirtyFlags & 0x6004L) != 0L) {
                // read viewModel.typeface
                ObservableField<Typeface> viewModelTypeface;
                if (viewModel != null) {
                    viewModelTypeface = viewModel.typeface;
                } else {
                    viewModelTypeface = null;
                }
                updateRegistration(2, viewModelTypeface);
                if (viewModelTypeface != null) {
                    typefaceValue = viewModelTypeface.get();
                }
            }
            // The overlay-fading flag decides whether the left panel and the scroll view are
            // shown.
            if ((dirtyFlags & 0x6008L) != 0L) {
                // read viewModel.overlayFading
                ObservableBoolean overlayFading;
                if (viewModel != null) {
                    overlayFading = viewModel.overlayFading;
                } else {
                    overlayFading = null;
                }
                updateRegistration(3, overlayFading);
                boolean overlayFadingValue;
                if (overlayFading != null) {
                    overlayFadingValue = overlayFading.get();
                } else {
                    overlayFadingValue = false;
                }
                if ((dirtyFlags & 0x6008L) != 0L) {
                    if (overlayFadingValue) {
                        dirtyFlags |= 0x40000000L;
                    } else {
                        dirtyFlags |= 0x20000000L;
                    }
                }
                // With fading on, both views are VISIBLE. With fading off, they are GONE, so they
                // leave the layout instead of just being hidden.
                overlayVisibility = overlayFadingValue ? View.VISIBLE : View.GONE;
            } else {
                overlayVisibility = 0;
            }
            // 0x7690 combines the four corner bits (0x10, 0x80, 0x200, 0x400), the radius bit
            // 0x1000 and the 0x6000 bits, since any of them changes the radius of some corner. All
            // four corner observables are re-registered together here, even when only one of them
            // changed.
            if ((dirtyFlags & 0x7690L) != 0L) {
                // read the four rounded corner flags of viewModel
                ObservableBoolean roundedCornerBottomRight;
                ObservableBoolean roundedCornerTopLeft;
                ObservableBoolean roundedCornerBottomLeft;
                ObservableBoolean roundedCornerTopRight;
                if (viewModel != null) {
                    roundedCornerBottomRight = viewModel.roundedCornerBottomRight;
                    roundedCornerTopLeft = viewModel.roundedCornerTopLeft;
                    roundedCornerBottomLeft = viewModel.roundedCornerBottomLeft;
                    roundedCornerTopRight = viewModel.roundedCornerTopRight;
                } else {
                    roundedCornerTopRight = null;
                    roundedCornerBottomLeft = null;
                    roundedCornerTopLeft = null;
                    roundedCornerBottomRight = null;
                }
                updateRegistration(4, roundedCornerBottomRight);
                updateRegistration(7, roundedCornerTopLeft);
                updateRegistration(9, roundedCornerBottomLeft);
                updateRegistration(10, roundedCornerTopRight);
                if (roundedCornerBottomRight != null) {
                    bottomRightChecked = roundedCornerBottomRight.get();
                }
                // Each checked corner sets a marker bit: 0x400000 for bottom-right, 0x100000 for
                // top-left, 0x10000 for bottom-left and 0x1000000 for top-right. The 0x1510000
                // test further down uses these bits to read the radius only when at least one
                // corner is rounded.
                if ((dirtyFlags & 0x7690L) != 0L) {
                    if (bottomRightChecked) {
                        dirtyFlags = 0x400000L | dirtyFlags;
                    } else {
                        dirtyFlags = 0x200000L | dirtyFlags;
                    }
                }
                if (roundedCornerTopLeft != null) {
                    topLeftChecked = roundedCornerTopLeft.get();
                } else {
                    topLeftChecked = false;
                }
                if ((dirtyFlags & 0x7690L) != 0L) {
                    if (topLeftChecked) {
                        dirtyFlags = 0x100000L | dirtyFlags;
                    } else {
                        dirtyFlags = 0x80000L | dirtyFlags;
                    }
                }
                if (roundedCornerBottomLeft != null) {
                    bottomLeftChecked = roundedCornerBottomLeft.get();
                } else {
                    bottomLeftChecked = false;
                }
                if ((dirtyFlags & 0x7690L) != 0L) {
                    if (bottomLeftChecked) {
                        dirtyFlags |= 0x10000L;
                    } else {
                        dirtyFlags |= 0x8000L;
                    }
                }
                if (roundedCornerTopRight != null) {
                    topRightChecked = roundedCornerTopRight.get();
                } else {
                    topRightChecked = false;
                }
                if ((dirtyFlags & 0x7690L) != 0L) {
                    if (topRightChecked) {
                        dirtyFlags |= 0x1000000L;
                    } else {
                        dirtyFlags |= 0x800000L;
                    }
                }
            } else {
                topRightChecked = false;
                topLeftChecked = false;
                bottomLeftChecked = false;
                bottomRightChecked = false;
            }
            // Background colour for mboundView2. A missing model or field gives 0, a fully
            // transparent ARGB value.
            if ((dirtyFlags & 0x6020L) != 0L) {
                // read viewModel.backgroundArgb
                ObservableInt backgroundArgb;
                if (viewModel != null) {
                    backgroundArgb = viewModel.backgroundArgb;
                } else {
                    backgroundArgb = null;
                }
                updateRegistration(5, backgroundArgb);
                if (backgroundArgb != null) {
                    backgroundArgbValue = backgroundArgb.get();
                } else {
                    backgroundArgbValue = 0;
                }
            } else {
                backgroundArgbValue = 0;
            }
            // The oval flag drives the preview shape, both panel colours, the oval switch, the
            // rounding seek bar and the visibility of every corner switch.
            if ((dirtyFlags & 0x6040L) != 0L) {
                // read viewModel.oval
                ObservableBoolean oval;
                if (viewModel != null) {
                    oval = viewModel.oval;
                } else {
                    oval = null;
                }
                updateRegistration(6, oval);
                if (oval != null) {
                    ovalValue = oval.get();
                } else {
                    ovalValue = false;
                }
                if ((dirtyFlags & 0x6040L) != 0L) {
                    if (ovalValue) {
                        dirtyFlags = 0x40000L | dirtyFlags | 0x4000000L | 0x10000000L | 0x100000000L;
                    } else {
                        dirtyFlags = 0x20000L | dirtyFlags | 0x2000000L | 0x8000000L | 0x80000000L;
                    }
                }
                // The colours swap with the oval state. When oval, the left panel gets
                // overlay_background_tranparent, while the right panel and the oval switch get
                // overlay_background_tranparentwhite. When not oval, the assignment is reversed.
                if (ovalValue) {
                    leftPanelColor = DynamicUtil.getColorFromResource(this.leftPanel, R.color.overlay_background_tranparent);
                } else {
                    leftPanelColor = DynamicUtil.getColorFromResource(this.leftPanel, R.color.overlay_background_tranparentwhite);
                }
                if (ovalValue) {
                    rightPanelColor = DynamicUtil.getColorFromResource(this.rightPanel, R.color.overlay_background_tranparentwhite);
                } else {
                    rightPanelColor = DynamicUtil.getColorFromResource(this.rightPanel, R.color.overlay_background_tranparent);
                }
                // Per-corner rounding only applies when oval is off. While oval is on, the
                // rounding seek bar is disabled and the options panel and corner switches are
                // INVISIBLE, which keeps their space so the layout does not shift.
                if (!ovalValue) {
                    roundingEnabled = true;
                } else {
                    roundingEnabled = false;
                }
                if (ovalValue) {
                    cornerSwitchVisibility = View.INVISIBLE;
                } else {
                    cornerSwitchVisibility = View.VISIBLE;
                }
                ovalSwitchColor = ovalValue ? DynamicUtil.getColorFromResource(this.ovalSwitch, R.color.overlay_background_tranparentwhite)
                        : DynamicUtil.getColorFromResource(this.ovalSwitch, R.color.overlay_background_tranparent);
            } else {
                ovalValue = false;
                cornerSwitchVisibility = 0;
                roundingEnabled = false;
                leftPanelColor = 0;
                ovalSwitchColor = 0;
                rightPanelColor = 0;
            }
            // The caption colour tints only the primary text; the month-year colour read next
            // tints only the secondary text.
            if ((dirtyFlags & 0x6100L) != 0L) {
                // read viewModel.captionColor
                ObservableInt captionColor;
                if (viewModel != null) {
                    captionColor = viewModel.captionColor;
                } else {
                    captionColor = null;
                }
                updateRegistration(8, captionColor);
                if (captionColor != null) {
                    captionColorValue = captionColor.get();
                } else {
                    captionColorValue = 0;
                }
            } else {
                captionColorValue = 0;
            }
            if ((dirtyFlags & 0x6800L) != 0L) {
                // read viewModel.monthYearColor
                ObservableInt monthYearColor;
                if (viewModel != null) {
                    monthYearColor = viewModel.monthYearColor;
                } else {
                    monthYearColor = null;
                }
                updateRegistration(11, monthYearColor);
                if (monthYearColor != null) {
                    monthYearColorValue = monthYearColor.get();
                } else {
                    monthYearColorValue = 0;
                }
            } else {
                monthYearColorValue = 0;
            }
            // 0x7000 means the radius changed, a new model was set, or a full rebind was
            // requested.
            if ((dirtyFlags & 0x7000L) != 0L) {
                // read viewModel.roundedCornerRadius
                if (viewModel != null) {
                    roundedCornerRadius = viewModel.roundedCornerRadius;
                } else {
                    roundedCornerRadius = null;
                }
                updateRegistration(12, roundedCornerRadius);
                if (roundedCornerRadius != null) {
                    roundedCornerRadiusValue = roundedCornerRadius.get();
                } else {
                    roundedCornerRadiusValue = 0;
                }
                // Example: a radius of 12 gives the label text "12" and seek bar progress 12.
                roundedCornerRadiusText = "" + roundedCornerRadiusValue;
            } else {
                roundedCornerRadius = null;
                roundedCornerRadiusValue = 0;
                roundedCornerRadiusText = null;
            }
        } else {
            roundedCornerRadiusText = null;
            viewModelOverlayListener = null;
            ovalSwitchColor = 0;
            overlayVisibility = 0;
            roundedCornerRadius = null;
            topRightChecked = false;
            captionColorValue = 0;
            bindingDesignAdapter = null;
            monthYearColorValue = 0;
            ovalValue = false;
            bottomRightChecked = false;
            bottomLeftChecked = false;
            cornerSwitchVisibility = 0;
            roundingEnabled = false;
            viewModelFrameWidthListener = null;
            rightPanelColor = 0;
            bindingDesignValue = 0;
            viewModelCreateDoneListener = null;
            frameWidthValue = 0;
            frameWidthText = null;
            typefaceValue = null;
            backgroundArgbValue = 0;
            viewModelBindingSpinnerListener = null;
            viewModelRoundedCornerRadiusListener = null;
            leftPanelColor = 0;
            viewModelOvalListener = null;
            viewModelRoundedUnroundedSwitch = null;
            roundedCornerRadiusValue = 0;
            topLeftChecked = false;
            borderWidth = 0.0F;
        }
        float cornerRadius;
        // Reached only when at least one corner is checked. The radius is read again because the
        // 0x7000 branch may have skipped it when only a corner flag changed. With no corner
        // checked, cornerRadius stays 0 and the observable is not read here.
        if ((dirtyFlags & 0x1510000L) != 0L) {
            if (viewModel != null) {
                roundedCornerRadius = viewModel.roundedCornerRadius;
            }
            updateRegistration(12, roundedCornerRadius);
            if (roundedCornerRadius != null) {
                roundedCornerRadiusValue = roundedCornerRadius.get();
            }
            cornerRadius = roundedCornerRadiusValue;
        } else {
            cornerRadius = 0.0F;
        }
        float bottomLeftRadius;
        float topLeftRadius;
        float bottomRightRadius;
        // Each corner gets the shared radius when its switch is on and 0 otherwise. Example: a
        // radius of 12 with only top-left and bottom-right on gives 12 for top-left, 0 for
        // top-right, 0 for bottom-left and 12 for bottom-right.
        if ((dirtyFlags & 0x7690L) != 0L) {
            bottomLeftRadius = bottomLeftChecked ? cornerRadius : 0.0F;
            topLeftRadius = topLeftChecked ? cornerRadius : 0.0F;
            bottomRightRadius = bottomRightChecked ? cornerRadius : 0.0F;
            // from here on cornerRadius is the top right radius
            if (!topRightChecked) {
                cornerRadius = 0.0F;
            }
        } else {
            cornerRadius = 0.0F;
            bottomRightRadius = 0.0F;
            topLeftRadius = 0.0F;
            bottomLeftRadius = 0.0F;
        }
        // Attaches the model's listeners and adapter. All four corner switches share the single
        // listener from createRoundedUnroundedSwitch. With a null model, every control here loses
        // its listener and the spinner loses its adapter.
        if ((dirtyFlags & 0x6000L) != 0L) {
            this.actionButton.setOnClickListener(viewModelCreateDoneListener);
            this.previewImage.setOnClickListener(viewModelOverlayListener);
            this.frameWidthSeekBar.setOnSeekBarChangeListener(viewModelFrameWidthListener);
            this.roundingSeekBar.setOnSeekBarChangeListener(viewModelRoundedCornerRadiusListener);
            // The adapter is set before the selection, which is applied later in this same pass
            // when 0x6002 matches.
            this.modeSpinner.setAdapter(bindingDesignAdapter);
            this.modeSpinner.setOnItemSelectedListener(viewModelBindingSpinnerListener);
            this.ovalSwitch.setOnCheckedChangeListener(viewModelOvalListener);
            this.roundedCornerBottomLeftSwitch.setOnCheckedChangeListener(viewModelRoundedUnroundedSwitch);
            this.roundedCornerBottomRightSwitch.setOnCheckedChangeListener(viewModelRoundedUnroundedSwitch);
            this.roundedCornerTopLeftSwitch.setOnCheckedChangeListener(viewModelRoundedUnroundedSwitch);
            this.roundedCornerTopRightSwitch.setOnCheckedChangeListener(viewModelRoundedUnroundedSwitch);
        }
        // The frame width reaches three views at once: the preview border, the frame-width seek
        // bar and its value label.
        if ((dirtyFlags & 0x6001L) != 0L) {
            this.previewImage.setBorderWidth(borderWidth);
            SeekBarBindingAdapter.setProgress(this.frameWidthSeekBar, frameWidthValue);
            TextViewBindingAdapter.setText(this.frameWidthValueText, frameWidthText);
        }
        // The oval state is written together with everything derived from it. The oval switch is
        // checked to match the model, so the switch and the model do not drift apart.
        if ((dirtyFlags & 0x6040L) != 0L) {
            this.previewImage.setOval(ovalValue);
            ViewBindingAdapter.setBackground(this.leftPanel, Converters.convertColorToDrawable(leftPanelColor));
            ViewBindingAdapter.setBackground(this.rightPanel, Converters.convertColorToDrawable(rightPanelColor));
            this.optionsPanel.setVisibility(cornerSwitchVisibility);
            this.roundingSeekBar.setEnabled(roundingEnabled);
            CompoundButtonBindingAdapter.setChecked(this.ovalSwitch, ovalValue);
            ViewBindingAdapter.setBackground(this.ovalSwitch, Converters.convertColorToDrawable(ovalSwitchColor));
            this.roundedCornerBottomLeftSwitch.setVisibility(cornerSwitchVisibility);
            this.roundedCornerBottomRightSwitch.setVisibility(cornerSwitchVisibility);
            this.roundedCornerTopLeftSwitch.setVisibility(cornerSwitchVisibility);
            this.roundedCornerTopRightSwitch.setVisibility(cornerSwitchVisibility);
        }
        // Arguments are passed in the order top-left, top-right (the reused cornerRadius),
        // bottom-left, bottom-right.
        if ((dirtyFlags & 0x7690L) != 0L) {
            FragmentCalendarLayout.setCornerRadii(this.previewImage, topLeftRadius, cornerRadius, bottomLeftRadius, bottomRightRadius);
        }
        // The background ARGB value is converted into a colour drawable for the RelativeLayout at
        // slot 2.
        if ((dirtyFlags & 0x6020L) != 0L) {
            ViewBindingAdapter.setBackground(this.mboundView2, Converters.convertColorToDrawable(backgroundArgbValue));
        }
        // The overlay flag shows or removes the left panel and the scroll view together.
        if ((dirtyFlags & 0x6008L) != 0L) {
            this.leftPanel.setVisibility(overlayVisibility);
            this.scrollView.setVisibility(overlayVisibility);
        }
        // The seek bar and label are written only for radius, model or full-rebind changes. The
        // corner radii above are also refreshed when a corner flag changes.
        if ((dirtyFlags & 0x7000L) != 0L) {
            SeekBarBindingAdapter.setProgress(this.roundingSeekBar, roundedCornerRadiusValue);
            TextViewBindingAdapter.setText(this.roundingValueText, roundedCornerRadiusText);
        }
        if ((dirtyFlags & 0x6002L) != 0L) {
            this.modeSpinner.setSelection(bindingDesignValue);
        }
        // Each corner switch is re-checked only when its own bit or a 0x6000 bit is set. Toggling
        // one corner therefore rewrites just that switch, although all four radii were recomputed.
        if ((dirtyFlags & 0x6200L) != 0L) {
            CompoundButtonBindingAdapter.setChecked(this.roundedCornerBottomLeftSwitch, bottomLeftChecked);
        }
        if ((dirtyFlags & 0x6010L) != 0L) {
            CompoundButtonBindingAdapter.setChecked(this.roundedCornerBottomRightSwitch, bottomRightChecked);
        }
        if ((dirtyFlags & 0x6080L) != 0L) {
            CompoundButtonBindingAdapter.setChecked(this.roundedCornerTopLeftSwitch, topLeftChecked);
        }
        if ((dirtyFlags & 0x6400L) != 0L) {
            CompoundButtonBindingAdapter.setChecked(this.roundedCornerTopRightSwitch, topRightChecked);
        }
        // Caption colour 0, from a missing model, makes the primary text fully transparent.
        if ((dirtyFlags & 0x6100L) != 0L) {
            this.primaryText.setTextColor(captionColorValue);
        }
        // Both text views share one typeface from the model.
        if ((dirtyFlags & 0x6004L) != 0L) {
            this.primaryText.setTypeface(typefaceValue);
            this.secondaryText.setTypeface(typefaceValue);
        }
        // Month-year colour 0, from a missing model, makes the secondary text fully transparent.
        if ((dirtyFlags & 0x6800L) != 0L) {
            this.secondaryText.setTextColor(monthYearColorValue);
        }
    }

    // fieldId 0 stands for a change of the whole observable
    private boolean onChangeFrameWidth(ObservableInt FrameWidth, int fieldId) {
        if (fieldId == 0) {
            synchronized (this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }
    /**
     * Like the other onChange methods, this marks only its own bit (0x2 for local id 1) and
     * returns true to report that the change was handled. The library then requests a rebind.
     */
    private boolean onChangeBindingDesign(ObservableInt BindingDesign, int fieldId) {
        if (fieldId == 0) {
            synchronized (this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeTypeface(ObservableField<Typeface> Typeface, int fieldId) {
        if (fieldId == 0) {
            synchronized (this) {
                    mDirtyFlags |= 0x4L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeOverlayFading(ObservableBoolean OverlayFading, int fieldId) {
        if (fieldId == 0) {
            synchronized (this) {
                    mDirtyFlags |= 0x8L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeRoundedCornerBottomRight(ObservableBoolean RoundedCornerBottomRight, int fieldId) {
        if (fieldId == 0) {
            synchronized (this) {
                    mDirtyFlags |= 0x10L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeBackgroundArgb(ObservableInt BackgroundArgb, int fieldId) {
        if (fieldId == 0) {
            synchronized (this) {
                    mDirtyFlags |= 0x20L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeOval(ObservableBoolean Oval, int fieldId) {
        if (fieldId == 0) {
            synchronized (this) {
                    mDirtyFlags |= 0x40L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeRoundedCornerTopLeft(ObservableBoolean RoundedCornerTopLeft, int fieldId) {
        if (fieldId == 0) {
            synchronized (this) {
                    mDirtyFlags |= 0x80L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeCaptionColor(ObservableInt CaptionColor, int fieldId) {
        if (fieldId == 0) {
            synchronized (this) {
                    mDirtyFlags |= 0x100L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeRoundedCornerBottomLeft(ObservableBoolean RoundedCornerBottomLeft, int fieldId) {
        if (fieldId == 0) {
            synchronized (this) {
                    mDirtyFlags |= 0x200L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeRoundedCornerTopRight(ObservableBoolean RoundedCornerTopRight, int fieldId) {
        if (fieldId == 0) {
            synchronized (this) {
                    mDirtyFlags |= 0x400L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeMonthYearColor(ObservableInt MonthYearColor, int fieldId) {
        if (fieldId == 0) {
            synchronized (this) {
                    mDirtyFlags |= 0x800L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeRoundedCornerRadius(ObservableInt RoundedCornerRadius, int fieldId) {
        if (fieldId == 0) {
            synchronized (this) {
                    mDirtyFlags |= 0x1000L;
            }
            return true;
        }
        return false;
    }

    /**
     * Called with the local id under which the changed observable was registered in
     * executeBindings. Each case's cast relies on the id-to-type pairing used there; for example,
     * id 2 is the typeface ObservableField and id 6 the oval ObservableBoolean.
     */
    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0 :
                return onChangeFrameWidth((ObservableInt) object, fieldId);
            case 1 :
                return onChangeBindingDesign((ObservableInt) object, fieldId);
            case 2 :
                return onChangeTypeface((ObservableField<Typeface>) object, fieldId);
            case 3 :
                return onChangeOverlayFading((ObservableBoolean) object, fieldId);
            case 4 :
                return onChangeRoundedCornerBottomRight((ObservableBoolean) object, fieldId);
            case 5 :
                return onChangeBackgroundArgb((ObservableInt) object, fieldId);
            case 6 :
                return onChangeOval((ObservableBoolean) object, fieldId);
            case 7 :
                return onChangeRoundedCornerTopLeft((ObservableBoolean) object, fieldId);
            case 8 :
                return onChangeCaptionColor((ObservableInt) object, fieldId);
            case 9 :
                return onChangeRoundedCornerBottomLeft((ObservableBoolean) object, fieldId);
            case 10 :
                return onChangeRoundedCornerTopRight((ObservableBoolean) object, fieldId);
            case 11 :
                return onChangeMonthYearColor((ObservableInt) object, fieldId);
            case 12 :
                return onChangeRoundedCornerRadius((ObservableInt) object, fieldId);
        }
        // Unknown ids report no change, so no rebind follows.
        return false;
    }

    /**
     * Binds with the default DataBindingComponent configured in DataBindingUtil.
     */
    public static CalendarLayoutAndDesignBinding bind(View root) {
        return bind(root, DataBindingUtil.getDefaultComponent());
    }

    public static CalendarLayoutAndDesignBinding bind(View root, DataBindingComponent bindingComponent) {
        // Rejects a root inflated from another layout. The root must carry the tag
        // layout/calendar_layout_and_design_0, or a RuntimeException naming the actual tag is
        // thrown. A root without a tag fails too, because equals returns false for null.
        if (!"layout/calendar_layout_and_design_0".equals(root.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + root.getTag());
        }
        return new CalendarLayoutAndDesignBinding(bindingComponent, root);
    }
}
