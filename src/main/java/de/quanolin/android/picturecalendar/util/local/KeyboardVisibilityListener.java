/*
 * Watches layout passes of a view and infers soft keyboard visibility from how much of the window
 * the visible frame leaves uncovered. Each global layout compares the root view's height with the
 * visible display frame and notifies the registered listeners only when the state flips.
 */
package de.quanolin.android.picturecalendar.util.local;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

import java.util.LinkedList;
import java.util.List;

/**
 * Listener for displaying Soft-Keyboard visibility dependent views
 */
public class KeyboardVisibilityListener implements ViewTreeObserver.OnGlobalLayoutListener {

    private final View rootView;
    /**
     * Holds the last reported state, so listeners are called once per transition and not on every
     * layout.
     */
    private boolean keyboardVisible;
    private int keyboardHeight;
    public interface KeyboardListener {

        void onKeyboardShown(int keyboardHeight);

        void onKeyboardHidden();
    }
    private final List<KeyboardListener> listeners = new LinkedList<>();

    public KeyboardVisibilityListener(View contentView, boolean defKeyboardVisibility) {
        this.rootView = contentView;
        this.keyboardVisible = defKeyboardVisibility;
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    public KeyboardVisibilityListener(View contentView) {
        this(contentView, false);
    }

    @Override
    public void onGlobalLayout() {

        Rect r = new Rect();
        rootView.getWindowVisibleDisplayFrame(r);
        // Example: a root height of 1920 and a visible frame from 0 to 1100 give 820, above 150,
        // so the keyboard counts as shown with height 820.
        int heightDiff = rootView.getRootView().getHeight() - (r.bottom - r.top);

        // A difference of exactly 150 matches neither branch and leaves the state unchanged.
        if (!keyboardVisible && heightDiff > 150) {
            keyboardVisible = true;
            notifyKeyboardShown(heightDiff);
        }
        else if (keyboardVisible && heightDiff < 150) {
            keyboardVisible = false;
            notifyKeyboardHidden();
        }
    }

    public void addListener(KeyboardListener listener) {
        listeners.add(listener);
    }

    private void notifyKeyboardShown(int keyboardHeight) {
        this.keyboardHeight = keyboardHeight;
        for (KeyboardListener listener : listeners) {
            if (listener != null) {
                listener.onKeyboardShown(keyboardHeight);
            }
        }
    }

    private void notifyKeyboardHidden() {
        for (KeyboardListener listener : listeners) {
            if (listener != null) {
                listener.onKeyboardHidden();
            }
        }
    }
}
