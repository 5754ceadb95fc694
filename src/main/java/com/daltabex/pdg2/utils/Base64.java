/*
 * Converts between bytes and text with a 64-symbol alphabet ending in '-' and '_', plus '.' as the
 * padding character at index 64. encode turns each 3 bytes into 4 symbols, with optional padding
 * on a short tail. decode reverses this whether or not the padding is present.
 */
package com.daltabex.pdg2.utils;

import java.util.Arrays;
import java.util.HashMap;

public class Base64 {
	private static final String CODES = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_.";
	
	/**
	 * Maps each alphabet character to its index. A character missing from the map gives null, and
	 * unboxing that in decode throws NullPointerException.
	 */
	private static final HashMap<Character, Integer> INDICES;
	
	static {
		INDICES = new HashMap<Character, Integer>();
		char[] in = CODES.toCharArray();
		for(int i = 0; i < in.length; i++) {
			INDICES.put(in[i], i);
		}
	}
	
	public static byte[] decode(String base64) {
		// The buffer is sized generously; it is trimmed to the bytes actually written at the end.
		int padding = 4 - base64.length() % 4;
		byte[] output = new byte[(base64.length() / 4 + padding) * 3];
		int b = 0;
		char[] chars = base64.toCharArray();
		int[] group = new int[4];
		
		for(int i = 0; i < chars.length; i+=4) {
			group[0] = INDICES.get(chars[i]);
			if(i+1 < chars.length)
				group[1] = INDICES.get(chars[i+1]);
			else
				group[1] = 0;
			if(i+2 < chars.length)
				group[2] = INDICES.get(chars[i+2]);
			else
				group[2] = 64;
			if(i+3 < chars.length)
				group[3] = INDICES.get(chars[i+3]);
			else
				group[3] = 64;
			// Each group of four 6-bit values yields up to three bytes. Padding or a missing
			// character in the third or fourth place stops the group early.
			output[b++] = (byte)((group[0] << 2) | (group[1] >> 4));
			// index 64 is the '.' padding character
			if(group[2] < 64) {
				// Casting to byte keeps the low 8 bits. Values 16, 20, 8 and padding give
				// (16<<2)|(20>>4) = 65, then (20<<4)|(8>>2) = 322, stored as 66, and no third
				// byte.
				output[b++] = (byte)((group[1] << 4) | (group[2] >> 2));
				if (group[3] < 64)
					output[b++] = (byte)((group[2] << 6) | group[3]);
			}
		}
		
		return Arrays.copyOf(output, b);
	}
	
	public static String encode(byte[] data, boolean usePadding) {
		StringBuilder result = new StringBuilder(data.length * 4 / 3);
		for(int i = 0; i < data.length; i += 3) {
			// The masks act on the byte promoted to int, so a negative byte carries no sign bits
			// into the index.
			int b0 = (data[i] & 0xfc) >> 2;
			result.append(CODES.charAt(b0));
			int b1 = (data[i] & 0x03) << 4;
			if(i + 1 < data.length) {
				b1 |= (data[i+1] & 0xf0) >> 4;
				result.append(CODES.charAt(b1));
				int b2 = (data[i+1] & 0x0f) << 2;
				if(i + 2 < data.length) {
					b2 |= (data[i+2] & 0xc0) >> 6;
					result.append(CODES.charAt(b2));
					int b3 = (data[i+2] & 0x3f);
					result.append(CODES.charAt(b3));
				}
				else if(usePadding) {
					result.append(CODES.charAt(b2));
					result.append('.');
				}
				else {
					result.append(CODES.charAt(b2));
				}
			}
			else if(usePadding) {
				result.append(CODES.charAt(b1));
				result.append("..");
			}
			else {
				result.append(CODES.charAt(b1));
			}
		}
		return result.toString();
	}
}
