/*
 * Hands mail composition to an external app and writes binary data to files that can be attached.
 * sendEmail builds a send intent from recipients, subject, bodies and readable attachment files,
 * turns each file into a shareable content URI, and launches the intent through App.launchIntent.
 * createFileFromBinaryData saves bytes under the exchange directory's attachments folder and
 * returns the path.
 */
package com.e1c.mobile;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.Keep;
import android.text.Html;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

class MailToolsImpl
{
	//----------------------------------------------------------------------
	// Вызов внешней программы для работы с почой
	
	@Keep
	public static void sendEmail(String[] to, String[] cc, String[] bcc, String subject, String bodyText, String bodyHtml, String[] attachments)
	{
		Intent emailIntent;
		// attachments must not be null. With any entries the multiple-send action is used, even if
		// every file is skipped below and the list ends up empty.
		if (attachments.length > 0) // если есть аттачи
		{
			emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
			final ArrayList<Uri> attachmentUris = new ArrayList<Uri>();
			for (String attachmentPath : attachments)
			{
				if (attachmentPath == null) continue;
				File attachmentFile = new File(attachmentPath);
				// Null paths and files that are missing or unreadable are left out silently.
				if (!attachmentFile.exists() || !attachmentFile.canRead()) continue;
				attachmentUris.add(ExFileProvider.toShareableUri(App.sActivity, attachmentFile.getAbsolutePath()));
			}
			emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, attachmentUris);
		}
		else
		{
			emailIntent = new Intent(Intent.ACTION_SEND);
		}
		// Lets the receiving app read the content URIs; setFlags replaces any flags set earlier.
		emailIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		// From API 15 a mailto: selector limits the chooser to mail apps; older systems match on
		// the message/rfc822 type instead.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
		{
			emailIntent.setSelector( new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")));
		}
		else
		{
			emailIntent.setType("message/rfc822");
		}
		
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, to);
		emailIntent.putExtra(android.content.Intent.EXTRA_CC, cc);
		emailIntent.putExtra(android.content.Intent.EXTRA_BCC, bcc);
		
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
		// bodyText must not be null. When it is empty, a plain-text version of bodyHtml, if any, is
		// used instead.
		CharSequence bodyAuto = bodyText.isEmpty() && bodyHtml != null ? Html.fromHtml(bodyHtml) : bodyText;
		// An empty body adds no text extra, and the HTML extra is added only when bodyHtml has
		// content.
		if (bodyAuto.length() > 0) emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, bodyAuto);
		if (bodyHtml != null && bodyHtml.length() > 0) emailIntent.putExtra(android.content.Intent.EXTRA_HTML_TEXT, bodyHtml);
		
		App.launchIntent(emailIntent, true, 0);
	}
	
	//----------------------------------------------------------------------
	// Создание файла из ДД и возврат пути к нему
	
	@Keep
	public static String createFileFromBinaryData(byte[] data, String path, String contentType)
	{
		try
		{
			final String workingDirectory = Utils.getExchangeDirectory()+"/attachments/";
			(new File(workingDirectory)).mkdirs();
			// With no name given, the file is named after the current time in milliseconds plus
			// the extension MimeTypeMap finds for contentType, such as pdf for application/pdf.
			if (path == null || path.isEmpty())
			{
				String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(contentType);
				path = ""+new Date().getTime();
				if (extension != null && !extension.isEmpty()) path += "."+extension;
			}
			path = workingDirectory + path;
			File file = new File(path);
			String basePath = new File(workingDirectory).getCanonicalPath();
			// Rejects names that leave the folder once resolved, such as ../x, by returning null.
			if (!file.getCanonicalPath().startsWith(basePath + File.separator))
			{
				return null;
			}
			if (!file.exists() && !file.createNewFile())
			{
				return null;
			}
			// An existing file is truncated and overwritten.
			FileOutputStream stream = new FileOutputStream(file);
			try {
				stream.write(data);
			} finally {
				stream.close();
			}
			
			return file.getAbsolutePath();
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
			return null;
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return null;
		}
	}
}
