/*
 * Drives a USB receipt printer by sending it ESC/POS command bytes over the first OUT endpoint the
 * constructor finds on the device. Most methods build a textual command such as "ESC a 1", turn it
 * into bytes through EscposUtil, and send the result only when that conversion returns non-null.
 * The bitmap and barcode methods build raw byte arrays by hand. Every byte goes through write,
 * which sends it over the one connection opened in the constructor. Callers construct the object,
 * call the print and format methods in the order the paper should show them, then call close once.
 */
package com.quarovel.usbprinter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.io.IOException;

@SuppressLint("DefaultLocale")
public class UsbPrinter {
	private final static String TAG = "UsbPrinter";
	private final UsbDevice mDevice;
	private final UsbDeviceConnection mConnection;
	private final UsbInterface mInterface;
	private final UsbEndpoint mEndpoint;
	
	/**
	 * Timeout for each bulk transfer, in milliseconds.
	 */
	private final static int TRANSFER_TIMEOUT = 200;
    private static final int ARGB_MASK_RED = 0x00FF0000;
    private static final int ARGB_MASK_GREEN = 0x0000FF00;
    private static final int ARGB_MASK_BLUE = 0x000000FF;
    /**
     * A pixel counts as white in printBitmap only when each of its red, green and blue channels is
     * above this value. So 128 on any channel makes it dark.
     */
    private final static int WHITE_THRESHOLD = 128;
	
    public UsbPrinter(Context context, UsbDevice device) throws IOException {
    	UsbEndpoint outEndpoint = null;
    	UsbInterface iface = null;
		
        int cnt;
        int epcount;
        // Walks the interfaces in order and stops at the first one that has an OUT endpoint, so
        // iface ends up as the interface that owns outEndpoint.
        for (cnt = 0; cnt < device.getInterfaceCount(); cnt++) {
        	iface = device.getInterface(cnt);
    		
    		if (iface == null) {
    			throw new IOException("failed to get interface " + cnt);
    		}
    		
    		epcount = iface.getEndpointCount();
    		int epcnt;
    		for (epcnt = 0; epcnt < epcount; epcnt++) {
    			UsbEndpoint ep = iface.getEndpoint(epcnt);
    			if (ep.getDirection() == UsbConstants.USB_DIR_OUT) {
    				outEndpoint = ep;
    				break;
    			}
    		}
    		
    		if (outEndpoint != null) {
    			break;
    		}
        }
        
        if (outEndpoint == null) {
        	throw new IOException("no output endpoint.");
        }
        
        mDevice = device;
        // iface holds the last interface examined, which is the one the endpoint came from,
        // because the loop breaks as soon as outEndpoint is set.
        mInterface = iface;
        mEndpoint = outEndpoint;
        
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        mConnection = usbManager.openDevice(device);
        if (mConnection == null) {
        	throw new IOException("failed to open usb device.");
        }
        
        // Passing true forces the claim even if a kernel driver holds the interface, so bulk
        // transfers can go to the endpoint.
        mConnection.claimInterface(mInterface, true);
	}
    
    public void write(byte[] data) throws IOException {
    	// bulkTransfer returns the number of bytes sent, or a negative value on failure. A short
    	// write, an error or a timeout after 200 ms all raise IOException.
    	if (mConnection.bulkTransfer(mEndpoint, data, data.length, TRANSFER_TIMEOUT) != data.length) {
    		throw new IOException("failed to write usb endpoint.");
    	}
    }
    
    /**
     * Releases the interface before closing the connection. After this call, write and every print
     * method use a closed connection.
     */
    public void close() {
    	mConnection.releaseInterface(mInterface);
    	mConnection.close();
    }
	
    public void resetInit() throws IOException{
        String command = "";
        // ESC @ resets the printer to its power-on settings, clearing any alignment, font or style
        // set earlier.
        command = "ESC @";
        byte[] bytes = EscposUtil.convertEscposToBinary(command);
        if (bytes != null)
        {
        	write(bytes);
        }
    }
    
    public void changeLine() throws IOException{
        byte[] bytes = new byte[1];
        // A single LF byte (0x0A) prints the buffered line and moves to the next one.
        bytes[0] = 0x0A;
        if (bytes != null)
        {
        	write(bytes);
        }
    }
    
