/*
 * Defines the SQLite "user" table of profile fields and reads single values out of a Cursor
 * positioned on one of its rows. The constructor passes the table name to the table provider base
 * class, getBaseUri supplies the content URI, and onCreate supplies the schema. The static getters
 * let callers pull each column by name without knowing its index. Column names live in the nested
 * Columns interface and are shared by the schema and every getter, so changing a constant changes
 * both the table definition and what the getters look up.
 */
package com.norviro.freefly881.lib.sqlite;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;

public class UserProvider extends SQLiteTableProvider {

	/**
	 * Used both as the table name in the schema and as the last path segment of URI.
	 */
	public static final String TABLE_NAME = "user";
	public static final Uri URI = Uri.parse("content://com.norviro.freefly881/" + TABLE_NAME);

	public UserProvider() {
		super(TABLE_NAME);
	}

	/**
	 * Several stored names differ from the constant names, e.g. MAKE_MOBILE_PUBLIC is the column
	 * "mobile_state" and COUNTRY is "country_id", so queries should use these constants. _ID is
	 * inherited from BaseColumns.
	 */
	public interface Columns extends BaseColumns {

		String SERVER_ID = "serverId";
		String FIRST_NAME = "firstName";
		String LAST_NAME = "lastName";
		String OCCUPATION = "occupation";
		String NUMBER = "number";
		String MOBILE = "mobile";
		String EMAIL = "email";
		String IMAGE = "image";
		String MY_LINK = "myLink";
		String WEBSITE = "website";
		String CITY = "city";
		String STATE = "state";
		String KEYWORDS = "keywords";
		String ABOUT_ME = "aboutMe";
		String SIGN = "sign";
		String MAKE_MOBILE_PUBLIC = "mobile_state";
		String MAKE_EMAIL_PUBLIC = "email_state";
		String HIDE_IN_SEARCH = "hide_state";
		String COMPANY = "company";
		String COUNTRY = "country_id";
	}

	/**
	 * Each getter reads from the row the cursor currently sits on, looking the column up by name.
	 * The cursor must already be moved to a row and its projection must include that column,
	 * because getColumnIndex gives -1 for a column that is absent.
	 */
	public static long getId(Cursor cursor) {
		return cursor.getLong(cursor.getColumnIndex(Columns._ID));
	}

	public static int getServerId(Cursor cursor) {
		return cursor.getInt(cursor.getColumnIndex(Columns.SERVER_ID));
	}

	public static String getFirstName(Cursor cursor) {
		return cursor.getString(cursor.getColumnIndex(Columns.FIRST_NAME));
	}

	public static String getLastName(Cursor cursor) {
		return cursor.getString(cursor.getColumnIndex(Columns.LAST_NAME));
	}

	public static String getNumber(Cursor cursor) {
		return cursor.getString(cursor.getColumnIndex(Columns.NUMBER));
	}

	public static String getMobilePhone(Cursor cursor) {
		return cursor.getString(cursor.getColumnIndex(Columns.MOBILE));
	}

	public static String getImage(Cursor cursor) {
		return cursor.getString(cursor.getColumnIndex(Columns.IMAGE));
	}

	public static String getCity(Cursor cursor) {
		return cursor.getString(cursor.getColumnIndex(Columns.CITY));
	}

	public static String getSign(Cursor cursor) {
		return cursor.getString(cursor.getColumnIndex(Columns.SIGN));
	}

	public static String getAboutMe(Cursor cursor) {
		return cursor.getString(cursor.getColumnIndex(Columns.ABOUT_ME));
	}

	public static String getMyLink(Cursor cursor) {
		return cursor.getString(cursor.getColumnIndex(Columns.MY_LINK));
	}

	public static String getWebsite(Cursor cursor) {
		return cursor.getString(cursor.getColumnIndex(Columns.WEBSITE));
	}

	public static String getOccupation(Cursor cursor) {
		return cursor.getString(cursor.getColumnIndex(Columns.OCCUPATION));
	}

	public static String getKeywords(Cursor cursor) {
		return cursor.getString(cursor.getColumnIndex(Columns.KEYWORDS));
	}

	public static String getEmail(Cursor cursor) {
		return cursor.getString(cursor.getColumnIndex(Columns.EMAIL));
	}

	public static String getState(Cursor cursor) {
		return cursor.getString(cursor.getColumnIndex(Columns.STATE));
	}

	public static String getCompany(Cursor cursor) {
		return cursor.getString(cursor.getColumnIndex(Columns.COMPANY));
	}

	/**
	 * The flag columns are stored as integers: 0 reads as false, and any other value, such as 1 or
	 * 2, reads as true.
	 */
	public static boolean isMakeMobilePublic(Cursor cursor) {
		return cursor.getInt(cursor.getColumnIndex(Columns.MAKE_MOBILE_PUBLIC)) == 0 ? false : true;
	}

	public static boolean isMakeEmailPublic(Cursor cursor) {
		return cursor.getInt(cursor.getColumnIndex(Columns.MAKE_EMAIL_PUBLIC)) == 0 ? false : true;
	}

	public static boolean isHideInSearch(Cursor cursor) {
		return cursor.getInt(cursor.getColumnIndex(Columns.HIDE_IN_SEARCH)) == 0 ? false : true;
	}

	public static int getCountryId(Cursor cursor) {
		return cursor.getInt(cursor.getColumnIndex(Columns.COUNTRY));
	}

	@Override
	public Uri getBaseUri() {
		return URI;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Because of "if not exists", a repeated call leaves an existing table and its rows as
		// they are, so a column added here does not reach a table that already exists. Since _ID
		// is declared with "on conflict replace", inserting a row whose _ID already exists
		// replaces the old row instead of failing.
		db.execSQL("create table if not exists " + TABLE_NAME + "("
				+ Columns._ID + " integer primary key on conflict replace, "
				+ Columns.SERVER_ID + " integer, "
				+ Columns.FIRST_NAME + " text, "
				+ Columns.LAST_NAME + " text, "
				+ Columns.SIGN + " text, "
				+ Columns.CITY + " text, "
				+ Columns.MY_LINK + " text, "
				+ Columns.WEBSITE + " text, "
				+ Columns.OCCUPATION + " text, "
				+ Columns.KEYWORDS + " text, "
				+ Columns.ABOUT_ME + " text, "
				+ Columns.IMAGE + " text, "
				+ Columns.MOBILE + " text, "
				+ Columns.MAKE_MOBILE_PUBLIC + " integer, "
				+ Columns.NUMBER + " text, "
				+ Columns.EMAIL + " text, "
				+ Columns.MAKE_EMAIL_PUBLIC + " integer, "
				+ Columns.HIDE_IN_SEARCH + " integer, "
				+ Columns.STATE + " text,"
				+ Columns.COMPANY + " text, "
				+ Columns.COUNTRY + " integer"
				+ ");");
	}
}
