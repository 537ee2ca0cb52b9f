/*
 * Stand-in for the push library's XmppManager (no registry serves it), written from the app's
 * calls: pushed messages and the page's timers become notifications while the app is in the
 * background.
 */
package org.androidpn.client;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import html5.game.wrapper.Logo;

import java.util.ArrayList;
import java.util.List;

public class XmppManager {

	public static String m_sid;

	private Context context;
	private Handler handler = new Handler(Looper.getMainLooper());
	/** Each timer: when it is due (SystemClock.uptimeMillis), its title and its text. */
	private List<Object[]> timers = new ArrayList<Object[]>();
	private int notificationId = 0;

	public XmppManager(Context context) {
		this.context = context;
	}

	/**
	 * Shown only while the app is in the background.
	 */
	public void Receiver(String from, String msg) {
		if (Logo.instance != null && Logo.instance.ispush)
			notify(from, msg);
	}

	public synchronized void setTimer(long seconds, String msg, String text) {
		timers.add(new Object[] { SystemClock.uptimeMillis() + seconds * 1000, msg, text });
	}

	/**
	 * The app went to the background: each kept timer shows its notification when due.
	 */
	public synchronized void startTime() {
		for (final Object[] timer : timers) {
			handler.postAtTime(new Runnable() {
				public void run() {
					XmppManager.this.notify((String) timer[1], (String) timer[2]);
				}
			}, (Long) timer[0]);
		}
	}

	public synchronized void removeTimer() {
		handler.removeCallbacksAndMessages(null);
		timers.clear();
	}

	@SuppressWarnings("deprecation")
	private void notify(String title, String text) {
		SharedPreferences prefs = context.getSharedPreferences(ServiceManager.PREFS,
				Context.MODE_PRIVATE);
		Intent intent = new Intent();
		intent.setClassName(context, prefs.getString("activity", ""));
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		Notification notification = new Notification.Builder(context)
				.setSmallIcon(prefs.getInt("icon", android.R.drawable.stat_notify_chat))
				.setContentTitle(title).setContentText(text).setAutoCancel(true)
				.setContentIntent(PendingIntent.getActivity(context, 0, intent,
						PendingIntent.FLAG_UPDATE_CURRENT))
				.build();
		NotificationManager manager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.notify(++notificationId, notification);
	}
}