	public static enum ALIGNMENT {
		LEFT, CENTER, RIGHT
	}
	
    public void selectAlignment(ALIGNMENT alignment) throws IOException {
    	// Maps each enum value to the ESC a argument: 0 left, 1 center, 2 right.
    	int iAlignment = 0;
    	switch (alignment) {
    	case LEFT:
    		iAlignment = 0;
    		break;
    	case CENTER:
    		iAlignment = 1;
    		break;
    	case RIGHT:
    		iAlignment = 2;
    		break;
    	default:
    		iAlignment = 0;
    	}
    	
    	String command = String.format("ESC a %d", iAlignment);
    	byte[] bytes = EscposUtil.convertEscposToBinary(command);
    	if (bytes != null) {
    		write(bytes);
    	}
    }
    
	public static enum FONT {
		FONT_A, FONT_B
	}
	
    public void selectFONT(FONT font) throws IOException {
    	String command = "";
    	switch (font) {
    	case FONT_A:
    		command = "ESC M 0";
    		break;
    	case FONT_B:
    		command = "ESC M 1";
    		break;
    	default:
    	}
    	
    	byte[] bytes = EscposUtil.convertEscposToBinary(command);
    	if (bytes != null) {
    		write(bytes);
    	}
    }
    
    public void selectBold(boolean isBold) throws IOException {
    	String command = "";
    	if (isBold) {
    		command = "ESC E 1";
    	} else {
    		command = "ESC E 0";
    	}
    	
    	byte[] bytes = EscposUtil.convertEscposToBinary(command);
    	if (bytes != null) {
    		write(bytes);
    	}
    }
    
    public void selectUnderlined(boolean underlined) throws IOException {
    	String command = "";
    	if (underlined) {
    		command = "ESC - 49";
    	} else {
    		command = "ESC - 48";
    	}
    	
    	byte[] bytes = EscposUtil.convertEscposToBinary(command);
    	if (bytes != null) {
    		write(bytes);
    	}
    }
    
    public void doubleFontSize(boolean doubleWidth, boolean doubleHeight) throws IOException {
    	// GS ! takes 1 for double height and 16 for double width, so asking for both sends "GS !
    	// 17".
    	int options = 0;
    	String command = "";
    	
    	if (doubleHeight) {
    		options |= 1;
    	}
    	
    	if (doubleWidth) {
    		options |= 16;
    	}
    	
    	command = String.format("GS ! %d", options);
    	byte[] bytes = EscposUtil.convertEscposToBinary(command);
    	if (bytes != null) {
    		write(bytes);
    	}
    }
    
    public void printString(String content) throws IOException {
    	String command = "";
    	command = String.format("%s \n", content);
    	// Text is encoded as GB18030 and sent with a trailing space and newline, so each call
    	// prints its own line.
    	byte[] bytes = command.getBytes("GB18030");
    	if (bytes != null) {
    		write(bytes);
    	}
    }
    
    public void printString(String text, FONT font, Boolean bold, Boolean underlined, Boolean doubleHeight, Boolean doubleWidth) throws IOException {
    	int options = 0;
    	String command = "";
    	
    	// ESC ! takes 1 for font B, 8 for bold, 16 for double height, 32 for double width and
    	// 128 for underline.
    	if (font == FONT.FONT_B) {
    		options |= 1;
    	}
    	
    	// The Boolean parameters are unboxed here and below, so passing null for any of them
    	// throws NullPointerException before anything is sent.
    	if (bold) {
    		options |= 8;
    	}
    	
    	if (doubleHeight) {
    		options |= 16;
    	}
    	
    	if (doubleWidth) {
    		options |= 32;
    	}
    	
    	if (underlined) {
    		options |= 128;
    	}
    	
    	// Example: FONT_B with bold and nothing else gives 1 | 8 = 9, sent as "ESC ! 9". These
    	// modes stay in effect for later text until changed.
    	command = String.format("ESC ! %d", options);
    	byte[] bytes = EscposUtil.convertEscposToBinary(command);
    	if (bytes != null) {
    		write(bytes);
    	}
    	
    	// The text is wrapped in single quotes for the converter and followed by LF.
    	command = String.format("'%s' LF", text);
    	bytes = EscposUtil.convertEscposToBinary(command);
    	if (bytes != null) {
    		write(bytes);
    	}
    }
    
