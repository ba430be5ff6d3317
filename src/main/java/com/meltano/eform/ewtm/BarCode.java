/*
 * Draws a PDF417 code for the text in code onto a Graphics. setSize fixes the area that paint
 * whitens and divides among rows, so it should run before paint. ZXing builds the module matrix
 * from the column, row and error-correction settings. Each module is then drawn as one pixel wide
 * and one row tall.
 */
package com.meltano.eform.ewtm;

import com.google.zxing.WriterException;
import com.google.zxing.pdf417.encoder.Compaction;
import com.google.zxing.pdf417.encoder.PDF417;

import java.awt.Color;
import java.awt.Graphics;
import java.nio.charset.Charset;

/**描述：
 * 　　PDF417二维条码，按CreatPDFImage计算的尺寸画到图像上(一个模块一个像素)；编码交给ZXing
 */
public class BarCode {
	public String code = "";//条码内容
	public int width = 0;
	public int height = 0;
	private int PDFErrorCorrection = 2;//纠错级别 0-8
	private int PDFColumns = 5;//数据列数
	private int PDFRows = 3;//最少行数
	private double topMarginCM = 0.5;
	private double leftMarginCM = 0.5;
	/**
	 * Multiplies the margin values straight into pixels in paint: 0.5 × 72 truncates to 36.
	 */
	private int resolution = 72;

	public void setPDFErrorCorrection(int level) {
		PDFErrorCorrection = level;
	}

	public int getPDFErrorCorrection() {
		return PDFErrorCorrection;
	}

	//起始符宽度(17个模块)，一个码字也是17个模块
	public int getSTART_CODE_SIZE() {
		return 17;
	}

	//终止符宽度(18个模块)
	public int getSTOP_SIZE() {
		return 18;
	}

	public int getPDFColumns() {
		return PDFColumns;
	}

	public int getPDFRows() {
		return PDFRows;
	}

	public double getTopMarginCM() {
		return topMarginCM;
	}

	public double getLeftMarginCM() {
		return leftMarginCM;
	}

	public int getResolution() {
		return resolution;
	}

	public void setSize(int w, int h) {
		width = w;
		height = h;
	}

	/**
	 * 白底，从左、上边距处起画条码，各行平分上边距以下的高度
	 */
	public void paint(Graphics g) {
		g.setColor(Color.white);
		g.fillRect(0, 0, width, height);
		byte[][] matrix;
		try {
			PDF417 pdf = new PDF417();
			pdf.setCompaction(Compaction.BYTE);
			pdf.setEncoding(Charset.defaultCharset());
			// Columns are pinned to PDFColumns as both maximum and minimum, while rows may grow
			// from PDFRows up to 90 to fit the data.
			pdf.setDimensions(PDFColumns, PDFColumns, 90, PDFRows);
			pdf.generateBarcodeLogic(code, PDFErrorCorrection);
			matrix = pdf.getBarcodeMatrix().getMatrix();
		} catch (WriterException e) {
			// Content that cannot fit these dimensions surfaces as an unchecked
			// IllegalArgumentException carrying ZXing's message.
			throw new IllegalArgumentException(e.getMessage(), e);
		}
		int left = (int) (leftMarginCM * resolution);
		int top = (int) (topMarginCM * resolution);
		// Example: height 200, top 36 and 10 rows give (200-36)/10 = 16 pixels per row; max(1, …)
		// keeps rows visible when the area is too short.
		int rowHeight = Math.max(1, (height - top) / matrix.length);
		g.setColor(Color.black);
		for (int y = 0; y < matrix.length; y++) {
			byte[] row = matrix[matrix.length - 1 - y];//ZXing自下而上存放各行
			for (int x = 0; x < row.length; x++) {
				if (row[x] == 1) {
					g.fillRect(left + x, top + y * rowHeight, 1, rowHeight);
				}
			}
		}
	}
}
