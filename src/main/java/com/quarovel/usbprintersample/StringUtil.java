/*
 * Builds command strings for a label printer and packs Android bitmaps into printer image data.
 * Each static setter returns one command line ending in CRLF and holds no state, so its results
 * can be joined in any sequence. setBitmap reads a binary file and appends its bytes as hex text
 * to a BITMAP header. printBitmap thresholds a Bitmap into 1-bit rows, eight pixels per byte, and
 * puts a 4-byte size header before them. It also writes the byte width and height into static
 * fields on LablePrinterActivity.
 */
package com.quarovel.usbprintersample;

import android.graphics.Bitmap;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class StringUtil
{
	/**
	 * Each mask isolates one 8-bit channel of an ARGB pixel. A pixel counts as white only when all
	 * three channels are strictly above WHITE_THRESHOLD, so a channel value of exactly 128 makes
	 * the pixel print as black.
	 */
	private static final int ARGB_MASK_RED = 0x00FF0000;
	private static final int ARGB_MASK_GREEN = 0x0000FF00;
	private static final int ARGB_MASK_BLUE = 0x000000FF;
	private static final int WHITE_THRESHOLD = 128;

	/**
	 * 标签纸尺寸
	 * @param m 标签纸宽度
	 * @param n 标签纸高度
	 */
	public static String setZone(double m,double n)
	{
		StringBuffer sb = new StringBuffer();

		sb.append("SIZE ");
		// Doubles are printed with Java's default formatting, so setZone(50, 30) gives "SIZE 50.0
		// mm,30.0 mm\r\n".
		sb.append(m+" mm"+","+n+" mm"+"\r\n");

		return sb.toString();
	}

	public static String setPrintArea()
	{
		StringBuffer sb = new StringBuffer();

		sb.append("SIZE ");
		// The size is fixed and carries no unit suffix, unlike setZone.
		sb.append("4.4,4.1\r\n");

		return sb.toString();
	}

	public static String setGap(double m,double n)
	{
		StringBuffer sb = new StringBuffer();
		// The values carry no "mm" suffix here, unlike setBline and setOffset; setGap(2, 0) gives
		// "GAP 2.0,0.0\r\n".
		sb.append("GAP "+m+","+n+"\r\n");

		return sb.toString();
	}

	public static String setBline(double m,double n)
	{
		StringBuffer sb = new StringBuffer();

		sb.append("BLINE "+m+" mm"+","+n+" mm"+"\r\n");

		return sb.toString();
	}

	//间距：
	public static String setOffset(double m)
	{
		StringBuffer sb = new StringBuffer();
		sb.append("OFFSET "+m+" mm"+"\r\n");

		return sb.toString();
	}

	//打印速度
	public static String setSpeed(int m)
	{
		StringBuffer sb = new StringBuffer();
		sb.append("SPEED "+m+"\r\n");

		return sb.toString();
	}

	//打印头浓度
	public static String setDensity(int m)
	{
		StringBuffer sb = new StringBuffer();
		sb.append("DENSITY "+m+"\r\n");

		return sb.toString();
	}

	//清除图像缓存：
	public static String setCLS()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("CLS"+"\r\n");

		return sb.toString();
	}

	//发送馈送纸张命令：
	public static String setFeed(int m)
	{
		StringBuffer sb = new StringBuffer();
		sb.append("FEED "+m+"\r\n");

		return sb.toString();
	}


	//搜索标签黑色记号命令
	public static String setFornFeed()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("FORMFEED "+"\r\n");

		return sb.toString();
	}

	//返回原点位置
	public static String setHome()
	{
		StringBuffer sb = new StringBuffer();
		// "Home" is sent in this mixed case, followed by a space before the CRLF.
		sb.append("Home "+"\r\n");

		return sb.toString();
	}

	//打印指令
	public static String setPrint(int m,int n)
	{
		StringBuffer sb = new StringBuffer();

		// m and n are written as given, so setPrint(1, 1) gives "PRINT 1,1\r\n".
		sb.append("PRINT "+m+","+n+"\r\n");

		return sb.toString();
	}


	//自检指令
	public static String setSelfTest()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("SELFTEST "+"\r\n");

		return sb.toString();
	}


	/**
	 * 画条
	 * @param x x坐标值.
	 * @param y y坐标值.
	 * @param width 条宽度.
	 * @param height 条高度.
	 */
	public static String setBar(int x,int y,int width,int height)
	{
		StringBuffer sb = new StringBuffer();
		sb.append("Bar "+x+","+y+","+width+","+height+"\r\n");
		return sb.toString();
	}

	/**
	 * BARCODE指令
	 * @param x x坐标值.
	 * @param y y坐标值.
	 * @param codeType  1D码代码类型
	 * @param height 条码高度
	 * @param barStr 条码内容
	 */
	public static String setBarCode(int x,int y,String codeType,int height,String barStr)
	{

		StringBuffer sb = new StringBuffer();
		// Only position, symbology, height and content vary. The four fields after the height are
		// fixed at 1, 0, 2 and 4, and barStr is placed inside quotes without changes.
		sb.append("BARCODE "+x+","+y+",\""+codeType+"\""+","+height
				+","+"1"+","+"0"+","+"2"+","+"4"+","+"\""+barStr+"\""+"\r\n");
		return sb.toString();
	}

	/**
	 * QR码指令
	 * @param x x坐标值.
	 * @param y y坐标值.
	 * @param widght Cell Width
	 * @param QRStr QR码内容
	 */
	public static String setQrCode(int x,int y,int widght,String QRStr)
	{

		StringBuffer sb = new StringBuffer();
		// The letters H and A and the 0 are fixed, so callers control only position, cell width
		// and content.
		sb.append("QRCODE " + x +","+ y +","+ "H" + ","+ widght+","+"A"+","+"0"+","+"\""+QRStr+"\""+"\r\n");
		return sb.toString();
	}

	/**
	 * TEXT指令
	 * @param x x坐标值.
	 * @param y y坐标值.
	 * @param enlargeWight  字体横向缩放
	 * @param enlargeHight  字体纵向缩放
	 * @param content 打印内容
	 */
	public static String setText(int x,int y,int enlargeWight,int enlargeHight,String content)
	{

		StringBuffer sb = new StringBuffer();
		// The font name and the 0 after it are fixed; only position, the two scale factors and the
		// quoted content vary.
		sb.append( "TEXT " + x + "," + y + "," +"\""+"TSS24.BF2"+"\"" + ","+"0"+","+enlargeWight + ","+enlargeHight+","+"\""+content+"\""+"\r\n");
		return sb.toString();
	}

	/**
	 * BITMAP指令，图片数据取自二进制文件，以Hex字符串形式附加
	 */
	public String setBitmap() throws IOException
	{

		StringBuffer sb = new StringBuffer();
		// Every header field is a constant, so only the appended pixel data changes between calls.
		sb.append("BITMAP 20,20,2,16,0,");

		String path = "/mnt/external_sd/GPRINTER.bin";
		byte[] bin = File2byte(path);
		// File2byte reports failure by returning null rather than by throwing, so that null is
		// turned into an exception here.
		if (bin == null)
		{
			throw new FileNotFoundException(path);
		}
		for(int k=0;k<bin.length;k++)
		{
			// %02X prints a byte as two uppercase hex digits and treats negative bytes as
			// unsigned, so (byte) 0xF0 becomes "F0" and the output is twice the file length.
			String str  = String.format("%02X", bin[k]);
			sb.append(str);


		}
		sb.append("\r\n");
		return sb.toString();
	}

	//获取二进制文件字节流
	public static byte[] File2byte(String filePath)
	{
		// buffer stays null when opening or reading fails, because both exceptions are only
		// printed here.
		byte[] buffer = null;
		try
		{
			File file = new File(filePath);
			FileInputStream fis = new FileInputStream(file);
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] b = new byte[1024];
			int n;
			// The file is read in chunks of up to 1024 bytes until read returns -1 at end of
			// stream.
			while ((n = fis.read(b)) != -1)
			{
				bos.write(b, 0, n);
			}
			fis.close();
			bos.close();
			buffer = bos.toByteArray();
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		return buffer;
	}




	public byte[] printBitmap(Bitmap image) throws IOException {
		/** 这里采用单色打印，这就需要把图片进行二值化处理.
		 * 二值化的过程就是区分出黑色和白色。这里设定一个阀限，大于这个阀限的认为是白色，
		 *  小于的则认为是黑色。**/
		int mprintWidth=0;
		int mprintHeight=0;

		int widthLeft=image.getWidth()%8;
		Log.e("widthLeft------->", widthLeft+"");
		int heightLeft=image.getHeight()%8;
		Log.e("heightLeft------->", heightLeft+"");
		// Width and height are rounded up to a multiple of 8. A width of 30 gives widthLeft 6, so
		// mprintWidth = 30 - 6 + 8 = 32.
		if (widthLeft!=0) {
			mprintWidth=	image.getWidth()-widthLeft+8;
		}else{
			mprintWidth=	image.getWidth();
		}
		if (heightLeft!=0) {
			mprintHeight=	image.getHeight()-heightLeft+8;
		}else{
			mprintHeight=	image.getHeight();
		}
		int widthOctet = 0; // 每一行长度的字节

		int width = 0; // 当前行已处理的字节数

		int ss = 0; // 打印数组的索引。
		int column = 0;
		byte[] comm = new byte[4]; // 打印机指令。
		Log.e("33333333", "333333333");
		// 打印图片的指令
		Log.e("44444444", "44444444444");
		// The two size bytes are the width in bytes and the height divided by 8, and the (byte)
		// cast wraps values above 255. comm[2] and comm[3] stay zero.
		comm[0] = (byte) (mprintWidth / 8);
		comm[1] = (byte) (mprintHeight / 8);
		LablePrinterActivity.printWidth=mprintWidth / 8;
		LablePrinterActivity.printHeight=mprintHeight / 8;
		// Rows are filled only up to the image height. With a height of 20 rounded to 24, the last
		// four rows of bytes stay zero.
		byte[] Imagelogo = new byte[(mprintWidth / 8) * mprintHeight]; // 打印字节数组。
		Log.e("5555555", "555555555");
		// widthOctet counts only the full 8-pixel groups in a row; the remaining widthLeft pixels
		// are packed after the loop.
		widthOctet = image.getWidth() / 8; // 每一行打印字节数组。
		Log.e("6666666", "666666666");
		for (int row = 0; row < image.getHeight(); row++) {
			Log.e("7777777777", "77777777");
			width = 0;
			column = 0;
			int temp;
			while (width < widthOctet) {
				Log.e("88888888", "88888888");
				temp = 0;
				// Bits are packed with the leftmost pixel first, so it ends up in the high bit,
				// and a dark pixel sets its bit to 1.
				for (int i = 0; i < 8; i++) {// 将连续的8个像素合成一个字节。
					Log.e("999999", "99999999");
					int pix = image.getPixel(i + column, row);
					// 取出红色色值，绿色色值，蓝色色值，将其作为灰度值处理。
					// 阀限越小打印颜色就越浅。
					if ((((pix & ARGB_MASK_RED) >> 16) > WHITE_THRESHOLD) && (((pix & ARGB_MASK_GREEN) >> 8) > WHITE_THRESHOLD)
							&& ((pix & ARGB_MASK_BLUE) > WHITE_THRESHOLD)) {
						// 比如上面代码中的pix色值是白色，所以RGB的色值都应该是255，
						// 大于阀限，使左移一位，这就是8个像素怎么合成一个字节数组。
						Log.e("aaaaaaaaa", "aaaaaa");
						temp = temp << 1;
					} else {
						// 比如上面代码中的pix色值是黑色，所以RGB的色值都应该是零，
						// 小于阀限，应使左移一位再加一。
						Log.e("bbbbbbbb", "bbbbbbbbbb");
						temp = (temp << 1) + 1;
					}
				}
				Log.e("ccccccccc", "cccccccccc");
				// ss is advanced across rows. Each row contributes widthOctet bytes plus one
				// partial byte when widthLeft is nonzero, so a 30-pixel row gives 3 + 1 = 4 bytes,
				// which equals 32 / 8.
				Imagelogo[ss] = (byte) temp;
				ss++;
				width++;
				column += 8;
			}
			Log.e("ddddd", "dddddd");
			if (widthLeft!=0) {
				temp = 0;
				Log.e("eeeeeeeeeee", "eeeeeeeee");
				for (int i = 0; i < widthLeft; i++) {
					Log.e("fffffffff", "fffffffffff");
					int pix = image.getPixel(i + column, row);
					Log.e("gggggg", "ggggggggg");

					if ((((pix & ARGB_MASK_RED) >> 16) > WHITE_THRESHOLD) && (((pix & ARGB_MASK_GREEN) >> 8) > WHITE_THRESHOLD)
							&& ((pix & ARGB_MASK_BLUE) > WHITE_THRESHOLD)) {
						Log.e("hhhhhhh", "hhhhhhhh");
						temp = temp << 1;
					} else {
						temp = (temp << 1) + 1;
					}
				}
				// This shift moves the partial bits to the high end and fills the unused low bits
				// with 0, which means white. With widthLeft 6, six bits are packed and then
				// shifted left by 2.
				temp = temp << (8 - widthLeft);
				Imagelogo[ss] = (byte) temp;
				ss++;
			}

		}

		// The returned array is the 4-byte header followed by every packed row.
		return addBytes(comm, Imagelogo);
	}

	/**
	 * Pixels are read in column-major order and written back in row-major order. In a square image
	 * this swaps x and y, so source pixel (1,0) lands at (0,1).
	 */
	private Bitmap imageYtoX(Bitmap bmp){

		int piexold[]=new int[bmp.getWidth()*bmp.getHeight()];
		int piexnew[]=new int[bmp.getWidth()*bmp.getHeight()];
		int ss=0;
		for (int x = 0; x < bmp.getWidth(); x++) {
			for (int y = 0; y < bmp.getHeight(); y++) {
				piexold[ss]=bmp.getPixel(x, y);
				ss++;
			}
		}
		ss=0;
		for (int y = 0; y < bmp.getHeight(); y++) {
			for (int x = 0; x < bmp.getWidth(); x++) {
				piexnew[ y*bmp.getWidth()+x]=piexold[ss];
				ss++;
			}
		}
		Bitmap bitmap=Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), Bitmap.Config.ARGB_8888);
		bitmap.setPixels(piexnew, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());
		return bitmap;

	}

	/**
	 * The result is a new array with data1's bytes followed by data2's bytes, and neither input is
	 * changed.
	 */
	public static byte[] addBytes(byte[] data1, byte[] data2) {
		byte[] data3 = new byte[data1.length + data2.length];
		System.arraycopy(data1, 0, data3, 0, data1.length);
		System.arraycopy(data2, 0, data3, data1.length, data2.length);
		return data3;
	}

}
