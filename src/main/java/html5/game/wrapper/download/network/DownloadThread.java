package html5.game.wrapper.download.network;

import android.os.Handler;
import android.os.Message;

import html5.game.wrapper.UpdateManager;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the bytes from the downloader's saved size on and writes them into the file at that
 * offset. Sends UPDATE_PROCESS (arg1: bytes so far) after each chunk, DOWN_OVER when the file is
 * complete and DOWNLOAD_NET_EXCEPTION on a network error.
 */
public class DownloadThread extends Thread {

	private FileDownloader m_downloader;
	private URL m_url;
	private File m_saveFile;
	private int m_threadId;
	private Handler m_handler;
	private volatile boolean m_kill = false;

	public DownloadThread(FileDownloader downloader, URL url, File saveFile,
			int threadId, Handler handler) {
		m_downloader = downloader;
		m_url = url;
		m_saveFile = saveFile;
		m_threadId = threadId;
		m_handler = handler;
	}

	public void kill() {
		m_kill = true;
	}

	@Override
	public void run() {
		try {
			int start = m_downloader.getDownSize();
			HttpURLConnection conn = (HttpURLConnection) m_url.openConnection();
			conn.setConnectTimeout(15 * 1000);
			conn.setReadTimeout(15 * 1000);
			conn.setRequestProperty("Range", "bytes=" + start + "-");
			InputStream in = conn.getInputStream();
			RandomAccessFile out = new RandomAccessFile(m_saveFile, "rw");
			out.seek(start);
			byte[] buffer = new byte[8192];
			int len;
			try {
				while (!m_kill && (len = in.read(buffer)) != -1) {
					out.write(buffer, 0, len);
					m_downloader.update(len);
					Message msg = m_handler.obtainMessage(UpdateManager.UPDATE_PROCESS,
							m_downloader.getDownSize(), m_threadId);
					m_handler.sendMessage(msg);
				}
			} finally {
				out.close();
				in.close();
			}
			if (!m_kill)
				m_handler.sendEmptyMessage(UpdateManager.DOWN_OVER);
		} catch (Exception e) {
			if (!m_kill)
				m_handler.sendEmptyMessage(UpdateManager.DOWNLOAD_NET_EXCEPTION);
		}
	}
}
