/*
 * Lists paper sizes, each with an integer code and a readable name, and lets a constant travel in
 * a Parcel.
 */
package com.e1c.mobile;

import android.annotation.SuppressLint;
import android.os.Parcel;
import android.os.Parcelable;

public enum PaperSizeEnum implements Parcelable {

	/**
	 * The PCL3 driver matches these codes against the paper code it is given and falls back to
	 * AUTO when none matches.
	 */
	AUTO(-1), CUSTOM(0), LETTER(1), LEGAL(5),
	EXECUTIVE(7), A4(9), A5(11), B5(13),
	ENV_10(20), ENV_DL(27), ENV_C6(31), JAPANESE_POSTCARD(43),
	A6(70), DBL_JAPANESE_POSTCARD_ROTATED(82);

	private int code = 0;
		
	PaperSizeEnum(int code) {
		this.code = code;
	}
		
	public int getCode() {
		return code;
	}
	
	@Override
	public String toString() {
		// E.g. ENV_10 becomes "ENV 10" and then "Env 10".
		return formatName(super.toString().replace('_', ' '));
	}

	public static final Parcelable.Creator<PaperSizeEnum> CREATOR =
		new Parcelable.Creator<PaperSizeEnum>() {
		public PaperSizeEnum createFromParcel(Parcel parcel) {
			return readFromParcel(parcel);
		}

		public PaperSizeEnum[] newArray(int size) {
			return createArray(size);
		}
	};

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel parcel, int flags) {
		// The ordinal is written, not the code, so reordering the constants changes what an
		// earlier parcel reads back as.
		parcel.writeInt(this.ordinal());
	}

	private static PaperSizeEnum readFromParcel( Parcel in )
	{
		// An int outside 0..13 throws ArrayIndexOutOfBoundsException.
		return values()[in.readInt()];
	}


	private static PaperSizeEnum[] createArray(int size) {
		return new PaperSizeEnum[size];
	}
	
	@SuppressLint("DefaultLocale")
	private String formatName(String s) {
		if (s.length() == 0) {
			return "";
		} else if (s.length() == 1) {
			return s.toUpperCase();
		} else {			
			return s.substring(0, 1).toUpperCase()
					+ s.substring(1).toLowerCase();
		}
	}
}
