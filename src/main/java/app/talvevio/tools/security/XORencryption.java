/*
 * Reversible XOR encoding with one fixed key, used by CryptUtils, ParamsJuggler and KCHttpClient
 * for what they send.
 */
package app.talvevio.tools.security;

import android.util.Base64;

import java.nio.charset.Charset;

/**
 * Encoding of request bodies and parameters: the UTF-8 bytes XOR-ed with the app's key, then
 * Base64 (NO_WRAP), which keeps them ASCII. The server decodes Base64 and applies {@link #xor} again.
 */
public class XORencryption {

	private static final Charset UTF8 = Charset.forName("UTF-8");
	private static final byte[] KEY = "t4lv3v10-kc".getBytes(UTF8);

	/** XOR with the key; applying it twice gives the input back. */
	public static byte[] xor(byte[] data) {
		byte[] out = new byte[data.length];
		for (int i = 0; i < data.length; i++) {
			// Byte i uses key byte i % KEY.length, so with an n-byte key, data byte n uses key
			// byte 0 again; the output is as long as the input.
			out[i] = (byte) (data[i] ^ KEY[i % KEY.length]);
		}
		return out;
	}

	public static String encryptPurReqParam(String plain) {
		// Base64 output uses only letters, digits, +, / and =, which is why an encoded payload
		// never contains ':'.
		return Base64.encodeToString(xor(plain.getBytes(UTF8)), Base64.NO_WRAP);
	}
}
