/*
 * Renders a PDF417 barcode for the given text into a JPEG file. creatPDFImage configures a
 * BarCode, takes the width from its column and margin values and the height from getPDFHeight,
 * then paints onto an RGB image and writes it out. The margin helpers turn centimetres into
 * pixels, and mod gives a floor-style remainder.
 */
package com.meltano.eform.ewtm;

import javax.imageio.ImageIO;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**描述：
 * 　　将PDF417的条码的PS转成图像，保存为jpg格式
 */
public class CreatPDFImage{
	public static boolean creatPDFImage(String imageName, String savePath, String content, int errorCorrection) throws Exception {
		FileOutputStream output = null;
		try {
			File path = new File(savePath);
			if(path.exists()!=true){
				path.mkdirs();
			}

			// savePath and imageName are joined with no separator, so savePath must end with one;
			// any existing file is deleted first.
			String pdfPath = savePath+imageName;
			File pdf = new File(pdfPath);
			pdf.delete();
			output = new FileOutputStream(pdf);
			BarCode barcode = new BarCode();
			barcode.code = content;
			barcode.setPDFErrorCorrection(errorCorrection);
			int START_CODE_SIZE = barcode.getSTART_CODE_SIZE();
			int STOP_SIZE = barcode.getSTOP_SIZE();
			int cols = barcode.getPDFColumns();
			int rows = barcode.getPDFRows();
			double topcm = barcode.getTopMarginCM();
			double leftcm = barcode.getLeftMarginCM();
			int res = barcode.getResolution();
			int toppix = getToppix(topcm,res);
			int leftpix = getLeftpix(leftcm,res);
			int errorcorrectionlevel = barcode.getPDFErrorCorrection();
			// START_CODE_SIZE for each column plus three more, then one stop pattern and the left
			// margin.
			int pwidth = START_CODE_SIZE*(cols+3)+STOP_SIZE+leftpix;//重新计算宽度
			int pheight = getPDFHeight(content, cols, rows, errorcorrectionlevel, toppix)+toppix;
			barcode.width = pwidth;
			barcode.height = pheight;
			barcode.setSize(pwidth,pheight);//重置图像大小
			BufferedImage image = new BufferedImage(pwidth,pheight,BufferedImage.TYPE_INT_RGB);
			Graphics2D graphics = image.createGraphics();
			barcode.paint(graphics);
			ImageIO.write(image, "jpeg", output);
		} catch (Exception e) {
			// Every failure is rethrown with a prefixed message, so a normal return is always
			// true.
			throw new Exception("生成二维条码图像失败" + e.getMessage());
		} finally {
			try {
				if (output != null) {
					output.flush();
					output.close();
					output = null;
				}
				} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return true;
	}

	/**获得创建图象的高度
	 * @param code 要编号的条码数据
	 * @param cols PDF417码的列数
	 * @param rows PDF417码的行数
	 * @param errorCorrection PDF417码的纠错率(级别)
	 * @param topPix 图象顶边留出的空隙
	 * @return 图像的高度
	 */
	public static int getPDFHeight(String code, int cols, int rows, int errorCorrection, int topPix) {
		int t_rows = 0;
		int currentY = topPix;
		int y = 1;
		byte[] d = code.getBytes();
		// Counts codewords as 2, plus 5 per full 6 bytes, plus leftover bytes, plus 2^(level+1); 3
		// bytes at level 2 gives 2+0+3+8=13, which is 4 rows at 4 columns.
		int s1 = (int) Math.pow(2,(errorCorrection+1));
		int n1 = d.length/6;
		double m1 = mod(d.length, 6);
		int n2 = (int)(2+n1*5+m1+s1);
		// Columns outside 1..30 fall back to 1; more than 90 rows returns 0, leaving the image
		// only toppix high.
		if ((cols < 1) || (cols > 30)) { cols = 1; }
		int t1 = n2/cols;
		double t2 = mod(n2, cols);
		if (t2 != 0) { t1 = t1+1; }
		if (t1 < 3) { t1 = 3;  }
		if (t1 > 90) { return 0;  }
		if (t1 > rows) { t_rows = t1; } else { t_rows = rows; t1 = rows; }
		// Adds one pixel per row, then clamps to 24..66; topPix 14 with 4 rows gives 18, which is
		// raised to 24.
		for (int i = 0; i < t_rows; i++) { currentY += y; }
		if (currentY > 66) { currentY = 66; }
		if (currentY < 24) { currentY = 24; }
		return currentY;
	}

	public static int getToppix(double topmargincm ,double res){
		int toppix = 0;
		// Margins below 0.5 cm become 0.5 cm; at res 38, a 0.2 cm margin gives 19 pixels.
		if(topmargincm<0.5) topmargincm = 0.5;
		toppix = (int)(topmargincm*res);
		return toppix;
	}

	public static int getLeftpix(double leftmargincm,double res){
		int leftpix = 0;
		if(leftmargincm<0.5) leftmargincm = 0.5;
		leftpix = (int)(leftmargincm*res);
		return leftpix;
	}

	/**
	 * Returns a minus b times the floor of a/b, so the sign follows b: mod(13,4) is 1 and
	 * mod(-7,3) is 2.
	 */
	protected static double mod(double a, double b) {
		  double ch = a/b;
		  double cl = Math.round(ch);
		  if (cl> ch) { cl -= 1; }
		  return a-b*cl;
		}
}
