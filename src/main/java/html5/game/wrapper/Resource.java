/*
 * Keeps a static registry of local resource paths with integer lengths, writes it to update.dat,
 * and fetches single resources from the resource URL held by Logo.instance into a base directory.
 * Keys are normalized by removeHeader, so add and has agree whether they get a full URL or a
 * relative path. download makes up to four request attempts, unwraps gzip bodies by sniffing their
 * first two bytes, and writes the body to disk. It then judges success either by an MD5 of the
 * saved file or, when no hash is given, by whether the write completed. Remote and local manifests
 * are read whole as text.
 */
package html5.game.wrapper;

import android.os.Environment;
import android.os.StatFs;

import html5.game.wrapper.util.MD5;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class Resource {

	public enum STATE {
		TAG_FAIL, TAG_SUCCESS, TAG_NET_FAIL,
	}

	/**
	 * Map from normalized path to length; Hashtable makes each single call synchronized, but
	 * check-then-act sequences across calls are not atomic.
	 */
	private static Hashtable<String, Integer> localFiles = new Hashtable<String, Integer>();
	public static Hashtable<String, Integer> sendInfo = new Hashtable<String, Integer>();

	/**
	 * A repeated key overwrites the earlier length rather than adding a second entry.
	 */
	public static void add(String file, int len) {
		file = removeHeader(file);
		localFiles.put(file, len);
	}

	public static boolean download(File sdcard, String r_info,
			String resource_md5, List<String> get_md5) throws Exception {
		boolean isSuccess = false;
		InputStream inputStream;
		// Rejects a relative path that resolves outside the base directory, such as one starting
		// with "../".
		if (!isWithin(sdcard, new File(sdcard.getPath() + "/" + r_info)))
			return false;
		// Free space is measured on external storage rather than on the sdcard argument, so both
		// should name the same volume.
		StatFs stat = new StatFs(Environment.getExternalStorageDirectory()
				.getPath());
		long blockSize = stat.getBlockSize();
		long availableBlocks = stat.getAvailableBlocks();
		long availableSize = blockSize * availableBlocks;

		int try_count = 0;

		// Only an IllegalStateException or IOException from the request or header peek leads to
		// another attempt; every other path either returns or breaks after one pass.
		while (try_count < 4) {
			isSuccess = false;
			HttpClient httpclient = new DefaultHttpClient();
			HttpParams httpParams = httpclient.getParams();
			HttpConnectionParams
					.setConnectionTimeout(httpParams, 15000);
			HttpConnectionParams.setSoTimeout(httpParams, 15000);
			HttpResponse response;
			HttpGet httpget;
			if (Logo.instance == null)
				return false;
			httpget = new HttpGet(Logo.instance.m_apkInfo.resUrl + "/"
					+ r_info);
			httpget.setHeader("Accept-Encoding", "gzip"); // gzip

			try {
				response = httpclient.execute(httpget);
				// A non-200 status ends the call at once with false, without retrying.
				if (response.getStatusLine().getStatusCode() != 200)
					return false;
				HttpEntity entity = response.getEntity();

				inputStream = entity.getContent();

				long size = entity.getContentLength();
				// Twice the compressed length must be free, as room for the unpacked data; an
				// unknown length of -1 shifts to -2 and always passes.
				if ((size << 1) > availableSize) // 解压后大于空间
				{
					throw new Exception("sdcard_full");
				}

				BufferedInputStream bufferedInputStream = new BufferedInputStream(
						inputStream);
				// Marking two bytes lets them be peeked and then reset, so the gzip decoder or the
				// file writer still sees the body from its first byte.
				bufferedInputStream.mark(2);
				byte[] header = new byte[2];
				int result = bufferedInputStream.read(header);
				bufferedInputStream.reset(); // 重置回去
				// For bytes 0x1F and 0x8B, (0x1F << 8) | 0x8B gives 0x1F8B; masking the second
				// byte stops sign extension from spoiling the low half.
				int headerData = (header[0] << 8) | (header[1] & 0xff); // gzip的文件头的前两个字节是固定的0x1F8B

				// An empty body returns -1, leaving the header zeroed, so the raw buffered stream
				// is used.
				if (result != -1 && headerData == 0x1F8B) {
					GZIPInputStream gzip = new GZIPInputStream(
							bufferedInputStream);
					inputStream = gzip;
				} else {
					inputStream = bufferedInputStream;
				}
			} catch (IllegalStateException e) {
				try_count++;
				continue;
			} catch (IOException e) {
				try_count++;
				continue;
			}

			// Set only when the copy loop reaches end of stream; it becomes the result when no
			// hash is supplied.
			boolean written = false;
			if (inputStream != null) {
				File file = new File(sdcard.getPath() + "/" + r_info);
				File father = file.getParentFile();
				if (!father.exists()) {
					father.mkdirs();
				}
				FileOutputStream output = new FileOutputStream(file);
				byte[] buffer = new byte[1024];
				try {
					int n;
					while ((n = inputStream.read(buffer)) != -1) {
						output.write(buffer, 0, n);
					}
					output.flush();
					written = true;
				} catch (Exception e) {
					// 写入失败不中断，交由后面的md5校验判断；没有md5时下载失败
				} finally {
					if (output != null) {
						output.close();
					}
				}
			}

			// check md5
			try {
				// Hashing the file read back from disk means a partial write or a leftover file
				// from an earlier run fails the comparison.
				if (resource_md5 != null) {
					try {
						ByteBuffer buf = null;
						File file = new File(sdcard.getPath() + "/" + r_info);
						if (file.exists()) {
							InputStream in = null;
							try {
								int len = (int) file.length();
								in = new FileInputStream(file);
								buf = ByteBuffer.allocate(len);
								byte tmp[] = new byte[1024];
								while (true) {
									int n = in.read(tmp);
									if (n <= 0) {
										break;
									}
									buf.put(tmp, 0, n);
								}
								buf.flip();
								byte data[] = new byte[buf.limit()];
								buf.get(data);

								String md5 = MD5.enc(data);
								// The computed hash is reported to the caller even when it does
								// not match.
								if (get_md5 != null)
									get_md5.add(md5);

								isSuccess = resource_md5.equals( md5);
									

							} catch (Exception e) {
								isSuccess = false;
							} finally {
								if (in != null) {
									try {
										in.close();
									} catch (Exception e) {
									}
								}
							}
						} else
							isSuccess = false;
					} catch (Exception e) {
						isSuccess = false;
					}
				}else
					isSuccess=written;
			} finally {
				// Runs after verification on every path, so the network or gzip stream is released
				// once per attempt.
				if (inputStream != null) {
					try {
						inputStream.close();
					} catch (Exception e) {
					}
				}
			}
			// Reaching here ends the loop after one full pass, so a hash mismatch is returned as
			// false rather than retried.
			break;
		}

		// Only four consecutive request exceptions take the counter past 3.
		if (try_count > 3)
			throw new Exception("netException");

		return isSuccess;
	}

	/**
	 * Canonical paths resolve ".." and links; the trailing separator stops a base of "/sd/data"
	 * from accepting "/sd/database/x".
	 */
	private static boolean isWithin(File base, File file) throws IOException {
		String basePath = base.getCanonicalPath();
		if (!basePath.endsWith(File.separator)) {
			basePath = basePath + File.separator;
		}
		return file.getCanonicalPath().startsWith(basePath);
	}

	/**
	 * Returns the manifest body, or an empty string for any non-200 status; network errors
	 * propagate to the caller.
	 */
	public static String getRemoteUpdateFile() throws Exception {
		String url = Config.serverUrl + "/cache3.manifest";
		HttpGet httpget = new HttpGet(url);
		HttpParams httpParams = httpget.getParams();
		HttpConnectionParams.setSoTimeout(httpParams, 15000);
		HttpConnectionParams.setConnectionTimeout(httpParams, 15000);

		HttpClient httpclient = new DefaultHttpClient();
		HttpResponse response = httpclient.execute(httpget);
		String result = "";
		if (response.getStatusLine().getStatusCode() == 200) {
			result = EntityUtils.toString(response.getEntity());
		}
		return result;
	}

	public static boolean has(String file) {
		file = removeHeader(file);
		return localFiles.containsKey(file);
	}

	/**
	 * Returns the whole file decoded as UTF-8 with surrounding whitespace trimmed, or null if
	 * opening or reading fails.
	 */
	public static String openLocalUpdateFile(File f) {
		DataInputStream in = null;
		ByteArrayOutputStream bos = null;
		try {
			in = new DataInputStream(new FileInputStream(f));
			bos = new ByteArrayOutputStream();

			int len = 0;
			byte[] buffer = new byte[1024 * 1024];
			while ((len = in.read(buffer)) != -1) {
				bos.write(buffer, 0, len);
			}
			byte[] readData = bos.toByteArray();
			String content = new String(readData, "UTF-8");
			content = content.trim();
			return content;
		} catch (Exception e) {
			return null;
		} finally {
			try {
				if (bos != null) {
					bos.close();
				}
				if (in != null) {
					in.close();
				}
			} catch (Exception e) {
			}
		}
	}

	public static void removeAll() {
		localFiles.clear();
	}

	public static String removeHeader(String key) {
		String r = key;
		if (r.startsWith("http://")) {
			r = r.replace("http://", "");
			r = r.substring(r.indexOf('/'));
		}
		if (r.startsWith("/")) {
			r = r.substring(1);
		}
		return r;
	}

	/**
	 * Rewrites update.dat with one "path,length" line per entry, such as "a/b.png,1024", in
	 * Hashtable iteration order; write errors are ignored.
	 */
	public static void saveUpdateFile(File sdcard) {
		File fileName = new File(sdcard.getPath() + "/update.dat");
		FileWriter file = null;
		try {
			if (!fileName.exists()) {
				fileName.createNewFile();
			}
			file = new FileWriter(fileName);
			Set<String> keys = localFiles.keySet();
			for (String key : keys) {
				String value = key + "," + localFiles.get(key) + "\n";
				file.write(value);
			}
			file.flush();
		} catch (Exception e) {

		} finally {
			try {
				if (file != null) {
					file.close();
				}
			} catch (Exception e) {
			}
		}
	}
}
