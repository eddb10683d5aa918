/*
 * Exercises the app's clipboard, file sharing and mail helpers under Robolectric, with each test
 * first starting the app through Start.launch. The clipboard test forces Build.VERSION.SDK_INT
 * below 11 by reflection to reach the old clipboard path, then restores it for the rest of the
 * test. The sharing test writes files into the files, cache and exchange folders and checks which
 * of them Utils.createUri turns into provider URIs. It then reads, appends to and deletes one
 * through the ContentResolver, and feeds media rows to a TestProvider for ContentFileStat and
 * Utils.getContentPath. The mail test runs sendEmail on its own thread and answers the started
 * activity so that the call can return.
 */
package com.e1c.mobile;

import static com.e1c.mobile.TestProvider.add;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.FutureTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import engine.Start;

@RunWith(RobolectricTestRunner.class)
public class SharingTest {

	@Test
	public void clipboardTextHtmlDateAndNumber() throws Exception {
		Start.launch("");
		int sdk = Build.VERSION.SDK_INT;
		// SDK_INT is a static final field, but ReflectionHelpers writes it anyway; the finally
		// block puts the saved level back even when the assertion fails, so the calls below run at
		// the real level.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 10); // the clipboard before API 11, still empty
		try {
			assertNull(Clipboard.getPlainText());
		} finally {
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
		}
		Clipboard.setPlainText("hello");
		// The test pairs type 0 with text, 2 with numbers and 1 with dates; after setPlainText
		// only type 0 is present, and getNumeric is null because no number was set.
		assertEquals(Arrays.asList(true, false, "hello", null), Arrays.asList(Clipboard.hasType(0), Clipboard.hasType(2), Clipboard.getPlainText(), Clipboard.getNumeric()));
		Clipboard.setNumeric("12.5", "12,5");
		// setNumeric's first argument comes back from getNumeric and its second from getPlainText,
		// so a plain paste gets "12,5" while a numeric one gets "12.5"; the earlier text is
		// replaced and no date is present.
		assertEquals(Arrays.asList(true, false, "12.5", "12,5", null), Arrays.asList(Clipboard.hasType(2), Clipboard.hasType(1), Clipboard.getNumeric(), Clipboard.getPlainText(), Clipboard.getDate()));
		Clipboard.setDate("20240131000000", "31.01.2024");
		// As with numbers, setDate's first argument is the one getDate returns.
		assertEquals(Arrays.asList(true, "20240131000000"), Arrays.asList(Clipboard.hasType(1), Clipboard.getDate()));
		Clipboard.setHtmlText("<b>bold</b>", "bold");
		// setHtmlText's second argument is the plain form, so plain text reads "bold" without the
		// tags.
		assertEquals(Arrays.asList(true, "bold"), Arrays.asList(Clipboard.hasType(0), Clipboard.getPlainText()));
	}

