/*
 * Creates the app's SQLite database with a single slid table holding autoincrement ids and text
 * image paths.
 */
package dbclass;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 本地数据库：slid表保存启动轮播图地址
 */
public class DBOpenHelper extends SQLiteOpenHelper {

	private static final String DB_NAME = "ntmgy.db";
	/**
	 * onUpgrade runs only when this number is raised above the version already stored on the
	 * device.
	 */
	private static final int DB_VERSION = 1;

	public DBOpenHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("create table slid(id integer primary key autoincrement, img text)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
