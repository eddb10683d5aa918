/*
 * Stands in for device content providers by keeping rows in an in-memory SQLite database. Every
 * call goes through sql(), which derives the table from the authority and path, creates it with
 * only _id, and on an unknown-column error adds that column and retries. A trailing numeric
 * segment becomes an _id=? condition with the id bound first. add and rows go through
 * App.sActivity's ContentResolver, so register must first have installed the provider for the
 * URI's authority; insert, update and delete notify observers of the URI.
 */
package com.e1c.mobile;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.Robolectric;

/**
 * A device provider (contacts, calendar, call log, SMS/MMS, media) holding the rows a test gives:
 * one SQLite table per URI path, widened by every column it is given (typed by its value) or asked
 * for. A URI ending in a
 * number selects that _id in the table of the path before it; a row's file is its _data.
 */
public class TestProvider extends ContentProvider {
	/**
	 * Group 1 is the column named in SQLite's two unknown-column messages, the one from queries
	 * and updates and the one from inserts.
	 */
	private static final Pattern COLUMN = Pattern.compile("(?:no such column: |has no column named )(\\w+)");
	/**
	 * SQLiteDatabase.create(null) makes an in-memory database, one for each registered authority.
	 */
	private final SQLiteDatabase db = SQLiteDatabase.create(null);
	/**
	 * Set by sql() just before the lambda reads it; sql() is synchronized so another call cannot
	 * change it in between.
	 */
	private String table;

	static void register(String... authorities) {
		for (String authority : authorities) Robolectric.setupContentProvider(TestProvider.class, authority);
	}

	/** Inserts a row (column, value, ...) as an app on the device would. */
	static Uri add(Object uri, Object... row) {
		ContentValues values = new ContentValues();
		// The row alternates column names and values; putObject stores each value with its own
		// type.
		for (int i = 0; i < row.length; i += 2) values.putObject((String) row[i], row[i + 1]);
		return App.sActivity.getContentResolver().insert(Uri.parse(uri.toString()), values);
	}

	/** The columns of the rows that match, in _id order, as "a|b;c|d". */
	static String rows(Object uri, String where, String columns) {
		Cursor c = App.sActivity.getContentResolver().query(Uri.parse(uri.toString()), columns.split(","), where, null, "_id");
		StringBuilder s = new StringBuilder();
		while (c.moveToNext())
			for (int i = 0; i < c.getColumnCount(); i++) s.append(i > 0 ? "|" : s.length() > 0 ? ";" : "").append(c.getString(i));
		c.close();
		return s.toString();
	}

	@Override
	public boolean onCreate() {
		// Nothing to set up; the database is made when the field is initialised.
		return true;
	}

	private synchronized <T> T sql(Uri uri, ContentValues values, Callable<T> call) {
		table = (uri.getAuthority() + uri.getPath().replaceAll("/\\d+$", "")).replaceAll("\\W", "_");
		db.execSQL("CREATE TABLE IF NOT EXISTS " + table + " (_id INTEGER PRIMARY KEY)");
		// Each retry adds one column, so a call naming three new columns fails and retries three
		// times before it succeeds.
		while (true) {
			try {
				return call.call();
			} catch (SQLiteException e) {
				Matcher m = COLUMN.matcher(String.valueOf(e.getMessage()));
				if (!m.find()) throw e;
				// Only insert and update pass values; columns first met in a query or delete find
				// no value and so get no declared type.
				Object value = values == null ? null : values.get(m.group(1));
				// A Number gives INTEGER, a String TEXT, anything else a column without a type,
				// which SQLite accepts.
				db.execSQL("ALTER TABLE " + table + " ADD COLUMN " + m.group(1) + (value instanceof Number ? " INTEGER" : value instanceof String ? " TEXT" : ""));
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * With a numeric last segment the id is put before the caller's arguments to fill the _id=?
	 * that where() adds; otherwise the arguments are returned unchanged, null included.
	 */
	private static String[] args(Uri uri, String[] args) {
		String id = uri.getLastPathSegment();
		if (id == null || !id.matches("\\d+")) return args;
		String[] all = new String[args == null ? 1 : args.length + 1];
		if (args != null) System.arraycopy(args, 0, all, 1, args.length);
		all[0] = id;
		return all;
	}

	private static String where(Uri uri, String where) {
		// args(uri, null) is null only when the URI has no id; .../media/12 with "x=1" gives
		// "_id=? AND (x=1)" bound to ["12", ...].
		return args(uri, null) == null ? where : "_id=?" + (where == null ? "" : " AND (" + where + ")");
	}

	private <T> T changed(Uri uri, T result) {
		// Observers, such as a call-log observer, see every insert, update and delete.
		getContext().getContentResolver().notifyChange(uri, null);
		return result;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String where, String[] args, String order) {
		// A projection naming an unknown column adds it untyped, so it reads as null instead of
		// failing.
		return sql(uri, null, () -> db.query(table, projection, where(uri, where), args(uri, args), null, null, order));
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// insertOrThrow raises the SQLiteException that sql() needs to add columns; "_id" as the
		// null-column hack lets an empty row be inserted, and the new row id is appended to the
		// URI.
		return changed(uri, ContentUris.withAppendedId(uri, sql(uri, values, () -> db.insertOrThrow(table, "_id", values))));
	}

	@Override
	public int update(Uri uri, ContentValues values, String where, String[] args) {
		return changed(uri, sql(uri, values, () -> db.update(table, values, where(uri, where), args(uri, args))));
	}

	@Override
	public int delete(Uri uri, String where, String[] args) {
		return changed(uri, sql(uri, null, () -> db.delete(table, where(uri, where), args(uri, args))));
	}

	@Override
	public String getType(Uri uri) {
		// No MIME type is reported for any URI.
		return null;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		Cursor c = query(uri, new String[] {"_data"}, null, null, null);
		if (!c.moveToFirst()) throw new FileNotFoundException(uri.toString());
		// The file is opened read-only whatever mode is asked for; a URI with no matching row
		// gives FileNotFoundException.
		return ParcelFileDescriptor.open(new File(c.getString(0)), ParcelFileDescriptor.MODE_READ_ONLY);
	}

	@Override
	public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeTypeFilter, Bundle opts) throws FileNotFoundException {
		// ContentProvider's default openAssetFile goes through openFile, so typed opens ignore the
		// MIME filter and read the row's _data file.
		return openAssetFile(uri, "r");
	}
}
