/*
 * Bridges a native contact object and the Android contacts provider through JNI, copying provider
 * rows into native setters and native fields back into provider rows. Reading runs through
 * getContactData, which queries the supported data rows of one raw contact and dispatches each row
 * by MIME type to a RowHandler registered in the static initializer; the handlers turn provider
 * type codes into native type-table slots with findTypeIndex. Writing runs through
 * insertContactData, shared by addContact and updateContact, which pulls each field from native
 * getters, maps slots back with lookupTypeCode and applies one batch. Both directions share the
 * projection, the handler map and the type-code arrays, and the resolver is cached from
 * App.sActivity on first use.
 */
package com.e1c.mobile;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.location.Address;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.Relation;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.support.annotation.Keep;

import java.io.FileInputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

/**
 * ContactManagerImpl class contains all Java methods called via JNI
 */
@SuppressLint("SimpleDateFormat")
class ContactManagerImpl {

	/**
	 * Filled lazily by getContentResolver on its first call and reused afterwards by every query,
	 * insert, delete and batch in this class.
	 */
	private static ContentResolver contentResolver = null;
	/**
	 * Column list for the data query in getContactData, built once in the static initializer; a
	 * handler can only find a column through getColumnIndex if its name ended up in this array.
	 */
	private static String[] dataProjection = null;
	/**
	 * Maps a data row's MIME type to the handler that copies that row into the native contact;
	 * getContactData silently skips rows whose type has no entry.
	 */
	private static HashMap<String, RowHandler> rowHandlers = null;

	// IM service names
	private static final String[] imServiceNames = {
		"AIM", "MSN", "YAHOO", "SKYPE", "QQ", "GOOGLE TALK", "ICQ", "JABBER", "NETMEETING"
	};

	/**
	 * Tried in this order by parseEventDate, so a full timestamp wins over a bare date; the two
	 * forms that begin with "--" carry no year and make the parser stamp year 1600 onto the
	 * result.
	 */
	static final String[] datePatterns = { "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd", "--MM-dd HH:mm:ss", "--MM-dd" };

	/**
	 * Position plus one equals the provider's event type code, so "Anniversary" stands for type 1
	 * and "Other" for type 2; eventTypeToString and eventTypeIndex both rely on this order.
	 */
	private static final String[] eventTypesDefault  = { "Anniversary", "Other" };
	/**
	 * Same order as eventTypesDefault and used in its place when the default locale's language is
	 * Russian, so a label written under one locale is only recognized as built-in under the same
	 * locale.
	 */
	private static final String[] eventTypesRussian = { "Юбилей", "Другой" };

	/**
	 * Indexed by the native field id that getFieldName receives; each entry's typeCode is the
	 * position in mimeTypes of the MIME type its column belongs to, for example entry 14,
	 * Phone.NUMBER, carries 6, the phone type.
	 */
	private static final ColumnSpec[] fieldTable = new ColumnSpec[] {
		new ColumnSpec(StructuredName.GIVEN_NAME, 0), /* 0 */
		new ColumnSpec(StructuredName.MIDDLE_NAME, 0), /* 1 */
		new ColumnSpec(StructuredName.FAMILY_NAME, 0), /* 2 */
		new ColumnSpec(StructuredName.PHONETIC_GIVEN_NAME, 0), /* 3 */
		new ColumnSpec(StructuredName.PHONETIC_MIDDLE_NAME, 0), /* 4 */
		new ColumnSpec(StructuredName.PHONETIC_FAMILY_NAME, 0), /* 5 */
		new ColumnSpec(Nickname.NAME, 1), /* 6 */
		new ColumnSpec(StructuredName.PREFIX, 0), /* 7 */
		new ColumnSpec(StructuredName.SUFFIX, 0), /* 8 */
		new ColumnSpec(Organization.COMPANY, 2), /* 9 */
		new ColumnSpec(Organization.DEPARTMENT, 2), /* 10 */
		new ColumnSpec(Organization.TITLE, 2), /* 11 */
		new ColumnSpec(Note.NOTE, 3), /* 12 */
		new ColumnSpec(Event.START_DATE, 4), /* 13 */
		new ColumnSpec(Phone.NUMBER, 6), /* 14 */
		new ColumnSpec(Email.DATA, 7), /* 15 */
		new ColumnSpec(StructuredPostal.FORMATTED_ADDRESS, 8), /* 16 */
		new ColumnSpec(Im.DATA, 9), /* 17 */
		new ColumnSpec(Website.URL, 10), /* 18 */
		new ColumnSpec(Event.START_DATE, 11), /* 19 */
		new ColumnSpec(Relation.NAME, 12), /* 20 */
		new ColumnSpec(Photo.PHOTO, 5), /* 21 */
	};

	/**
	 * Listed in the order that the typeCode values of fieldTable point into; the event type
	 * appears twice, at 4 and 11, matching the two START_DATE entries 13 and 19 of fieldTable.
	 */
	private static final String[] mimeTypes = new String[] {
		StructuredName.CONTENT_ITEM_TYPE, Nickname.CONTENT_ITEM_TYPE, 
		Organization.CONTENT_ITEM_TYPE, Note.CONTENT_ITEM_TYPE, Event.CONTENT_ITEM_TYPE,
		Photo.CONTENT_ITEM_TYPE, Phone.CONTENT_ITEM_TYPE, Email.CONTENT_ITEM_TYPE,
		StructuredPostal.CONTENT_ITEM_TYPE, Im.CONTENT_ITEM_TYPE, Website.CONTENT_ITEM_TYPE,
		Event.CONTENT_ITEM_TYPE, Relation.CONTENT_ITEM_TYPE
	};

	/**
	 * Native phone type slot to provider phone type; slots 0 and 5 both hold 0, the provider's
	 * custom type, and are told apart on both read and write by the label strings that
	 * findTypeIndex and buildPhoneOperation exchange.
	 */
	private static final int[] phoneTypeCodes = new int[] {
		0, Phone.TYPE_WORK, Phone.TYPE_HOME, 
		Phone.TYPE_OTHER, Phone.TYPE_MOBILE, 0, 
		Phone.TYPE_MAIN, Phone.TYPE_FAX_HOME, Phone.TYPE_FAX_WORK, 
		Phone.TYPE_OTHER_FAX, Phone.TYPE_WORK_MOBILE
	};
	/**
	 * Like the other code tables below, slot 0 holds 0, the provider's custom type, and stands for
	 * an undefined type that is written with the label "TypeUndefined" and read back as slot 0.
	 */
	private static final int[] emailTypeCodes = new int[] { 0, Email.TYPE_WORK, Email.TYPE_HOME, Email.TYPE_MOBILE, Email.TYPE_OTHER };
	private static final int[] addressTypeCodes = new int[] { 0, StructuredPostal.TYPE_WORK, StructuredPostal.TYPE_HOME, StructuredPostal.TYPE_OTHER };
	private static final int[] imTypeCodes = new int[] { 0, Im.TYPE_WORK, Im.TYPE_HOME, Im.TYPE_OTHER };
	private static final int[] urlTypeCodes = new int[] { 0, Website.TYPE_WORK, Website.TYPE_HOME, Website.TYPE_HOMEPAGE, Website.TYPE_OTHER, Website.TYPE_BLOG, Website.TYPE_PROFILE, Website.TYPE_FTP };
	/**
	 * Native relation slots 1 to 13 map to provider relation types; slot 0 and any slot past 13
	 * fall back in lookupTypeCode to 0, which buildRelationOperation writes as a custom "Other"
	 * label.
	 */
	private static final int[] relationTypeCodes = new int[] { 0, Relation.TYPE_MOTHER, 
	    Relation.TYPE_FATHER, Relation.TYPE_PARENT, Relation.TYPE_SISTER, Relation.TYPE_BROTHER, 
	    Relation.TYPE_CHILD, Relation.TYPE_FRIEND, Relation.TYPE_SPOUSE, Relation.TYPE_PARTNER, 
	    Relation.TYPE_MANAGER, Relation.TYPE_ASSISTANT, Relation.TYPE_DOMESTIC_PARTNER, Relation.TYPE_RELATIVE };

	/**
	 * Linear check keeps each column name once in the projection, since several of the provider
	 * constants below share the same underlying column name.
	 */
	private static void addUnique(String name, ArrayList<String> arrayList) {
		if (!arrayList.contains(name))
			arrayList.add(name);
	}

