/*
 * Object that HomePage registers as the page's "app" JavaScript interface. It answers page queries
 * for device ids, screen size, channel and host. It forwards timer, push and login calls to the
 * notification service and HomePage. Navigation calls are posted through mHandler, which is bound
 * to the looper of the thread that constructs this object, so activity starts and loadUrl run
 * there rather than on the caller's thread.
 */
package html5.game.wrapper;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.telephony.TelephonyManager;

import org.androidpn.client.NotificationService;

public class GameJSHandler {

	private Handler mHandler = new Handler();
	
	private class GotoPlayer implements Runnable
	{
		private String m_url;
		
		GotoPlayer(String url)
		{
			this.m_url=url;
		}
		
		public void run() {					
			Intent intent=new Intent(home,DomAnimationPlayer.class);
			intent.putExtra("url", m_url);
			// The player's result reaches HomePage.onActivityResult under this request code. That
			// calls onAnimationPlayerEnd, which in turn calls the page's onAnimationEnd().
			home.startActivityForResult(intent, HomePage.REQUEST_CODE_ANIM_END);
		}
	}
	
	private class AnimationPlayerEnd implements Runnable
	{
		public void run() {
			home.webview.loadUrl("javascript:onAnimationEnd()");
		}
	}	
	
	private HomePage home=null;
	
	public GameJSHandler(HomePage home)
	{
		this.home=home;	
	}

	public void addTimer(String from, String timer, String msg, String text,
			boolean premium) {
		// timer must be a decimal long; anything else throws NumberFormatException back to the
		// caller.
		NotificationService.instance.xmppManager.setTimer(Long.parseLong(timer), msg, text);		
	}
	
	public String getChid()
	{
		return UpdateManager.getChid(home);
	}
	
	public String getHost()
	{
		return Config.serverUrl;
	}
	
	public String getIMEI()
	{
		String id="";
		// Any failure, such as a missing permission, yields the empty string.
		try{
			TelephonyManager tm = (TelephonyManager) home.getSystemService(Context.TELEPHONY_SERVICE);
		    id = tm.getDeviceId();
		}catch(Exception e){}
		return id;
	}
	
	public String getIMSI() {
		String IMSI="";
		try{
			TelephonyManager mTelephonyMgr = (TelephonyManager) home.getSystemService(Context.TELEPHONY_SERVICE);
			IMSI = mTelephonyMgr.getSubscriberId();
		}catch(Exception e){}
		return IMSI;
	}

	public String getMac(){
		String mac="";
		try{
			WifiManager wifiManager = (WifiManager) home.getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			mac = wifiInfo.getMacAddress();
		}catch(Exception e){}
		return mac;				
	}
	
	public int getScreenHeight()
	{
		return home.getScreenHeight();
	}

	public int getScreenWidth()
	{
		return home.getScreenWidth();
	}

	public void gotoAnimation(String url) {
		mHandler.post(new GotoPlayer(url));	
	}
	
	public void launchBrowser(String url)
	{		
	    // Failures, such as having no app to handle the URL, are swallowed, so the page gets no
	    // error.
	    try{
		    Intent intent=new Intent();
		    intent.setAction("android.intent.action.VIEW");    
		    Uri content_url = Uri.parse(url);   
		    intent.setData(content_url);
		    home.startActivity(intent);
	    }catch(Exception e){
	    }  	    
	}
	
	public void	onAnimationPlayerEnd()
	{
		mHandler.post(new AnimationPlayerEnd());
	}

	public void onScriptLoaded() {		
		home.logo.startTouchScreen();
	}

	public String pushMessage(String from, String msg) {
		NotificationService.instance.xmppManager.Receiver(from, msg);
		// Always returns the empty string.
		return "";
	}

	public void removeTimer(String ini) {
		NotificationService.instance.xmppManager.removeTimer();		
	}

	public void setSid(String sid) {
		home.login(sid);
	}
	
	public void wrapperLog(String obj){
		return;
	}
	
}
