/*
 * Drives LablePrinterActivity under Robolectric by clicking its buttons. Each test then checks
 * what StandInPrinter recorded, the latest toast, or the pending permission request. Devices are
 * registered with the UsbManager shadow after setup, which works because print reads the device
 * list on each click.
 */
package com.quarovel.usbprintersample;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.widget.EditText;

import com.quarovel.usbprinter.StandInPrinter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = StandInPrinter.class)
public class LablePrinterActivityTest
{
	private LablePrinterActivity activity;

	@Before
	public void setUp()
	{
		activity = Robolectric.buildActivity(LablePrinterActivity.class).setup().get();
	}

	@Test
	public void printsLabelOfTypedText() throws Exception
	{
		StandInPrinter.attach(activity, true);
		((EditText) activity.findViewById(R.id.label_text)).setText("茶 5");
		activity.findViewById(R.id.print_label).performClick();
		assertArrayEquals(("SIZE 40.0 mm,30.0 mm\r\nGAP 2.0,0.0\r\nCLS\r\nTEXT 20,20,\"TSS24.BF2\",0,1,1,\"茶 5\"\r\n"
				+ "BARCODE 20,60,\"128\",60,1,0,2,4,\"茶 5\"\r\nQRCODE 20,140,H,4,A,0,\"茶 5\"\r\nPRINT 1,1\r\n")
				.getBytes("GB18030"), StandInPrinter.received());
	}

	@Test
	public void printsImageLabel() throws Exception
	{
		StandInPrinter.attach(activity, true);
		activity.findViewById(R.id.print_image).performClick();
		// The 44 x 20 picture, padded to 48 x 24, has a dark box over dots 10 to 33 of rows 4 to 15.
		String head = "SIZE 40.0 mm,30.0 mm\r\nGAP 2.0,0.0\r\nCLS\r\nBITMAP 20,20,6,24,0,";
		String tail = "\r\nPRINT 1,1\r\n";
		// head.length() equals its byte count because it is ASCII, and 6 bytes a row times 24 rows
		// gives 144 bitmap bytes.
		byte[] expected = new byte[head.length() + 6 * 24 + tail.length()];
		System.arraycopy(head.getBytes("GB18030"), 0, expected, 0, head.length());
		for (int row = 4; row < 16; row++)
		{
			int start = head.length() + row * 6;
			// Byte 1 covers dots 8 to 15, so 0x3F sets dots 10 to 15, bytes 2 and 3 hold dots 16
			// to 31, and 0xC0 sets dots 32 and 33.
			expected[start + 1] = 0x3F;
			expected[start + 2] = (byte) 0xFF;
			expected[start + 3] = (byte) 0xFF;
			expected[start + 4] = (byte) 0xC0;
		}
		System.arraycopy(tail.getBytes("GB18030"), 0, expected, expected.length - tail.length(), tail.length());
		assertArrayEquals(expected, StandInPrinter.received());
	}

	@Test
	public void withNoDeviceSaysSo()
	{
		// No device is attached here, so print stops at the empty device list.
		activity.findViewById(R.id.print_label).performClick();
		assertEquals(activity.getString(R.string.no_printer), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void withoutPermissionAsksAndPrintsNothing()
	{
		StandInPrinter.attach(activity, false);
		activity.findViewById(R.id.print_label).performClick();
		// FLAG_NO_CREATE returns null unless a matching PendingIntent already exists, so a
		// non-null result shows the permission request was made.
		assertNotNull(PendingIntent.getBroadcast(activity, 0, new Intent(LablePrinterActivity.ACTION_USB_PERMISSION),
				PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE));
		assertEquals(0, StandInPrinter.received().length);
	}

	@Test
	public void deviceThatIsNoPrinterShowsError()
	{
		// The device has only an IN endpoint but has permission, so the UsbPrinter constructor
		// throws and its message becomes the toast.
		Shadows.shadowOf((UsbManager) activity.getSystemService(Context.USB_SERVICE))
				.addOrUpdateUsbDevice(StandInPrinter.device(0x81), true);
		activity.findViewById(R.id.print_image).performClick();
		assertEquals("no output endpoint.", ShadowToast.getTextOfLatestToast());
	}
}
