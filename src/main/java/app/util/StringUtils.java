package app.util;

import android.graphics.Color;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public abstract class StringUtils {
	/**
	 * Joins a java array to a comma-separated string
	 *
	 * @param arr
	 * @return
	 */
	public static String join(
			String[] arr) {
		return String.join(",", arr);
	}

	/**
	 * Key text is cut or right-padded with '0' to exactly 16 chars, so single-byte keys give 16
	 * bytes (AES-128). Input is "ciphertextBase64:ivBase64". A missing ':', bad Base64, null
	 * arguments or wrong padding are all caught and return "".
	 */
	public static String decryptAes(String key, String encdata) {
		try {
			String myKey = key;
			if (key.length() > 16) {
				myKey = key.substring(0, 16);
			} else {
				myKey = padRight(key, 16, '0');
			}

			String[] data = encdata.split(":");
			byte[] iv = Base64.decode(data[1], Base64.DEFAULT);
			IvParameterSpec ivspec = new IvParameterSpec(iv);
			SecretKeySpec keyspec = new SecretKeySpec(myKey.getBytes(StandardCharsets.UTF_8), "AES");
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
			cipher.init(Cipher.DECRYPT_MODE, keyspec, ivspec);
			byte[] encrypted1 = Base64.decode(data[0], Base64.DEFAULT);
			byte[] original = cipher.doFinal(encrypted1);
			// Plaintext bytes are decoded with the platform default charset.
			String originalString = new String(original);
			return originalString;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return "";
	}

	/**
	 * Rounds a decimal number
	 *
	 * @param value
	 * @param decimals
	 * @return
	 */
	public static String formatDecimal(
			double value,
			int decimals) {
		// Formats with the default locale, so the separator may be a comma. (3.14159, 2) gives
		// "3.14".
		String format = "%." + decimals + "f";
		String formated = String.format(format, value);
		return formated;
	}

	/**
	 * Removes '$' from the string and returns the trimmed part when there is
	 * no dot, or the trimmed second part when there is exactly one dot.
	 * Otherwise the string without '$' is returned.
	 *
	 * @param source
	 * @return
	 */
	public static String extractName(
			String source) {
		if (source == null) {
			return "";
		}
		source = source.replace("$", "");
		// split drops trailing empty parts, so "a." gives "a" and ".b" gives "b". Three or more
		// parts return the text untrimmed.
		String[] parts = source.split("\\.");
		if (parts.length == 1) {
			return parts[0].trim();
		} else if (parts.length == 2) {
			return parts[1].trim();
		}
		return source;
	}

	/**
	 * Only pads and never truncates, e.g. ("abc", 5, '0') gives "abc00". Longer input is returned
	 * unchanged.
	 */
	public static String padRight(String inputString, int length, char c) {
		StringBuilder sb = new StringBuilder(length);
		sb.append(inputString);
		for (int i = 0; i < length - inputString.length(); i++) {
			sb.append(c);
		}
		return sb.toString();
	}

	/**
	 * Each char is drawn uniformly from the 62 listed. Zero length gives "" and a negative length
	 * throws from the StringBuilder constructor.
	 */
	public static String randomAlphanumeric(int length) {
		String characters = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
		StringBuilder randomString = new StringBuilder(length);

		for (int i = 0; i < length; i++) {
			int index = random.nextInt(characters.length());
			randomString.append(characters.charAt(index));
		}
		return randomString.toString();
	}

	private static final SecureRandom random = new SecureRandom();

	public static SpannableString defaultColorText(String text) {
		return colorText(text, Color.BLACK);
	}

	/**
	 * Generates a colored text
	 *
	 * @param text
	 * @param color
	 * @return
	 */
	public static SpannableString colorText(String text, int color) {
		if (text == null) text = "";
		SpannableString styleSpan = new SpannableString(text);
		int viewColor = color;
		ForegroundColorSpan spanColor = new ForegroundColorSpan(viewColor);
		// The span covers the whole text. Null text becomes an empty span.
		styleSpan.setSpan(spanColor, 0, styleSpan.length(), 0);
		return styleSpan;
	}
}
