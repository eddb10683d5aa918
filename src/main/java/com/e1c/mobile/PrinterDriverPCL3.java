package com.e1c.mobile;

import android.graphics.Bitmap;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class PrinterDriverPCL3 implements PrintToolsImpl.PrinterDriver {

	private OutputStream outputStream = null;
	private InputStream inputStream = null;

	@Override
	public void start(int code, OutputStream outputStream, InputStream inputStream)
			throws PrinterException {
		PaperSizeEnum paperSize = PaperSizeEnum.AUTO;

		for (PaperSizeEnum p : PaperSizeEnum.values())
			if (p.getCode() == code)
				paperSize = p;

		this.outputStream = outputStream;

		if (this.outputStream == null)
			throw new PrinterException("Output Stream is null", 4);
		writeBytes("\33%-12345X");  // Enter PJL
		writeBytes("\33E");  // Reset
		writeBytes(String.format("\33&l%dA", getPaperCode(paperSize)));  // paper size
		writeBytes(String.format("\33&l%dE", 0));  // top margin
		writeBytes(String.format("\33&l%dL", 0));  // perforation skip
		writeBytes(String.format("\33*t%dR", 300));  // resolution 300dpi
		writeBytes(String.format("\33*r%dU", 3));  // colored selection 3bits per pixel, rgb
		writeBytes(String.format("\33*r0F"));  // raster presentation mode
		writeBytes(String.format("\33*r1A"));  // start raster graphics at cursor
		writeBytes(String.format("\33*b%dM", 2));  // TIFF
	}

	@Override
	public void finishPrinting() throws PrinterException {
		if (this.outputStream == null)
			throw new PrinterException("Output Stream is null", 4);
		writeBytes("\33*rC"); // end of graphics
		writeBytes("\33%-12345X"); // enter PJL
		writeBytes("\33E"); // reset
		try {
			outputStream.flush();
		} catch (IOException e) {
			e.printStackTrace();
			throw new PrinterException("Error during writing bytes", 4);
		}
	}

	private static native byte[][] coloredTIFFEncoding(int[] pixels, int height, int width);

	public static int getPaperCode(PaperSizeEnum paperSize) {
		if (paperSize == PaperSizeEnum.A4) {
			return 26;
		} else if (paperSize == PaperSizeEnum.AUTO) {
			return 26;
		} else if (paperSize == PaperSizeEnum.CUSTOM) {
			return 101;
		} else if (paperSize == PaperSizeEnum.LETTER) {
			return 2;
		} else if (paperSize == PaperSizeEnum.LEGAL) {
			return 3;
		} else if (paperSize == PaperSizeEnum.EXECUTIVE) {
			return 1;
		} else if (paperSize == PaperSizeEnum.A5) {
			return 25;
		} else if (paperSize == PaperSizeEnum.B5) {
			return 45;
		} else if (paperSize == PaperSizeEnum.ENV_10) {
			return 81;
		} else if (paperSize == PaperSizeEnum.ENV_DL) {
			return 90;
		} else if (paperSize == PaperSizeEnum.ENV_C6) {
			return 92;
		} else if (paperSize == PaperSizeEnum.JAPANESE_POSTCARD) {
			return 71;
		} else if (paperSize == PaperSizeEnum.A6) {
			return 73;
		} else if (paperSize == PaperSizeEnum.DBL_JAPANESE_POSTCARD_ROTATED) {
			return 72;
		}
		return 26;
	}

	private void writeBytes(String outStr) throws PrinterException {
		try {
			outputStream.write(outStr.getBytes());
		} catch (IOException e) {
			e.printStackTrace();
			throw new PrinterException("Error during writing bytes", 4);
		}
	}

	@Override
	public void printImage(Bitmap image) throws PrinterException
	{
		if (this.outputStream == null)
			throw new PrinterException("Output Stream is null", 4);

		int h = image.getHeight();
		int w = image.getWidth();

		int[] pixels = new int[w * h];
		image.getPixels(pixels, 0, w, 0, 0, w, h);
		final byte[][] planes = coloredTIFFEncoding(pixels, h, w);
		int currentIndex = 1;
		for (int i = 0; i < planes.length; i++) {
			if (currentIndex != 3)
				writeBytes(String.format("\33*b%dV", planes[i].length));
			else
				writeBytes(String.format("\33*b%dW", planes[i].length));
			currentIndex++;
			if (currentIndex > 3)
				currentIndex = 1;
			try {
				outputStream.write(planes[i]);
			} catch (IOException e) {
				e.printStackTrace();
				throw new PrinterException("Error during writing bytes", 4);
			}
		}
	}

	@Override
	public void newPage() throws PrinterException {
		if (this.outputStream == null)
			throw new PrinterException("Output Stream is null", 4);
		writeBytes("\u000c");
	}
}
