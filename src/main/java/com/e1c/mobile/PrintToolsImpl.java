/*
 * Static entry points run one print job. connectToPrinter picks a driver by printer language and
 * opens the transport, and startPrinting passes the transport's streams and the stored paper code
 * to the driver. sendImageToPrinter and newPage feed content, and endPrinting finishes the job and
 * disconnects. The driver and paper code are static, so only one connection is tracked, and
 * connectToPrinter must run before the other driver calls. Each int method returns 0 on success,
 * or else the error code of the PrinterException.
 */
package com.e1c.mobile;

import android.graphics.Bitmap;
import android.support.annotation.Keep;

import java.io.InputStream;
import java.io.OutputStream;

class PrintToolsImpl {

	public interface PrinterDriver {
		void start(int paperCode, OutputStream outputStream, InputStream inputStream) throws PrinterException;
		void newPage() throws PrinterException;
		void finishPrinting() throws PrinterException;
		void printImage(Bitmap image) throws PrinterException;
	};

	private static PrinterDriver driver;
	private static int paperSizeCode;

	@Keep
	public static int sendImageToPrinter(Bitmap image) {
		try {
			driver.printImage(image);
		} catch (PrinterException e) {
			return e.getErrorCode();
		}
		return 0;
	}

	@Keep
	public static int newPage() {
		try {
			driver.newPage();
		} catch (PrinterException e) {
			return e.getErrorCode();
		}
		return 0;
	}

	@Keep
	public static int startPrinting() {
		try {
			driver.start(paperSizeCode, Transport.getOutputStream(), Transport.getInputStream());
		} catch (PrinterException e) {
			return e.getErrorCode();
		}
		return 0;
	}

	@Keep
	public static int endPrinting() {
		try {
			driver.finishPrinting();
			// Reached only when finishPrinting succeeds; after a failure the connection stays open
			// until disconnectLastConnection runs.
			Transport.disconnect();
		} catch (PrinterException e) {
			return e.getErrorCode();
		}
		return 0;
	}

	@Keep
	public static boolean connectToPrinter(String deviceInfo, String deviceMACAddressTCPIP,
										   int PortType, int Timeout, int PaperSize, int PrinterLanguage) {
		paperSizeCode = PaperSize;
		switch (PrinterLanguage) {
			case 0:
				driver = new PrinterDriverPCL3();
				break;
			case 1:
				driver = new PrinterDriverZPL();
				break;
			default :
				return false;
		}

		return Transport.connect(deviceInfo, deviceMACAddressTCPIP, PortType, Timeout);
	}

	@Keep
	public static int disconnectLastConnection() {
		try {
			Transport.disconnect();
		} catch (PrinterException e) {
			return e.getErrorCode();
		}
		return 0;
	}

	@Keep
	public static int startSearchingPrinters(long timeout) {
		try {
			Transport.startSearching(timeout);
        } catch (PrinterException e) {
        	return e.getErrorCode();
        }
        return 0;
    }
}
