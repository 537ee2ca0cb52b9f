/*
 * Stand-in for the push library's ServiceManager (no registry serves it), written from the app's
 * calls: it starts NotificationService and keeps in the app's preferences what the service reads.
 */
package org.androidpn.client;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class ServiceManager {

	static final String PREFS = "push";

	private Context context;
	private int notificationIcon;

	public ServiceManager(Context context) {
		this.context = context;
	}

	public void setNotificationIcon(int icon) {
		notificationIcon = icon;
	}

	public void startService(Context context) {
		context.startService(new Intent(context, NotificationService.class));
	}

	/**
	 * The icon, and the activity that called this, which a notification opens.
	 */
	public void updateSharedPrefs(Context activity) {
		SharedPreferences.Editor editor = context.getSharedPreferences(PREFS,
				Context.MODE_PRIVATE).edit();
		editor.putInt("icon", notificationIcon);
		editor.putString("activity", activity.getClass().getName());
		editor.commit();
	}
}
