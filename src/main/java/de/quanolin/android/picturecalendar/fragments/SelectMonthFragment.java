/*
 * Shows a twelve-month picture calendar as cards in a GridLayout and lets the user set, rotate,
 * share, reorder and caption each month's picture. Every card holds a ViewFlipper of pictures and
 * a caption EditText, and every view is found again by string tags that setupCard derives from the
 * month index. A tap opens a QuickAction popup whose actions start camera, gallery or
 * folder-chooser activities. onActivityResult writes the chosen path into the WidgetState held by
 * the activity's connection fragment, then loadMonthPicture rebuilds that card. The pending month
 * lives in selectedMonth, and the path and rotation being edited live in pictureCalendar. The busy
 * flag and setEditingEnabled keep a second operation from starting while one is open.
 */
package de.quanolin.android.picturecalendar.fragments;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.backup.BackupManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.design.widget.Snackbar;
import android.support.transition.Transition;
import android.support.transition.TransitionManager;
import android.support.v4.app.Fragment;
import androidx.palette.graphics.Palette;
import android.support.v7.widget.CardView;
import android.widget.GridLayout;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.DragEvent;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AnticipateOvershootInterpolator;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.makeramen.roundedimageview.RoundedImageView;
import com.r0adkll.postoffice.PostOffice;
import com.r0adkll.postoffice.model.Design;

import de.quanolin.android.picturecalendar.AppWidgetConfigure_;
import de.quanolin.android.picturecalendar.PictureCalendarActivity;
import de.quanolin.android.picturecalendar.R;
import de.quanolin.android.picturecalendar.callbacks.Callbacks;
import de.quanolin.android.picturecalendar.dbo.PicCalContentProvider;
import de.quanolin.android.picturecalendar.settings.Thumbnail;
import de.quanolin.android.picturecalendar.util.local.TrackingListener;
import de.quanolin.android.picturecalendarlib.WidgetState;
import de.quanolin.android.picturecalendarlib.pictures.AlbumStorageDirFactory;
import de.quanolin.android.picturecalendarlib.pictures.BaseAlbumDirFactory;
import de.quanolin.android.picturecalendarlib.pictures.FroyoAlbumDirFactory;
import de.quanolin.android.picturecalendarlib.util.PictureCalDateUtils;
import de.quanolin.android.picturecalendarlib.util.PictureUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import net.londatiga.android.ActionItem;
import net.londatiga.android.QuickAction;

/**
 * The main fragment that allows selecting pictures.
 */
public class SelectMonthFragment extends Fragment
{
    /**
     * Set in onAttach to the host activity, which also serves as callbacks and tracker; every read
     * or write of the twelve paths and captions goes through its connection fragment's
     * WidgetState.
     */
    private AppWidgetConfigure_ configureActivity;
    /**
     * Created in onAttach and used both for asynchronous image loading and, given the same string
     * tags that setupCard assigns (such as "ed_3" or "img0_3"), for reaching views by tag.
     */
    protected com.androidquery.AQuery imageLoader;

    /**
     * Holds the twelve cards; after a drag swap the index of each card in the grid matches the
     * number in its tags again, because the drop handler calls setupCard on both cards.
     */
    GridLayout grid;
    ScrollView scrollView;
    ImageView shadowTopImage, shadowBottomImage;

    /**
     * Month index 0 to 11 of the card the current action applies to. It is set on click or by
     * scrollToTag and read later by onActivityResult, rotation, sharing and saving, so it must
     * stay put while a picture operation is pending.
     */
    int selectedMonth = 0;
    boolean busy; // a picture operation is in progress
    /**
     * Both this and editingEnabled are only true when setEditingEnabled is passed true while busy
     * is false.
     */
    boolean saveMenuVisible; // save menu item visible
    boolean editingEnabled;
    /**
     * loadMonthPicture inflates its main_picture views through this field; onCreateView has a
     * parameter of the same name that shadows it.
     */
    LayoutInflater inflater;
    /**
     * Scenes built by the long-click handler (scroll view) and the drop handler (scroll view with
     * grid) so that TransitionManager can animate the card moves.
     */
    public android.support.transition.Scene scrollTransition, reorderTransition;

    /**
     * Read from the preferences in populateGrid with a default of 2000. rotateAndSaveImage lowers
     * it by a quarter after each OutOfMemoryError, and the lowered value stays for later rotations
     * until the grid is populated again.
     */
    private int maxImageDimension;
    private PicCalContentProvider contentProvider;
    private Callbacks.SelectionCallbacks callbacks;
    private QuickAction actionPopup;
    /**
     * Holds the latest rotated preview, the mutable rotated copy that gets written to disk, or the
     * bitmap just loaded from a Uri; each of these writers overwrites it.
     */
    private Bitmap rotatedBitmap;
    /**
     * populateGrid sets a FroyoAlbumDirFactory, so getAlbumDir's version check only picks a
     * factory when this is still null.
     */
    private AlbumStorageDirFactory albumDirFactory = null;
    /**
     * Display density, screen size and orientation are captured in populateGrid and used for
     * picture decoding and card sizing.
     */
    private float density;
    private int screenWidth, screenHeight;
    private boolean landscape;
    /**
     * Shared editing state: card and image pixel sizes, plus the path and rotation of the picture
     * being edited. takePicture, createImageFile and loadPicture store the new file path here, and
     * onActivityResult or onPictureLoaded copy it into the selected month of the widget state.
     */
    Thumbnail pictureCalendar;
    /**
     * Card under the finger during a drag, remembered so ACTION_DRAG_ENDED can restore its caption
     * and opacity; cleared on exit and on drop.
     */
    private CardView dragTarget;
    private TrackingListener tracker;
    private View rootView;
    /**
     * Uri of the most recent image file created or scanned.
     */
    private Uri photoUri;
    /**
     * The shadow heights are five times their dimension resources and set the scroll range over
     * which the top shadow fades in; scrollHeight is measured once after the first layout.
     */
    private int topShadowHeight, bottomShadowHeight, scrollHeight;
    /**
     * One-shot switch: refreshCards skips a single refresh while it is set and then clears it.
     */
    private boolean refreshSuppressed;
    /**
     * False until onViewCreated has populated the grid; refreshCards does nothing before that, so
     * it cannot reach views that do not exist yet.
     */
    boolean viewCreated = false;

    // unused
    protected boolean unusedFlag;

    /**
     * Image callback that colors the card of the selected month using the light muted palette color.
     */
    com.androidquery.callback.BitmapAjaxCallback paletteCallback = new com.androidquery.callback.BitmapAjaxCallback()
    {
        // Puts the bitmap in the view, caches it for selectedMonth as that field stands when the
        // callback runs, and colors the card once its Palette is ready.
        @Override
        public void callback(final String url, final ImageView imageView, final Bitmap bitmap, final com.androidquery.callback.AjaxStatus status)
        {
            imageView.setImageBitmap(bitmap);
            // The image's grandparent is captured before the asynchronous palette step, so the
            // listener colors the card that held this image.
            final ViewGroup parent = (ViewGroup) imageView.getParent().getParent();
            configureActivity.getConnectionFragment().setMonthBitmap(selectedMonth, bitmap, new Palette.PaletteAsyncListener()
            {
                @Override
                public void onGenerated(final Palette palette)
                {
                    if (parent != null)
                    {
                        parent.setBackgroundColor(palette.getLightMutedColor(R.color.amber_500));
                    }
                }
            });
        }
    };

    /**
     * Besides the checked SelectionCallbacks interface, the activity must also be a
     * TrackingListener and an AppWidgetConfigure_, otherwise the casts below throw
     * ClassCastException.
     */
    @Override
    public void onAttach (final Activity activity)
    {
        super.onAttach(activity);
        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        if (!(activity instanceof Callbacks.SelectionCallbacks))
        {
            throw new IllegalStateException("Activity must implement the SelectMonthCallbacks interface.");
        }
        this.callbacks = (Callbacks.SelectionCallbacks) activity;
        this.tracker = (TrackingListener) activity;
        this.configureActivity = (AppWidgetConfigure_) activity;
        // The AQuery instance is tied to this activity and must exist before any card is
        // populated, since populateGrid inflates cards through it.
        this.imageLoader = new com.androidquery.AQuery(activity).hardwareAccelerated11();
    }

    /**
     * setHasOptionsMenu makes onPrepareOptionsMenu run. The content provider created here is only
     * used by initCalendar to load a stored configuration.
     */
    @Override
    public void onCreate(final Bundle bundle)
    {
        super.onCreate(bundle);
        setHasOptionsMenu(true);
        contentProvider = new PicCalContentProvider();
        viewCreated = false;
    }