    public void cutPaper() throws IOException {
    	// GS V with m = 65 and n = 20.
    	String command = "GS V 65 20";
    	byte[] bytes = EscposUtil.convertEscposToBinary(command);
    	if (bytes != null) {
    		write(bytes);
    	}
    }
    
    public void walkPaper(int n) throws IOException {
    	// ESC d n prints the buffer and feeds n lines.
    	String command = "ESC d " + n;
    	byte[] bytes = EscposUtil.convertEscposToBinary(command);
    	if (bytes != null) {
    		write(bytes);
    	}
    }
    
    public void setLineSpace(int n) throws IOException {
    	// For n = 0 it sends ESC 50 (ESC 2) and keeps the default spacing; the ESC 51 branch never
    	// runs.
    	String command = "ESC 50";
    	
    	if (n != 0) {
    		// Any other n sets the spacing to n * 20 + 0x37 with ESC 51. Example: n = 1 gives 75
    		// and n = 2 gives 95.
    		n = n * 20 + 0x37;
    		command = String.format("ESC 51 %d", n);
    	}
    	
    	byte[] bytes = EscposUtil.convertEscposToBinary(command);
    	if (bytes != null) {
    		write(bytes);
    	}
    }
    
    public void printBarcode(String code, int width, int height) throws IOException {
    	// Sets barcode height (GS 104) and module width (GS 119) before the barcode itself.
    	String command = String.format("GS 104 %d", height);
    	byte[] bytes = EscposUtil.convertEscposToBinary(command);
    	if (bytes != null) {
    		write(bytes);
    	}
    	
    	command = String.format("GS 119 %d", width);
    	bytes = EscposUtil.convertEscposToBinary(command);
    	if (bytes != null) {
    		write(bytes);
    	}

    	// Uses the platform default charset to turn the barcode text into bytes.
    	byte[] data = code.getBytes();
    	
    	// GS k m=0x49
    	byte[] barcodeCommand = new byte[4 + 2 + data.length + 1];
    	// Layout: LF, then GS k with m = 0x49, the data length byte, the 0x7B 0x42 prefix that
    	// selects code set B, and the code bytes from index 7 to the end of the array.
    	barcodeCommand[0] = 0x0A;
    	barcodeCommand[1] = 0x1D;
    	barcodeCommand[2] = 0x6B;
    	barcodeCommand[3] = 0x49;
    	// The length byte counts the two-byte set prefix plus the data. Example: "1234567890"
    	// gives 12.
    	barcodeCommand[4] = (byte) (2 + data.length);
    	barcodeCommand[5] = 0x7B;
    	barcodeCommand[6] = 0x42;
    	System.arraycopy(data, 0, barcodeCommand, 7, data.length);
    	
    	write(barcodeCommand);
    }
    
