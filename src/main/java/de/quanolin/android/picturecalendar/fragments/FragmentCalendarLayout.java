/*
 * Shows the calendar layout and design screen by inflating its layout, loading DesignSettings from
 * the hosting activity and handing them to the generated data binding as its view model.
 */
package de.quanolin.android.picturecalendar.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.makeramen.roundedimageview.RoundedImageView;

import de.quanolin.android.picturecalendar.R;
import de.quanolin.android.picturecalendar.databinding.CalendarLayoutAndDesignBinding;
import de.quanolin.android.picturecalendar.settings.DesignSettings;

/**
 * Class FragmentCalendarLayout showing the calendar layout and design settings.
 */
public class FragmentCalendarLayout extends Fragment {
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.calendar_layout_and_design, container, false);
    CalendarLayoutAndDesignBinding binding = CalendarLayoutAndDesignBinding.bind(view);
    DesignSettings settings = new DesignSettings();
    // Loaded before setViewModel so the first binding pass shows the stored values.
    settings.load(getActivity());
    binding.setViewModel(settings);
    return view;
  }

  /**
   * Radii go in clockwise order from the top-left corner, matching RoundedImageView's
   * four-argument setCornerRadius.
   */
  public static void setCornerRadii(RoundedImageView view, float topLeft, float topRight, float bottomRight, float bottomLeft) {
    view.setCornerRadius(topLeft, topRight, bottomRight, bottomLeft);
  }
}
