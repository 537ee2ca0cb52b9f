/*
 * Holds app-wide settings as static fields: fixed server and local page addresses, plus mutable
 * paths, server URLs, port and interval that other code may assign at runtime.
 */
package html5.game.wrapper;

public class Config {
	public final static String MainServerUrl = "http://h5.wrapper.example";
	public final static String UPDATE_VERXML = "/apk/fifa_android_wrapper_ver.xml";
	
	public static String sdcardPath = "/mnt/sdcard";
	public static String serverUrl;
	public static String pushServerUrl;
	public static int port=0;
	public static String homePath="/mnt/sdcard/fifa_wrapper/";
	public final static String homeDir = "http://localhost:8080";
	public final static String homePage=homeDir + "/fifa.html";
	public static int interval = 0;
}
