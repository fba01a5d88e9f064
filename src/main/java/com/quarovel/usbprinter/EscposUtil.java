package com.quarovel.usbprinter;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;

public class EscposUtil {
	private final static Charset GB18030 = Charset.forName("GB18030");

	/**
	 * Converts a command in words separated by spaces, such as "ESC a 1" or "'text' LF", to its
	 * bytes. ESC, GS and LF name their control codes, a decimal number from 0 to 255 gives that
	 * byte, any other single character gives its own code, and text between single quotes gives
	 * its GB18030 bytes. A command with no word, or with a word that is none of these, gives null.
	 */
	public static byte[] convertEscposToBinary(String command) {
		if (command.trim().isEmpty()) {
			return null;
		}
		
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int pos = 0;
		while (pos < command.length()) {
			if (command.charAt(pos) == ' ') {
				pos++;
				continue;
			}
			
			byte[] bytes;
			int end;
			if (command.charAt(pos) == '\'') {
				// Quoted text runs to the quote that ends a word, so it may hold spaces and quotes.
				end = (command + " ").indexOf("' ", pos + 1);
				if (end < 0) {
					return null;
				}
				bytes = command.substring(pos + 1, end).getBytes(GB18030);
				pos = end + 1;
			} else {
				end = command.indexOf(' ', pos);
				if (end < 0) {
					end = command.length();
				}
				bytes = convertWord(command.substring(pos, end));
				if (bytes == null) {
					return null;
				}
				pos = end;
			}
			out.write(bytes, 0, bytes.length);
		}
		return out.toByteArray();
	}
	
	private static byte[] convertWord(String word) {
		if (word.equals("ESC")) {
			return new byte[] { 0x1B };
		} else if (word.equals("GS")) {
			return new byte[] { 0x1D };
		} else if (word.equals("LF")) {
			return new byte[] { 0x0A };
		} else if (word.matches("[0-9]{1,3}") && Integer.parseInt(word) <= 255) {
			return new byte[] { (byte) Integer.parseInt(word) };
		} else if (word.length() == 1) {
			return word.getBytes(GB18030);
		}
		return null;
	}
}
