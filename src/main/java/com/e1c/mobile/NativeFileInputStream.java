/*
 * An InputStream whose reads, skip, available and close go straight to native functions keyed by
 * nativePtr, returning their results unchanged. Marking is not supported: mark and reset do
 * nothing, and markSupported is false. close sends NativeClose once and then zeroes the pointer,
 * so repeated closes make no native call. The other methods pass the pointer as it stands, zero
 * included.
 */
package com.e1c.mobile;

import android.support.annotation.Keep;

import java.io.InputStream;

class NativeFileInputStream extends InputStream
{

	static native int NativeAvailable(long nativePtr);
	static native void NativeClose(long nativePtr);
	static native int NativeReadFull(long nativePtr, byte[] buffer);
	static native int NativeReadByte(long nativePtr);
	/**
	 * Receives the array's full length along with offset and count.
	 */
	static native int NativeRead(long nativePtr, byte[] buffer, int length, int offset, int count);
	static native long NativeSkip(long nativePtr, long n);

	long nativePtr;

	@Keep
	NativeFileInputStream(long nativePtr)
	{
		this.nativePtr = nativePtr;
	}

	@Override
	public void mark(int readlimit)
	{
	}

	@Override
	public boolean markSupported()
	{
		return false;
	}

	@Override
	public synchronized void reset()
	{
	}

	@Override
	public int available()
	{
		return NativeAvailable(nativePtr);
	}

	@Override
	public void close()
	{
		if (nativePtr != 0) {
			NativeClose(nativePtr);
			nativePtr = 0;
		}
	}

	@Override
	public int read(byte[] buffer)
	{
		return NativeReadFull(nativePtr, buffer);
	}

	@Override
	public int read()
	{
		return NativeReadByte(nativePtr);
	}

	@Override
	public int read(byte[] buffer, int offset, int count)
	{
		// buffer.length is passed so the native side has the array bounds alongside offset and
		// count.
		return NativeRead(nativePtr, buffer, buffer.length, offset, count);
	}

	@Override
	public long skip(long n)
	{
		return NativeSkip(nativePtr, n);
	}

}
