// Stand-in for the support library's NotificationCompat with only the members the app calls.
package android.support.v4.app;

import android.app.Notification;
import android.content.Context;

/**
 * Builds notifications through {@link android.app.Notification.Builder}.
 */
public class NotificationCompat {

	public static final int PRIORITY_HIGH = Notification.PRIORITY_HIGH;

	public static class Builder {

		private final Notification.Builder builder;

		public Builder(Context context) {
			builder = new Notification.Builder(context);
		}

		public Builder setContentTitle(CharSequence title) {
			builder.setContentTitle(title);
			return this;
		}

		public Builder setContentText(CharSequence text) {
			builder.setContentText(text);
			return this;
		}

		public Builder setSmallIcon(int icon) {
			builder.setSmallIcon(icon);
			return this;
		}

		/**
		 * This stub takes only BigTextStyle; the support library's setStyle accepts any
		 * NotificationCompat.Style.
		 */
		public Builder setStyle(BigTextStyle style) {
			builder.setStyle(style.style);
			return this;
		}

		public Builder setPriority(int priority) {
			builder.setPriority(priority);
			return this;
		}

		public Notification build() {
			return builder.build();
		}
	}

	public static class BigTextStyle {

		private final Notification.BigTextStyle style = new Notification.BigTextStyle();

		public BigTextStyle bigText(CharSequence text) {
			style.bigText(text);
			return this;
		}
	}
}
