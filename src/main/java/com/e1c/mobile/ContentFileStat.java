/*
 * Walks the rows returned by a content Uri query and exposes, for the current row, an item Uri,
 * size, dates, path or name, and a thumbnail. open runs the query once and caches the column
 * indexes, with -1 marking columns the provider lacks. getFirst and then getNext move the shared
 * cursor and set itemId, which getThumbnail reads. close releases the cursor, after which the
 * cursor-based getters return null or 0.
 */
package com.e1c.mobile;

import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.annotation.Keep;

class ContentFileStat {
	long itemId;
	Cursor mCursor;
	int  idColumn;
	int  nameColumn;
	int  dataColumn;
	int  sizeColumn;
	int  createdColumn;
	int  modifiedColumn;
	
	Uri uri;
	String uriString;

	@Keep
	static public ContentFileStat open(String path) 
	{
		ContentFileStat stat = new ContentFileStat();
		
		stat.uriString = path;
		stat.uri = Uri.parse(path);
		
		// App.sActivity must be set before open is called. The query asks for all columns with no
		// selection or sort order.
		ContentResolver contentResolver = App.sActivity.getContentResolver();

		stat.mCursor = contentResolver.query(stat.uri, null, null, null, null);

		if(stat.mCursor == null) return null;

		stat.idColumn = stat.mCursor.getColumnIndex(MediaStore.Files.FileColumns._ID);
		stat.nameColumn = stat.mCursor.getColumnIndex(MediaStore.Files.FileColumns.DISPLAY_NAME);
		stat.dataColumn = stat.mCursor.getColumnIndex(MediaStore.Files.FileColumns.DATA);
		stat.sizeColumn = stat.mCursor.getColumnIndex(MediaStore.Files.FileColumns.SIZE);
		stat.createdColumn = stat.mCursor.getColumnIndex(MediaStore.Files.FileColumns.DATE_ADDED);
		stat.modifiedColumn = stat.mCursor.getColumnIndex(MediaStore.Files.FileColumns.DATE_MODIFIED);

		return stat;
	}
	
	@Keep
	public void close(){
		
		if(mCursor == null) return;
		
		mCursor.close();
		mCursor = null;
	}
	
	@Keep
	public String getFirst() {

		if(mCursor == null) return null;

		int count = mCursor.getCount();
		
		if (count <= 0) {
			
			//
			// Nothing found: close the cursor and return a "." entry under the uri.
			//
			close();
			// The cursor is now closed, so a following getNext returns null.
			return Uri.withAppendedPath(uri, ".").toString();
		}

		if(!mCursor.moveToFirst() || idColumn == -1) {
			return null;
		}

		itemId = mCursor.getLong(idColumn);

		String pathid = Long.toString(itemId);

		//
		// Do not append the id when it is already the last path segment.
		//
		if(uri.getLastPathSegment().compareTo(pathid) != 0)
		{
			// For a uri ending in /17 whose first row has _ID 17, the uri already names that item
			// and null is returned. For a uri without that segment, the result is the uri with /17
			// appended.
			return Uri.withAppendedPath(uri, pathid).toString();
		}

		return null;
	}

	@Keep
	public String getNext() {

		if(mCursor == null) return null;

		if(!mCursor.moveToNext() || idColumn == -1) {
			return null;
		}

		itemId = mCursor.getLong(idColumn);

		String pathid = Long.toString(itemId);
		
		//
		// Do not append the id when it is already the last path segment.
		//
		if(uri.getLastPathSegment().compareTo(pathid) != 0)
		{
			return Uri.withAppendedPath(uri, pathid).toString();
		}
		
		return null;
	}

	@Keep
	public long getSize() {
		
		// Reads from the current row. MediaStore stores the size in bytes and the two dates in
		// seconds. A missing column or a closed cursor gives 0.
		return mCursor != null && sizeColumn != -1 ? mCursor.getLong(sizeColumn) : 0L;
	}
	
	@Keep
	public long getCreatedDate() {
		
		return mCursor != null && createdColumn != -1 ? mCursor.getLong(createdColumn) : 0L;
	}
	
	@Keep
	public long getModifiedDate() {
		
		return mCursor != null && modifiedColumn != -1 ? mCursor.getLong(modifiedColumn) : 0L;
	}
	
	@Keep
	public String getData() {
		
		if(mCursor == null) return null;
		
		// The file path column is preferred, and the display name is the fallback.
		if(dataColumn != -1){
			
			return mCursor.getString(dataColumn);
			
		}
		
		return nameColumn != -1 ? mCursor.getString(nameColumn) : null;
	}
	
	@Keep
	public Bitmap getThumbnail()
	{
		// itemId is the id from the last getFirst or getNext call, and 0 before either runs. Only
		// paths under the image or video library prefixes get a thumbnail.
		if(uriString.startsWith(Utils.sImageLibPath))
		{
			return MediaStore.Images.Thumbnails.getThumbnail(App.sActivity.getContentResolver(), itemId,
					MediaStore.Images.Thumbnails.MINI_KIND, null);
		}
		else if(uriString.startsWith(Utils.sVideoLibPath))
		{
			return MediaStore.Video.Thumbnails.getThumbnail(App.sActivity.getContentResolver(), itemId,
					MediaStore.Video.Thumbnails.MINI_KIND, null);
		}
		
		return null;
	}
}
