/*
 * Stand-in for the push library's NotificationService (no registry serves it), written from the
 * app's calls: a line connection to the push server at Config.pushServerUrl and Config.port. It
 * sends the player's id as its first line; each line it receives, "from<TAB>message", goes to
 * xmppManager.Receiver.
 */
package org.androidpn.client;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import html5.game.wrapper.Config;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;

public class NotificationService extends Service {

	public static NotificationService instance;

	public XmppManager xmppManager;

	private Socket socket;

	@Override
	public void onCreate() {
		super.onCreate();
		xmppManager = new XmppManager(this);
		instance = this;
	}

	@Override
	public void onDestroy() {
		disconnect();
		xmppManager.removeTimer();
		instance = null;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	public void connect() {
		new Thread() {
			public void run() {
				try {
					Socket s = new Socket(Config.pushServerUrl, Config.port);
					socket = s;
					OutputStream out = s.getOutputStream();
					out.write((XmppManager.m_sid + "\n").getBytes("UTF-8"));
					out.flush();
					BufferedReader in = new BufferedReader(new InputStreamReader(
							s.getInputStream(), "UTF-8"));
					String line;
					while ((line = in.readLine()) != null) {
						int tab = line.indexOf('\t');
						if (tab > 0)
							xmppManager.Receiver(line.substring(0, tab), line.substring(tab + 1));
					}
				} catch (Exception e) {
				}
			}
		}.start();
	}

	public void disconnect() {
		try {
			if (socket != null)
				socket.close();
		} catch (Exception e) {
		}
		socket = null;
	}
}
