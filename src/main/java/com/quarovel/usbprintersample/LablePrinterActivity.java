/*
 * Sample activity whose two buttons each build a TSPL label as bytes and send it to the first
 * listed USB device through UsbPrinter. print finds the device and asks for permission if it is
 * missing. With permission it opens UsbPrinter, writes one label and closes the printer in a
 * finally block, and shows any IOException's message as a toast. textLabel renders the typed text
 * three ways. imageLabel packs a drawable with StringUtil.printBitmap, which reports the row width
 * and height through the static printWidth and printHeight fields, so those fields are read only
 * after that call.
 */
package com.quarovel.usbprintersample;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.quarovel.usbprinter.UsbPrinter;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

public class LablePrinterActivity extends Activity
{
	/**
	 * The permission request's PendingIntent carries this action, and the test looks that same
	 * PendingIntent up by it.
	 */
	static final String ACTION_USB_PERMISSION = "com.quarovel.usbprintersample.USB_PERMISSION";

	// Set by StringUtil.printBitmap: the bytes of one row and the height in eights of dots.
	public static int printWidth, printHeight;

	private EditText mLabelText;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_lable_printer);
		mLabelText = findViewById(R.id.label_text);

		findViewById(R.id.print_label).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				print(false);
			}
		});
		findViewById(R.id.print_image).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				print(true);
			}
		});
	}

	// Prints on the first USB device; without permission it only asks for it, and the next tap prints.
	private void print(boolean image)
	{
		UsbManager usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
		// getDeviceList returns a map, so with several devices attached which one comes first is
		// not fixed.
		Iterator<UsbDevice> devices = usbManager.getDeviceList().values().iterator();
		if (!devices.hasNext())
		{
			Toast.makeText(this, R.string.no_printer, Toast.LENGTH_SHORT).show();
			return;
		}

		UsbDevice device = devices.next();
		if (!usbManager.hasPermission(device))
		{
			// Nothing here waits for the user's answer, so after granting permission the user must
			// tap again to print.
			usbManager.requestPermission(device, PendingIntent.getBroadcast(this, 0,
					new Intent(ACTION_USB_PERMISSION), PendingIntent.FLAG_IMMUTABLE));
			return;
		}

		try
		{
			// The constructor throws an IOException when the device has no OUT endpoint, for
			// example "no output endpoint.", and that ends up in the toast below.
			UsbPrinter printer = new UsbPrinter(this, device);
			try
			{
				printer.write(image ? imageLabel() : textLabel());
			}
			finally
			{
				// Closing in finally releases the connection even when write throws, and an
				// exception from close itself still reaches the outer catch.
				printer.close();
			}
		}
		catch (IOException e)
		{
			Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
		}
	}

	// Both labels start with the label's size, the gap between labels and a cleared image buffer.
	private static String labelStart()
	{
		// The tests expect "SIZE 40.0 mm,30.0 mm", "GAP 2.0,0.0" and "CLS", each ended by CRLF.
		return StringUtil.setZone(40, 30) + StringUtil.setGap(2, 0) + StringUtil.setCLS();
	}

	private byte[] textLabel() throws IOException
	{
		String text = mLabelText.getText().toString();
		// The same text goes into the text line at 20,20, the Code 128 barcode 60 high at y 60,
		// and the QR code with cell size 4 at y 140.
		String label = labelStart()
				+ StringUtil.setText(20, 20, 1, 1, text)
				+ StringUtil.setBarCode(20, 60, "128", 60, text)
				+ StringUtil.setQrCode(20, 140, 4, text)
				+ StringUtil.setPrint(1, 1);
		// GB18030 covers Chinese input such as 茶, and getBytes with a charset name may throw
		// UnsupportedEncodingException, which is an IOException.
		return label.getBytes("GB18030");
	}

	private byte[] imageLabel() throws IOException
	{
		Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.label_picture);
		byte[] image = new StringUtil().printBitmap(bitmap);
		// The packed rows follow printBitmap's four-byte header; its height is in eights of dots.
		String head = labelStart() + "BITMAP 20,20," + printWidth + "," + printHeight * 8 + ",0,";
		// For the 44 x 20 test picture, printWidth is 6 and printHeight is 3, so the head reads
		// "6,24" and 144 packed bytes follow it.
		byte[] label = StringUtil.addBytes(head.getBytes("GB18030"), Arrays.copyOfRange(image, 4, image.length));
		// CRLF ends the binary data of BITMAP so that PRINT starts on a line of its own.
		return StringUtil.addBytes(label, ("\r\n" + StringUtil.setPrint(1, 1)).getBytes("GB18030"));
	}
}
