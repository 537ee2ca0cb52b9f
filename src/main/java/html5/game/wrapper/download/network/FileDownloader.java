/*
 * Checks free space on external storage, asks the server for the file's size, and resumes or
 * restarts a download into a temp file whose progress is kept in a CUserDatabase. create must run
 * first: it sets the URL, handler, save file, size and database, and picks the resume offset.
 * download then sizes the file if it does not exist and starts a DownloadThread, returning the
 * bytes already saved. update adds to and stores the running count, while end either clears the
 * stored progress and posts UPDATE_OVER, or, after kill, stops the thread.
 */
package html5.game.wrapper.download.network;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;

import html5.game.wrapper.UpdateManager;
import html5.game.wrapper.download.service.CUserDatabase;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

public class FileDownloader {

	@SuppressWarnings("deprecation")
	public static long getAvailableSize() {
		File path = Environment.getExternalStorageDirectory(); //取得sdcard文件路径
		StatFs stat = new StatFs(path.getPath());
		long blockSize = stat.getBlockSize();
		long availableBlocks = stat.getAvailableBlocks();
		// Free bytes are block size times available blocks, e.g. 4096 × 1000 blocks = 4,096,000
		// bytes.
		return blockSize * availableBlocks;
	}

	public static Map<String, String> getHttpResponseHeader(
			HttpURLConnection http) {
		Map<String, String> header = new LinkedHashMap<String, String>();
		// Reads headers by index until getHeaderField returns null; the LinkedHashMap keeps server
		// order, and a repeated key keeps its last value.
		for (int i = 0;; i++) {
			String value = http.getHeaderField(i);
			if (value == null)
				break;
			header.put(http.getHeaderFieldKey(i), value);
		}
		return header;
	}

	private CUserDatabase m_udb;
	
	private Handler m_handler;
	private String m_downloadUrl;
	private DownloadThread m_thread;

	private File m_saveFile;
	private int m_fileSize;
	private int m_downloadSize;

	private boolean m_kill;

	public boolean create(Context app,String url, File folder,
			Handler handler) throws Exception {
		m_handler = handler;
		m_downloadUrl=url;

		URL tempUrl=new URL(m_downloadUrl);
		if (!folder.exists())
			folder.mkdirs();

		HttpURLConnection conn = (HttpURLConnection) tempUrl.openConnection();
		conn.setConnectTimeout(15 * 1000);
		conn.setReadTimeout(15 * 1000);
		conn.setRequestMethod("GET");
		conn.setRequestProperty("Referer",url);
		// Any status other than 200 ends in the "server no response" exception, so a
		// partial-content reply is rejected here too.
		if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
			m_fileSize = conn.getContentLength();
			if (m_fileSize < 0)
				throw new RuntimeException("Unkown file size ");
			// require four times the file size in free space
			if (m_fileSize<<2>getAvailableSize()) {
				throw new Exception("sdcard_full");
			}
			
			m_saveFile = new File(folder, "fifa_wrapper.tmp");
			m_udb = new CUserDatabase(app);
			String value=m_udb.get(4);
			
			// A missing slot 4 counts as size 0, which differs from any positive server size and
			// so forces a fresh start.
			int fs =value != null ? Integer
					.parseInt(value) : 0;
			// Slot 4 holds the expected file size and slot 3 the bytes already saved. A stored
			// size that differs from the server's resets both and restarts from zero in a new file.
			if (fs != m_fileSize) {
				m_saveFile.delete();
				if (value != null) {
					m_udb.update(3, "0");
					m_udb.update(4, "0");
				}
				m_udb.update(4, Integer.toString(m_fileSize));
				m_downloadSize=0;
			} else {
				value=m_udb.get(3);
				m_downloadSize =value!= null ? Integer
						.parseInt(value) : 0;
			}
		}else{
			throw new Exception("server no response");
		}

		return true;
	}

	
	public int download() throws Exception {
		if (!m_saveFile.exists()) {
			RandomAccessFile localfile = new RandomAccessFile(m_saveFile, "rw");
			// The file is set to its full length before any data arrives; with a size of zero it
			// is left empty.
			if(m_fileSize>0)
				localfile.setLength(m_fileSize);
			localfile.close();
		}

		URL url = new URL(m_downloadUrl);
		m_thread = new DownloadThread(this, url, m_saveFile,
				1, m_handler);
		m_thread.setPriority(Thread.NORM_PRIORITY+2);
		m_thread.start();
		return m_downloadSize;
	}

	public void end() {
		// m_kill tells a normal finish, which wipes the saved progress, from a cancel, which only
		// stops the thread.
		if (!m_kill) {
			m_udb.update(3, "0");
			m_udb.update(4, "0");
			m_handler.sendEmptyMessage(UpdateManager.UPDATE_OVER);
		}else {
			if(m_thread != null){
				m_thread.kill();
			}
		}
	}

	public int getDownSize() {
		return m_downloadSize;
	}

	public int getFileSize() {
		return m_fileSize;
	}

	public void kill() {
		m_kill = true;
		if (m_thread != null) {
			m_thread.kill();
		}
	}

	protected void update(int num) {
		// E.g. 1000 bytes saved plus a 4096-byte chunk stores 5096 in slot 3, so a later create
		// resumes from there.
		m_downloadSize=m_downloadSize+num;
		m_udb.update(3, Integer.toString(m_downloadSize));
	}
}
