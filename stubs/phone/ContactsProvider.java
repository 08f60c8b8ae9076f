package phone;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;

/**
 * Stand-in for the phone's contacts provider (authority com.android.contacts), kept in an
 * in-memory SQLite database. An insert to Phone.CONTENT_URI adds one number of a contact
 * (contact_id, display_name, data1 the number, data2 its type); Contacts.CONTENT_URI lists the
 * contacts (_id, lookup, display_name, has_phone_number) and Phone.CONTENT_URI their numbers,
 * each with the contact's lookup key. Selections and sort orders go to SQLite as given.
 */
public class ContactsProvider extends ContentProvider {
	private SQLiteDatabase db;

	public static void install() {
		Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
	}

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE phones (contact_id INTEGER, display_name TEXT, data1 TEXT, data2 INTEGER)");
		db.execSQL("CREATE VIEW phone AS SELECT *, contact_id AS lookup FROM phones");
		db.execSQL("CREATE VIEW contacts AS SELECT DISTINCT contact_id AS _id, contact_id AS lookup, display_name,"
				+ " CAST(1 AS INTEGER) AS has_phone_number FROM phones");
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String view = uri.equals(ContactsContract.Contacts.CONTENT_URI) ? "contacts" : "phone";
		return db.query(view, projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return ContentUris.withAppendedId(uri, db.insert("phones", null, values));
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
