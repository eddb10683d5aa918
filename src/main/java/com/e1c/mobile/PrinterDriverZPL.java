/*
 * Drives a ZPL printer over the given streams. Each image is downloaded to printer storage as a
 * graphic, and newPage prints all pending graphics stacked in one label and then removes them.
 * pendingImages holds the name and height of each graphic between those steps. start and
 * finishPrinting query the printer status, with a worker thread reading the reply while the caller
 * waits on a shared static lock. start must run first because it creates the pending list.
 */
package com.e1c.mobile;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.util.Pair;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class PrinterDriverZPL implements PrintToolsImpl.PrinterDriver {

	private OutputStream outputStream = null;
	private InputStream inputStream = null;
	private byte[] response = null;

	private ArrayList<Pair<String, Integer> > pendingImages;
	private static final char[] HEX_CHARS = "0123456789ABCDEF".toCharArray();

	private static Object lock = new Object();


	@Override
	public void start(int code, OutputStream outputStream, InputStream inputStream)
			throws PrinterException {

		this.outputStream = outputStream;
		this.inputStream = inputStream;

		if (this.outputStream == null)
			throw new PrinterException("Output Stream is null", 4);
		pendingImages = new ArrayList<>();
		// check init status.
		readStatus();
	}

	@Override
	public void finishPrinting() throws PrinterException {
		if (this.outputStream == null)
			throw new PrinterException("Output Stream is null", 4);

		// newPage prints the pending images, then defineImages is a no-op since the list is
		// already cleared.
		newPage();
		defineImages();
		readStatus();

		try {
			outputStream.flush();
		} catch (IOException e) {
			e.printStackTrace();
			throw new PrinterException("Error during writing bytes", 4);
		}
	}

	@Override
	@SuppressLint("DefaultLocale")
	public void printImage(Bitmap image) throws PrinterException {

		if (this.outputStream == null)
			throw new PrinterException("Output Stream is null", 4);

		int h = image.getHeight();
		int w = image.getWidth();

		int[] pixels = new int[w * h];
		image.getPixels(pixels, 0, w, 0, 0, w, h);
		final byte[] grf = encodeBitmapToGRF(pixels, h, w);
		int sizeInBytes = grf.length;
		// Bytes per image row; e.g. 5000 bytes over 100 rows give 50. The hex data sent with ~DG
		// is twice as long as the byte count.
		final int rowWidth = sizeInBytes / h;

		final String grfData = toHex(grf);
		// Numbering restarts at IMAGE1 on each page because defineImages clears the list.
		int currentIndex = pendingImages.size() + 1;
		String labelName = "IMAGE" + String.valueOf(currentIndex) + ".GRF";

		pendingImages.add(new Pair<>(labelName, h));

		writeBytes(String.format("~DG%s%s,%d,%d,%s\n",
				"R", labelName,
				sizeInBytes,
				rowWidth,
				grfData));
	}

	@Override
	public void newPage() throws PrinterException {
		int totalSize = 0;
		for (Pair<String, Integer> p : pendingImages)
			totalSize += p.second;

		// The label is as long as all pending images together; with none pending, this sends
		// length 0 and an empty label.
		setLabelLength(totalSize);

		int currentY = 0;

		writeBytes("^XA");
		// Each image is placed at x 0 and the running y, then recalled at scale 1,1, so an image
		// of 100 rows pushes the next one down to y 100.
		writeBytes(String.format("^PO%s", "I"));
		for (Pair<String, Integer> p : pendingImages) {
			writeBytes(String.format("^FO%d,%d", 0, currentY));
			writeBytes(String.format("^XG%s%s,%d,%d", "R", p.first, 1, 1));
			writeBytes("^FS");
			currentY += p.second;
		}

		writeBytes("^XZ");

		defineImages();
	}

	private static native byte[] encodeBitmapToGRF(int[] pixels, int height, int width);

	/**
	 * Runs on its own thread, stores the reply in the driver's response field, and notifies lock
	 * both on success and after any exception, so readStatus is not left waiting.
	 */
	public class ResponseReader extends Thread {

		private int expectedLength;
		private int timeoutTicks;

		public ResponseReader(int expectedLength, int timeout) {
			this.expectedLength = expectedLength;
			this.timeoutTicks = timeout;
		}

		public void run() {
			// Each byte is read one at a time until exactly expectedLength bytes have arrived; a
			// reply that stops short fails once the ticks run out, so read never blocks.
			byte arr[] = new byte[expectedLength];
			int pos = 0;
			try {
				int i = 0;
				// Polls every 10 ms, so 1000 ticks wait about ten seconds for the whole reply.
				while (inputStream.available() == 0 && i < timeoutTicks) {
					i++;
					Thread.sleep(10);
				}
				if (inputStream.available() != 0) {
					byte buff[];
					while (true) {
						for (; inputStream.available() == 0; i++) {
							if (i >= timeoutTicks) throw new IOException("Status reply cut short");
							Thread.sleep(10);
						}
						buff = new byte[1];
						inputStream.read(buff, 0, 1);
						arr[pos++] = buff[0];
						if (pos == expectedLength) {
							break;
						}
					}
					// Left null when nothing or only part arrived, which readStatus reports as a read error.
					response = arr.clone();
				}
				synchronized (lock) {
					lock.notify();
				}
			}
			catch (Exception e) {
				e.printStackTrace();
				synchronized (lock) {
					lock.notify();
				}
			}
		}
	}

	private void readStatus() throws PrinterException
	{
		writeBytes("~HS");
		// Cleared first, so a missing or partial reply shows up below as null rather than as the
		// previous reply.
		response = null;
		// Expects the whole 82-byte reply to the ~HS status request: three strings, each STX ... ETX CR LF.
		ResponseReader reader = new ResponseReader(82, 1000);
		synchronized (lock) {
			// started under the lock so the reader cannot notify before we wait
			reader.start();
			try {
				lock.wait();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			reader = null;
		}
		String strBuff = null;
		try {
			strBuff = new String(response,"UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			throw new PrinterException("Error during reading bytes", 4);
		}
		catch (NullPointerException e) {

			// A null response, meaning no full reply arrived, lands here and is reported as error
			// code 4.
			e.printStackTrace();
			throw new PrinterException("Error during reading bytes", 4);
		}
		// A digit 1 at index 5 or 45 of the reply is treated as out of paper and reported with
		// code 5.
		if (Character.getNumericValue( strBuff.charAt(5) ) == 1 || Character.getNumericValue( strBuff.charAt(45) ) == 1)
		{
			throw new PrinterException("Out of paper", 5);
		}
	}

	/**
	 * Sent as its own format ahead of the printed label: no media tracking, the label length in
	 * dots, the label home at the origin, and ^JUS to save these settings.
	 */
	private void setLabelLength(int height) throws PrinterException {
		writeBytes("^XA");
		writeBytes(String.format("^MN%s", "N"));
		writeBytes(String.format("^LL%d", height));
		writeBytes(String.format("^LH%d,%d", 0, 0));
		writeBytes(String.format("^JU%s", "S"));
		writeBytes("^XZ");
	}

	private void writeBytes(String outStr) throws PrinterException {
		try {
			outputStream.write(outStr.getBytes());
		} catch (IOException e) {
			e.printStackTrace();
			throw new PrinterException("Error during writing bytes", 4);
		}
	}

	private String toHex(byte[] input) {
		final char[] chars = new char[input.length * 2];
		for (int j = 0; j < input.length; j++) {
			// Masking keeps the byte unsigned, so -1 becomes FF and 0x3C becomes 3C.
			int value = input[j] & 0xFF;
			chars[j * 2] = HEX_CHARS[value >>> 4];
			chars[j * 2 + 1] = HEX_CHARS[value & 0x0F];
		}
		return new String(chars);
	}

	/**
	 * Sends an ^ID object delete for each pending graphic, using the same R-prefixed name that the
	 * download and recall commands built, then clears the list; does nothing when none are
	 * pending.
	 */
	private void defineImages() throws PrinterException {
		if (pendingImages.size() == 0)
			return;

		writeBytes("^XA");
		for (Pair<String, Integer> p : pendingImages) {
			writeBytes(String.format("^ID%s:%s", "R", "R" + p.first));
			writeBytes("^FS");
		}
		writeBytes("^XZ");

		pendingImages.clear();
	}
}