    /**
     * Hands this fragment to the activity through onEditFragmentReady; the cast to
     * MonthConfigureFragment only succeeds when the running instance is of that type.
     */
    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        callbacks.onEditFragmentReady((MonthConfigureFragment) this);
    }

    /**
     * Builds the whole grid once the view exists, then marks the view as created so refreshCards
     * may run.
     */
    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState)
    {
        WeakReference<View> rootViewRef = new WeakReference<>(view);

        initCalendar(rootViewRef, savedInstanceState);
        viewCreated = true;
    }

    /**
     * The inflated root is kept in rootView so showSnackbar has an anchor view.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        this.rootView = inflater.inflate(R.layout.fragment_select_month_grid, container, false);
        return rootView;
    }

    /**
     * When the connection fragment has no state yet, or its widget id is 0, the stored
     * configuration is loaded for the activity's widget type and the id is set to 1. Later calls
     * then keep the in-memory state instead of reloading it, so unsaved edits survive a rebuild.
     */
    protected void initCalendar(final WeakReference<View> viewRef, final Bundle savedInstanceState)
    {
        if (configureActivity.getConnectionFragment().getWidgetState() == null || configureActivity.getConnectionFragment().getWidgetState().getIdWidget() == 0)
        {
            configureActivity.getConnectionFragment().setWidgetState(contentProvider.loadConfig(configureActivity.getContentResolver(), configureActivity.getWidgetType()));
            configureActivity.getConnectionFragment().getWidgetState().setIdWidget(1);
        }
        populateGrid(viewRef, savedInstanceState);
    }

    // calculates and sets various values, then populates the grid (calendar cards)
    protected void populateGrid(final WeakReference<View> viewRef, final Bundle savedInstanceState)
    {
        // Requires scrollView and grid to already refer to views, since both are used before
        // anything else here.
        int cols, rows;
        View rootView = viewRef.get();

        rootView.setTag("FragmentSelectMonth");
        // The global layout listener removes itself on its first call, so scrollHeight is measured
        // once after the first layout. The int cast applies to density before multiplying: density
        // 3.0 subtracts three display heights, while 2.75 subtracts only two.
        final ViewTreeObserver vto = scrollView.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                if(scrollView != null)
                {
                    scrollView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    scrollHeight = scrollView.getChildAt(0).getMeasuredHeight() - (configureActivity.getWindowManager().getDefaultDisplay().getHeight() * (int) density);
                    Log.d("ScrollHeight", Integer.toString(scrollView.getChildAt(0).getMeasuredWidth() - configureActivity.getWindowManager().getDefaultDisplay().getHeight()));
                }
            }

        });

        // Upper bound, in pixels, for decoding pictures when saving a rotated copy.
        maxImageDimension = configureActivity.getSharedPreferences("PictureCalenderWidgetPrefs", Context.MODE_PRIVATE).getInt("PREFS_MAX_IMAGE_DIMENSION", 2000);

        // albumDirFactory for taking Pictures
        albumDirFactory = new FroyoAlbumDirFactory();

        // screen values for picture scaling
        final DisplayMetrics metrics = configureActivity.getResources().getDisplayMetrics();
        density = metrics.density;
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        // A square screen counts as portrait, because only a height strictly below the width sets
        // landscape.
        landscape = screenHeight < screenWidth;

        pictureCalendar = new Thumbnail();

        // populate GridLayout
        cols = configureActivity.getResources().getInteger(R.integer.selmonth_cols);
        rows = configureActivity.getResources().getInteger(R.integer.selmonth_rows);
        final int padding = configureActivity.getResources().getDimensionPixelSize(R.dimen.default_margin_small) * 2;

        // The integer division runs before Math.round, so the width is truncated. For example,
        // screenWidth 1080, padding 32 and 3 columns gives 1048 / 3 = 349.
        pictureCalendar.setCardWidth(Math.round((screenWidth - padding) / cols));

        // subtract margin from card width to get the width of the view inside the FrameLayout
        pictureCalendar.setImageSize(pictureCalendar.getCardWidth() - (configureActivity.getResources().getDimensionPixelSize(R.dimen.month_card_margin) * 2));

        // remove all cards before populating!
        final Locale locale = configureActivity.getResources().getConfiguration().locale;
        // Clearing first keeps repeated calls (for example after a configuration change) from
        // stacking a second set of twelve cards.
        grid.removeAllViews();
        grid.setColumnCount(cols);
        grid.setRowCount(rows);
        // The folder flag is reset here, and loadMonthPicture sets it again for any month whose
        // path is a folder.
        configureActivity.getConnectionFragment().setFolderUsed(false);

        // re-add all the Cards
        for (int i = 0; i <= 11; i++)
        {
            // Inflated without a parent, so the card may have no layout params yet; the null check
            // below covers that case.
            final CardView card = (CardView) imageLoader.inflate(null, R.layout.picture_with_caption, null);
            final TextView text = (TextView)card.findViewById(R.id.tvCaption);
            text.setText(PictureCalDateUtils.getMonthName(i, locale));

            final EditText edtext = (EditText) card.findViewById(R.id.edCaption);
            edtext.setEnabled(false);
            // Captions are indexed by month; a null or empty entry shows an empty field.
            final String caption = configureActivity.getConnectionFragment().getWidgetState().getMainPictureCaptions()[i];
            if (caption != null && caption.length() > 0)
            {
                edtext.setText(caption);
            }
            else
            {
                edtext.setText("");
            }

            // setupCard must run before loadMonthPicture, because the loader finds the ViewFlipper
            // by the "viewflipper_i" tag assigned here. The card is not attached yet, so its root
            // view is the card itself and the tag lookups stay inside it.
            setupCard(card, i);
            // do not scroll while populating the grid
            loadMonthPicture(i, card, false, false, false, true);

            // add OnLongClick and drag listeners, add to the grid
            text.setOnLongClickListener(new CardLongClickListener());
            // Every card listens for drags, while the drag itself starts from a long click on the
            // month text or a picture.
            card.setOnDragListener(new MonthDragListener());
            FrameLayout.LayoutParams params= (FrameLayout.LayoutParams) card.getLayoutParams();
            // Fixed card width with wrapping height; the same width is forced even when params
            // already exist.
            if (params == null)
            {
                params = new FrameLayout.LayoutParams(pictureCalendar.getCardWidth(), FrameLayout.LayoutParams.WRAP_CONTENT);
            }
            params.width = pictureCalendar.getCardWidth();
            card.setLayoutParams(params);
            // Cards are raised while in the grid; a dropped card is set back to the default
            // cardview elevation.
            card.setCardElevation(8);
            card.setMaxCardElevation(8);
            grid.addView(card);
        }

        // Focuses January's caption once all cards are in the layout; this only works if the grid
        // sits inside rootView.
        final EditText edtext = (EditText) rootView.findViewWithTag("ed_" + 0);
        edtext.requestFocus();

        // Passing !busy keeps editing off while a picture operation started before this rebuild is
        // still open.
        setEditingEnabled(!busy);

        topShadowHeight = configureActivity.getResources().getDimensionPixelSize(R.dimen.dropshadow_top_height) * 5;
        bottomShadowHeight = configureActivity.getResources().getDimensionPixelSize(R.dimen.dropshadow_bottom_height) * 5;

        // The top-shadow fade is only wired when the activity's active tab is 1; otherwise
        // addScrollListener has to be called later.
        if (configureActivity.getActiveTab() == 1)
        {
            addScrollListener();
        }
    }

    /**
     * Loads the picture(s) of a month into the ViewFlipper of its card.
     *
     * @param month            The month for which the picture should be loaded.
     * @param view             A View whose root view contains the card of the month.
     * @param startFlipper     Currently not evaluated.
     * @param useScrollTo      Decide whether the ScrollView should scroll to the picture
     * @param restorecaption   Should caption saved in WidgetState be restored
     * @param allowFromCache   If set to true, the cached picture is used if possible.
     */
    private void loadMonthPicture(final int month, final View view, final boolean startFlipper, final boolean useScrollTo, final boolean restorecaption, final boolean allowFromCache)
    {
        // Tags that identify this month's views; they must match the ones setupCard assigns.
        final String pbTag = "pb_" + month;
        final String edTag = "ed_" + month;
        final String vfTag = "viewflipper_" + month;
        if (view != null)
        {
            // Looking up through the root view lets any view of the same hierarchy serve as the
            // view argument, whether that is a card, a picture or the fragment root.
            final ViewFlipper imgFlipper = (ViewFlipper) view.getRootView().findViewWithTag(vfTag);
            if (imgFlipper == null)
            {
                Log.e("FragmentSelectMonth", "Error setting Month pic, ViewFlipper not found. ");
            }
            else
            {
                // remove action picture, if any
                imgFlipper.removeAllViews();

                // scroll down so that picture is visible below top
                if (useScrollTo)
                {
                    // Scrolls so the picture ends up one image height below the scroll view's top.
                    // For example, image top at window y 1500, scroll view at 200 and image height
                    // 300 gives scrollY 1000; a negative result is clamped to 0.
                    final int[] imgLocation = new int[] { 0, 0 };
                    imgFlipper.getLocationInWindow(imgLocation);

                    final ScrollView scrollView = (ScrollView) view.getRootView().findViewById(R.id.sv_configure);
                    if (scrollView != null)
                    {
                        final int[] parentPadding = new int[] { 0, 0 };
                        scrollView.getLocationInWindow(parentPadding);
                        final int imageHeight = imgFlipper.getBottom() - imgFlipper.getTop();
                        final int scrollY = Math.max(0, imgLocation[1] - (parentPadding[1] + imageHeight));
                        scrollView.smoothScrollTo(0, scrollY);
                    }
                }

                // Check if to load Picture Caption
                final EditText captionView = (EditText) view.getRootView().findViewWithTag(edTag);
                // Captions are only overwritten from the widget state when asked, as refreshCards
                // does after a reset.
                if (restorecaption && captionView != null)
                {
                    captionView.setText(configureActivity.getConnectionFragment().getWidgetState().getMainPictureCaptions()[month]);
                }

                // Flipping is reset for each load and only the folder branch turns it on again.
                pictureCalendar.setFlipping(false);
                // A path is null (no picture), "folder_" plus a directory, a URL beginning with
                // "http", or a local file path; each case is handled below.
                final String location = configureActivity.getConnectionFragment().getWidgetState().getMainPicturesPaths()[month];

                // Inflated up front for the single-picture cases and the folder fallback; folder
                // pictures each get their own view.
                final RoundedImageView imageView = (RoundedImageView)inflater.inflate(R.layout.main_picture, null);
                // if available, load
                if (location != null)
                {
                    // load Picture(s) from folder
                    if(location.startsWith("folder_"))
                    {
                        // Drops everything up to the first underscore, which is the one in the
                        // prefix: "folder_/sdcard/Pics" becomes "/sdcard/Pics".
                        final String imageDir = location.substring(location.indexOf("_") + 1);
                        final ArrayList<Bitmap> imgList = PictureUtils.getImagesFromFolder(configureActivity, imageDir, 3);
                        if(imgList != null && imgList.size() > 0)
                        {
                            // Each folder bitmap gets its own view and position, and
                            // addPictureView hides every position above 0, so the flipper starts
                            // on the first picture.
                            int position = 0;
                            for(final Bitmap bitmap : imgList)
                            {
                                final RoundedImageView iv_new = (RoundedImageView)inflater.inflate(R.layout.main_picture, null);
                                addPictureView(iv_new, month, position, imgFlipper, null, bitmap);
                                position++;
                            }
                        }
                        else
                        {
                            // An empty or unreadable folder shows the missing-picture image,
                            // clears the month's path so the folder is no longer referenced, and
                            // tells the user.
                            addPictureView(imageView, month, 0, imgFlipper, null,
                                    PictureUtils.decodeSampledBitmapFromResource(configureActivity.getResources(), R.drawable.missing_picture,
                                    pictureCalendar.getImageSize(), pictureCalendar.getImageSize()));

                            // set null path
                            configureActivity.getConnectionFragment().getWidgetState().getMainPicturesPaths()[month] = null;
                            showSnackbar(configureActivity.getString(R.string.errorLoadingPicture), Snackbar.LENGTH_LONG);

                        }
                        // Folder months keep no cached bitmap or palette.
                        configureActivity.getConnectionFragment().setMonthBitmap(month, null, null);
                        // start cycling through the folder pictures
                        imgFlipper.startFlipping();
                        pictureCalendar.setFlipping(true);
                        configureActivity.getConnectionFragment().setFolderUsed(true);

                    }
                    else
                    {
                        // load single Picture
                        imgFlipper.stopFlipping();

                        // A cached bitmap is only reused when the caller allows it and it is not
                        // recycled, since drawing a recycled bitmap fails.
                        final Bitmap bitmap = configureActivity.getConnectionFragment().getBitmap(month);
                        if(allowFromCache && bitmap != null && ! bitmap.isRecycled())
                        {
                            addPictureView(imageView, month, 0, imgFlipper, null, bitmap);
                        }
                        else if (! location.startsWith("http"))
                        {
                            // A local path is handed on as location, so addPictureView loads it
                            // through loadPictureFile.
                            addPictureView(imageView, month, 0, imgFlipper, location, null);
                        }
                        else
                        {
                            // The view is added empty first, then AQuery downloads the URL at
                            // image size into it, falling back to missing_picture, and
                            // ImageLoadCallback finishes the card.
                            addPictureView(imageView, month, 0, imgFlipper, null, null);
                            imageLoader.id(imageView).image(location, true, true, pictureCalendar.getImageSize(), R.drawable.missing_picture, new ImageLoadCallback());
                        }
                    }
                }
                else
                {
                    // use defaults since entry is empty
                    configureActivity.getConnectionFragment().setMonthBitmap(month, null, null);
                    // With no path, no cached bitmap is kept and the card shows the blue_window
                    // placeholder that addPictureView uses when given neither bitmap nor location.
                    imgFlipper.stopFlipping();
                    addPictureView(imageView, month, 0, imgFlipper, null, null);
                }
            }
        }
    }

    /**
     * Adds picture to the ViewFlipper.
     * @param imgView The ImageView to add
     * @param month The month of the card
     * @param position The position of the picture inside the ViewFlipper
     * @param imgFlipper The ViewFlipper to add the picture to
     * @param location File path of the picture to load, if no Bitmap is given
     * @param bitmap The Bitmap to show, may be null
     */
    private void addPictureView(final RoundedImageView imgView, final int month, final int position, final ViewGroup imgFlipper, final String location, final Bitmap bitmap)
    {
        // Catches only InflateException; anything else thrown while setting up the view propagates
        // to the caller.
        try
        {
            // Tag format is "img<position>_<month>", so the third folder picture of March is
            // "img2_2". Click, long-click and load callbacks split on "_" and take index 1 to get
            // the month.
            final String imgTag = "img" + position + "_" + month;

            if (position > 0)
            {
                // only display first image, if using ViewFlipper
                imgView.setVisibility(View.GONE);
            }
            // The view must be added before its layout params are read, since the parent supplies
            // them on addView; only the height is then forced to the image size.
            imgFlipper.addView(imgView);

            final int size = pictureCalendar.getImageSize();
            imgView.getLayoutParams().height = size;

            // A click opens the edit popup, while a long click starts dragging the card; both read
            // the month back from the tag set below.
            imgView.setOnClickListener(pictureClickListener);
            imgView.setOnLongClickListener(new CardLongClickListener());
            imgView.setTag(imgTag);
            imgView.setContentDescription("minibild " + month);

            // The flipper's parent gets the palette background color.
            final ViewGroup parent = (ViewGroup) imgFlipper.getParent(); // card parent for color changes

            // Load provided Bitmap or from file
            if(bitmap != null)
            {
                imgView.setImageBitmap(bitmap);
                if(parent != null)
                {
                    // Only a palette already cached for this month colors the card, using its
                    // vibrant color with the theme's colorPrimary as fallback; otherwise the color
                    // stays as it was.
                    if(configureActivity != null && configureActivity.getConnectionFragment() != null && configureActivity.getConnectionFragment().getPalette(month) != null)
                    {
                        parent.setBackgroundColor(
                                configureActivity.getConnectionFragment().getPalette(month).getVibrantColor(
                                        PictureCalDateUtils.getStyleColorValue(configureActivity, R.attr.colorPrimary)));
                    }
                }
            }
            else if(location != null)
            {
                loadPictureFile(imgView, location);
            }
            else
            {
                imgView.setImageResource(R.drawable.blue_window);
            }

        }
        catch (final InflateException e)
        {
            configureActivity.reportException(e, false);
        }
    }

    /**
     * Loads a file stored locally into ImageView.
     * @param imageView The ImageView to load into.
     * @param location The file path of the picture.
     * @return Success indicator
     */
    private boolean loadPictureFile(final ImageView imageView, final String location)
    {
        // The result only says that loading was started: the actual image arrives later in
        // ImageLoadCallback.
        boolean success = true;

        // AQuery's cache is tried first under the location string as key, and a plain File on that
        // path is the fallback.
        File f = imageLoader.getCachedFile(location);

        // If nothing was loaded from cache, fallback to the file path (could be local)
        if (f == null)
        {
            f = new File(location);
        }

        // Existing files load asynchronously at image size.
        if (f.exists())
        {
            imageLoader.id(imageView).image(f, true, pictureCalendar.getImageSize(), new ImageLoadCallback());
        }
        else
        {
            // A missing file gets the missing-picture drawable at once. busy is cleared and
            // editing enabled here, because no callback will arrive to do it.
            imageLoader.id(imageView).visible().image(configureActivity.getResources().getDrawable(R.drawable.missing_picture));
            success = false;
            busy = false;
            setEditingEnabled(true);
        }
        return success;
    }

    /**
     * OnClick listener for pictures in cards.<br />
     * Handling is only done in editing mode.
     */
    View.OnClickListener pictureClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(final View v)
        {
            // The pulse plays on every click, including when editing is disabled and nothing else
            // happens.
            YoYo.with(Techniques.Pulse).duration(200L).playOn(v);
            if (editingEnabled)
            {
                // user wants edit picture
                if (v.getTag().toString().startsWith("img"))
                {
                    selectedMonth = Integer.parseInt((v.getTag().toString().split("_"))[1]);
                }
                else
                {
                    selectedMonth = Integer.parseInt((String) v.getTag());
                }

                // no picture path provided by the activity
                if (configureActivity.getFilePath() == null)
                {
                    // take over file path
                    pictureCalendar.setPath(configureActivity.getConnectionFragment().getWidgetState().getMainPicturesPaths()[selectedMonth]);
                    showActionPopup(v);
                }
                else
                {
                    // show selected picture

                    // store path provided
                    pictureCalendar.setPath(configureActivity.getFilePath());
                    configureActivity.getConnectionFragment().getWidgetState().getMainPicturesPaths()[selectedMonth] = configureActivity.getFilePath();
                    configureActivity.getConnectionFragment().getWidgetState().getMainPictureCaptions()[selectedMonth] = "";

                    // delete cached Bitmap
                    configureActivity.getConnectionFragment().setMonthBitmap(selectedMonth, null, null);
                    loadMonthPicture(selectedMonth, v.getRootView(), true, true, false, true);

                    callbacks.setFilePath(null);
                }
            }
        }
    };

    /**
     * OnDismissListener for QuickAction menu, used after rotating picture.
     */
    QuickAction.OnDismissListener actionDismissListener = new QuickAction.OnDismissListener()
    {
        // Rotation buttons are sticky, so the popup stays open through several rotation steps.
        // Dismissing it commits a nonzero rotation to a new file, while rotation 0 only re-enables
        // editing.
        @Override
        public void onDismiss()
        {
            if (pictureCalendar.getRotation() != 0)
            {
                // Rotate picture
                saveRotatedPicture();
            }
            else
            {
                setEditingEnabled(true);
            }
        }
    };

    /**
     * OnDismissListener without any handling, used to facilitate QuickAction ActionItem updates after rotating
     */
    QuickAction.OnDismissListener emptyDismissListener = new QuickAction.OnDismissListener()
    {
        // Swapped in by updateActionPopup right before it dismisses the popup, so re-opening the
        // popup neither saves the rotation nor re-enables editing.
        @Override
        public void onDismiss()
        {
            ;
        }
    };

    // DragListener for view moves on the main GridLayout
    class MonthDragListener implements View.OnDragListener
    {
        /**
         * Length in milliseconds of the card swap animation.
         */
        private final static int ANIMATION_DURATION = 500;

        @Override
        public boolean onDrag(final View v, final DragEvent event)
        {
            // A fresh ChangeBounds transition with an overshooting interpolator is built for each
            // drag event and used only on drop.
            Transition transition = new android.support.transition.ChangeBounds();
            transition.setDuration(ANIMATION_DURATION);
            transition.setInterpolator(new AnticipateOvershootInterpolator());
            Rect bounds = new Rect();

            scrollView.getGlobalVisibleRect(bounds);

            switch (event.getAction())
            {
                // The hovered card is remembered, its caption hidden and the card faded to 0.3 to
                // mark it as the drop target.
                case DragEvent.ACTION_DRAG_ENTERED:
                    final CardView enteredCard = (CardView) v;
                    dragTarget = enteredCard;
                    ((EditText) enteredCard.findViewById(R.id.edCaption)).setVisibility(View.INVISIBLE);
                    enteredCard.setAlpha(0.3f);
                    enteredCard.invalidate();
                    break;

                case DragEvent.ACTION_DRAG_EXITED:
                    // The card being dragged arrives as local state, and the tag comparison keeps
                    // it faded when the finger leaves it.
                    final CardView localCard = (CardView) event.getLocalState();
                    if (!v.getTag().equals(localCard.getTag()))
                    {
                        final CardView exitedCard = (CardView) v;
                        ((EditText) exitedCard.findViewById(R.id.edCaption)).setVisibility(View.VISIBLE);
                        exitedCard.setAlpha(1.0f);
                        exitedCard.invalidate();
                    }
                    dragTarget = null;
                    break;

                // Positions come from the "vCard_<n>" tags. Dragging March (2) onto June (5):
                // March is removed and inserted at 5, which leaves June at 4; June is then removed
                // and inserted at 2, and March moves back to 5. The two cards have exchanged
                // places.
                case DragEvent.ACTION_DROP:
                    dragTarget = null;
                    final CardView targetCard = (CardView) v;
                    final CardView draggedCard = (CardView) event.getLocalState();
                    draggedCard.setAlpha(1.0f);
                    draggedCard.setCardElevation(configureActivity.getResources().getDimension(R.dimen.cardview_default_elevation));
                    draggedCard.setMaxCardElevation(configureActivity.getResources().getDimension(R.dimen.cardview_default_elevation));
                    final int currentPos = Integer.parseInt((draggedCard.getTag().toString().split("_"))[1]);
                    final int newPos = Integer.parseInt((targetCard.getTag().toString().split("_"))[1]);

                    if(currentPos != newPos)
                    {
                        grid.removeView(draggedCard);
                        // After one card is removed the grid has eleven children, so a target
                        // index of 11 (December) must be appended instead of inserted.
                        if (newPos >= grid.getChildCount())
                        {
                            grid.addView(draggedCard);
                        }
                        else
                        {
                            grid.addView(draggedCard, newPos);
                        }

                        // a drop results in an exchange of card positions
                        grid.removeView(targetCard);
                        if (currentPos >= grid.getChildCount())
                        {
                            grid.addView(targetCard);
                        }
                        else
                        {
                            grid.addView(targetCard, currentPos);
                        }

                        // A Scene of the scroll view with the grid, entered through
                        // TransitionManager.go, animates the rearranged cards with ChangeBounds.
                        reorderTransition = new android.support.transition.Scene(scrollView, grid);
                        TransitionManager.go(reorderTransition, transition);
                        // Retagging makes the tags match the new indexes, restores opacity and
                        // caption visibility, and rewrites the month name from the position. The
                        // label therefore stays with the slot while pictures move with their
                        // cards.
                        setupCard(targetCard, currentPos);
                        setupCard(draggedCard, newPos);

                        // swap caption
                        final String capTmp = configureActivity.getConnectionFragment().getWidgetState().getMainPictureCaptions()[currentPos];
                        configureActivity.getConnectionFragment().getWidgetState().getMainPictureCaptions()[currentPos] = configureActivity.getConnectionFragment().getWidgetState().getMainPictureCaptions()[newPos];
                        configureActivity.getConnectionFragment().getWidgetState().getMainPictureCaptions()[newPos] = capTmp;

                        // swap path variable
                        final String pathTmp = configureActivity.getConnectionFragment().getWidgetState().getMainPicturesPaths()[currentPos];
                        configureActivity.getConnectionFragment().getWidgetState().getMainPicturesPaths()[currentPos] = configureActivity.getConnectionFragment().getWidgetState().getMainPicturesPaths()[newPos];
                        configureActivity.getConnectionFragment().getWidgetState().getMainPicturesPaths()[newPos] = pathTmp;

                        // clear cached Bitmaps
                        configureActivity.getConnectionFragment().setMonthBitmap(currentPos, null, null);
                        configureActivity.getConnectionFragment().setMonthBitmap(newPos, null, null);
                    }
                    else
                    {
                        ((EditText) draggedCard.findViewById(R.id.edCaption)).setVisibility(View.VISIBLE);
                    }
                    break;

                // Drag end reaches every listening card. Each one makes itself visible, and the
                // card still marked as hover target, if any, gets its caption and opacity back.
                case DragEvent.ACTION_DRAG_ENDED:
                    final CardView dropView = (CardView)v;
                    dropView.setVisibility(View.VISIBLE);
                    if (dragTarget != null)
                    {
                        ((EditText) dragTarget.findViewById(R.id.edCaption)).setVisibility(View.VISIBLE);
                        dragTarget.setAlpha(1.0f);
                        dragTarget.invalidate();
                    }
                    break;

                default:
                    break;
            }
            // Returning true for every event, including the start, keeps each card receiving the
            // rest of the drag.
            return true;
        }

    }

    /**
     * Called after menu creation stuff.<br/>
     * Availability of MenuItems updated depending on folder usage and saveMenuVisible.
     * @param menu The menu
     */
    @Override
    public void onPrepareOptionsMenu (final Menu menu)
    {
        super.onPrepareOptionsMenu(menu);
        // The folder flag is recomputed from the widget state each time the menu is prepared. If
        // any month uses a folder, the share and upload entries are hidden.
        boolean foundfolder = false;

        configureActivity.getConnectionFragment().setFolderUsed(foundfolder);
        if (configureActivity.getConnectionFragment().getWidgetState() != null)
        {
            // check if a folder is used - to hide the Upload menu entry
            for(int i = 0; i <= 11; i++)
            {
                final String path = configureActivity.getConnectionFragment().getWidgetState().getMainPicturesPaths()[i];
                if(path != null && path.startsWith("folder_"))
                {
                    foundfolder = true;
                    configureActivity.getConnectionFragment().setFolderUsed(foundfolder);
                    break;
                }
            }
        }

        // The share item may be absent from the menu, so it is checked first, while upload and
        // save are looked up directly.
        if (menu.findItem(R.id.action_share) != null)
        {
            menu.findItem(R.id.action_share).setVisible(!configureActivity.getConnectionFragment().isFolderUsed());
        }
        menu.findItem(R.id.action_upload).setVisible(!configureActivity.getConnectionFragment().isFolderUsed());
        menu.findItem(R.id.action_save).setVisible(saveMenuVisible);
    }

    /**
     * Called after returning by multiple Intents.
     * @param requestCode The Intent handled
     * @param resultCode The Intent resultCode
     * @param data Extra data
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        // The connection fragment's file info gets the result first. This fragment only handles it
        // when there is no file info or when the file info reports it as not handled.
        super.onActivityResult(requestCode, resultCode, data);

        // pass on to IABUtil first
        if (configureActivity != null && configureActivity.getConnectionFragment().getFileInfo() == null || configureActivity.getConnectionFragment() != null && !configureActivity.getConnectionFragment().getFileInfo().handleActivityResult(requestCode, resultCode, data))
        {
            // not handled by the IAB helper - process result ourselves

            if (requestCode == 1 || requestCode == 2)
            {
                // Camera results arrive under codes 1 and 2. On success the path stored by
                // createImageFile is announced to the media scanner and copied into the selected
                // month; the caption and cache are then reset and the card reloaded from disk with
                // scrolling.
                if (resultCode == Activity.RESULT_OK)
                {
                    busy = false;
                    setEditingEnabled(true);
                    scanMediaFile();
                    configureActivity.getConnectionFragment().getWidgetState().getMainPicturesPaths()[selectedMonth] = pictureCalendar.getPath();
                    // reset caption
                    configureActivity.getConnectionFragment().getWidgetState().getMainPictureCaptions()[selectedMonth] = "";
                    // delete cached Bitmap
                    configureActivity.getConnectionFragment().setMonthBitmap(selectedMonth, null, null);
                    pictureCalendar.setRotation(0);
                    loadMonthPicture(selectedMonth, this.getView(), false, true, false, false);
                }
                else
                {
                    // cancelled TakePicture
                    tracker.sendEvent("CurrentCalendar", "TakePicture", "2. Cancelled");
                    busy = false;
                    setEditingEnabled(true);
                }
            }
            else if (requestCode == 3)
            {
                // A picked gallery image keeps busy set until onPictureLoaded finishes, since
                // loading runs within setPictureFromUri.
                if (resultCode == Activity.RESULT_OK)
                {
                    busy = true;
                    setEditingEnabled(false);
                    pictureCalendar.setRotation(0); // reset rotation value!
                    setPictureFromUri(this.getView(), data.getData());
                }
                else
                {
                    busy = false;
                    setEditingEnabled(true);
                    tracker.sendEvent("CurrentCalendar", "PickFromGallery", "2. Cancelled");
                }
            }
            else if (requestCode == 4)
            {
                // Code 4 re-enables editing either way and only resets the rotation on success.
                if (resultCode == Activity.RESULT_OK)
                {
                    pictureCalendar.setRotation(0); // reset rotation value!
                    setEditingEnabled(true);
                }
                else
                {
                    setEditingEnabled(true);
                }
            }

            // select directory
            else if (requestCode == 5)
            {
                // The chooser returns a file, and its parent directory becomes the source:
                // "/sdcard/DCIM/a.jpg" is stored as "folder_/sdcard/DCIM". Non-local Uris are
                // passed over, and exceptions are only logged.
                if (resultCode == Activity.RESULT_OK)
                {
                    if (data != null)
                    {
                        final Uri imageUri = data.getData();
                        Log.i("FragmentSelectMonth", "Uri = " + imageUri.toString());
                        try
                        {
                            final String filePath = imageUri.toString();
                            if (com.ipaulpro.afilechooser.utils.FileUtils.isLocal(filePath))
                            {
                                final String canonicalPath = com.ipaulpro.afilechooser.utils.FileUtils.getPath(configureActivity, imageUri);
                                if (canonicalPath != null)
                                {
                                    final String chosenDir = canonicalPath.substring(0, canonicalPath.lastIndexOf("/"));
                                    final Uri dirUri = Uri.fromFile(new File(chosenDir));
                                    Log.i("FragmentSelectMonth", "chosenDir uri = " + dirUri);
                                    // we mark it as folder and enter it in widgetState.
                                    pictureCalendar.setPath("folder_" + chosenDir);
                                    configureActivity.getConnectionFragment().getWidgetState().getMainPicturesPaths()[selectedMonth] = pictureCalendar.getPath();
                                    loadMonthPicture(selectedMonth, this.getView(), false, true, false, false);
                                }
                                else
                                {
                                    pictureCalendar.setPath(null);
                                    configureActivity.getConnectionFragment().getWidgetState().getMainPicturesPaths()[selectedMonth] = pictureCalendar.getPath();
                                    showSnackbar(configureActivity.getString(R.string.errorLoadingPicture), Snackbar.LENGTH_LONG);
                                }
                            }
                        }
                        catch (final Exception e)
                        {
                            Log.e("FileSelectorTestActivit", "File select error", e);
                        }
                    }
                }
            }
            else
            {
                // Any other request code just re-enables editing.
                setEditingEnabled(true);
            }
        }
        else
        {
            Log.d("FragmentSelectMonth", "onActivityResult handled by IABUtil.");
        }
    }

    /**
     * Rotates the current picture one step (rotate left action) and shows the rotated preview.
     */
    public void rotatePictureLeft()
    {
        // The old value is captured before rotating, so updateActionPopup can tell whether the set
        // of popup items has to change.
        final int oldval = pictureCalendar.getRotation();
        pictureCalendar.rotateLeft();
        updateActionPopup(oldval, pictureCalendar.getRotation());

        // rotate
        rotatePicture(pictureCalendar.getRotation());
    }


    /**
     * Rotates the current picture one step (rotate right action) and shows the rotated preview.
     */
    public void rotatePictureRight()
    {
        final int oldval = pictureCalendar.getRotation();
        pictureCalendar.rotateRight();
        updateActionPopup(oldval, pictureCalendar.getRotation());

        // rotate
        rotatePicture(pictureCalendar.getRotation());
    }

    /**
     * Re-opens the ActionPopup if the rotation changes from or to zero,
     * so that the shown action items get updated.
     *
     * @param oldval The previous rotation
     * @param newval The new rotation
     */
    private void updateActionPopup(final int oldval, final int newval)
    {
        // An update is needed only when the rotation crosses zero, that is from 0 to another value
        // or back to 0. In those cases the popup's items differ, because source and share actions
        // are hidden while a rotation is pending.
        boolean needUpdate = true;
        if (oldval == 0)
        {
            needUpdate = newval != 0;
        }
        else
        {
            needUpdate = newval == 0;
        }

        // re-opening action popup is necessary to update icons
        if (needUpdate)
        {
            // The popup is anchored again on the month's first picture view.
            final ImageView v = (ImageView) this.getView().findViewWithTag("img0_" + selectedMonth);
            if (actionPopup != null)
            {
                // The empty listener goes in before dismissing, so closing the popup here does not
                // run the save path of actionDismissListener.
                actionPopup.setOnDismissListener(emptyDismissListener);
                actionPopup.dismiss();
                showActionPopup(v);
            }
        }
    }

    /**
     * The source file is decoded again on every step and rotated by the full angle, so the preview
     * shows the absolute rotation and errors do not add up between steps.
     */
    private void rotatePicture(final int angle)
    {
        // apply rotation to Bitmap and display
        final Bitmap bitmap = PictureUtils.decodeSampledBitmapFromFile(pictureCalendar.getPath(), pictureCalendar.getImageSize(), pictureCalendar.getImageSize() * 2, density);
        rotatedBitmap = PictureUtils.rotate(bitmap, angle);
        // The preview only changes the month's first image view, while the file on disk stays as
        // it is until the popup is dismissed.
        imageLoader.id("img0_" + selectedMonth).animate(R.anim.fade_in).image(rotatedBitmap);
    }

    /**
     * Shares the current Picture with other Apps.
     */
    private void sharePicture()
    {
        tracker.sendEvent("CurrentCalendar", "ActionSharePic", "User starts sharing Picture");
        // AQuery copies the month's picture into a shareable file; when it returns null, nothing
        // is shared.
        final File file = imageLoader.makeSharedFile(configureActivity.getConnectionFragment().getWidgetState().getMainPicturesPaths()[selectedMonth], "shareFromPictureCalendar.png");
        if (file != null)
        {
            final Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("image/jpeg");
            shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
            startActivity(Intent.createChooser(shareIntent, configureActivity.getResources().getText(R.string.titleShare)));
        }
    }

    /**
     * Scrolls to the top and shows the ActionPopup for the view with the given tag.
     * @param pictureTag Tag used to look up the ImageView for the picture
     */
    public void scrollToTag(final String pictureTag)
    {
        // Requires a tag whose part after the first underscore is the month, such as "img0_7". The
        // scroll view then jumps to the top, not to the view, before the popup opens.
        if (this.getView() != null)
        {
            final View v = this.getView().findViewWithTag(pictureTag);
            if (v != null)
            {
                selectedMonth = Integer.parseInt((pictureTag.split("_"))[1]);
                final ScrollView scrollView = (ScrollView) getView().findViewById(R.id.sv_configure);
                scrollView.scrollTo(0, 0);
                showActionPopup(v);
            }
        }
    }

    /**
     * Shows ActionPopup for selected image
     * @param view The view to anchor the popup to
     */
    private void showActionPopup(final View view)
    {
        // Moving focus to the scroll view takes it away from any caption field before the popup
        // opens.
        scrollView.requestFocus();
        // Action ids map to the dispatcher below: 0 camera, 1 gallery, 6 folder, 2 and 3 rotation,
        // 4 share.
        actionPopup = new QuickAction(configureActivity.getApplicationContext(), 0, true);
        final ActionItem takePicAction = new ActionItem(0, configureActivity.getString(R.string.action_take_picture), configureActivity.getResources().getDrawable(R.drawable.device_access_camera));
        final ActionItem fromGalAction = new ActionItem(1, configureActivity.getString(R.string.action_getFromGallery), configureActivity.getResources().getDrawable(R.drawable.content_gallery));
        final ActionItem folderAction = new ActionItem(6, configureActivity.getString(R.string.dialogFolderSourceHintTitle), configureActivity.getResources().getDrawable(R.drawable.ic_select_directory_light));
        final ActionItem rotCountAction = new ActionItem(2, configureActivity.getString(R.string.action_rotate_left), configureActivity.getResources().getDrawable(R.drawable.images_rotate_left));
        final ActionItem rotClockAction = new ActionItem(3, configureActivity.getString(R.string.action_rotate_right), configureActivity.getResources().getDrawable(R.drawable.images_rotate_right));
        final ActionItem shareAction = new ActionItem(4, configureActivity.getString(R.string.action_share), configureActivity.getResources().getDrawable(R.drawable.social_share));

        // make rotation buttons "sticky"
        rotCountAction.setSticky(true);
        rotClockAction.setSticky(true);

        // add Action Items depending on rotation and if Picture exists or not
        if (pictureCalendar.getRotation() == 0)
        {
            actionPopup.addActionItem(takePicAction);
            actionPopup.addActionItem(fromGalAction);
            actionPopup.addActionItem(folderAction);
        }

        final String pictureLocation = configureActivity.getConnectionFragment().getWidgetState().getMainPicturesPaths()[selectedMonth];
        // Rotation and sharing need a single-picture path; folders and empty months get neither.
        if (pictureLocation != null && pictureLocation.length() > 0)
        {
            // Picture exists - add rotation actions
            if (!pictureLocation.startsWith("folder_")) // we do not rotate folder view option
            {
                actionPopup.addActionItem(rotCountAction);
                actionPopup.addActionItem(rotClockAction);
                if (pictureCalendar.getRotation() == 0)
                {
                    actionPopup.addActionItem(shareAction);
                }

            }
        }

        actionPopup.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener()
        {
            @Override
            public void onItemClick(final QuickAction source, final int pos, final int actionId)
            {
                if (actionId == 0)
                {
                    // take picture
                    takePicture(1);
                }
                else if (actionId == 1)
                {
                    // pick from gallery
                    pickFromGallery();
                }
                else if (actionId == 2)
                {
                    // rotate
                    rotatePictureLeft();
                }
                else if (actionId == 3)
                {
                    // rotate
                    rotatePictureRight();
                }
                else if (actionId == 4)
                {
                    // share picture
                    sharePicture();
                }
                else if (actionId == 6)
                {
                    // set selectedFolder on widget.
                    chooseFolder();
                }
            }
        });
        // Restores the committing dismiss listener, which updateActionPopup had replaced before
        // re-opening.
        actionPopup.setOnDismissListener(actionDismissListener);
        try
        {
            // BadTokenException occurs when the anchor's window is no longer valid; it is reported
            // and the popup stays hidden.
            actionPopup.show(view);
        }
        catch (final WindowManager.BadTokenException e)
        {
            configureActivity.reportException(e, false);
        }
    }

    /**
     * The explanatory dialog is shown once. The preference is written before the dialog appears,
     * so even cancelling it keeps it from showing again, and "yes" continues to the chooser.
     */
    protected void chooseFolder()
    {
        tracker.sendEvent("CurrentCalendar", "Action", "1. User wants to chose Folder");
        final SharedPreferences prefs = configureActivity.getSharedPreferences("PictureCalenderWidgetPrefs", Context.MODE_PRIVATE);
        final boolean folderSourceHintShown = prefs.getBoolean("PREFS_FOLDERSOURCE_HINT_SHOWN", false);
        if (!folderSourceHintShown)
        {
            prefs.edit().putBoolean("PREFS_FOLDERSOURCE_HINT_SHOWN", true).apply();
            PostOffice.newMail(configureActivity)
                    .setTitle(getString(R.string.dialogFolderSourceHintTitle))
                    .setMessage(Html.fromHtml(getString(R.string.dialogFolderSourceHintMessage)))
                    .setIcon(R.drawable.ic_select_directory_light)
                    .setDesign(Design.MATERIAL_LIGHT)
                    .setCancelable(false)
                    .setCanceledOnTouchOutside(true)
                    .setShouldProperlySortButtons(false)
                    .setButtonTextColor(DialogInterface.BUTTON_NEGATIVE, android.R.color.darker_gray)
                    .setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.no), new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which)
                        {
                            tracker.sendEvent("CurrentCalendar", "ActionNegative", "2. User cancelled chosing folder");
                            dialog.cancel();
                        }
                    })
                    .setButtonTextColor(DialogInterface.BUTTON_POSITIVE, PictureCalendarActivity.accentStyleId)
                    .setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.yes), new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(final DialogInterface dialog,final  int which)
                        {
                            openFolderChooser();
                            dialog.dismiss();
                        }
                    }).build().show(getFragmentManager());
        }
        else
        {
            openFolderChooser();
        }
    }

    // outsourced from chooseFolder()
    protected void openFolderChooser()
    {
        // The chooser is started with a null type, and its result comes back under request code 5.
        // If no app can handle it, nothing happens.
        tracker.sendEvent("CurrentCalendar", "ActionPositive", "2. User continues to chose Folder");

        final String startPath = null;
        final Intent choiceUCanHizFolder = Intent.createChooser(com.ipaulpro.afilechooser.utils.FileUtils.createGetContentIntent(startPath), configureActivity.getString(R.string.action_getFromGallery));
        try
        {
            startActivityForResult(choiceUCanHizFolder, 5);
        }
        catch (final ActivityNotFoundException e)
        {
            ; // Nothing to catch here
        }
    }

    private void pickFromGallery()
    {
        // Editing is disabled before leaving the app, and the config is saved without a
        // data-changed flag. The result comes back under request code 3.
        setEditingEnabled(false);

        tracker.sendEvent("CurrentCalendar", "PickFromGallery", "1. User picks Image from Gallery");

        final Intent choiceUCanHazPic = Intent.createChooser(com.ipaulpro.afilechooser.utils.FileUtils.createGetContentIntent("image/*"), configureActivity.getString(R.string.action_getFromGallery));

        callbacks.saveWidgetConfig(false);

        // try needed since Android might complain about "cannot resolve intent"
        try
        {
            startActivityForResult(choiceUCanHazPic, 3);
        }
        catch (final ActivityNotFoundException e)
        {
            ; // Nothing to catch here
        }
    }

    /**
     * The argument doubles as the request code. Codes 1 and 2 prepare a timestamped output file
     * whose path is kept in pictureCalendar for onActivityResult.
     */
    private void takePicture(final int intentid)
    {
        tracker.sendEvent("CurrentCalendar", "TakePicture", "1. User starts taking a Picture");
        final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        switch (intentid)
        {
            case 2:
            case 1:
                try
                {
                    final File f = createImageFile();
                    pictureCalendar.setPath(f.getAbsolutePath());
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(f));
                    intent.putExtra("MainPicPath-%d", pictureCalendar.getPath());
                }
                catch (final IOException e)
                {
                    // If the file cannot be created, the path is cleared and the camera intent is
                    // still started, without EXTRA_OUTPUT.
                    e.printStackTrace();
                    tracker.reportException(e, false);
                    pictureCalendar.setPath(null);
                }

                break;
        }
        // Editing stays off until onActivityResult receives the camera result.
        setEditingEnabled (false);
        startActivityForResult(intent, intentid);
    }

    // rotates the current picture and saves it to a new file
    protected void rotateAndSaveImage()
    {
        // Decodes at maxImageDimension, rotates and keeps a mutable copy. Each OutOfMemoryError
        // shrinks the bound by integer three quarters: 2000, 1500, 1125, 843, 630, 471, 351, 261,
        // 195, 144, 108. The loop gives up once the bound is 128 or less.
        boolean rotated = false;
        Bitmap rotateThisBitmap = null;

        // retry with smaller dimensions while running out of memory
        while (rotated == false && maxImageDimension > 128)
        {
            try
            {
                rotatedBitmap = PictureUtils.decodeSampledBitmapFromFile(pictureCalendar.getPath(), maxImageDimension, maxImageDimension, density);
                rotateThisBitmap = PictureUtils.rotate(rotatedBitmap, pictureCalendar.getRotation());
                // A null rotation result stops retrying, and no file is written.
                if (rotateThisBitmap != null)
                {
                    rotated = true;
                    // store rotated bitmap into prepared temporaryBitmap
                    rotatedBitmap = rotateThisBitmap.copy(rotateThisBitmap.getConfig(), true);
                    rotated = true;
                }
                else
                {
                    break;
                }
            }
            catch (final OutOfMemoryError e)
            {
                maxImageDimension = maxImageDimension / 4 * 3;
                rotateThisBitmap = null;
            }
        }

        // try writing to file
        boolean finished = false;
        FileOutputStream out = null;
        // The rotated copy goes to a new timestamped JPEG at quality 80, while the original file
        // stays untouched.
        if (rotateThisBitmap != null)
        {
            try
            {
                final File file = createImageFile();
                out = new FileOutputStream(file);
                if (out != null && rotatedBitmap != null && rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 80, out))
                {
                    finished = true;
                }
                out.close();

                if (finished)
                {
                    // On success the path switches to the new file and rotation returns to 0, so
                    // later previews and dismissals start from the saved image.
                    pictureCalendar.setPath(file.getAbsolutePath());
                    pictureCalendar.setRotation(0);
                }

            }
            catch (final IOException e)
            {
                Log.e("FragmentSelectMonth", "IOException while saving rotated image, exception: " + e.getMessage());
                tracker.reportException(e, true);
                finished = false;
            }
        }

        // Called whether or not anything was written, so busy is always cleared and the card
        // reloaded.
        onImageSaved(finished);
    }

    /**
     * Called after the rotated image has been saved, reloads the month picture.
     *
     * @param success              Information about whether the file could be saved properly.
     */
    protected void onImageSaved(boolean success)
    {
        // set pictureCalendar path in MainPicturesPaths
        configureActivity.getConnectionFragment().getWidgetState().getMainPicturesPaths()[selectedMonth] = pictureCalendar.getPath();
        if (this.getView() != null)
        {
            // The cache is not allowed, so the card decodes the new file instead of an earlier
            // bitmap.
            loadMonthPicture(selectedMonth, this.getView().getRootView(), false, false, false, false);
        }
        configureActivity.resetTitle();
        if (!success)
        {
            Log.e("FragmentSelectMonth", "Error writing compressed image file!");
            showSnackbar(configureActivity.getString(R.string.errorSavingPicture), Snackbar.LENGTH_LONG);
        }

        // busy is cleared before re-enabling, because setEditingEnabled turns nothing on while
        // busy is set.
        busy = false;
        setEditingEnabled(true);
    }

    /**
     * Initializes the Calendar Picture using a passed on Uri.
     * @param rootReference The rootView used to find other Views (ImageView, ProgressBar, ...)
     * @param data The Uri provided
     */
    public void setPictureFromUri(final View rootReference, final Uri data)
    {
        // Shows progress, then loads on the calling thread, which for an http source includes the
        // network download.
        final WeakReference<View> viewRef = new WeakReference<>(rootReference);
        configureActivity.showProgress(configureActivity.getResources().getString(R.string.msgLoadingPicture));
        loadPicture(data, viewRef);
    }

    protected void loadPicture(final Uri data, final WeakReference<View> viewRef)
    {
        Bitmap loadedInsecureBitmap;
        String errorMessage = null;

        // The path starts as null, so a failed load leaves no stale path in pictureCalendar.
        pictureCalendar.setPath(null);
        loadedInsecureBitmap = null;

        try
        {
            if (configureActivity != null)
            {
                // aFileChooser resolves the content Uri to a path string; null counts as a load
                // error.
                final String uriString = com.ipaulpro.afilechooser.utils.FileUtils.getPath(configureActivity, data);
                if (uriString != null)
                {
                    if (!uriString.startsWith("http"))
                    {
                        // Local pictures are decoded with their orientation applied, and the path
                        // is only kept when decoding succeeded.
                        loadedInsecureBitmap = PictureUtils.getCorrectlyOrientedImage(configureActivity.getApplicationContext(), data, -1);

                        if (loadedInsecureBitmap != null)
                        {
                            final String filePath = com.ipaulpro.afilechooser.utils.FileUtils.getPath(configureActivity, data);
                            pictureCalendar.setPath(filePath);
                        }
                        else
                        {
                            errorMessage = configureActivity.getString(R.string.errorLoadingPicture);
                        }
                    }
                    else
                    {
                        // is a url, read to bitmap
                        final URL url = new URL(uriString);
                        final String filename = url.getFile();
                        final InputStream stream = url.openConnection().getInputStream();
                        loadedInsecureBitmap = BitmapFactory.decodeStream(stream);
                        stream.close();

                        // save to downloads directory
                        final String downloadsDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/Picture_Calendar/downloads";
                        final String destinationFilePath = downloadsDirectory + filename + ".jpg";
                        final File dir = new File (downloadsDirectory);
                        if (dir.exists() == false)
                        {
                            if (dir.mkdirs())
                            {
                                ;
                            }
                        }
                        final File file = new File(destinationFilePath);
                        if (file.exists() == false)
                        {
                            if (file.createNewFile())
                            {
                                ;
                            }
                        }
                        try
                        {
                            final FileOutputStream fos = new FileOutputStream(file);
                            loadedInsecureBitmap.compress(Bitmap.CompressFormat.JPEG, 85, fos);
                            fos.flush();
                            fos.close();
                            pictureCalendar.setPath(destinationFilePath);
                        }
                        catch (final Exception e)
                        {
                            Log.e("FragmentSelectMonth", "Error saving bitmap from web: " + e.getMessage());
                            e.printStackTrace();
                            errorMessage = configureActivity.getString(R.string.errorSavingPicture);
                        }

                    }
                }
                else
                {
                    errorMessage = configureActivity.getString(R.string.errorLoadingPicture);
                }
            }
        }
        catch (final IOException e)
        {
            // I/O and security failures become the error message, so every outcome still reaches
            // onPictureLoaded.
            if (tracker != null)
            {
                tracker.reportException(e, false);
            }
            errorMessage = e.getLocalizedMessage();
        }
        catch (SecurityException e)
        {
            errorMessage = e.getLocalizedMessage();
            if (tracker != null)
            {
                tracker.reportException(e, false);
            }
        }
        onPictureLoaded(loadedInsecureBitmap, errorMessage, viewRef);
    }

    protected void onPictureLoaded(final Bitmap loadedInsecureBitmap, final String errorMessage, final WeakReference<View> viewRef)
    {
        configureActivity.resetTitle();
        // Success needs no error and a view reference. The path goes into the selected month, the
        // cache is cleared, the config saved and the card reloaded with scrolling.
        if (errorMessage == null && viewRef != null)
        {
            rotatedBitmap = loadedInsecureBitmap;

            // ! clear caption variable
            pictureCalendar.setCaption("");
            configureActivity.getConnectionFragment().getWidgetState().getMainPicturesPaths()[selectedMonth] = pictureCalendar.getPath();

            // delete cached Bitmap
            configureActivity.getConnectionFragment().setMonthBitmap(selectedMonth, null, null);

            if (callbacks != null)
            {
                callbacks.saveWidgetConfig(false);
            }
            busy = false;
            // The cache was just cleared, so allowing it here still decodes the new path.
            loadMonthPicture(selectedMonth, viewRef.get(), true, true, false, true);

            tracker.sendEvent("CurrentCalendar", "PickFromGallery", "2. Picture successfully set");
        }
        else
        {
            Log.e("FragmentSelectMonth", "Error loading image from gallery intent result!");
            if (viewRef != null && configureActivity != null)
            {
                showSnackbar(configureActivity.getString(R.string.errorLoadingPicture) + ", " + errorMessage, Snackbar.LENGTH_LONG);
            }

            // hide progress bar
            imageLoader.id("pb_" + selectedMonth).gone();

            imageLoader.id("img0_" + selectedMonth).visible();
            busy = false;
            setEditingEnabled(true);

            tracker.sendEvent("CurrentCalendar", "PickFromGallery", "2. Error loading picture from Gallery.");
        }

        // The action bar title is reset only while the fragment is visible.
        if (isVisible() && configureActivity.getSupportActionBar() != null)
        {
            configureActivity.getSupportActionBar().setTitle(configureActivity.getString(R.string.title_activity_app_widget_configure));
        }
    }

    /**
     * Besides returning the file, stores its path in pictureCalendar and its Uri in photoUri for
     * later scanning.
     */
    private File createImageFile() throws IOException
    {
        File f = null;
        f = createTimestampedFile();
        pictureCalendar.setPath(f.getAbsolutePath());
        photoUri = Uri.fromFile(f);
        return f;
    }

    /**
     * Names look like "PicCal_" plus a yyyyMMdd_HHmmss stamp and "_", to which createTempFile adds
     * unique digits and ".jpg". A null album directory makes createTempFile use the system temp
     * directory.
     */
    private File createTimestampedFile() throws IOException
    {
        // Create an image file name
        final String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        final String imageFileName = "PicCal_" + timeStamp + "_";
        File albumF = getAlbumDir();
        File imageF = File.createTempFile(imageFileName, ".jpg", albumF);
        pictureCalendar.setPath(imageF.getAbsolutePath());
        return imageF;
    }

    /**
     * Asks the media scanner to scan the current picture file.
     */
    protected void scanMediaFile()
    {
        // Announces the current picture file to the media scanner, so other apps see a new camera
        // photo.
        if (pictureCalendar != null && pictureCalendar.getPath() != null)
        {
            final Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            File f = new File(pictureCalendar.getPath());
            photoUri = Uri.fromFile(f);
            mediaScanIntent.setData(photoUri);
            configureActivity.getApplicationContext().sendBroadcast(mediaScanIntent);
        }
    }

    private File getAlbumDir()
    {
        File storageDir = null;
        // Without mounted external storage the result is null. mkdirs returns false for an
        // existing directory, so only a directory that still does not exist yields null.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (albumDirFactory == null)
            {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
                {
                    albumDirFactory = new FroyoAlbumDirFactory();
                }
                else
                {
                    albumDirFactory = new BaseAlbumDirFactory();
                }
            }

            storageDir = albumDirFactory.getAlbumStorageDir(configureActivity.getString(R.string.albumName));
            if (storageDir != null)
            {
                // try creating storage dir, if necessary
                if (!storageDir.mkdirs())
                {
                    // double check whether directory exists even though mkdirs() returns false
                    if (!storageDir.exists())
                    {
                        return null;
                    }
                }
            }

        }
        else
        {
            Log.e(configureActivity.getString(R.string.app_name), "External storage is not mounted READ/WRITE.");
        }

        return storageDir;
    }

    /**
     * Removes the same listener instance that addScrollListener registered, so the two calls pair
     * up.
     */
    public void removeScrollListener()
    {
        scrollView.getViewTreeObserver().removeOnScrollChangedListener(scrollChangedListener);
    }

    private ViewTreeObserver.OnScrollChangedListener scrollChangedListener =
            new ViewTreeObserver.OnScrollChangedListener()
            {
                @Override
                public void onScrollChanged()
                {
                    // The shadow fades in over the first topShadowHeight pixels of scrolling. With
                    // a height of 30, scrollY 0 gives alpha 0, 15 gives 0.5, and 30 or more gives
                    // 1.
                    float alpha = 1;
                    int scrollY = scrollView.getScrollY();
                    if(scrollY < topShadowHeight)
                    {
                        alpha = 1 - ((float)(topShadowHeight - scrollY) / topShadowHeight);
                    }
                    shadowTopImage.setAlpha(alpha);
                }
            };

    public void addScrollListener()
    {
        scrollView.getViewTreeObserver().addOnScrollChangedListener(scrollChangedListener);
    }

    /**
     * Captions are copied from the edit fields into the widget state before the activity saves, so
     * unsaved typing is kept.
     */
    public void notifyCallbacks(final boolean dataChanged)
    {
        saveCaptions();
        if (callbacks != null)
        {
            callbacks.saveWidgetConfig(dataChanged);
        }
    }

    /**
     * Confirms and then resets all twelve months: fresh arrays of nulls mean no picture and an
     * empty caption for every month. Saving, reloading every card and showing coach marks follow.
     */
    protected void showResetDialog()
    {
        PostOffice.newMail(configureActivity)
                .setTitle(getString(R.string.dialogNewCalendarTitle))
                .setMessage(getString(R.string.dialogNewCalendarMessage))
                .setIcon(R.drawable.alerts_and_states_warning)
                .setDesign(Design.MATERIAL_LIGHT)
                .setCancelable(false)
                .setCanceledOnTouchOutside(false)
                .setShouldProperlySortButtons(false)
                .setButtonTextColor(DialogInterface.BUTTON_NEGATIVE, android.R.color.darker_gray)
                .setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.no), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which)
                    {
                        tracker.sendEvent("CurrentCalendar", "ActionNegative", "User cancelled Calendar reset");
                        dialog.cancel();
                    }
                })
                .setButtonTextColor(DialogInterface.BUTTON_POSITIVE, PictureCalendarActivity.accentStyleId)
                .setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.yes), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(final DialogInterface dialog, final int id)
                    {
                        tracker.sendEvent("CurrentCalendar", "ActionPositive", "User resets Calendar");

                        // clear all picture paths
                        configureActivity.getConnectionFragment().getWidgetState().setMainPicturesPaths(new String[12]);
                        // reset captions
                        configureActivity.getConnectionFragment().getWidgetState().setMainPictureCaptions(new String[12]);
                        callbacks.saveWidgetConfig(false);
                        refreshCards();
                        callbacks.showCoachMarks();
                        if (dialog != null)
                        {
                            dialog.dismiss();
                        }
                    }
                }).build().show(getFragmentManager());
    }

    /**
     * Captions are copied into the widget state here so text typed before a configuration change
     * survives.
     */
    @Override
    public void onSaveInstanceState(final Bundle icicle)
    {
        super.onSaveInstanceState(icicle);
        saveCaptions();
    }

    /**
     * Tells BackupManager that data changed, so a backup of the configuration is scheduled.
     */
    @Override
    public void onDetach()
    {
        BackupManager.dataChanged(configureActivity.getPackageName());
        super.onDetach();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    /**
     * Marks the fragment busy and shows progress, then rotates and saves on the calling thread,
     * where onImageSaved clears the busy state.
     */
    private void saveRotatedPicture()
    {
        busy = true;
        setEditingEnabled(false);
        configureActivity.showProgress(configureActivity.getString(R.string.msgSavingRotatedPicture));
        rotateAndSaveImage();
    }

    /**
     * Creates an empty WidgetState if none exists, then reads each "ed_i" field into the caption
     * array. A NullPointerException is logged and reported, and captions read before it stay
     * stored.
     */
    private void saveCaptions()
    {
        // save captions in widgetstate
        if (configureActivity.getConnectionFragment().getWidgetState() == null)
        {
            // reset widgetstate if needed
            configureActivity.getConnectionFragment().setWidgetState(new WidgetState());
        }
        try
        {
            for (int i = 0; i <= 11; i++)
            {
                String edTag = "ed_" + i;
                configureActivity.getConnectionFragment().getWidgetState().getMainPictureCaptions()[i] = imageLoader.id(edTag).getText().toString();
            }
        }
        catch (final NullPointerException e)
        {
            Log.w("FragmentSelectMonth", "Error reading captions on Orientation change or App finish: "  + e.getMessage());
            tracker.reportException(e, false);
        }
    }

    public void setEditingEnabled(boolean enable)
    {
        // Editing, the save item and the caption fields follow enable only while busy is false:
        // with busy set, passing true still leaves them off, even though the options menu is
        // requested.
        saveMenuVisible = enable && !busy;
        editingEnabled = enable && !busy;
        setHasOptionsMenu(enable);
        if(configureActivity != null)
        {
            configureActivity.invalidateOptionsMenu();
        }
        // The twelve caption fields are only toggled while the fragment is visible; otherwise only
        // the flags and the menu change.
        if(isVisible())
        {
            for (int i = 0; i <= 11; i++)
            {
                imageLoader.id("ed_" + i).enabled(enable && !busy);
            }
        }

    }

    /**
     * Refreshes what depends on the Google sign-in: the menu entries.
     */
    public void refreshSignInState(final boolean signedIn)
    {
        // The menu is rebuilt through onPrepareOptionsMenu.
        configureActivity.invalidateOptionsMenu();
    }

    /**
     * Returns whether a picture operation is in progress.
     */
    public boolean isBusy()
    {
        return busy;
    }

    /**
     * Method to refresh views after configuration changes. Note that this refreshes all Cards!
     */
    public void refreshCards()
    {
        // make sure we have View
        if(refreshSuppressed || !viewCreated)
        {
            ;
        }
        else
        {
            configureActivity.getConnectionFragment().resetBitmaps();
            for (int i = 0; i <= 11; i++)
            {
                // reload pictures after total configuration change
                loadMonthPicture(i, this.getView(), true, false, true, false);
            }
        }
        // Suppression is cleared after any call, so it blocks at most one refresh.
        refreshSuppressed = false;
    }

    public void setRefreshSuppressed(boolean enabled)
    {
        refreshSuppressed = enabled;
    }

    // sets up a given CardView
    public void setupCard(final CardView card, final int position)
    {
        // All tags derive from position, for example "vCard_3", "viewflipper_3", "img0_3",
        // "tvMonth_3" and "ed_3", and every lookup elsewhere depends on them. Calling this again
        // after a swap moves a card to its new month.
        card.setTag("vCard_" + position);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
            // Resets opacity, which also undoes the fade applied during a drag.
            card.setAlpha(1.0f);
        }

        // set ViewFlipper tags
        final ViewFlipper flipper = (ViewFlipper) card.findViewById(R.id.vfImage);
        flipper.setTag("viewflipper_" + position);
        final int children = flipper.getChildCount();
        if(children > 0)
        {
            // Every flipper child must be an ImageView; each gets "img<j>_<position>" so its month
            // matches the card's new slot.
            for(int j = 0; j < children; j++)
            {
                ((ImageView)(flipper.getChildAt(j))).setTag("img" + j + "_" + position);
            }
        }

        // set TextView tags
        final TextView monthText = (TextView) card.findViewById(R.id.tvCaption);
        // The month name is rewritten from the position, so it always matches the slot and not the
        // card.
        monthText.setTag("tvMonth_" + position);
        monthText.setText(PictureCalDateUtils.getMonthName(position, configureActivity.getResources().getConfiguration().locale));

        // set ED tags
        final EditText captionEdit = (EditText) card.findViewById(R.id.edCaption);
        // The caption field is made visible again, since drag handling may have hidden it.
        captionEdit.setTag("ed_" + position);
        captionEdit.setVisibility(View.VISIBLE);

    }

    /**
     * Callback that shows a loaded month picture and colors its card using the picture's palette.
     */
    public class ImageLoadCallback extends com.androidquery.callback.BitmapAjaxCallback
    {

        @Override
        public void callback(final String imageUri, final ImageView imageView, final Bitmap loadedImage, final com.androidquery.callback.AjaxStatus loadInfo)
        {
            // The month comes from the image tag, such as "img0_5", whose part after the
            // underscore is 5.
            final int position = Integer.parseInt(imageView.getTag().toString().split("_")[1]);
            imageView.setImageBitmap(loadedImage);
            imageView.setVisibility(View.VISIBLE);
            // The image's grandparent gets the palette color.
            final ViewGroup parent = (ViewGroup) imageView.getParent().getParent(); // card parent for color changes
            final TextView tvMonth = (TextView) parent.findViewWithTag("tvMonth_" + position);
            final EditText ed = (EditText) parent.findViewWithTag("ed_" + position);

            if(loadedImage != null)
            {
                // A bitmap may report a null config; ARGB_8888 is used in that case.
                Bitmap.Config config = loadedImage.getConfig();
                if (config == null) {
                    config = Bitmap.Config.ARGB_8888;
                }

                try
                {
                    loadedImage.copy(config, false);
                }
                catch(final OutOfMemoryError e) {
                    Log.w("FragmentSelectMonth", "OOM copying Bitmap, using Original");
                }

                // create Palette
                configureActivity.getConnectionFragment().setMonthBitmap(position, loadedImage, new Palette.PaletteAsyncListener() {
                    @Override
                    public void onGenerated(final Palette palette) {
                        // Use generated instance
                        parent.setBackgroundColor(palette.getVibrantColor(PictureCalendarActivity.primaryStyleId));

                    }
                });
            }
            else
            {
                // A failed load leaves no cached bitmap for the month.
                configureActivity.getConnectionFragment().setMonthBitmap(position, null, null);
            }
            // Editing comes back after a load unless another operation is still busy.
            setEditingEnabled(!busy);
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private final class CardLongClickListener implements View.OnLongClickListener {

        @Override
        public boolean onLongClick(View v) {
            // Entering a Scene on the scroll view prepares the transition layer before dragging
            // starts.
            ScrollView scrollView = (ScrollView) v.getRootView().findViewById(R.id.sv_configure);
            scrollTransition = new android.support.transition.Scene(scrollView);
            scrollTransition.enter();
            // The clip data is empty, because the drop handler reads the card from local state,
            // not from the clip.
            ClipData data = ClipData.newPlainText("", "");

            // Works for month text tags ("tvMonth_3") and picture tags ("img0_3") alike, since
            // both carry the month after the underscore.
            final int position = Integer.parseInt(v.getTag().toString().split("_")[1]);
            final CardView card = (CardView) v.getRootView().findViewWithTag("vCard_" + position);
            // The card itself goes in as local state and is read back in MonthDragListener as the
            // dragged card. Its opacity of 0.4 lasts until the drop resets it.
            card.startDrag(data, new View.DragShadowBuilder(card), card, 0);
            card.setAlpha(0.4f);
            return true;
        }
    };

    /**
     * Displays a message in a Snackbar.
     * @param message the content of the message
     * @param length the length of time to display (Snackbar.LENGTH_LONG or Snackbar.LENGTH_SHORT)
     */
    protected void showSnackbar(final String message, final int length)
    {
        // The Snackbar is anchored on the root view kept by onCreateView, so it can only be shown
        // after the view was created.
        Snackbar.make(rootView, message, length).show();
    }
}
