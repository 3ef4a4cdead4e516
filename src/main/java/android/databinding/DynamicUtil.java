package android.databinding;

import android.support.v4.content.ContextCompat;
import android.view.View;

/**
 * What the data-binding compiler generates for this program: the resource look-ups that its
 * bindings' expressions make.
 */
public class DynamicUtil {
	public static int getColorFromResource(View root, int resourceId) {
		return ContextCompat.getColor(root.getContext(), resourceId);
	}
}
