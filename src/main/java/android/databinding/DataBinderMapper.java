package android.databinding;

import android.view.View;

import de.quanolin.android.picturecalendar.R;
import de.quanolin.android.picturecalendar.databinding.CalendarLayoutAndDesignBinding;

/**
 * What the data-binding compiler generates for this program: the map from its data-bound layouts to
 * their binding classes, which DataBindingUtil and ViewDataBinding use.
 */
class DataBinderMapper {
	static final int TARGET_MIN_SDK = 15;
	private static final String[] BR_NAMES = {"_all", "viewModel"};

	public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view, int layoutId) {
		if (layoutId == R.layout.calendar_layout_and_design) {
			return CalendarLayoutAndDesignBinding.bind(view, bindingComponent);
		}
		return null;
	}

	ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views, int layoutId) {
		// no data-bound layout of the program has a <merge> root
		return null;
	}

	int getLayoutId(String tag) {
		if ("layout/calendar_layout_and_design_0".equals(tag)) {
			return R.layout.calendar_layout_and_design;
		}
		return 0;
	}

	String convertBrIdToString(int id) {
		return id >= 0 && id < BR_NAMES.length ? BR_NAMES[id] : null;
	}
}
