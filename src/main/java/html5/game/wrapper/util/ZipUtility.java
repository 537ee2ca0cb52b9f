/*
 * Lists, extracts and builds zip archives with java.util.zip. Extraction streams each entry into a
 * file under an output directory, checking its path with entryFile and reporting progress through
 * an optional Handler. Zipping recurses through a folder and names entries relative to the
 * folder's parent, so the folder itself is the archive's top entry.
 */
package html5.game.wrapper.util;

import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class ZipUtility {
	/**
	 * Entries come back as relative File objects that are not resolved against any directory, and
	 * nothing is extracted.
	 */
	public static List<File> GetFileList(String zipFileString, boolean includeDirectory, boolean includeFile) throws Exception {
		List<File> fileList = new ArrayList<File>();
		ZipInputStream inZip = new ZipInputStream(new FileInputStream(zipFileString));
		ZipEntry zipEntry;
		String szName = "";

		while ((zipEntry = inZip.getNextEntry()) != null) {
			szName = zipEntry.getName();

			if (zipEntry.isDirectory()) {
				// get the folder name without the trailing separator
				szName = szName.substring(0, szName.length() - 1);
				File folder = new File(szName);
				if (includeDirectory) {
					fileList.add(folder);
				}
			} else {
				File file = new File(szName);
				if (includeFile) {
					fileList.add(file);
				}
			}
		}
		inZip.close();

		return fileList;
	}

	public static void UnZipFolder(InputStream is, String outPutPath, Handler handler) throws Exception {
		if (is != null) {
			int processed = 0;
			ZipInputStream inZip = new ZipInputStream(is);
			ZipEntry zipEntry;
			String szName = "";
			// The stream's available bytes at the start serve as the progress denominator, e.g.
			// 500 of 2000 bytes gives 25.
			int size=is.available();

			while ((zipEntry = inZip.getNextEntry()) != null) {
				szName = zipEntry.getName();

				if (zipEntry.isDirectory()) {
					// get the folder name without the trailing separator
					szName = szName.substring(0, szName.length() - 1);
					File folder = entryFile(outPutPath, szName);
					folder.mkdirs();
				} else {
					File file = entryFile(outPutPath, szName);
					file.getParentFile().mkdirs();
					file.createNewFile();
					// get the output stream of the file
					FileOutputStream out = new FileOutputStream(file);
					int len;
					byte[] buffer = new byte[8192];

					// read (len) bytes into buffer
					while ((len = inZip.read(buffer)) != -1) {
						// write (len) byte from buffer at the position 0
						out.write(buffer, 0, len);
						processed+=len;
						out.flush();
					}
					// The progress message (what 4) goes out once per file after all its bytes are
					// written, not once per chunk.
					if(handler!=null){
						Message msg=new Message();
						msg.what=4;
						msg.arg1=(int)(((float)processed/size)*100);
						handler.sendMessage(msg);
					}
					out.close();
				}
			}
			inZip.close();
		}
		// The completion message (what 22, arg1 2) is sent even when the stream is null.
		if(handler!=null){
			Message msg=new Message();
			msg.what=22;
			msg.arg1=2;
			handler.sendMessage(msg);
		}
	}
	/**
	 * Resolves the entry against the output directory and compares canonical paths, so an entry
	 * like ../x that lands outside it throws IOException. Adding the trailing separator keeps a
	 * sibling such as out2 from matching the base out.
	 */
	private static File entryFile(String outPutPath, String szName) throws IOException {
		File file = new File(outPutPath + File.separator + szName);
		String basePath = new File(outPutPath + File.separator).getCanonicalPath();
		String filePath = file.getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		if (!filePath.equals(basePath) && !filePath.startsWith(prefix)) {
			throw new IOException("Invalid zip entry: " + szName);
		}
		return file;
	}

	public static void UnZipFolder(String zipFileString, String outPutPath, Handler handler) throws Exception {
		FileInputStream is=new FileInputStream(zipFileString);
		UnZipFolder(is, outPutPath,handler);
	}

	public static InputStream UpZip(String zipFileString, String entry) throws Exception {
		ZipFile zipFile = new ZipFile(zipFileString);
		ZipEntry zipEntry = zipFile.getEntry(entry);
		return zipFile.getInputStream(zipEntry);
	}

	/**
	 * folderPath + filePath gives the path on disk, while filePath alone becomes the entry name,
	 * so entries stay relative to folderPath.
	 */
	private static void ZipFiles(String folderPath, String filePath, ZipOutputStream zipOut) throws Exception {
		if (zipOut == null) {
			return;
		}

		File file = new File(folderPath + filePath);

		if (file.isFile()) {
			ZipEntry zipEntry = new ZipEntry(filePath);
			FileInputStream inputStream = new FileInputStream(file);
			try {

				zipOut.putNextEntry(zipEntry);

				int len;
				byte[] buffer = new byte[4096];

				while ((len = inputStream.read(buffer)) != -1) {
					zipOut.write(buffer, 0, len);
				}

			} finally {
				zipOut.closeEntry();
				inputStream.close();
			}
		} else {
			String fileList[] = file.list();

			// if there's no file in the folder
			if (fileList.length <= 0) {
				// An empty directory gets its own entry ending in a separator, so it is still
				// recreated on extraction.
				ZipEntry zipEntry = new ZipEntry(filePath + File.separator);
				zipOut.putNextEntry(zipEntry);
				zipOut.closeEntry();
			}

			// zip sub files
			for (int i = 0; i < fileList.length; i++) {
				ZipFiles(folderPath, filePath + File.separator + fileList[i], zipOut);
			}

		}
	}

	public static void ZipFolder(String srcFolderPath, String outputFilePath) throws Exception {
		ZipOutputStream zipOut = new ZipOutputStream(new FileOutputStream(outputFilePath));
		File file = new File(srcFolderPath);

		try {
			// E.g. /sdcard/game gives folderPath "/sdcard/" and filePath "game", producing entries
			// like game/index.html.
			ZipFiles(file.getParent() + File.separator, file.getName(), zipOut);
		} finally {
			zipOut.finish();
			zipOut.close();
		}
	}

}
