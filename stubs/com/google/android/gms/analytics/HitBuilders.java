// Stand-in for Google Play services analytics (the Play services app is absent here): builders of event and exception
// hits; the tracker sends nothing, so the hits are empty.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

	public static class EventBuilder {
		public EventBuilder setCategory(String category) {
			return this;
		}

		public EventBuilder setAction(String action) {
			return this;
		}

		public EventBuilder setLabel(String label) {
			return this;
		}

		public Map<String, String> build() {
			return new HashMap<>();
		}
	}

	public static class ExceptionBuilder {
		public ExceptionBuilder setDescription(String description) {
			return this;
		}

		public ExceptionBuilder setFatal(boolean fatal) {
			return this;
		}

		public Map<String, String> build() {
			return new HashMap<>();
		}
	}
}
