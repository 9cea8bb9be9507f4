package com.norviro.freefly881.lib.sqlite;

import android.provider.BaseColumns;

/**
 * Base for tables whose rows belong to one profile through the USER_ID column.
 */
public abstract class UserLinksProvider extends SQLiteTableProvider {
	/**
	 * @param tableName table name for SQLite Database creation
	 */
	protected UserLinksProvider(String tableName) {
		super(tableName);
	}

	public interface Columns extends BaseColumns {
		String USER_ID = "userId";
	}
}