    public void printBitmapByBin(byte[] bmp) throws IOException {

        // GS v 0 header. Bytes 4 to 7 are filled below with the bytes per row and the row count,
        // low byte first.
        byte[] escBmp = { 0x1D, 0x76, 0x30, 0x30, 0x00, 0x00, 0x00, 0x00 };

        // Reads little-endian fields from the BMP header: image data size at offset 34, height at
        // 22 and pixel data start at 10. Row bytes are the size divided by the height, so 800
        // bytes over 100 rows gives 8 bytes per row.
        int len = (bmp[34] & 0xFF) | (bmp[35] & 0xFF) << 8 | (bmp[36] & 0xFF) << 16 | (bmp[37] & 0xFF) << 24;
        int height = (bmp[22] & 0xFF) | (bmp[23] & 0xFF) << 8 | (bmp[24] & 0xFF) << 16 | (bmp[25] & 0xFF) << 24;
        int rowbytes = len / height;// 实际参与打印的字节数

        escBmp[4] = (byte) (rowbytes & 0xFF);
        escBmp[5] = (byte) ((rowbytes & 0xFF00) >> 8);
        escBmp[6] = (byte) (height & 0xFF);
        escBmp[7] = (byte) ((height & 0xFF00) >> 8);

        byte[] data = new byte[len];
        byte[] prtdata = new byte[len];

        int offset = (bmp[10] & 0xFF) | (bmp[11] & 0xFF) << 8 | (bmp[12] & 0xFF) << 16 | (bmp[13] & 0xFF) << 24;
        System.arraycopy(bmp, offset, data, 0, len);

        int i = 0, k = 0;
        // BMP stores rows bottom to top, so pass k copies row k from the end of data into row k of
        // prtdata. Each byte is inverted with ^ 0xFF on the way. With two rows of 4 bytes, pass 0
        // reads data[4..7] and pass 1 reads data[0..3].
        while (i < data.length) {
            for (int j = 0; j < rowbytes; j++) {
                prtdata[i + j] = (byte) (data[len - rowbytes * k - rowbytes + j] ^ 0xFF);
            }
            i += rowbytes;
            k++;
        }
        write(escBmp);
        write(prtdata);
    }
    
    public void printBitmapByLine(Bitmap bmp) throws IOException {
        // ESC 3 0 sets line spacing to zero so the 24-dot bands print with no gaps. The same array
        // is then cleared and reused as the 3-byte column buffer.
        byte[] escInit = { 0x1b, 0x33, 0x00 };
        byte[] data = escInit;
        write(data);
        
        data[0] = 0;
        data[1] = 0;
        data[2] = 0;

        byte[] escBmp = { 0x1b, 0x2a, 0, 0, 0 };
        // ESC * mode 33 prints bands 24 dots high, and the next two bytes give the width in dots,
        // low byte first. Example: width 300 gives 44 and 1.
        escBmp[2] = 33;
        escBmp[3] = (byte) (bmp.getWidth() % 256);
        escBmp[4] = (byte) (bmp.getWidth() / 256);
        // Band count is the height divided by 24, rounded up, so a 48-row image sends two bands.
        for (int i = 0; i < (bmp.getHeight() + 23) / 24; i++) {
            write(escBmp);
            for (int j = 0; j < bmp.getWidth(); j++) {
                for (int k = 0; k < 24; k++) {
                    if (i * 24 + k < bmp.getHeight()) // if within the BMP
                                                        // size
                    {
                        // Each of the 24 rows in a column sets one bit: byte k / 8, with mask 128
                        // >> (k % 8), so row 0 is the top bit of byte 0. Only the exact value
                        // 0xFFFFFFFF, opaque white, stays blank. Each bit is added once per
                        // column, so += acts like OR.
                        int pixelColor = bmp.getPixel(j, i * 24 + k);
                        if (pixelColor != 0xFFFFFFFF) // if the pixel is not white
                            data[k / 8] += 128 >> (k % 8);
                    }
                }
                write(data);
                data[0] = 0;
                data[1] = 0;
                data[2] = 0;
            }
            
            // CR LF ends each band; with the zero spacing set above, the next band prints directly
            // beneath it.
            byte[] crlf = new byte[2];
            crlf[0] = 0x0D;
            crlf[1] = 0x0A;
            write(crlf);
        }
    }

    private Bitmap imageYtoX(Bitmap bmp) {
    	int[] piexold = new int[bmp.getWidth() * bmp.getHeight()];
        int[] piexnew = new int[bmp.getWidth() * bmp.getHeight()];
        int x, y, ss = 0;
        // Pixels are read column by column and written back row by row into a bitmap of the same
        // width and height. For a square image this swaps x and y.
        for (x = 0; x < bmp.getWidth(); x++) {
            for (y = 0; y < bmp.getHeight(); y++) {
                piexold[ss] = bmp.getPixel(x, y);
                ss++;
            }
        }
        ss = 0;
        for (y = 0; y < bmp.getHeight(); y++) {
            for (x = 0; x < bmp.getWidth(); x++) {
                piexnew[y * bmp.getWidth() + x] = piexold[ss];
                ss++;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), Bitmap.Config.ARGB_8888);
        bitmap.setPixels(piexnew, 0 /* offset */, bmp.getWidth() /* stride */, 0, 0, bmp.getWidth(), bmp.getHeight());
        return bitmap;
    }
    
