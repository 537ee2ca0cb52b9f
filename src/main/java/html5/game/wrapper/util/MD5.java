package html5.game.wrapper.util;

import java.security.MessageDigest;

public class MD5 {
	/**
	 * The md5 of the bytes as 32 lower-case hex digits, the form the manifest lists.
	 */
	public static String enc(byte[] data) throws Exception {
		byte[] digest = MessageDigest.getInstance("MD5").digest(data);
		StringBuilder sb = new StringBuilder();
		for (byte b : digest) {
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}
}