	@Test
	public void shareableUrisAndTheFileProviderAndMediaFiles() throws Exception {
		// Start.launch gives the activity controller, and get() the App it drives.
		App app = Start.launch("").get();
		File file = new File(app.getFilesDir(), "a/b.txt");
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), "hello".getBytes());
		// Files.write returns the Path, which toFile turns back into a File; an empty file is
		// enough because only its URI and type are checked.
		File cache = Files.write(new File(app.getCacheDir(), "c.pdf").toPath(), new byte[0]).toFile();
		File docs = Files.write(new File(Utils.getExchangeDirectory(), "d.png").toPath(), new byte[0]).toFile();
		// createTempFile puts the file in the JVM's temporary folder, outside every app folder, so
		// it is the case that gets no provider URI.
		File other = File.createTempFile("other", ".txt");
		Uri uri = Utils.createUri(file.getPath());
		// The files folder maps to the "files" root, and the relative path a/b.txt is kept after
		// it.
		assertEquals("content://com.e1c.mobile.fileprovider/files/a/b.txt", uri.toString());
		assertEquals(Arrays.asList("content://com.e1c.mobile.fileprovider/cache/c.pdf", "content://com.e1c.mobile.fileprovider/docs/d.png",
				Uri.fromFile(other), "http://Example.com/X", app.getFilesDir() + "/../x"),
				Arrays.asList(Utils.createUri("FILE://" + cache).toString(), Utils.createUri(docs.getPath()).toString(), Utils.createUri(other.getPath()),
						Utils.createUri("HTTP://Example.com/X").toString(), Utils.createUri(app.getFilesDir() + "/../x").toString()));

		ContentResolver resolver = app.getContentResolver();
		Cursor cursor = resolver.query(uri, null, null, null, null);
		assertTrue(cursor.moveToFirst());
		// Column 0 is the name and column 1 the size: "hello" is 5 bytes.
		assertEquals("b.txt|5", cursor.getString(0) + "|" + cursor.getLong(1));
		// Types follow the extensions: .txt gives text/plain and .pdf gives application/pdf.
		assertEquals(Arrays.asList("text/plain", "application/pdf"), Arrays.asList(resolver.getType(uri), resolver.getType(Utils.createUri(cache.getPath()))));
		// Mode "wa" appends, so " world" follows "hello" instead of replacing it.
		try (OutputStream out = resolver.openOutputStream(uri, "wa")) {
			out.write(" world".getBytes());
		}
		assertEquals("hello world", new String(resolver.openInputStream(uri).readAllBytes()));
		try {
			// The ".." path names the same shared file once resolved, yet the provider must refuse
			// it with a SecurityException.
			resolver.openInputStream(Uri.parse("content://com.e1c.mobile.fileprovider/files/a/../a/b.txt"));
			throw new AssertionError("an unshared URI was served");
		} catch (SecurityException expected) {
		}
		// delete reports one row and removes the file from disk.
		assertEquals(1, resolver.delete(uri, null, null));
		assertFalse(file.exists());

		TestProvider.register("media");
		String images = "content://media/external/images/media";
		// Row 12 points at the test file and carries size and dates; row 13 has only a path, so
		// its other columns read as null.
		add(images, "_id", 12, "_data", file.getPath(), "_size", 1234, "date_added", 1700000000L, "date_modified", 1700000100L);
		add(images, "_id", 13, "_data", "/q.jpg");
		// The file was deleted above; it is written again, empty, so the removal checked at the
		// end has a real file to delete.
		Files.write(file.toPath(), new byte[0]);
		ContentFileStat stat = ContentFileStat.open(images);
		// getFirst and getNext walk the rows in turn and the getters report the current row; the
		// size is the 1234 from the _size column, not the length of the now empty file, and
		// getNext gives null after the last row.
		assertEquals(Arrays.asList(images + "/12", 1234L, 1700000000L, 1700000100L, file.getPath(), images + "/13", "/q.jpg", null),
				Arrays.asList(stat.getFirst(), stat.getSize(), stat.getCreatedDate(), stat.getModifiedDate(), stat.getData(), stat.getNext(), stat.getData(), stat.getNext()));
		// For an id with no row, getFirst returns the URI with "/." appended.
		assertEquals(images + "/99/.", ContentFileStat.open(images + "/99").getFirst());
		// "%3A" is a URL-encoded colon, so the document id is image:12 and resolves to the _data
		// of image row 12.
		assertEquals(file.getPath(), Utils.getContentPath("content://com.android.providers.media.documents/document/image%3A12"));
		// a video's document id is looked up among the videos, and a row without a size has size 0
		String videos = "content://media/external/video/media";
		// The videos table is separate, so id 12 there does not clash with image row 12.
		add(videos, "_id", 12, "_data", "/v.mp4");
		ContentFileStat video = ContentFileStat.open(videos);
		assertEquals(Arrays.asList("/v.mp4", videos + "/12", 0L), Arrays.asList(
				Utils.getContentPath("content://com.android.providers.media.documents/document/video%3A12"), video.getFirst(), video.getSize()));
		// removeContent deletes the row and its file, after which the URI no longer resolves to a
		// path.
		assertTrue(Utils.removeContent(images + "/12"));
		assertFalse(file.exists());
		assertNull(Utils.getContentPath(images + "/12"));
	}

	@Test
	public void emailIntentWaitsForTheMailAppAndAttachmentsStayInTheirFolder() throws Exception {
		App app = Start.launch("").get();
		String pdf = MailToolsImpl.createFileFromBinaryData("PDF".getBytes(), "report.pdf", "application/pdf");
		// The file lands in the attachments folder of the exchange directory under the given name.
		assertEquals(new File(Utils.getExchangeDirectory(), "attachments/report.pdf").getPath(), pdf);
		// With an empty name a numeric name is made, with the extension taken from the MIME type,
		// here .jpg for image/jpeg.
		assertTrue(MailToolsImpl.createFileFromBinaryData(new byte[1], "", "image/jpeg").matches(".*/attachments/\\d+\\.jpg"));
		// A name with ".." gets null, so nothing is written outside the attachments folder.
		assertNull(MailToolsImpl.createFileFromBinaryData(new byte[1], "../escape.txt", "text/plain"));

		// sendEmail does not return until the mail activity's result arrives, so it runs on
		// another thread while this thread waits; "/missing.pdf" does not exist and so does not
		// appear among the streams below.
		FutureTask<Void> engine = new FutureTask<>(() -> MailToolsImpl.sendEmail(new String[] {"to@example.com"}, new String[] {"cc@example.com"},
				new String[0], "Subject", "", "<p>Hello <b>world</b></p>", new String[] {pdf, "/missing.pdf"}), null);
		new Thread(engine).start();
		Start.runUntil(() -> shadowOf(app).peekNextStartedActivityForResult() != null);
		Intent intent = shadowOf(app).getNextStartedActivityForResult().intent;
		// Expected: ACTION_SEND_MULTIPLE with a "mailto:" selector, the first To and Cc addresses,
		// the HTML turned into the plain text "Hello world" for EXTRA_TEXT (trimmed of surrounding
		// whitespace), the markup kept in EXTRA_HTML_TEXT, and only the existing attachment under
		// the "docs" root.
		assertEquals(Arrays.asList(Intent.ACTION_SEND_MULTIPLE, Uri.parse("mailto:"), "to@example.com", "cc@example.com", "Subject", "Hello world",
				"<p>Hello <b>world</b></p>", Arrays.asList(Uri.parse("content://com.e1c.mobile.fileprovider/docs/attachments/report.pdf"))),
				Arrays.asList(intent.getAction(), intent.getSelector().getData(), intent.getStringArrayExtra(Intent.EXTRA_EMAIL)[0],
						intent.getStringArrayExtra(Intent.EXTRA_CC)[0], intent.getStringExtra(Intent.EXTRA_SUBJECT),
						intent.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().trim(), intent.getStringExtra(Intent.EXTRA_HTML_TEXT),
						intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM)));
		// The engine thread is still blocked because no result has come back yet.
		assertFalse(engine.isDone());
		shadowOf(app).receiveResult(intent, Activity.RESULT_OK, null);
		Start.runUntil(engine::isDone);
		// get rethrows any exception sendEmail raised on its thread.
		engine.get();

		FutureTask<Void> plain = new FutureTask<>(() -> MailToolsImpl.sendEmail(new String[] {"to@example.com"}, null, null, "Plain", "", null, new String[0]), null);
		new Thread(plain).start();
		// The wait also ends if plain finishes first, so a sendEmail that returns without starting
		// an activity does not hang the test.
		Start.runUntil(() -> plain.isDone() || shadowOf(app).peekNextStartedActivityForResult() != null);
		intent = shadowOf(app).getNextStartedActivityForResult().intent; // an empty text and no HTML: a mail without a body
		// Without attachments the action is ACTION_SEND, and with an empty text and null HTML no
		// EXTRA_TEXT is put.
		assertEquals(Arrays.asList(Intent.ACTION_SEND, null), Arrays.asList(intent.getAction(), intent.getCharSequenceExtra(Intent.EXTRA_TEXT)));
		shadowOf(app).receiveResult(intent, Activity.RESULT_OK, null);
		Start.runUntil(plain::isDone);
		plain.get();
	}
}