	static {
		// Builds the projection with MIMETYPE first, because getContactData needs that column to
		// pick a handler for every row before any other column is read.
		ArrayList<String> arrayList = new ArrayList<String>();
		addUnique(Data.MIMETYPE, arrayList);
		// name
		addUnique(StructuredName.GIVEN_NAME, arrayList);
		addUnique(StructuredName.MIDDLE_NAME, arrayList);
		addUnique(StructuredName.FAMILY_NAME, arrayList);
		addUnique(StructuredName.PHONETIC_GIVEN_NAME, arrayList);
		addUnique(StructuredName.PHONETIC_MIDDLE_NAME, arrayList);
		addUnique(StructuredName.PHONETIC_FAMILY_NAME, arrayList);
		addUnique(StructuredName.SUFFIX, arrayList);
		addUnique(StructuredName.PREFIX, arrayList);
		// nickname
		addUnique(Nickname.NAME, arrayList);
		// Organization
		addUnique(Organization.COMPANY, arrayList);
		addUnique(Organization.DEPARTMENT, arrayList);
		addUnique(Organization.TITLE, arrayList);
		// Note
		addUnique(Note.NOTE, arrayList);
		// Photo
		addUnique(Photo.PHOTO, arrayList);
		// phone
		addUnique(Phone.LABEL, arrayList);
		addUnique(Phone.TYPE, arrayList);
		addUnique(Phone.NUMBER, arrayList);
		// email		
		addUnique(Email.LABEL, arrayList);
		addUnique(Email.TYPE, arrayList);
		addUnique(Email.DATA, arrayList);
		// address
		addUnique(StructuredPostal.CITY, arrayList);
		addUnique(StructuredPostal.REGION, arrayList);
		addUnique(StructuredPostal.POSTCODE, arrayList);
		addUnique(StructuredPostal.COUNTRY, arrayList);
		addUnique(StructuredPostal.STREET, arrayList);
		addUnique(StructuredPostal.LABEL, arrayList);
		addUnique(StructuredPostal.TYPE, arrayList);
		// Event
		addUnique(Event.LABEL, arrayList); // Other Anniversary Birthday
		addUnique(Event.TYPE, arrayList);
		addUnique(Event.START_DATE, arrayList); // format "yyyy-mm-dd hh:mm:ss"
		// IM
		addUnique(Im.PROTOCOL, arrayList);
		addUnique(Im.LABEL, arrayList);
		addUnique(Im.TYPE, arrayList);
		addUnique(Im.DATA, arrayList);
		// URL
		addUnique(Website.TYPE, arrayList);
		addUnique(Website.URL, arrayList);
		addUnique(Website.LABEL, arrayList);
		// Relation
		addUnique(Relation.LABEL, arrayList);
		addUnique(Relation.TYPE, arrayList);
		addUnique(Relation.NAME, arrayList);
		// Photo
		addUnique(Photo.PHOTO_FILE_ID, arrayList);
		addUnique(Data.PHOTO_ID, arrayList);
		// The array is sized from the deduplicated list, so its length is the number of distinct
		// column names rather than the number of addUnique calls.
		dataProjection = new String[arrayList.size()];
		dataProjection = arrayList.toArray(dataProjection);

		// One handler per supported MIME type; each copies one cursor row into the native object
		// behind instancePtr and passes the provider column's name as text in the last argument.
		rowHandlers = new HashMap<String, RowHandler>();

		// Copies all eight name parts from a single name row; a column holding SQL NULL reaches
		// the native setter as a null string.
		rowHandlers.put(StructuredName.CONTENT_ITEM_TYPE, new RowHandler() {
			public void handle(Cursor cursor, long instancePtr, long contactId) {
				SetFirstName(instancePtr, cursor.getString(cursor.getColumnIndex(StructuredName.GIVEN_NAME)), 
				        "StructuredName.GIVEN_NAME");
				SetMiddleName(instancePtr, cursor.getString(cursor.getColumnIndex(StructuredName.MIDDLE_NAME)), 
                        "StructuredName.MIDDLE_NAME");
				SetLastName(instancePtr, cursor.getString(cursor.getColumnIndex(StructuredName.FAMILY_NAME)),
                        "StructuredName.FAMILY_NAME");
				SetPhoneticFirstName(instancePtr, cursor.getString(cursor.getColumnIndex(StructuredName.PHONETIC_GIVEN_NAME)), 
                        "StructuredName.PHONETIC_GIVEN_NAME");
				SetPhoneticMiddleName(instancePtr, cursor.getString(cursor.getColumnIndex(StructuredName.PHONETIC_MIDDLE_NAME)), 
                        "StructuredName.PHONETIC_MIDDLE_NAME");
				SetPhoneticLastName(instancePtr, cursor.getString(cursor.getColumnIndex(StructuredName.PHONETIC_FAMILY_NAME)), 
                        "StructuredName.PHONETIC_FAMILY_NAME");
				SetSuffix(instancePtr, cursor.getString(cursor.getColumnIndex(StructuredName.SUFFIX)), 
                        "StructuredName.SUFFIX");
				SetPrefix(instancePtr, cursor.getString(cursor.getColumnIndex(StructuredName.PREFIX)), 
                        "StructuredName.PREFIX");
			}
		});
		// Nickname rows carry one value, passed straight through.
		rowHandlers.put(Nickname.CONTENT_ITEM_TYPE, new RowHandler() {
			public void handle(Cursor cursor, long instancePtr, long contactId) {
				SetNickName(instancePtr, cursor.getString(cursor.getColumnIndex(Nickname.NAME)), 
                        "Nickname.NAME");
			}
		});
		// Company, department and title all come from the same organization row.
		rowHandlers.put(Organization.CONTENT_ITEM_TYPE, new RowHandler() {
			public void handle(Cursor cursor, long instancePtr, long contactId) {
				SetOrganization(instancePtr, cursor.getString(cursor.getColumnIndex(Organization.COMPANY)), 
                        "Organization.COMPANY");
				SetDepartment(instancePtr, cursor.getString(cursor.getColumnIndex(Organization.DEPARTMENT)), 
                        "Organization.DEPARTMENT");
				SetJobTitle(instancePtr, cursor.getString(cursor.getColumnIndex(Organization.TITLE)), 
                        "Organization.TITLE");
			}
		});
		// Note text passed through unchanged.
		rowHandlers.put(Note.CONTENT_ITEM_TYPE, new RowHandler() {
			public void handle(Cursor cursor, long instancePtr, long contactId) {
				SetNote(instancePtr, cursor.getString(cursor.getColumnIndex(Note.NOTE)), 
                        "Note.NOTE");
			}
		});
		rowHandlers.put(Photo.CONTENT_ITEM_TYPE, new RowHandler() {
			public void handle(Cursor cursor, long instancePtr, long contactId) {
				// Reads the full-size display photo by id rather than the PHOTO thumbnail column.
				// contactId here is the raw contact id passed by getContactData.
				SetPhoto(instancePtr, getDisplayPhoto(contactId), 
                        "Phone.PHOTO");
			}
		});
		// Three outcomes from findTypeIndex: a table slot, -1 for a custom label, or -111 for a
		// provider type not in phoneTypeCodes.
		rowHandlers.put(Phone.CONTENT_ITEM_TYPE, new RowHandler() {
			public void handle(Cursor cursor, long instancePtr, long contactId) {
				String userLabel = cursor.getString(cursor.getColumnIndex(Phone.LABEL));
				int tp = cursor.getInt(cursor.getColumnIndex(Phone.TYPE));
				int typeIndex = findTypeIndex(tp, userLabel, 0, phoneTypeCodes);
				if (typeIndex != -1) {
					if (typeIndex == -111) {
					    // An unlisted provider type is stored in the native "other" slot together
					    // with its raw code tp, so buildPhoneOperation can write tp back instead
					    // of the plain other type.
					    AddPhoneNumberSpec(instancePtr, findTypeIndex(Phone.TYPE_OTHER, userLabel, 0, phoneTypeCodes), 
						        cursor.getString(cursor.getColumnIndex(Phone.NUMBER)), 
						        "Phone.NUMBER", tp);						
					} else {
						AddPhoneNumberI(instancePtr, typeIndex, 
							cursor.getString(cursor.getColumnIndex(Phone.NUMBER)), 
                            "Phone.NUMBER");
					}
				} else {
					// Custom phone type: the user's label text replaces the slot index.
					AddPhoneNumberS(instancePtr, userLabel, 
						cursor.getString(cursor.getColumnIndex(Phone.NUMBER)), 
                        "Phone.NUMBER");
				}
			}
		});
		// Email rows use the same lookup as phones, sending a table slot through AddEmailI and a
		// custom label through AddEmailS.
		rowHandlers.put(Email.CONTENT_ITEM_TYPE, new RowHandler() {
			public void handle(Cursor cursor, long instancePtr, long contactId) {
				String userLabel = cursor.getString(cursor.getColumnIndex(Email.LABEL));
				int typeIndex = findTypeIndex(cursor.getInt(cursor.getColumnIndex(Email.TYPE)), userLabel, 0, emailTypeCodes);
				if (typeIndex != -1) {
					AddEmailI(instancePtr, typeIndex, 
						cursor.getString(cursor.getColumnIndex(Email.DATA)), 
                        "Email.DATA");
				} else {
					AddEmailS(instancePtr, userLabel, 
						cursor.getString(cursor.getColumnIndex(Email.DATA)), 
                        "Email.DATA");
				}
			}
		});
		rowHandlers.put(StructuredPostal.CONTENT_ITEM_TYPE, new RowHandler() {
			public void handle(Cursor cursor, long instancePtr, long contactId) {
				// Only city, region, postcode, country and street are copied; the formatted
				// address column is never read, and the Address carries no locale.
				Address adr = new Address(null);
				adr.setLocality(cursor.getString(cursor.getColumnIndex(StructuredPostal.CITY))); // city
				adr.setAdminArea(cursor.getString(cursor.getColumnIndex(StructuredPostal.REGION))); // region
				adr.setPostalCode(cursor.getString(cursor.getColumnIndex(StructuredPostal.POSTCODE))); // postcode
				adr.setCountryName(cursor.getString(cursor.getColumnIndex(StructuredPostal.COUNTRY))); // country
				adr.setThoroughfare(cursor.getString(cursor.getColumnIndex(StructuredPostal.STREET))); // street
				String userLabel = cursor.getString(cursor.getColumnIndex(StructuredPostal.LABEL));
				// The type decides between the slot form and the label form exactly as for emails,
				// with the assembled Address passed either way.
				int typeIndex = findTypeIndex(cursor.getInt(cursor.getColumnIndex(StructuredPostal.TYPE)), userLabel, 0, addressTypeCodes);
				if (typeIndex != -1) {
					AddAddressI(instancePtr, typeIndex, adr, 
                            "StructuredPostal.FORMATTED_ADDRESS");
				} else {
					AddAddressS(instancePtr, userLabel, adr,
                            "StructuredPostal.FORMATTED_ADDRESS");
				}
			}
		});
		rowHandlers.put(Im.CONTENT_ITEM_TYPE, new RowHandler() {
			// The stored protocol is a number kept as text; for the built-in codes 0 to 8 it is
			// used directly as the index into imServiceNames, whose order matches the provider's
			// protocol codes, while the custom code reads the user-typed protocol name instead.
			public void handle(Cursor cursor, long instancePtr, long contactId) {
				// protocol
				int protocol = Integer.parseInt(cursor.getString(cursor.getColumnIndex(Im.PROTOCOL)));
				// protocol name
				String protoName = protocol == Im.PROTOCOL_CUSTOM ? 
						cursor.getString(cursor.getColumnIndex(Im.CUSTOM_PROTOCOL)) :
						imServiceNames[protocol];
				// user name
				String userName = cursor.getString(cursor.getColumnIndex(Im.DATA));
				// After the protocol, the IM type and label are resolved with findTypeIndex
				// against imTypeCodes like the other typed fields.
				String userLabel = cursor.getString(cursor.getColumnIndex(Im.LABEL));
				int typeIndex = findTypeIndex(cursor.getInt(cursor.getColumnIndex(Im.TYPE)), userLabel, 0, imTypeCodes);
				if (typeIndex != -1) {
					AddIMI(instancePtr, typeIndex, protoName, userName,
                            "Im.DATA");
				} else {
					AddIMS(instancePtr, userLabel, protoName, userName,
                            "Im.DATA");
				}
			}
		});
		// Website rows follow the same slot-or-label choice against urlTypeCodes.
		rowHandlers.put(Website.CONTENT_ITEM_TYPE, new RowHandler() {
			public void handle(Cursor cursor, long instancePtr, long contactId) {
				String userLabel = cursor.getString(cursor.getColumnIndex(Website.LABEL));
				int typeIndex = findTypeIndex(cursor.getInt(cursor.getColumnIndex(Website.TYPE)), userLabel, 0, urlTypeCodes);
				if (typeIndex != -1) {
					AddURLI(instancePtr, typeIndex, 
						cursor.getString(cursor.getColumnIndex(Website.URL)),
                        "Website.URL");
				} else {
					AddURLS(instancePtr, userLabel, 
						cursor.getString(cursor.getColumnIndex(Website.URL)),
                        "Website.URL");
				}
			}
		});
		// Rows whose start date none of the parsers accept are dropped; birthdays go to a single
		// native field, every other event type is added to the event list with a label.
		rowHandlers.put(Event.CONTENT_ITEM_TYPE, new RowHandler() {
			public void handle(Cursor cursor, long instancePtr, long contactId) {
				Date d = parseEventDate(cursor.getString(cursor.getColumnIndex(Event.START_DATE)));
				if (d != null) {
					long date = d.getTime();
					if (cursor.getInt(cursor.getColumnIndex(Event.TYPE)) == 
					    Event.TYPE_BIRTHDAY) {
						SetBirthday(instancePtr, date,
                                "Event.START_DATE");
					} else {
						int label_type = (cursor.getInt(cursor.getColumnIndex(Event.TYPE)));
						// A custom event keeps the user's label; anniversary and other become
						// their display names for the current locale, for example type 1 becomes
						// "Anniversary" or "Юбилей".
						String label = label_type == Event.TYPE_CUSTOM ? 
								cursor.getString(cursor.getColumnIndex(Event.LABEL)) :
								eventTypeToString(label_type);
						AddEvent(instancePtr, label, date,
                                "Event.START_DATE");
					}
				}
			}
		});
		rowHandlers.put(Relation.CONTENT_ITEM_TYPE, new RowHandler() {
			public void handle(Cursor cursor, long instancePtr, long contactId) {
				String userLabel = cursor.getString(cursor.getColumnIndex(Relation.LABEL));
				int typeIndex = findTypeIndex(cursor.getInt(cursor.getColumnIndex(Relation.TYPE)), userLabel, 0, relationTypeCodes);
				// An unknown relation type (-111) is handled like a custom label, which may be null.
				if (typeIndex != -1 && typeIndex != -111) {
					AddRelationI(instancePtr, typeIndex, 
						cursor.getString(cursor.getColumnIndex(Relation.NAME)),
                        "Relation.NAME");
				} else {
					// Both language forms of "Other" are accepted whatever the current locale, and
					// map to native slot 14, one past the last index of relationTypeCodes;
					// buildRelationOperation turns such a slot back into this custom label.
					if ("Другой".equalsIgnoreCase(userLabel) || "Other".equalsIgnoreCase(userLabel)) {
						AddRelationI(instancePtr, 14, 
							cursor.getString(cursor.getColumnIndex(Relation.NAME)),
                            "Relation.NAME");
					} else {
						AddRelationS(instancePtr, userLabel, 
							cursor.getString(cursor.getColumnIndex(Relation.NAME)),
                            "Relation.NAME");
					}
				}
			}
		});
	}

