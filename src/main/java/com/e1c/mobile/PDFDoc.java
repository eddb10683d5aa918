/*
 * Builds a PDF with Android's PdfDocument one page at a time, every page the same size, and writes
 * it to a file on close. createPage finishes any open page before starting the next one and
 * returns a drawing wrapper over the new page's canvas. close finishes the last page, writes the
 * document and releases it.
 */
package com.e1c.mobile;

import android.annotation.SuppressLint;
import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;
import android.support.annotation.Keep;

import java.io.FileOutputStream;

@SuppressLint("NewApi")
class PDFDoc
{
	PdfDocument document;
	
	int pageWidth;
	int pageHeight;
	String filePath;
	
	PdfDocument.Page page;
	GraphicsImpl graphics;
	int pageNumber;
	
	@Keep
	public static PDFDoc create(int pageWidth, int pageHeight, String filePath)
	{
		PDFDoc retValue = new PDFDoc();
		retValue.pageWidth = pageWidth;
		retValue.pageHeight = pageHeight;
		retValue.filePath = filePath;
		retValue.document = new PdfDocument();

		return retValue;
	}
	
	/**
	 * Finishes the open page, if there is one, so its content is committed; runs before each new
	 * page and on close.
	 */
	void closePage()
	{
		Utils.logInfo("closePage");
		if (page != null)
		{
			document.finishPage(page);
			page = null;
		}
		if (graphics != null)
		{
			graphics = null;
		}
	}
	
	@Keep
	GraphicsImpl createPage()
	{
		closePage();
		
		// Page numbers start at 1 because the counter begins at 0 and is raised first.
		pageNumber++;
		PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(pageWidth, pageHeight, pageNumber).create();
		Utils.logInfo("pageInfo " + pageInfo);
        page = document.startPage(pageInfo);
        Utils.logInfo("page " + page);
        Canvas canvas = page.getCanvas();
        Utils.logInfo("canvas " + canvas);
        graphics = GraphicsImpl.create(canvas);
        Utils.logInfo("m_gr " + graphics);
        
        return graphics;
	}
	
	@Keep
	int close()
	{
		try
		{
			closePage();
			// false overwrites an existing file rather than appending to it.
			try (FileOutputStream out = new FileOutputStream(filePath, false))
			{
				Utils.logInfo("ff " + out);
				document.writeTo(out);
				Utils.logInfo("writeto " + out);
			}
			finally
			{
				document.close();
			}
			Utils.logInfo("close");
		}
		catch (Exception e)
		{
			e.printStackTrace();
			// Returns 1 on any failure and 0 on success; the document is closed either way.
			return 1;
		}
		return 0;
	}

}
