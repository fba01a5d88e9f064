package com.quarovel.usbprintersample;

import android.widget.EditText;

import com.quarovel.usbprinter.StandInPrinter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Starts the sample app under Robolectric, the host here, with the stand-in printer attached: it
 * types the label given as -Dlabel, taps Print label, then Print image, and after each prints
 * what the printer received, each control byte as <XX>. No test: run it with -Dtest=LablePrinterRun.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StandInPrinter.class)
public class LablePrinterRun
{
	@Test
	public void run()
	{
		LablePrinterActivity activity = Robolectric.buildActivity(LablePrinterActivity.class).setup().get();
		StandInPrinter.attach(activity, true);
		((EditText) activity.findViewById(R.id.label_text)).setText(System.getProperty("label", ""));
		activity.findViewById(R.id.print_label).performClick();
		System.out.println("Print label, the printer received:\n" + readable(StandInPrinter.received()));
		activity.findViewById(R.id.print_image).performClick();
		System.out.println("Print image, the printer received:\n" + readable(StandInPrinter.received()));
	}

	private static String readable(byte[] bytes)
	{
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes)
		{
			sb.append(b >= 0x20 && b < 0x7F ? String.valueOf((char) b) : String.format("<%02X>", b & 0xFF));
			if (b == 0x0A)
			{
				sb.append('\n');
			}
		}
		return sb.toString();
	}
}
