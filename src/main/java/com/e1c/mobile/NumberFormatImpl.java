/*
 * Static helpers wrap a java.text NumberFormat built from a locale string. The separator accessors
 * read or replace its decimal and grouping characters, and the format and parse pairs convert
 * doubles and decimal strings. Every call takes the format as its first argument, so the caller
 * owns it and its settings persist between calls. Both format methods share one static buffer and
 * field position and reset them before each use.
 */
package com.e1c.mobile;

import android.support.annotation.Keep;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.Locale;

@Keep
class NumberFormatImpl
{
	/**
	 * Reused by both format methods; toString returns a new String, so text already returned is
	 * not changed when the buffer is reused.
	 */
	private static StringBuffer sStringBuffer = new StringBuffer();
	private static FieldPosition sFieldPos = new FieldPosition(0);
	
	static NumberFormat create(String locale)
	{
		Locale javaLocale = Utils.parseLocale(locale);
		return NumberFormat.getInstance(javaLocale);
	}	
	
	static void setDecimalSeparator(NumberFormat format, char value)
	{
		if (format instanceof DecimalFormat)
		{
			DecimalFormat decimalFormat = (DecimalFormat)format;	
			DecimalFormatSymbols symbols = decimalFormat.getDecimalFormatSymbols();
			symbols.setDecimalSeparator(value);
			// getDecimalFormatSymbols returns a copy, so the change takes effect only when the
			// symbols are written back here; formats other than DecimalFormat are left as they
			// are.
			decimalFormat.setDecimalFormatSymbols(symbols);
		}
	}
	
	/**
	 * Returns the char 0 when the format is not a DecimalFormat, so callers can tell that no
	 * separator is available.
	 */
	static char getDecimalSeparator(NumberFormat format)
	{		
		if (format instanceof DecimalFormat)
		{
			DecimalFormat decimalFormat = (DecimalFormat)format;	
			DecimalFormatSymbols symbols = decimalFormat.getDecimalFormatSymbols();
			return symbols.getDecimalSeparator();
		}
		else
			return 0;		
	}
	
	static void setGroupingSeparator(NumberFormat format, char value)
	{
		if (format instanceof DecimalFormat)
		{
			DecimalFormat decimalFormat = (DecimalFormat)format;	
			DecimalFormatSymbols symbols = decimalFormat.getDecimalFormatSymbols();
			symbols.setGroupingSeparator(value);
			decimalFormat.setDecimalFormatSymbols(symbols);
		}
	}
	
	static char getGroupingSeparator(NumberFormat format)
	{
		if (format instanceof DecimalFormat)
		{
			DecimalFormat decimalFormat = (DecimalFormat)format;	
			DecimalFormatSymbols symbols = decimalFormat.getDecimalFormatSymbols();
			return symbols.getGroupingSeparator();
		}
		else
			return 0;		
	}
	
	static String formatDouble(NumberFormat format, double value)
	{
		sStringBuffer.setLength(0);
		sFieldPos.setBeginIndex(0);
		sFieldPos.setEndIndex(0);
		StringBuffer buffer = ((DecimalFormat)format).format(value, sStringBuffer, sFieldPos);
		return buffer.toString();
	}
	
	static double parseDouble(NumberFormat format, String text, ParsePosition position)
	{
		Number result = ((DecimalFormat)format).parse(text, position);
		// parse returns null when nothing at position can be read; the position then keeps its
		// index and holds the error index, and 0 is returned.
		return result != null ? result.doubleValue() : 0;
	}
	
	/**
	 * The value goes through new BigDecimal, so no digits are lost and a malformed string throws
	 * NumberFormatException; e.g. "1234.5" with a US format gives "1,234.5". Returns null for
	 * formats other than DecimalFormat.
	 */
	static String formatDecimal(NumberFormat format, String value)
	{
		if (format instanceof DecimalFormat)
		{
			sStringBuffer.setLength(0);
			sFieldPos.setBeginIndex(0);
			sFieldPos.setEndIndex(0);
			BigDecimal n = new BigDecimal(value);
			((DecimalFormat)format).format(n, sStringBuffer, sFieldPos);
			return sStringBuffer.toString();
		}
		else
			return null;
	}
	
	static String parseDecimal(NumberFormat format, String text, ParsePosition position)
	{
		if (format instanceof DecimalFormat)
		{
			((DecimalFormat)format).setParseBigDecimal(true);
			Object object = ((DecimalFormat)format).parse(text, position);
			if (object != null)
			{
				BigDecimal bd = (BigDecimal) object;
				return bd.toString();
			}
			else
				return null;
			
		}
		else
			return null;
	}
}