    public void printBitmap(Bitmap image) throws IOException {
		image = imageYtoX(image);
		
        // Width and height are rounded up to multiples of 8. Example: 100 x 50 becomes 104 x 56,
        // so comm carries 13 and 7 as its x and y values.
        int widthLeft = image.getWidth() % 8;
        int heightLeft = image.getHeight() % 8;
        int printWidth = 0;
        int printHeight = 0;

        if (widthLeft != 0) {
            printWidth = image.getWidth() - widthLeft + 8;
        } else {
            printWidth = image.getWidth();
        }
        if (heightLeft != 0) {
            printHeight = image.getHeight() - heightLeft + 8;
        } else {
            printHeight = image.getHeight();
        }

        int widthOctet = 0;
        int ss = 0;
        int width = 0;
        int column = 0;


        byte[] comm = new byte[4];
        comm[0] = 0x1d;
        comm[1] = 0x2a;
        comm[2] = (byte) (printWidth / 8);
        comm[3] = (byte) (printHeight / 8);
        // Holds one row of printWidth / 8 bytes for each of printHeight rows. The loop below fills
        // only the image's own rows and leaves the padding rows at zero.
        byte imageLogo[] = new byte[(printWidth / 8) * printHeight];
        
        widthOctet = image.getWidth() / 8;
        for (int row = 0; row < image.getHeight(); row++)
        {
            width = 0;
            column = 0;
            int temp = 0;
            // Packs eight pixels into each byte, leftmost pixel in the top bit, with 1 for a dark
            // pixel.
            while (width < widthOctet) {
                temp = 0;
                for (int i = 0; i < 8; i++) {
                    int pix = image.getPixel(i + column, row);
                    if (((pix & ARGB_MASK_RED) >> 16) > WHITE_THRESHOLD &&
                        ((pix & ARGB_MASK_GREEN) >> 8) > WHITE_THRESHOLD &&
                        (pix & ARGB_MASK_BLUE) > WHITE_THRESHOLD) {
                        temp = temp << 1;
                    } else {
                        temp = (temp << 1) + 1;
                    }

                }
                imageLogo[ss] = (byte) temp;
                ss++;
                width++;
                column += 8;
            }

            // The last widthLeft pixels are packed and then shifted up so they fill the high bits.
            // Example: 4 leftover pixels are shifted left by 4, which leaves the low 4 bits blank.
            if (widthLeft != 0) {
                temp = 0;
                for (int i = 0; i < widthLeft; i++) {
                    int pix = image.getPixel(i + column, row);
                    if (((pix & ARGB_MASK_RED) >> 16) > WHITE_THRESHOLD &&
                        ((pix & ARGB_MASK_GREEN) >> 8) > WHITE_THRESHOLD &&
                        (pix & ARGB_MASK_BLUE) > WHITE_THRESHOLD) {
                        temp = temp << 1;
                    } else {
                        temp = (temp << 1) + 1;
                    }
                }
                temp = temp << (8 - widthLeft);
                imageLogo[ss] = (byte) temp;
                ss++;
            }
        }

        
        // GS * loads the image into the printer's memory, then GS / 0 prints it in normal mode.
        write(comm);
        write(imageLogo);

        byte[] prtcomm = new byte[3];
        prtcomm[0] = 0x1d;
        prtcomm[1] = 0x2f;
        prtcomm[2] = 0x30;
        write(prtcomm);
    }
    
    public void printBmp(String text, byte[] data) throws IOException {
    	String command = "";
    	// The empty command goes through the converter first. Its bytes, if any, are sent before
    	// the text.
    	byte[] bytes = EscposUtil.convertEscposToBinary(command);
    	if (bytes != null) {
    		write(bytes);
    	}
    	
    	command = String.format("'%s' LF", text);
    	bytes = EscposUtil.convertEscposToBinary(command);
    	if (bytes != null) {
    		write(bytes);
    		// The raw data bytes are sent only when the text line converted to non-null.
    		write(data);
    	}


    }
}
