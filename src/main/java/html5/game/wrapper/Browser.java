/*
 * Base activity for the wrapper's full-screen WebView screens. onCreate makes the window full
 * screen, builds and configures one WebView inside an inflated container, and records the screen
 * size in portrait order. startLoadDocument and endLoadDocument share hasShow and nowLoadUrl.
 * Until the first page finishes, the loading layout is shown; after that the container is on
 * screen and later loads show a progress bar overlay instead. onStart and onStop feed a count
 * shared by every instance, which removes or starts the notification service's timer. Subclasses
 * supply showExitDialog, which is shown when Back has no history left.
 */
package html5.game.wrapper;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import java.io.File;

import org.androidpn.client.NotificationService;
import org.androidpn.client.XmppManager;

@SuppressLint("SetJavaScriptEnabled")
public abstract class Browser extends Activity{
	protected LayoutInflater inflater=null;
	protected WebView webview = null;
	protected RelativeLayout container=null;

    private SpecialWebChromeClient webChromeClient=null;
    private SpecialWebViewClient webViewClient=null;
    
    private ProgressBar progressBar=null;
    
    /**
     * Becomes true once the first page has finished loading. From then on the container is on
     * screen and loads use the overlay bar instead of the loading layout.
     */
    private boolean hasShow=false;
    
    protected int screenWidth=0;
    protected int screenHeight=0;

	
	/**
	 * Does nothing when no bar is shown, so it can be called at any point.
	 */
	private void closeProgressBar()
	{
		if(this.progressBar!=null){
    		container.removeView(progressBar);
    		progressBar=null;
    	}
	}
	
