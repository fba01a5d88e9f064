/*
 * Tests StringUtil's TSPL command builders, the failure setBitmap reports here, and printBitmap's
 * one-bit packing. The packing test also checks the width and height that printBitmap stores in
 * LablePrinterActivity's static fields.
 */
package com.quarovel.usbprintersample;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;

import java.io.FileNotFoundException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StringUtilTest
{
	@Test
	public void buildsOneTsplCommandALine()
	{
		// This is the same label that the activity's textLabel builds for "A1".
		assertEquals("SIZE 40.0 mm,30.0 mm\r\nGAP 2.0,0.0\r\nCLS\r\n"
				+ "TEXT 20,20,\"TSS24.BF2\",0,1,1,\"A1\"\r\nBARCODE 20,60,\"128\",60,1,0,2,4,\"A1\"\r\n"
				+ "QRCODE 20,140,H,4,A,0,\"A1\"\r\nPRINT 1,1\r\n",
				StringUtil.setZone(40, 30) + StringUtil.setGap(2, 0) + StringUtil.setCLS()
				+ StringUtil.setText(20, 20, 1, 1, "A1") + StringUtil.setBarCode(20, 60, "128", 60, "A1")
				+ StringUtil.setQrCode(20, 140, 4, "A1") + StringUtil.setPrint(1, 1));
	}

	@Test(expected = FileNotFoundException.class)
	public void setBitmapReportsAMissingFile() throws Exception
	{
		new StringUtil().setBitmap();
	}

	@Test
	public void packsBitmapOneBitAPixel() throws Exception
	{
		// Dark is any channel at 128 or below; the last two dots of a row fill a byte of their own.
		Bitmap bitmap = Bitmap.createBitmap(10, 2, Bitmap.Config.ARGB_8888);
		// 0x81 in each channel is just above 128, so the background is light, while 0x80 at dot
		// 0,0 counts as dark.
		bitmap.eraseColor(0xFF818181);
		bitmap.setPixel(0, 0, 0xFF808080);
		bitmap.setPixel(9, 1, 0xFF000000);
		// 10 dots pad to 16, giving 2 bytes a row, and 2 rows pad to one band of 8. Dot 0,0 is bit
		// 0x80 of byte 4, and dot 9 of row 1 is bit 0x40 of byte 4 + 2 + 1.
		byte[] expected = new byte[4 + 2 * 8];
		expected[0] = 2;
		expected[1] = 1;
		expected[4] = (byte) 0x80;
		expected[7] = 0x40;
		assertArrayEquals(expected, new StringUtil().printBitmap(bitmap));
		// These static fields are set as a side effect of the printBitmap call just above.
		assertEquals(2, LablePrinterActivity.printWidth);
		assertEquals(1, LablePrinterActivity.printHeight);
	}
}
