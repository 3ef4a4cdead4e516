/*
 * Shows one preference screen, loaded from an XML resource id passed as an argument, and keeps
 * each preference's value and summary in step with SharedPreferences. A full refresh runs once in
 * onCreate, and further single-key refreshes come from a change listener that is registered only
 * between onResume and onPause. Each refresh reports the Settings screen to the host activity.
 * Changes to the two birthday checkboxes also send tracking events through the host, which acts as
 * the tracker once the fragment has resumed.
 */
package de.quanolin.android.picturecalendar.fragments;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.quanolin.android.picturecalendar.PictureCalendarActivity;
import de.quanolin.android.picturecalendar.R;
import de.quanolin.android.picturecalendar.controls.CalendarListPreference;
import de.quanolin.android.picturecalendar.controls.CalendarPicturePreferences;
import de.quanolin.android.picturecalendar.util.local.TrackingListener;

import java.util.HashSet;
import java.util.Set;

import net.jayschwa.android.preference.SliderPreference;

import org.json.JSONException;

import yuku.ambilwarna.widget.AmbilWarnaPreference;

public class SettingsPreferenceFragment extends BasePreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Set in onAttach, which runs before onCreate; the cast requires the host to be a
     * PictureCalendarActivity.
     */
    private PictureCalendarActivity hostActivity;

    public SettingsPreferenceFragment() {

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        hostActivity = (PictureCalendarActivity) activity;
    }

    /**
     * Create the fragment through this factory, since onCreate reads the resource id from the
     * "xml" argument.
     */
    public static SettingsPreferenceFragment newInstance(int prefRes) {
        SettingsPreferenceFragment fragment = new SettingsPreferenceFragment();
        Bundle args = new Bundle();
        args.putInt("xml", prefRes);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Load the preferences from an XML resource
        setRetainInstance(false);
        addPreferencesFromResource(getArguments().getInt("xml"));
        setHasOptionsMenu(true);
        bindPreferences();
        // A null key refreshes every stored key. birthdayTracker is only set in onResume, so this
        // initial refresh sends no birthday events.
        onSharedPreferenceChanged(PreferenceManager.getDefaultSharedPreferences(hostActivity), null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return (inflater.inflate(R.layout.preference_list_content, container, false));
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (key == null) {
            for (String singleKey : sharedPreferences.getAll().keySet()) {
                updatePreference(sharedPreferences, singleKey);
            }
        } else {
            updatePreference(sharedPreferences, key);
        }
    }

    private void updatePreference(SharedPreferences sharedPreferences, String key) {
        // Stored keys that are not on this screen give null, which matches no branch below, so
        // only the screen report is sent.
        Preference preference = findPreference(key);
        // Sent once for each key refreshed, so a full refresh reports the screen once per stored
        // key.
        hostActivity.sendScreen("Settings");

        // Only the first matching instanceof branch runs, so the order decides how a preference
        // that is an instance of several of these types is handled.
        if (preference instanceof ListPreference) {
            ListPreference listPref = (ListPreference) preference;
            // Falls back to "1" when nothing is stored, and the summary then shows the entry for
            // that value.
            listPref.setValue(sharedPreferences.getString(key, "1"));
            preference.setSummary(listPref.getEntry());
        } else if (preference instanceof CalendarListPreference) {
            CalendarListPreference listPref = (CalendarListPreference) preference;
            Set<String> selectedValues = sharedPreferences.getStringSet(key, new HashSet<String>());
            listPref.setValues(selectedValues);
            StringBuilder sb = new StringBuilder();
            int entryIndex = 0;
            // entryIndex keeps entries aligned with entryValues: with values [a,b,c], entries
            // [A,B,C] and {a,c} selected, the summary is "- A\n- C\n".
            for (CharSequence entryValue : listPref.getEntryValues()) {
                if (selectedValues.contains(entryValue)) {
                    sb.append("- ").append(listPref.getEntries()[entryIndex]).append("\n");
                }
                entryIndex++;
            }

            preference.setSummary(sb);
        } else if (preference instanceof EditTextPreference) {
            EditTextPreference editTextPref = (EditTextPreference) preference;
            // The summary shows the current text, or none when no text is set.
            preference.setSummary(editTextPref.getText());
        } else if (preference instanceof SliderPreference) {
            SliderPreference sliderPref = (SliderPreference) preference;
            sliderPref.setValue(sharedPreferences.getFloat(key, 1.0f));
        } else if (preference instanceof AmbilWarnaPreference) {
            AmbilWarnaPreference pref = (AmbilWarnaPreference) preference;
            // Uses forceSetValue with 0 as the fallback when no colour is stored.
            pref.forceSetValue(sharedPreferences.getInt(key, 0));
        } else if (preference instanceof CalendarPicturePreferences) {
            CalendarPicturePreferences calendarPicturePreferences = (CalendarPicturePreferences) preference;
            try {
                // An empty string is passed when nothing is stored; a JSONException is reported to
                // the host and not rethrown.
                calendarPicturePreferences.setSettings(sharedPreferences.getString(key, ""));
            } catch (JSONException e) {
                if (hostActivity != null) {
                    hostActivity.reportException(e, false);
                }
            }
        } else if (preference instanceof CheckBoxPreference) {
            CheckBoxPreference checkboxPref = (CheckBoxPreference) preference;
            checkboxPref.setChecked(sharedPreferences.getBoolean(key, false));

            // Events are sent only after onResume has set the tracker, and they reflect the
            // checked state just set from the stored value; keys are compared ignoring case.
            if (birthdayTracker != null && key.equalsIgnoreCase("pref_enable_birthdays")) {
                birthdayTracker.sendScreen(null);
                if (checkboxPref.isChecked()) {
                    birthdayTracker.sendEvent("Settings", "1. Birthdays", "1. User activates Show Birthdays");
                } else {
                    birthdayTracker.sendEvent("Settings", "1. Birthdays", "1. User disables Show Birthdays");
                }
            } else if (birthdayTracker != null && key.equalsIgnoreCase("pref_enable_birthday_notifications")) {
                birthdayTracker.sendScreen(null);
                if (checkboxPref.isChecked()) {
                    birthdayTracker.sendEvent("Settings", "1. Birthdays", "1. User activates Notifications");
                } else {
                    birthdayTracker.sendEvent("Settings", "1. Birthdays", "1. User disables Notifications");
                }
            }
        }
    }

    private TrackingListener birthdayTracker;

    @Override
    public void onResume() {
        super.onResume();
        // The host activity serves as the tracking listener from here on.
        birthdayTracker = hostActivity;
        if (getPreferenceManager() != null) {
            // Listening only while resumed means changes made while paused are not pushed to the
            // summaries by this listener.
            getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregisters the same listener that onResume registered, so updatePreference is not
        // called while the fragment is paused.
        if (getPreferenceManager() != null && getPreferenceManager().getSharedPreferences() != null) {
            getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        }
    }
}
