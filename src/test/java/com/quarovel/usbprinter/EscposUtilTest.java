/*
 * Checks each kind of word convertEscposToBinary accepts, and the inputs that make it return null.
 */
package com.quarovel.usbprinter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class EscposUtilTest {
	@Test
	public void convertsEachKindOfWord() throws Exception {
		// Control names, decimal numbers (before single characters), single characters.
		assertArrayEquals(new byte[] { 0x1B, 0x1D, 0x0A }, EscposUtil.convertEscposToBinary("ESC GS LF"));
		// "50" becomes the single byte 0x32 because numbers are matched before single characters,
		// and 255 becomes byte -1.
		assertArrayEquals(new byte[] { 0x1B, 0x32, 0x1B, 0x4D, 0x00, 0x1D, 0x21, (byte) 255 },
				EscposUtil.convertEscposToBinary("ESC 50 ESC M 0 GS ! 255"));
		// Quoted text keeps its spaces and quotes and is encoded as GB18030.
		byte[] text = "it's 标签".getBytes("GB18030");
		byte[] expected = new byte[text.length + 1];
		System.arraycopy(text, 0, expected, 0, text.length);
		expected[text.length] = 0x0A;
		// The quote inside "it's" has no space after it, so it does not end the quoted text.
		assertArrayEquals(expected, EscposUtil.convertEscposToBinary("'it's 标签' LF"));
	}

	@Test
	public void unreadableCommandGivesNull() {
		assertNull(EscposUtil.convertEscposToBinary(""));
		// 256 fits the three-digit pattern but is over 255, "xyz" is neither a number nor one
		// character, and the unclosed quote never meets a quote followed by a space.
		assertNull(EscposUtil.convertEscposToBinary("ESC 256"));
		assertNull(EscposUtil.convertEscposToBinary("ESC xyz"));
		assertNull(EscposUtil.convertEscposToBinary("'unclosed LF"));
	}
}
