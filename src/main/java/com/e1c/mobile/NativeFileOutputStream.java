/*
 * An OutputStream whose writes and close go to native functions keyed by nativePtr. close sends
 * NativeClose only while the pointer is non-zero, then detaches it. detachNative can also be
 * called on its own to zero the pointer, after which close makes no native call.
 */
package com.e1c.mobile;

import android.support.annotation.Keep;

import java.io.IOException;
import java.io.OutputStream;

public class NativeFileOutputStream
	extends OutputStream
{

    static public native void NativeClose(long nativePtr);
    static public native void NativeWriteByte(long nativePtr, int oneByte);
    static public native void NativeWrite(long nativePtr, byte[] bytes, int length, int offset, int count);

	long nativePtr;

	@Keep
	NativeFileOutputStream(long nativePtr)
	{
		this.nativePtr = nativePtr;
	}

	@Override
	public void close() throws IOException
	{
		if (nativePtr != 0) {
			NativeClose(nativePtr);
			detachNative();
		}
	}

	@Keep
	public void detachNative()
	{
		nativePtr = 0;
	}

	@Override
	public void write(byte[] buffer) throws IOException
	{
		// Writes the whole array: offset 0 and count equal to its length.
		NativeWrite(nativePtr, buffer, buffer.length, 0, buffer.length);
	}

	@Override
	public void write(byte[] buffer, int offset, int count)
	{
		NativeWrite(nativePtr, buffer, buffer.length, offset, count);
	}

	@Override
	public void write(int oneByte)
	{
		NativeWriteByte(nativePtr, oneByte);
	}

}