	/**
	 * One row of fieldTable: a provider column name and the position of its MIME type in
	 * mimeTypes.
	 */
	static class ColumnSpec {
		public String name;
		public int typeCode;

		public ColumnSpec(String name, int typeCode) {
			this.name = name;
			this.typeCode = typeCode;
		}
	}
	
	/**
	 * Returns a slot in codeArray for a provider type code; every caller passes 0, the provider's
	 * custom type, as defaultTypeCode, so a custom type is resolved by its label: slot 5 for the
	 * phone table's special label, slot 0 for "TypeUndefined", otherwise -1 meaning keep the label
	 * as text.
	 */
	private static int findTypeIndex(int typeCode, String userLabel, 
            int defaultTypeCode, int[] codeArray) {
        if (typeCode == defaultTypeCode) {
            if (codeArray == phoneTypeCodes && "IPhone".equals(userLabel))
                return 5;
            else if ("TypeUndefined".equals(userLabel))
                return 0;
            else 
                return -1;
        } else {
            // For a non-custom type the search starts at slot 1 because slot 0 is the custom
            // placeholder; -111 signals a provider type missing from the table, for example a
            // phone type not listed in phoneTypeCodes.
            int result = -111;
            for (int i = 1; i < codeArray.length; i++) {
                if (typeCode == codeArray[i]) {
                    result = i;
                    break;
                }
            }
            return result;
        }
    }

