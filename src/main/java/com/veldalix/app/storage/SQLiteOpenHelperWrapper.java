/*
 * Base database helper that always passes a null cursor factory, so subclasses supply only name
 * and version.
 */
package com.veldalix.app.storage;

import android.content.Context;
import android.database.sqlite.SQLiteOpenHelper;

public abstract class SQLiteOpenHelperWrapper extends SQLiteOpenHelper {
	
	public SQLiteOpenHelperWrapper(Context context, String name, int version) {
		super(context, name, null, version);
	}

}
