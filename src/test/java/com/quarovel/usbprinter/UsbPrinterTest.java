/*
 * Runs UsbPrinter under Robolectric against a device from StandInPrinter, whose bulkTransfer
 * shadow records every byte sent. Each test compares StandInPrinter.received() with the expected
 * ESC/POS bytes. received() also clears its buffer, so each assertion sees only the bytes sent
 * since the previous one.
 */
package com.quarovel.usbprinter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = StandInPrinter.class)
public class UsbPrinterTest {
	private Context context;
	private UsbPrinter printer;

	@Before
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		// attach registers an OUT endpoint 0x01 with permission granted and returns that same
		// device.
		printer = new UsbPrinter(context, StandInPrinter.attach(context, true));
	}

	/**
	 * Lets values above 127, such as 0xFF, be written as ints, and the cast keeps the low eight
	 * bits.
	 */
	private static byte[] bytes(int... values) {
		byte[] bytes = new byte[values.length];
		for (int i = 0; i < values.length; i++) {
			bytes[i] = (byte) values[i];
		}
		return bytes;
	}

	@Test
	public void writesRawBytesAndCloses() throws Exception {
		printer.write(bytes(1, 2, 3));
		printer.close();
		assertArrayEquals(bytes(1, 2, 3), StandInPrinter.received());
	}

	@Test
	public void deviceWithNoOutputEndpointFails() {
		try {
			// 0x81 has the IN direction bit set, so the constructor finds no OUT endpoint and
			// throws.
			new UsbPrinter(context, StandInPrinter.device(0x81));
			fail();
		} catch (IOException e) {
			assertEquals("no output endpoint.", e.getMessage());
		}
	}

	@Test
	public void sendsSetUpAndFormatting() throws Exception {
		printer.resetInit();
		printer.changeLine();
		printer.selectAlignment(UsbPrinter.ALIGNMENT.CENTER);
		printer.selectFONT(UsbPrinter.FONT.FONT_B);
		printer.selectBold(true);
		printer.selectUnderlined(true);
		printer.doubleFontSize(true, false);
		printer.setLineSpace(0);
		printer.setLineSpace(1);
		printer.walkPaper(3);
		printer.cutPaper();
		// The expected bytes show setLineSpace(0) sending ESC 2 alone and setLineSpace(1) sending
		// ESC 3 75, underline sending the character '1', and doubleFontSize(true, false) sending
		// GS ! 0x10.
		assertArrayEquals(bytes(0x1B, '@', 0x0A, 0x1B, 'a', 1, 0x1B, 'M', 1, 0x1B, 'E', 1, 0x1B, '-', '1',
				0x1D, '!', 0x10, 0x1B, '2', 0x1B, '3', 75, 0x1B, 'd', 3, 0x1D, 'V', 'A', 20),
				StandInPrinter.received());
	}

	@Test
	public void printsTextWithItsOptions() throws Exception {
		printer.printString("Hi");
		// Font B, underlined and double height: 1 + 128 + 16.
		printer.printString("Hi", UsbPrinter.FONT.FONT_B, false, true, true, false);
		assertArrayEquals(bytes('H', 'i', ' ', 0x0A, 0x1B, '!', 145, 'H', 'i', 0x0A), StandInPrinter.received());
	}

	@Test
	public void printsCode128Barcode() throws Exception {
		printer.printBarcode("AB12", 2, 80);
		// GS h 80 and GS w 2 set the height and width, then GS k 'I' with length 6 covers "{B",
		// which selects code set B, plus the four data characters.
		assertArrayEquals(bytes(0x1D, 'h', 80, 0x1D, 'w', 2, 0x0A, 0x1D, 'k', 'I', 6, '{', 'B', 'A', 'B', '1', '2'),
				StandInPrinter.received());
	}

	@Test
	public void printsPictures() throws Exception {
		// 10 x 3 dots, padded to 16 x 8: two bytes a row, one band of eight rows.
		Bitmap black = Bitmap.createBitmap(10, 3, Bitmap.Config.ARGB_8888);
		black.eraseColor(Color.BLACK);
		printer.printBitmap(black);
		// 4 header bytes GS * 2 1, then 16 bytes for 8 rows of 2 bytes: rows 0 to 2 hold 0xFF and
		// 0xC0 for dots 0 to 9, and the padding rows stay zero. GS / '0' makes 23 bytes in total.
		byte[] expected = new byte[4 + 16 + 3];
		System.arraycopy(bytes(0x1D, '*', 2, 1), 0, expected, 0, 4);
		System.arraycopy(bytes(0xFF, 0xC0, 0xFF, 0xC0, 0xFF, 0xC0), 0, expected, 4, 6);
		System.arraycopy(bytes(0x1D, '/', '0'), 0, expected, 20, 3);
		assertArrayEquals(expected, StandInPrinter.received());

		// A 1-bit BMP of 8 x 2 dots, rows of 4 bytes stored bottom-up from offset 62.
		byte[] bmp = new byte[62 + 8];
		// Offset 10 holds where the pixels start, 22 the height, and 34 the pixel data size, which
		// is two rows of 4 bytes.
		bmp[10] = 62;
		bmp[22] = 2;
		bmp[34] = 8;
		bmp[62] = (byte) 0xF0;
		bmp[66] = 0x0F;
		printer.printBitmapByBin(bmp);
		// The row stored at 66 (0x0F) comes out first as 0xF0 0xFF 0xFF 0xFF, so the rows are
		// expected top-first with every bit inverted. The values 4 0 and 2 0 give the bytes per
		// row and the row count.
		assertArrayEquals(bytes(0x1D, 'v', '0', '0', 4, 0, 2, 0, 0xF0, 0xFF, 0xFF, 0xFF, 0x0F, 0xFF, 0xFF, 0xFF),
				StandInPrinter.received());

		printer.printBmp("Hi", bytes(1, 2));
		// printBmp is expected to send the text, then LF, then the given bytes unchanged.
		assertArrayEquals(bytes('H', 'i', 0x0A, 1, 2), StandInPrinter.received());
	}

	@Test
	public void printsBitmapByLineInBandsOf24Dots() throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(2, 24, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.WHITE);
		bitmap.setPixel(0, 0, Color.BLACK);
		bitmap.setPixel(1, 23, Color.BLACK);
		printer.printBitmapByLine(bitmap);
		// ESC 3 0 removes the line gap between bands. ESC * 33 with 2 0 covers two columns of
		// three bytes each, so the dot at row 0 gives 0x80 first and the dot at row 23 gives 0x01
		// last, then CR LF.
		assertArrayEquals(bytes(0x1B, '3', 0, 0x1B, '*', 33, 2, 0, 0x80, 0, 0, 0, 0, 0x01, 0x0D, 0x0A),
				StandInPrinter.received());
	}
}
