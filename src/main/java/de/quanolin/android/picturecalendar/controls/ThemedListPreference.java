package de.quanolin.android.picturecalendar.controls;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import de.quanolin.android.picturecalendar.R;

/**
 * This preference is rendered as common text preference in the PreferenceScreen.
 * When clicked on it, a dialog is shown with a single choice item list.
 */
public class ThemedListPreference extends ListPreference implements AdapterView.OnItemClickListener
{
	/**
	 * Index into the entry values, set when an item is clicked and read when the dialog closes.
	 */
	private int selectedIndex;
	private CharSequence dialogTitle;

	public ThemedListPreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public ThemedListPreference(Context context)
	{
		super(context);
	}

	/*
	 * Replaces the original dialog shown by ListPreference to make the preference more pretty
	 */
	@Override
	protected View onCreateDialogView()
	{
		View v = View.inflate(getContext(), R.layout.dialog_settings_radiogroup, null);
		dialogTitle = getDialogTitle();
		if(dialogTitle == null)
			dialogTitle = getTitle();
		((TextView)v.findViewById(R.id.dialog_title)).setText(dialogTitle);

		ListView lv = (ListView)v.findViewById(android.R.id.list);
		lv.setAdapter(new ArrayAdapter<CharSequence>(getContext(), R.layout.custom_list_item_rb, getEntries()));
		lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		lv.setItemChecked(findIndexOfValue(getValue()), true);
		lv.setOnItemClickListener(this);

		return v;
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder)
	{
		// Without entries or values, the stock dialog of the parent is used instead.
		if(getEntries() == null || getEntryValues() == null)
			super.onPrepareDialogBuilder(builder);
		else {
			selectedIndex = findIndexOfValue(getValue());
			// The custom view shows its own title, and an item click commits, so no title or OK
			// button is needed.
			builder.setTitle(null);
			builder.setPositiveButton(null, null);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		selectedIndex = position;
		// Marking the positive button as clicked makes the dismiss call onDialogClosed(true).
		onClick(getDialog(), DialogInterface.BUTTON_POSITIVE);
		getDialog().dismiss();
	}

	@Override
	protected void onDialogClosed(boolean positiveResult)
	{
		// the parent stores nothing: its clicked index is not set, as its onPrepareDialogBuilder is skipped
		super.onDialogClosed(false);
		// A negative index or missing values store nothing. The change listener can still veto the
		// new value.
		if(positiveResult && selectedIndex >= 0 && getEntryValues() != null)
		{
			String value = getEntryValues()[selectedIndex].toString();
			if(callChangeListener(value))
				setValue(value);
		}
	}

}
