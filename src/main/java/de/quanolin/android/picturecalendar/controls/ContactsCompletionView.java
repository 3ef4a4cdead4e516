/*
 * Provides a token auto-complete field whose tokens are FontEntry objects. Each token is drawn
 * from the contact_token layout, showing the entry's address. Typed text that matches no
 * suggestion is turned into a FontEntry by defaultObject.
 */
package de.quanolin.android.picturecalendar.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tokenautocomplete.TokenCompleteTextView;

import de.quanolin.android.picturecalendar.R;
import de.quanolin.android.picturecalendar.settings.FontEntry;

public class ContactsCompletionView extends TokenCompleteTextView {

    public ContactsCompletionView(Context context) {
        super(context);
    }

    public ContactsCompletionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ContactsCompletionView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected View getViewForObject(Object object) {
        // The cast relies on every token being a FontEntry, which is what defaultObject creates.
        FontEntry entry = (FontEntry) object;

        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout view = (LinearLayout)inflater.inflate(R.layout.contact_token, (ViewGroup)getParent(), false);
        ((TextView)view.findViewById(R.id.name)).setText(entry.getAddress());

        return view;
    }

    @Override
    protected Object defaultObject(String completionText) {
        // Simple guess whether we have an email or not
        int index = completionText.indexOf('@');
        if (index == -1) {
            return new FontEntry(completionText, completionText, completionText.replace(" ", "") + "@gmail.com");
        } else {
            return new FontEntry(completionText, completionText.substring(0, index), completionText);
        }
    }
}