	@SuppressWarnings("deprecation")
	private void configWebView(WebView view)
	{
		// Set only when external storage has room for the app cache; otherwise caching is turned
		// off below.
		boolean mark_use_cache=false;
		view.requestFocus();
		
		WebSettings settings=view.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setAllowFileAccess(true);
		
        //////////////////////////////////
        // appCache
		File cacheDirFile=this.getApplicationContext().getDir("cache", MODE_PRIVATE);
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
        {
            File sd_card_dir = Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(sd_card_dir.getPath());
            long blockSize = stat.getBlockSize();
            long availableBlocks = stat.getAvailableBlocks();
        
            // Caches only when more than 1024 bytes are free, capped at half of that space. For
            // example, 4096-byte blocks with 1000 free give 4,096,000 bytes and a 2,048,000-byte
            // cap.
            if ((blockSize * availableBlocks) > (1024)) {
                settings.setAppCacheEnabled(true);
                settings.setCacheMode(settings.LOAD_DEFAULT);
                settings.setAppCachePath(cacheDirFile.getPath());
                settings.setAppCacheMaxSize(blockSize * availableBlocks / 2);
                mark_use_cache=true;
            }
        }
        if(mark_use_cache==false)
        {
            settings.setAppCacheEnabled(false);
            settings.setCacheMode(settings.LOAD_NO_CACHE);
        }
        
				
		//////////////////////////////////
		// database
		{
			settings.setDatabaseEnabled(true);
			File databaseDirFile=this.getApplicationContext().getDir("database", MODE_PRIVATE);
			settings.setDatabasePath(databaseDirFile.getPath());

			settings.setDomStorageEnabled(true);
		}
		
        // Appends a fixed suffix to the stock user agent, so every request from this WebView
        // carries it.
        String userAgent=settings.getUserAgentString();
        userAgent+=" HTML5 FIFA Wrapper";
        settings.setUserAgentString(userAgent);				
        
		webChromeClient=new SpecialWebChromeClient(Browser.this);
		webViewClient=new SpecialWebViewClient(Browser.this);

		view.setWebChromeClient(webChromeClient);
		view.setWebViewClient(webViewClient);		
		
		// Returning true consumes the long press, so the WebView runs none of its default
		// long-press behaviour.
		view.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				//disable long click in web view.
				return true;
			}
		});
	}
	
	private void fullscreen()
	{
		// Must run before any setContentView, since window features cannot be requested after
		// content is added; onCreate calls it first.
		this.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
		getWindow().setFlags(
		                WindowManager.LayoutParams.FLAG_FULLSCREEN,
		                WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}
	
	boolean stopLoading=false;
	private String nowLoadUrl=null;

	/**
	 * Static, so one count is shared by every Browser activity in the process.
	 */
	private static int m_count=0;
	/**
	 * onStart adds 1 and onStop subtracts 1. Reaching 1 removes the notification timer, and
	 * falling back to 0 starts it. A launched activity starts before its launcher stops, so
	 * switching screens goes 1, 2, 1 and never hits 0.
	 */
	public void addCount(int i) {
		m_count+=i;
		switch(m_count){
			case 1:
				if(NotificationService.instance!=null && NotificationService.instance.xmppManager!=null)
					NotificationService.instance.xmppManager.removeTimer();
				break;
			case 0:
				NotificationService.instance.xmppManager.startTime();
				break;
		}
	}
	
	protected abstract void showExitDialog();
	
	public boolean canGoBack()
	{
		return webview.canGoBack();
	}
	
	public void endLoadDocument()
	{
		nowLoadUrl=null;
		
		// The first finished load reveals the WebView screen; later ones only drop the overlay
		// bar.
		if(hasShow==false)
		{
			hasShow=true;
			gotoWebViewScreen();			
        }
		else
		{
			closeProgressBar();
		}
	}
	
	public int getProgress()
	{
		return webview.getProgress();
	}
	
	public int getScreenHeight() {
		return screenHeight;
	}

	public int getScreenWidth() {
		return screenWidth;
	}
	
	public String getUrl()
	{
		return webview.getUrl();
	}
	
	public void goBack()
	{
		webview.goBack();
	}
	
	public void gotoLoadingProgressScreen()
	{
		setContentView(R.layout.loading_window);
	}
	
	public void gotoWebViewScreen()
	{
		
		setContentView(container);
	}
	
	public void load(String url)
	{		
		webview.loadUrl(url);
	}
	
	public boolean loaded()
	{
		// Treats 100, the WebView's top progress value, as fully loaded.
		return webview.getProgress()==100;
	}
	
	/**
	 * set user serial id and enable pushing.
	 * @param m_sid
	 */

	public void login(String m_sid) {
		// Reconnects the notification service only for a non-empty id that differs from the
		// current one; repeating the same id does nothing.
		if(m_sid.length()>0&&!m_sid.equals(XmppManager.m_sid)){
			XmppManager.m_sid=m_sid;
			NotificationService.instance.disconnect();
			NotificationService.instance.connect();
		}
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        fullscreen();
        
        getWindow().setBackgroundDrawableResource(R.color.webview_bg);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                
		webview = new WebView(Browser.this);
		LinearLayout.LayoutParams params_wrap = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		webview.setLayoutParams(params_wrap);
		webview.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        
		this.configWebView(webview);
		
		inflater=LayoutInflater.from(this);
        container=(RelativeLayout)inflater.inflate(R.layout.webview_window, null);
        container.addView(webview);
            	
		DisplayMetrics displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		int height = displayMetrics.heightPixels;
		int width = displayMetrics.widthPixels;
		// Stores the shorter side as width whatever the orientation: a 1920x1080 landscape display
		// gives width 1080 and height 1920.
		if(width>height){
			screenWidth = height;
			screenHeight = width;
		}else{
			screenWidth = width;
			screenHeight = height;
		}
				
    }

	@Override
    protected void onDestroy() {
		super.onDestroy();
		
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if(canGoBack()){
				// Stops an unfinished load and removes its bar before stepping back in history.
				if(!loaded())
				{
					stopLoading();
				}
				goBack();//返回上一页面
			}
			else
			{
				showExitDialog();
			}
			// Back is always consumed here, so the default Back handling never finishes the
			// activity.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		addCount(1);		
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		addCount(-1);
	}

	public void reload()
	{
		webview.reload();
	}
	
	public void showConnectingBar()
	{
		closeProgressBar();
		// Any previous bar was removed above, so at most one bar sits in the container.
		progressBar=(ProgressBar)inflater.inflate(R.layout.loading_progress_bar, null);
		progressBar.setProgress(1);
		container.addView(progressBar, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}
	
	public void startLoadDocument(String url)
	{
		///refresh will cause two times page start, ignore the second.
		if(nowLoadUrl==null || nowLoadUrl.equals(url)==false)
		{
			// endLoadDocument clears nowLoadUrl, so a later load of the same URL is handled again.
			nowLoadUrl=url;
			
			stopLoading=false;
			
			// Before the first page finishes, the full loading layout is used; afterwards only the
			// overlay bar.
			if(hasShow==true)
			{
				showConnectingBar();
			}
			else
			{	
				gotoLoadingProgressScreen();
			}			
		}						
	}	
	
	public void stopLoading()
	{
		// The flag is reset by the next startLoadDocument for a different URL.
		stopLoading=true;
		webview.stopLoading();
		
		closeProgressBar();
	}	

}