    /**
     * Case-insensitive search of the protocol name; the found index equals the provider's protocol
     * code, and -1 for an unknown name is the provider's custom protocol code.
     */
    private static int findImServiceIndex(String protocol) {
        int index = -1;
        for (int i = 0; i < imServiceNames.length; i++) {
            if (imServiceNames[i].equalsIgnoreCase(protocol)) {
                index = i;
                break;
            }
        }
        return index;
    }
    
    /**
     * Reverse of findTypeIndex for writing: a native slot inside the table yields its provider
     * type, anything outside yields defaultTypeCode, for example slot 20 in emailTypeCodes yields
     * 0.
     */
    private static int lookupTypeCode(int index, int defaultTypeCode, 
            int[] codeArray) {
        return index >= 0 && index < codeArray.length ? 
                codeArray[index] : defaultTypeCode;
    }

	/**
	 * <p>
	 * Query for account in local contact storage
	 * </p>
	 *
	 * @param contactPtr
	 * 		Pointer on native contact instance
	 *
	 * @param rawContactId
	 * 		Raw contact's ID
	 */
	@Keep
	public static void getContactAccount(long contactPtr, long rawContactId) {
		// Looks up the account owning one raw contact by its row id.
		Cursor cursor = getContentResolver().query(RawContacts.CONTENT_URI,
				new String[] { ContactsContract.RawContacts.ACCOUNT_NAME, 
					ContactsContract.RawContacts.ACCOUNT_TYPE },
				ContactsContract.RawContacts._ID + "=?", new String[] { String.valueOf(rawContactId) }, null);
		// When no raw contact has that id, the native contact receives no account data at all.
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				SetContactAccount(contactPtr,
						cursor.getString(cursor.getColumnIndex(RawContacts.ACCOUNT_NAME)),
						cursor.getString(cursor.getColumnIndex(RawContacts.ACCOUNT_TYPE)));
			}
			cursor.close();
		}
	}

	/**
	 * <p>
	 * Query for data by query () function using row mime type 
	 * </p>
	 *
	 * @param contactPtr
	 * 		Pointer on native contact
	 *
	 * @param rawContactId
	 * 		Contact's ID
	 * 
	 * @return true if data found else false
	 */
	@Keep
	public static boolean getContactData(long contactPtr, long rawContactId) {
		// Stays true unless the cursor has at least one row, so the result means at least one
		// supported data row exists for the raw contact.
		boolean isEmpty = true;

		// The selection lists the twelve supported MIME types so unrelated data rows are not
		// fetched; ordering by MIME type groups rows of one kind together for the handlers.
		Cursor cursor = getContentResolver().query(Data.CONTENT_URI,
				dataProjection,
				"raw_contact_id=? AND (mimetype='vnd.android.cursor.item/name' OR mimetype='vnd.android.cursor.item/nickname' OR mimetype='vnd.android.cursor.item/organization' OR mimetype='vnd.android.cursor.item/note' OR mimetype='vnd.android.cursor.item/photo' OR mimetype='vnd.android.cursor.item/phone_v2' OR mimetype='vnd.android.cursor.item/email_v2' OR mimetype='vnd.android.cursor.item/postal-address_v2' OR mimetype='vnd.android.cursor.item/im' OR mimetype='vnd.android.cursor.item/website' OR mimetype='vnd.android.cursor.item/contact_event' OR mimetype='vnd.android.cursor.item/relation')", 
				new String[] { String.valueOf(rawContactId) },
				Data.MIMETYPE + " ASC");

		if (cursor != null) {
			if (cursor.moveToFirst()) {
				// The MIME type column position is looked up once and reused for every row.
				int mt = cursor.getColumnIndex(Data.MIMETYPE);
				do {
					// Handlers receive the raw contact id as contactId, which the photo handler
					// uses to open the raw contact's display photo.
					RowHandler fn = rowHandlers.get(cursor.getString(mt));
					if (fn != null)
						fn.handle(cursor, contactPtr, rawContactId);
				} while (cursor.moveToNext());
				// Reached only after at least one row was visited, even if no row had a matching
				// handler.
				isEmpty = false;
			}
			cursor.close();
		}
		return !isEmpty;
	}

	@Keep
	public static long addContact(long contactPtr, String accountName,
			String accountType) {
		// Creates the raw contact first, then its data rows, and returns the new raw contact id to
		// the caller.
		ContentValues values = new ContentValues();
		values.put(RawContacts.ACCOUNT_TYPE, accountType);
		values.put(RawContacts.ACCOUNT_NAME, accountName);
		// Aggregation is disabled so the provider does not merge the new raw contact with other
		// contacts it considers similar.
		values.put(RawContacts.AGGREGATION_MODE,
				RawContacts.AGGREGATION_MODE_DISABLED);
		Uri rawContactUri = getContentResolver().insert(RawContacts.CONTENT_URI,
				values);
		// The inserted row's id is the last path segment of the returned URI.
		long rawContactId = ContentUris.parseId(rawContactUri);
		insertContactData(contactPtr, rawContactId);
		return rawContactId;
	}

	/**
	 * Replaces all supported data rows of a contact: it deletes them and then reinserts them from
	 * the native object. The lookup matches RawContacts._ID against the given raw id. The
	 * delete and the inserts run as two separate batches, so if the second batch fails, the data
	 * stays deleted and the call throws.
	 */
	@Keep
	public static void updateContact(long contactPtr, long rawContactId) {
		// Confirms the raw contact exists before touching its data; an unknown id leaves
		// everything unchanged.
		Cursor cursor = getContentResolver().query(RawContacts.CONTENT_URI,
				new String[] { RawContacts._ID },
				ContactsContract.RawContacts._ID + "=?", 
				new String[] { String.valueOf(rawContactId) }, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();
				// Deletes only rows of the supported MIME types, using the same type list as
				// getContactData, so other data rows of the contact stay in place.
				operationList.add(
						ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI)
								.withSelection(
										"raw_contact_id=? AND (mimetype='vnd.android.cursor.item/name' OR mimetype='vnd.android.cursor.item/nickname' OR mimetype='vnd.android.cursor.item/organization' OR mimetype='vnd.android.cursor.item/note' OR mimetype='vnd.android.cursor.item/photo' OR mimetype='vnd.android.cursor.item/phone_v2' OR mimetype='vnd.android.cursor.item/email_v2' OR mimetype='vnd.android.cursor.item/postal-address_v2' OR mimetype='vnd.android.cursor.item/im' OR mimetype='vnd.android.cursor.item/website' OR mimetype='vnd.android.cursor.item/contact_event' OR mimetype='vnd.android.cursor.item/relation')",
										new String[] { String.valueOf(rawContactId) })
										.build());
				// A failed delete batch is only printed, and the inserts below still run over
				// whatever rows remain.
				try {
					getContentResolver().applyBatch(ContactsContract.AUTHORITY, operationList);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// The cursor is closed before the reinsert because insertContactData may throw,
				// which would otherwise leave it open.
				cursor.close();
				insertContactData(contactPtr, rawContactId);
			} else {
				cursor.close();
			}
		}
	}

	@Keep
	public static void deleteContact(long rawContactId) {
		// Deletes by raw contact id; through this URI the provider marks the raw contact as
		// deleted rather than removing it at once, which is why getContactsCount filters on
		// DELETED.
		getContentResolver().delete(RawContacts.CONTENT_URI,
				ContactsContract.RawContacts._ID + "=?", new String[] { String.valueOf(rawContactId) });
	}

	/**
	 * <p>
	 * Get contacts count
	 * </p>
	 *
	 * @return
	 *         Contacts number or 0
	 */
	@Keep
	public static int getContactsCount() {
		int contactsNumber = 0;
		// Counts raw contacts, not aggregated contacts, skipping rows already marked as deleted.
		Cursor cursor = getContentResolver().query(RawContacts.CONTENT_URI,
				new String[] {ContactsContract.RawContacts._ID},
				ContactsContract.RawContacts.DELETED + "='0'", null, null);

		if (cursor != null) {
			contactsNumber = cursor.getCount();
			cursor.close();
		}
		return contactsNumber;
	}

	/**
	 * <p>
	 * Fill native list with device accounts followed by the local account
	 * </p>
	 *
	 * @param listId
	 * 		Pointer on native accounts list
	 */
	@Keep
	public static void getContactAccounts(long listId) {
		// Every account known to AccountManager is listed, whatever its type.
		AccountManager accountManager = AccountManager.get(App.sActivity);
		Account[] accounts = accountManager.getAccounts();
		for (int i = 0; i < accounts.length; i++)
			InsertAccountToArray(listId, i, accounts[i].name, accounts[i].type);
		// The local pseudo-account always takes the index right after the device accounts, for
		// example index 2 when the device has two accounts.
		InsertAccountToArray(listId, accounts.length, "localNameAccount", "localTypeAccount");
	}

	@Keep
	public static void getLocalContactAccount(long accountAndTypePair) {
		// Hands the native side the same fixed name and type pair that getContactAccounts appends
		// last.
		SetAccountData(accountAndTypePair, 
				"localNameAccount", "localTypeAccount");
	}

	/**
	 * <p>
	 * Get Name of Contact field by type id defined in native code
	 * </p>
	 *
	 * @param fieldType
	 * 		Integer type id
	 *
	 * @return
	 *      Row column name or the first field's column name if out of range
	 */
	@Keep
	public static String getFieldName(int fieldType) {
		// Any id outside fieldTable, negative or too large, falls back to the given name column;
		// for example 14 yields Phone.NUMBER and 22 yields StructuredName.GIVEN_NAME.
		String res = fieldTable[0].name;
		if (fieldType >= 0 && fieldType < fieldTable.length)
			res = fieldTable[fieldType].name;
		return res;
	}

	@Keep
	public static long[] doFindQuery(String condition, String except) {
		// Returns distinct raw contact ids whose data rows match condition, minus those with rows
		// matching except; no match gives an empty array, and an exception before the copy gives
		// null.
		long contactIDs[] = null;
		try {
			ArrayList<Long> aryList = new ArrayList<Long>();
			// Both conditions are used verbatim as selections with no bound arguments.
			Cursor cursor = getContentResolver().query(Data.CONTENT_URI,
					new String[] { Data.RAW_CONTACT_ID }, condition, null, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					int colId = cursor.getColumnIndex(Data.RAW_CONTACT_ID);
					do {
						long id = cursor.getLong(colId);
						// A contact with several matching data rows is listed once, in the order
						// its first matching row appears.
						if (!aryList.contains(id))
							aryList.add(id);
					} while (cursor.moveToNext());
				}
				cursor.close();
			}
			// exclude contacts matching the second condition
			if (except != null && !except.isEmpty()) {
				cursor = getContentResolver().query(Data.CONTENT_URI,
						new String[] { Data.RAW_CONTACT_ID }, except, null, null);
				if (cursor != null) {
					if (cursor.moveToFirst()) {
						int colId = cursor.getColumnIndex(Data.RAW_CONTACT_ID);
						do {
							long id = cursor.getLong(colId);
							// The cast to Long picks remove(Object); with a primitive the call
							// would be remove(int) and treat the id as a list position.
							if (aryList.contains(id))
								aryList.remove((Long)id);
						} while (cursor.moveToNext());
					}
					cursor.close();
				}
			}
			// Copies the boxed ids into the primitive array that the native caller expects.
			contactIDs = new long[aryList.size()];
			for (int i = 0; i < aryList.size(); i++) {
				contactIDs[i] = aryList.get(i);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return contactIDs;
	}

	/**
	 * Writes every field of the native contact as new data rows in a single batch. Name,
	 * organization, nickname and note rows are always added, even when empty. Photo, birthday and
	 * events are added only when set. A failure is printed and thrown on to the caller.
	 */
	public static void insertContactData(long contactPtr, long rawContactId) {
		// All operations are collected first and applied in one batch, so the provider sees the
		// whole contact in one call.
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

		// Names and nickname
		ops.add(buildNameOperation(contactPtr, rawContactId));
		ops.add(buildOrganizationOperation(contactPtr, rawContactId));
		ops.add(buildNicknameOperation(contactPtr, rawContactId));

		// Note
		ops.add(buildNoteOperation(contactPtr, rawContactId));

		// Photo
		addPhotoOperation(ops, contactPtr, rawContactId);

		// Birthday
		addBirthdayOperation(ops, contactPtr, rawContactId);

		// Phones
		long[] phoneNumbers = GetPhoneNumbers(contactPtr);
		// Each value returned by the native getter is an element pointer that buildPhoneOperation
		// reads through the GetElement accessors; the other lists below follow the same pattern.
		for (long phoneNumber : phoneNumbers)
			ops.add(buildPhoneOperation(phoneNumber, rawContactId));

		// Emails
		long[] emails = GetEmails(contactPtr);
		for (long email : emails)
			ops.add(buildEmailOperation(email, rawContactId));

		// Addresses
		long[] addresses = GetAddresses(contactPtr);
		for (long address : addresses)
			ops.add(buildAddressOperation(address, rawContactId));

		// IMs
		long[] IMs = GetIMs(contactPtr);
		for (long im : IMs)
			ops.add(buildImOperation(im, rawContactId));

		// URLs
		long[] urls = GetURLs(contactPtr);
		for (long url : urls)
			ops.add(buildUrlOperation(url, rawContactId));

		// Relations
		long[] relations = GetRelations(contactPtr);
		for (long relation : relations)
			ops.add(buildRelationOperation(relation, rawContactId));

		// Events
		long[] events = GetEvents(contactPtr);
		// Events pass the list itself because an event whose date is empty or the year-one
		// sentinel adds no operation.
		for (long event : events)
			addEventOperation(ops, event, rawContactId);

		// Applying..
		try {
			// Any failure of the batch is wrapped in a RuntimeException so the JNI caller sees it.
			getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}

	/**
	 * <p>
	 * Get new per contact Operation builder
	 * </p>
	 *
	 * @param rawContactId
	 * 		RawContact contact id
	 *
	 * @return
	 *   ContentProviderOperation build
	 */
	private static ContentProviderOperation.Builder newDataInsert(
			long rawContactId) {
		// Every data row built here starts from this builder, which ties the row to the raw
		// contact by id.
		return ContentProviderOperation.newInsert(Data.CONTENT_URI)
				.withValue(Data.RAW_CONTACT_ID, rawContactId);
	}

	/**
	 * <p>
	 * Build Name, Surname and its phonetic name, middle name, prefix, suffix
	 * </p>
	 *
	 * @param contactPtr
	 * 		Pointer on native contact
	 *
	 * @param rawContactId
	 * 		Raw contact's id
	 *
	 * @return
	 *   ContentProviderOperation build
	 */
	private static ContentProviderOperation buildNameOperation(long contactPtr, long rawContactId) {
		// All eight name parts are written in one row, even those the native contact leaves empty.
		return newDataInsert(rawContactId)
				.withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
				.withValue(StructuredName.GIVEN_NAME, GetFirstName(contactPtr))
				.withValue(StructuredName.MIDDLE_NAME, GetMiddleName(contactPtr))
				.withValue(StructuredName.FAMILY_NAME, GetLastName(contactPtr))
				.withValue(StructuredName.PHONETIC_GIVEN_NAME, GetPhoneticFirstName(contactPtr))
				.withValue(StructuredName.PHONETIC_MIDDLE_NAME, GetPhoneticMiddleName(contactPtr))
				.withValue(StructuredName.PHONETIC_FAMILY_NAME, GetPhoneticLastName(contactPtr))
				.withValue(StructuredName.SUFFIX, GetSuffix(contactPtr))
				.withValue(StructuredName.PREFIX, GetPrefix(contactPtr)).build();
	}

	/**
	 * <p>
	 * Build Organizations Operation
	 * </p>
	 *
	 * @param contactPtr
	 * 		Pointer on native contact
	 *
	 * @param rawContactId
	 * 		Raw contact's id
	 *
	 * @return
	 *   ContentProviderOperation build
	 */
	private static ContentProviderOperation buildOrganizationOperation(long contactPtr, long rawContactId) {
		// Company, department and title go into a single organization row, mirroring the read
		// handler.
		return newDataInsert(rawContactId)
				.withValue(Data.MIMETYPE, Organization.CONTENT_ITEM_TYPE)
				.withValue(Organization.COMPANY, GetOrganization(contactPtr))
				.withValue(Organization.DEPARTMENT, GetDepartment(contactPtr))
				.withValue(Organization.TITLE, GetJobTitle(contactPtr)).build();
	}

	/**
	 * <p>
	 * Build Nickname Operation
	 * </p>
	 *
	 * @param contactPtr
	 * 		Pointer on native contact
	 *
	 * @param rawContactId
	 * 		Raw contact's id
	 *
	 * @return
	 *   ContentProviderOperation build
	 */
	private static ContentProviderOperation buildNicknameOperation(long contactPtr, long rawContactId) {
		// One nickname row from the native nickname field.
		return newDataInsert(rawContactId)
				.withValue(Data.MIMETYPE, Nickname.CONTENT_ITEM_TYPE)
				.withValue(Nickname.NAME, GetNickName(contactPtr)).build();
	}

	/**
	 * <p>
	 * Build Note Operation
	 * </p>
	 *
	 * @param contactPtr
	 * 		Pointer on native contact
	 *
	 * @param rawContactId
	 * 		Raw contact's id
	 *
	 * @return
	 *   ContentProviderOperation build
	 */
	private static ContentProviderOperation buildNoteOperation(long contactPtr, long rawContactId) {
		// One note row from the native note field.
		return newDataInsert(rawContactId)
				.withValue(Data.MIMETYPE, Note.CONTENT_ITEM_TYPE)
				.withValue(Note.NOTE, GetNote(contactPtr)).build();

	}

	/**
	 * <p>
	 * Get photo bytes from native contact's field and add to Operation List
	 * </p>
	 *
	 * @param ops
	 * 		Operations list
	 *
	 * @param contactPtr
	 * 		Pointer on native contact
	 *
	 * @param rawContactId
	 * 		Raw contact's id
	 *
	 */
	private static void addPhotoOperation(ArrayList<ContentProviderOperation> ops, long contactPtr,
			long rawContactId) {
		// No photo row is written when the native contact returns null bytes.
		byte[] photoBytes = GetPhoto(contactPtr);
		if (photoBytes != null) {
			ContentProviderOperation op = newDataInsert(rawContactId)
					.withValue(Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE)
					.withValue(Photo.PHOTO, photoBytes).build();
			ops.add(op);
		}
	}

	/**
	 * Reuses one formatter by swapping its pattern, and turns a parse failure into null so the
	 * caller can try the next pattern.
	 */
	private static Date parseDateWithPattern(String strDate, 
	        SimpleDateFormat dateFormat, String pattern) {
		Date date = null;
		try {
			dateFormat.applyPattern(pattern);
			date = dateFormat.parse(strDate);
		} catch (ParseException e) {
			date = null;
		}
		return date;
	}

	private static Date parseEventDate(String strDate) {
		// The formatter works in UTC so that a date-only string maps to midnight UTC, matching the
		// UTC formatting on the write side.
		SimpleDateFormat dateFormat = new SimpleDateFormat();
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		Date date = null;
		int i = 0;
		// Stops at the first pattern that parses; afterwards i - 1 is the index of that pattern,
		// for example "1990-05-17" fails the timestamp pattern, parses with the second, and leaves
		// i at 2.
		do {
			date = parseDateWithPattern(strDate, dateFormat, datePatterns[i++]);
		} while (i < datePatterns.length && date == null);
		// Only the year-less patterns at positions 2 and 3 start with "--", so dates with a year
		// keep it.
		if (date != null && datePatterns[i - 1].startsWith("--")) {
			// No year: 1600, the year that the writers turn back into "--MM-dd"
			Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			c.setTime(date);
			c.set(Calendar.YEAR, 1600);
			date = c.getTime();
		}
		// As a last resort the string is parsed with the default locale's short date format, still
		// in UTC.
		if (date == null) {
			dateFormat = (SimpleDateFormat) SimpleDateFormat.getDateInstance
					(SimpleDateFormat.SHORT);
			dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
			try {
				date = dateFormat.parse(strDate);
			} catch (ParseException e) {
				date = null;
			}
		}
		return date;
	}

	/**
	 * <p>
	 * Get Birthday info from native contact and add to Operation List
	 * </p>
	 *
	 * @param ops
	 * 		Operations list
	 *
	 * @param contactPtr
	 * 		Pointer on native contact
	 *
	 * @param rawContactId
	 * 		Raw contact's id
	 *
	 */
	private static void addBirthdayOperation(ArrayList<ContentProviderOperation> ops, 
			long contactPtr, long rawContactId) {
		// Long.MIN_VALUE from the native getter means no birthday, and then no event row is
		// written.
		long date = GetBirthday(contactPtr);
		if (date != Long.MIN_VALUE) {            
			Date birthday = new Date(date);
			// The calendar uses the default time zone, so the year check below looks at the local
			// date of the instant.
			Calendar c = Calendar.getInstance();
			c.setTime(birthday);
			SimpleDateFormat dateFormat = null;
			dateFormat = new SimpleDateFormat(" HH:mm:ss");
			dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
			// Year 1600 is the marker for a date without a year and is written in the year-less
			// "--MM-dd" form that parseEventDate turns back into year 1600.
			String datePattern = (c.get(Calendar.YEAR) == 1600) ? "--MM-dd" : "yyyy-MM-dd";
			if (dateFormat.format(c.getTime()).equalsIgnoreCase("00:00:00"))
				datePattern += " HH:mm:ss";
			dateFormat.applyPattern(datePattern);
			ContentProviderOperation op = newDataInsert(rawContactId)
					.withValue(Data.MIMETYPE, Event.CONTENT_ITEM_TYPE)
					.withValue(Event.START_DATE, dateFormat.format(birthday))
					.withValue(Event.TYPE, Event.TYPE_BIRTHDAY).build();
			ops.add(op);
		}
	}

	/**
	 * <p>
	 * Build Phones Operation
	 * </p>
	 *
	 * @param phoneElement
	 * 		Pointer on phone element item
	 *
	 * @param rawContactId
	 * 		Raw contact's id
	 *
	 * @return
	 *   ContentProviderOperation build
	 */
	private static ContentProviderOperation buildPhoneOperation(long phoneElement,
			long rawContactId) {
		// The phone number itself is written first; the type and label depend on how the native
		// element stores its type.
		ContentProviderOperation.Builder pb = newDataInsert(rawContactId)
				.withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
				.withValue(Phone.NUMBER, GetElementValue(phoneElement));
		// A string-typed element becomes the provider's custom type with the element's text as
		// label.
		if (isElementStringType(phoneElement)) {
			pb.withValue(Phone.TYPE, Phone.TYPE_CUSTOM);
			pb.withValue(Phone.LABEL, GetElementTypeString(phoneElement));
		} else {
			// specType is the raw provider type kept by AddPhoneNumberSpec on read, or -1 when
			// there is none.
			int specType = GetElementTypeSpec(phoneElement);
			int gt = GetElementTypeInteger(phoneElement);
			int type = lookupTypeCode(gt, 
			        0, phoneTypeCodes);
			// A slot that maps to the other type but carries a raw provider type writes that raw
			// type instead, so an unlisted provider type survives a read and write round trip.
			type = specType != -1 && type == Phone.TYPE_OTHER ? specType : type;
			pb.withValue(Phone.TYPE, type);
			// Slots 5 and 0 both map to the custom type, so each gets the label findTypeIndex
			// looks for when reading, keeping the two apart.
			if (gt == 5)
                pb.withValue(Phone.LABEL, "IPhone");
            else if (gt == 0)
                pb.withValue(Phone.LABEL, "TypeUndefined");
		}
		return pb.build();
	}

	/**
	 * <p>
	 * Build Email Operation
	 * </p>
	 *
	 * @param emailElement
	 * 		Pointer on email element item
	 *
	 * @param rawContactId
	 * 		Raw contact's id
	 *
	 * @return
	 *   ContentProviderOperation build
	 */
	private static ContentProviderOperation buildEmailOperation(long emailElement,
			long rawContactId) {
		// Email follows the phone scheme without the raw-type branch: custom label text or a table
		// slot, with slot 0 labelled "TypeUndefined".
		ContentProviderOperation.Builder eb = newDataInsert(rawContactId)
				.withValue(Data.MIMETYPE, Email.CONTENT_ITEM_TYPE)
				.withValue(Email.DATA, GetElementValue(emailElement));
		if (isElementStringType(emailElement)) {
			eb.withValue(Email.TYPE, Email.TYPE_CUSTOM);
			eb.withValue(Email.LABEL, GetElementTypeString(emailElement));
		} else {
			int gt = GetElementTypeInteger(emailElement);
			int type = lookupTypeCode(gt, 0, emailTypeCodes);
			eb.withValue(Email.TYPE, type);
			if (gt == 0)
			    eb.withValue(Email.LABEL, "TypeUndefined");
		}
		return eb.build();
	}

	/**
	 * <p>
	 * Build Address Operation
	 * </p>
	 *
	 * @param addrElement
	 * 		Pointer on Address element item
	 *
	 * @param rawContactId
	 * 		Raw contact's id
	 *
	 * @return
	 *   ContentProviderOperation build
	 */
	private static ContentProviderOperation buildAddressOperation(long addrElement,
			long rawContactId) {
		ContentProviderOperation.Builder ab = newDataInsert(rawContactId)
				.withValue(Data.MIMETYPE,
						StructuredPostal.CONTENT_ITEM_TYPE);
		// Only the five parts copied by the read handler are written; other Address fields are
		// ignored.
		Address adr = GetAddressElementValue(addrElement);
		ab.withValue(StructuredPostal.CITY, adr.getLocality())
		  .withValue(StructuredPostal.REGION, adr.getAdminArea())
		  .withValue(StructuredPostal.POSTCODE, adr.getPostalCode())
		  .withValue(StructuredPostal.COUNTRY, adr.getCountryName())
		  .withValue(StructuredPostal.STREET, adr.getThoroughfare());
		if (isElementStringType(addrElement)) {
			ab.withValue(StructuredPostal.TYPE, StructuredPostal.TYPE_CUSTOM);
			ab.withValue(StructuredPostal.LABEL, GetElementTypeString(addrElement));
		} else {
			int gt = GetElementTypeInteger(addrElement);
			int type = lookupTypeCode(gt, 0, addressTypeCodes);
			ab.withValue(StructuredPostal.TYPE, type);
            if (gt == 0)
                ab.withValue(StructuredPostal.LABEL, "TypeUndefined");
		}
		return ab.build();
	}

	/**
	 * <p>
	 * Build IM Operation
	 * </p>
	 *
	 * @param imElement
	 * 		Pointer on IM element item
	 *
	 * @param rawContactId
	 * 		Raw contact's id
	 *
	 * @return
	 *   ContentProviderOperation build
	 */
	private static ContentProviderOperation buildImOperation(long imElement,
			long rawContactId) {
		// The protocol name is matched against imServiceNames; an unknown name gives -1, the
		// provider's custom protocol code, and is then stored as the custom protocol text.
		String prot = GetImElementImType(imElement);
		int idx = findImServiceIndex(prot);
		ContentProviderOperation.Builder ib = newDataInsert(rawContactId)
				.withValue(Data.MIMETYPE, Im.CONTENT_ITEM_TYPE)
				.withValue(Im.DATA, GetImElementId(imElement));
		// The provider keeps the protocol as text, which is why the read handler parses it back to
		// a number.
		ib.withValue(Im.PROTOCOL, String.valueOf(idx));
		if (idx == -1)
			ib.withValue(Im.CUSTOM_PROTOCOL, prot);
		if (isImElementStringType(imElement)) {
			ib.withValue(Im.TYPE, Im.TYPE_CUSTOM);
			ib.withValue(Im.LABEL, GetImElementTypeString(imElement));
		} else {
			int gt = GetImElementTypeInteger(imElement);            
			int type = lookupTypeCode(gt, 0, imTypeCodes);
			ib.withValue(Im.TYPE, type);
            if (gt == 0)
                ib.withValue(Im.LABEL, "TypeUndefined");
		}
		return ib.build();
	}

	/**
	 * <p>
	 * Build URL Operation
	 * </p>
	 *
	 * @param urlElement
	 * 		Pointer on URL element item
	 *
	 * @param rawContactId
	 * 		Raw contact's id
	 *
	 * @return
	 *   ContentProviderOperation build
	 */
	private static ContentProviderOperation buildUrlOperation(long urlElement,
			long rawContactId) {
		ContentProviderOperation.Builder ub = newDataInsert(rawContactId)
				.withValue(Data.MIMETYPE, Website.CONTENT_ITEM_TYPE)
				.withValue(Website.URL, GetElementValue(urlElement));
		if (isElementStringType(urlElement)) {
			ub.withValue(Website.TYPE, Website.TYPE_CUSTOM);
			ub.withValue(Website.LABEL, GetElementTypeString(urlElement));
		} else {
			int gt = GetElementTypeInteger(urlElement);
			int type = lookupTypeCode(gt, 0, urlTypeCodes);
			ub.withValue(Website.TYPE, type);
            if (gt == 0)
                ub.withValue(Website.LABEL, "TypeUndefined");
		}
		return ub.build();
	}

	/**
	 * <p>
	 * Build Relation Operation
	 * </p>
	 *
	 * @param relElement
	 * 		Pointer on Relation element item
	 *
	 * @param rawContactId
	 * 		Contact's id
	 *
	 * @return
	 *   ContentProviderOperation build
	 */
	private static ContentProviderOperation buildRelationOperation(long relElement,
			long rawContactId) {
		// Relations differ from the other typed fields in that slot 0 is never written as a plain
		// custom type without a label.
		ContentProviderOperation.Builder rb = newDataInsert(rawContactId)
				.withValue(Data.MIMETYPE, Relation.CONTENT_ITEM_TYPE)
				.withValue(Relation.NAME, GetElementValue(relElement));
		if (isElementStringType(relElement)) {
			rb.withValue(Relation.TYPE, Relation.TYPE_CUSTOM);
			rb.withValue(Relation.LABEL, GetElementTypeString(relElement));
		} else {
			int gt = GetElementTypeInteger(relElement);
			int type = lookupTypeCode(gt, 0, relationTypeCodes);
			// A type of 0 comes from slot 0 or any slot outside the table, such as 14; it is
			// written as a custom "Other" label in the current locale's language, which the read
			// handler maps back to slot 14.
			if (type == 0) {
				rb.withValue(Relation.TYPE, Relation.TYPE_CUSTOM);
				String otherName = "Other";
				if (isRussianLocale())
					otherName = "Другой";
				rb.withValue(Relation.LABEL, otherName);
			} else {
				rb.withValue(Relation.TYPE, type);
			}
		}
		return rb.build();
	}

	/**
	 * <p>
	 * Build Event Operation and add it to Operation List
	 * </p>
	 *
	 * @param ops
	 * 		Operations list
	 *
	 * @param eventElement
	 * 		Pointer on Event element item
	 *
	 * @param rawContactId
	 * 		Contact's id
	 */
	private static void addEventOperation(ArrayList<ContentProviderOperation> ops, 
			long eventElement, long rawContactId) {
		ContentProviderOperation.Builder eb = null;
		// Long.MIN_VALUE from the native element means the event has no date, and no row is
		// written.
		long eventdate = GetEventElementValue(eventElement);
		if (eventdate != Long.MIN_VALUE) { // check null Date
			Date date = new Date(eventdate);
			Calendar c = Calendar.getInstance();
			c.setTime(date);
			// An instant of 0001-01-01 00:00:00 in the default time zone is treated as an empty
			// date and skipped.
			if (c.get(Calendar.YEAR) != 1 ||  c.get(Calendar.MONTH) != 0 ||
			        c.get(Calendar.DATE) != 1 || c.get(Calendar.HOUR_OF_DAY) != 0 || 
			        c.get(Calendar.MINUTE) != 0 || c.get(Calendar.SECOND) != 0) {
    			SimpleDateFormat dateFormat = null;
    			dateFormat = new SimpleDateFormat(" HH:mm:ss");
    			dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    			// Any year up to 1600 is written without a year, so years such as 1500 lose their
    			// year on the way out and come back as 1600.
    			String datePattern = (c.get(Calendar.YEAR) <= 1600) ? "--MM-dd" : "yyyy-MM-dd";
    			if (dateFormat.format(c.getTime()).equalsIgnoreCase("00:00:00"))
    				datePattern += " HH:mm:ss";
    			dateFormat.applyPattern(datePattern);
    			eb = newDataInsert(rawContactId)
    					.withValue(Data.MIMETYPE, Event.CONTENT_ITEM_TYPE)
    					.withValue(Event.START_DATE, dateFormat.format(date));
    			// The native label decides the provider type: a built-in name of the current
    			// locale gives 1 or 2, anything else gives 0, the custom type.
    			String eventLabel = GetElementTypeString(eventElement);
    			int eventindex = eventTypeIndex(eventLabel);
    			eb.withValue(Event.TYPE, eventindex);
    			// Only custom events store their label text; built-in types are rebuilt from their
    			// code when read.
    			if (eventindex == 0)
                        eb.withValue(Event.LABEL, eventLabel);
    			ops.add(eb.build());
			}
		}
	}

	// utility functions

	public static ContentResolver getContentResolver() {
		// Requires App.sActivity to be set before the first call; later calls return the cached
		// resolver even if the activity changes.
		if (contentResolver == null) {
		    contentResolver = App.sActivity.getContentResolver();
		}
		return contentResolver;
	}

	/**
	 * <p>
	 * Extract display photo of a contact as a byte array
	 * </p>
	 *
	 * @param contactId
	 * 		Raw contact's id
	 *
	 * @return
     * 		byte[] or null
	 */
	public static byte[] getDisplayPhoto(long contactId) {
		// Builds the raw contact's display-photo URI, which serves the full-size image rather than
		// the thumbnail kept in the data row.
		Uri photoUri = Uri.withAppendedPath(ContentUris.withAppendedId(
				RawContacts.CONTENT_URI, contactId),
				RawContacts.DisplayPhoto.CONTENT_DIRECTORY);
		AssetFileDescriptor fd;
		FileInputStream fis = null;
		byte[] buf;
		try {
            fd = App.sActivity.getContentResolver().openAssetFileDescriptor(photoUri, "r");
            fis = fd.createInputStream();
            // The buffer is sized from the descriptor's reported length and filled with a single
            // read call.
            buf = new byte[(int) fd.getLength()];
            fis.read(buf);
            return buf;
		} catch (IOException e) {
		    // Any I/O failure, including a raw contact without a display photo file, yields null,
		    // which the photo handler passes to the native setter.
		    return null;
        } finally {
            // The stream is closed on every path; an error during close is ignored because the
            // result is already decided.
            try {
                if (fis != null) {
                    fis.close();
                    fis = null;
                }
            } catch (IOException e) {}
		}
	}

	/**
	 * Checks only the language code of the default locale, so any Russian-language locale counts
	 * regardless of country.
	 */
	private static boolean isRussianLocale() {
		boolean isRussian = false;
		if (Locale.getDefault().getLanguage().equalsIgnoreCase("ru"))
			isRussian = true;
		return isRussian;
	}

	/**
	 * Expects the provider event type 1 or 2 and turns it into the display name of the current
	 * locale by subtracting one, for example 2 becomes "Other" or "Другой".
	 */
	private static String eventTypeToString(int typeValue) {
		String[] eventTypes = isRussianLocale()
                ? eventTypesRussian : eventTypesDefault;
		return eventTypes[typeValue - 1];
	}

	/**
	 * Inverse of eventTypeToString over the current locale's names, case-insensitive; a match at
	 * position i returns i + 1, and no match returns 0, which callers write as the custom type.
	 */
	private static int eventTypeIndex(String label) {
		String[] eventTypes = isRussianLocale()
				? eventTypesRussian : eventTypesDefault;
		int index = 0;
		for (int i = 0; i < eventTypes.length; i++) {
			if (eventTypes[i].equalsIgnoreCase(label)) {
				index = i + 1;
				break;
			}
		}
		return index;
	}

	/**
	 * Contract of every entry in rowHandlers: read one row at the cursor's current position
	 * without moving it, and push its values into the native contact at instancePtr.
	 */
	interface RowHandler {
		abstract void handle(Cursor cursor, long instancePtr, long contactId);
	}

	// external calls to native code

	private static native void InsertAccountToArray(long listPtr, int i, 
	        String accountName, String accountType);

	private static native void SetAccountData(long pairPtr, 
	        String accountName, String accountType);

	/**
	 * Receives the account name and type found by getContactAccount for the native contact.
	 */
	private static native void SetContactAccount(long contactPtr, 
			String accountName, String accountType);

	/**
	 * The Get methods below supply field values for the insert builders, and the Set and Add
	 * methods receive values from the read handlers along with the provider column's name as text
	 * in their last argument.
	 */
	private static native String GetFirstName(long contactPtr);

	private static native void SetFirstName(long contactPtr, String firstName, String name);

	private static native String GetMiddleName(long contactPtr);

    private static native void SetMiddleName(long contactPtr, String middleName, String name);

	private static native String GetLastName(long contactPtr);

    private static native void SetLastName(long contactPtr, String lastName, String name);

    private static native String GetPhoneticFirstName(long contactPtr);

    private static native void SetPhoneticFirstName(long contactPtr, String firstName, String name);

	private static native String GetPhoneticMiddleName(long contactPtr);

    private static native void SetPhoneticMiddleName(long contactPtr, 
            String middleName, String name);

	private static native String GetPhoneticLastName(long contactPtr);

    private static native void SetPhoneticLastName(long contactPtr, String lastName, String name);

	private static native String GetPrefix(long contactPtr);

    private static native void SetPrefix(long contactPtr, String prefix, String name);

	private static native String GetSuffix(long contactPtr);

    private static native void SetSuffix(long contactPtr, String suffix, String name);

	private static native String GetNickName(long contactPtr);

    private static native void SetNickName(long contactPtr, String nickname, String name);

	private static native String GetOrganization(long contactPtr);

    private static native void SetOrganization(long contactPtr, String org, String name);

	private static native String GetDepartment(long contactPtr);

    private static native void SetDepartment(long contactPtr, String department, String name);

	private static native String GetJobTitle(long contactPtr);

    private static native void SetJobTitle(long contactPtr, String jobTitle, String name);

	private static native String GetNote(long contactPtr);

    private static native void SetNote(long contactPtr, String note, String name);

	/**
	 * Returns Long.MIN_VALUE when the native contact has no birthday, which addBirthdayOperation
	 * checks before writing.
	 */
	private static native long GetBirthday(long contactPtr);

    private static native void SetBirthday(long contactPtr, long birthday, String name);

	private static native byte[] GetPhoto(long contactPtr);

    private static native void SetPhoto(long contactPtr, byte[] photoBytes, String name);

	/**
	 * Returns one element pointer per phone number; insertContactData hands each to
	 * buildPhoneOperation.
	 */
	private static native long[] GetPhoneNumbers(long contactPtr);

    private static native void AddPhoneNumberI(long contactPtr, int index, 
            String valueStr, String name);

    private static native void AddPhoneNumberSpec(long contactPtr, int index, 
            String valueStr, String name, int type);
	
    private static native void AddPhoneNumberS(long contactPtr, String label, 
            String valueStr, String name);

	private static native long[] GetEmails(long contactPtr);

    private static native void AddEmailI(long contactPtr, int index, String valueStr, String name);

    private static native void AddEmailS(long contactPtr, String label, 
            String valueStr, String name);

	private static native long[] GetAddresses(long contactPtr);

    private static native void AddAddressI(long contactPtr, int index, Address addr, String name);

    private static native void AddAddressS(long contactPtr, String label, 
            Address addr, String name);

	private static native long[] GetIMs(long contactPtr);

    private static native void AddIMI(long contactPtr, int index, 
            String protocol, String id, String name);

    private static native void AddIMS(long contactPtr, String label, 
            String protocol, String id, String name);

	private static native long[] GetURLs(long contactPtr);

    private static native void AddURLI(long contactPtr, int index, 
            String value, String name);

    private static native void AddURLS(long contactPtr, String label, 
            String value, String name);

	private static native long[] GetEvents(long contactPtr);

    private static native void AddEvent(long contactPtr, String label, 
            long date, String name);

	private static native long[] GetRelations(long contactPtr);

    private static native void AddRelationI(long contactPtr, int index, 
            String value, String name);

    private static native void AddRelationS(long contactPtr, String label, 
            String value, String name);

	/**
	 * Slot in the field's code table for elements whose type is not a string; the builders map it
	 * back through lookupTypeCode.
	 */
	private static native int GetElementTypeInteger(long elementPtr);

	/**
	 * Read only for phones; -1 means no raw provider type was kept for the element.
	 */
	private static native int GetElementTypeSpec(long elementPtr);

	private static native String GetElementTypeString(long elementPtr);

	/**
	 * Chooses between writing a custom label and writing a table slot in every typed builder
	 * except the IM one.
	 */
	private static native boolean isElementStringType(long elementPtr);

	private static native String GetElementValue(long elementPtr);

	private static native Address GetAddressElementValue(long elementPtr);

	/**
	 * Event instant in milliseconds, or Long.MIN_VALUE when the event has no date.
	 */
	private static native long GetEventElementValue(long elementPtr);

	/**
	 * IM elements have their own type accessors, used by buildImOperation in the same way as the
	 * generic ones.
	 */
	private static native int GetImElementTypeInteger(long elementPtr);

	private static native String GetImElementTypeString(long elementPtr);

	private static native boolean isImElementStringType(long elementPtr);

	private static native String GetImElementId(long elementPtr);

	/**
	 * Protocol name of the IM element, matched case-insensitively against imServiceNames.
	 */
	private static native String GetImElementImType(long elementPtr);

}
