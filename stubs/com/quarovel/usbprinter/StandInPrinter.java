package com.quarovel.usbprinter;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.io.ByteArrayOutputStream;

/**
 * Stands in for a USB printer under Robolectric: a UsbDevice built like a printer (one interface
 * of class 7 with one bulk endpoint), and a shadow of UsbDeviceConnection whose bulkTransfer keeps
 * the bytes it is sent, so that what the printer received can be read back. Give it with
 * {@code @Config(shadows = StandInPrinter.class)}.
 */
@Implements(UsbDeviceConnection.class)
public class StandInPrinter extends ShadowUsbDeviceConnection {
	private final static ByteArrayOutputStream sReceived = new ByteArrayOutputStream();

	/** A printer whose one endpoint has the given address: 0x01 is OUT, 0x81 is IN. */
	public static UsbDevice device(int endpointAddress) {
		UsbEndpoint endpoint = new UsbEndpoint(endpointAddress, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
		UsbInterface iface = new UsbInterface(0, 0, "printer", UsbConstants.USB_CLASS_PRINTER, 1, 2);
		iface.setEndpoints(new Parcelable[] { endpoint });
		UsbConfiguration configuration = new UsbConfiguration(1, "printer", 0xC0, 50);
		configuration.setInterfaces(new Parcelable[] { iface });
		return new UsbDevice.Builder("/dev/bus/usb/001/002", 0x0483, 0x5720, 0, 0, 0, "Stand-in",
				"USB printer", "1.0", new UsbConfiguration[] { configuration }, "0001",
				false, false, false, false, false).build(new IUsbSerialReader.Default());
	}

	/** Lists a printer with an OUT endpoint with Robolectric's USB manager. */
	public static UsbDevice attach(Context context, boolean hasPermission) {
		UsbDevice device = device(0x01);
		shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, hasPermission);
		return device;
	}

	/** What the printer received since the last call. */
	public static byte[] received() {
		byte[] bytes = sReceived.toByteArray();
		sReceived.reset();
		return bytes;
	}

	@Resetter
	public static void reset() {
		sReceived.reset();
	}

	@Implementation
	protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
		sReceived.write(buffer, 0, length);
		return length;
	}
}
