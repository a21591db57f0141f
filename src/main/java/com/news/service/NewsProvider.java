/*
 * Exposes three SQLite tables through a ContentProvider: messages, ads and ad entries. uriMatcher
 * maps each request Uri to a code, the code picks the table, and the call goes to the one writable
 * database opened in onCreate. delete, insert and update notify observers of the request Uri after
 * writing. DatabaseHelper builds the tables and, on a version bump, calls NewsService.deleteAllAds
 * and then drops and recreates all three.
 */
package com.news.service;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

public class NewsProvider extends ContentProvider {
	public static final String AUTHORITY = "com.news.service.provider";
	/**
	 * Each content Uri's path equals a table name, which is the exact path uriMatcher registers,
	 * so these Uris resolve to CODE, CODE_AD and CODE_ENTRY.
	 */
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/news_manager");
	public static final Uri CONTENT_URI_AD = Uri.parse("content://" + AUTHORITY + "/news_ads");
	public static final Uri CONTENT_URI_ENTRY = Uri.parse("content://" + AUTHORITY + "/news_enties");

	public static final String DATABASE_NAME = "news_manager.db";
	/**
	 * Raising this makes onUpgrade drop every table, so stored rows are lost on upgrade.
	 */
	public static final int DATABASE_VERSION = 3;
	public static final String TABLE_NAME = "news_manager";
	public static final String TABLE_NAME_AD = "news_ads";
	public static final String TABLE_NAME_ENTRIES = "news_enties";


	public static final String KEY_ID = "_id";
	public static final String KEY_TITLE = "title";
	public static final String KEY_URL = "url";
	public static final String KEY_NUMBER = "number";
	/**
	 * Declared LONG in the schema, a type name that gets NUMERIC affinity under SQLite's rules.
	 */
	public static final String KEY_DATE = "date";
	public static final String KEY_FILE = "file";
	public static final String KEY_URGENCY = "urgency";
	public static final String KEY_READSTATE = "readState";
	public static final String KEY_MSGFORMATE = "messageFormat";
	public static final String KEY_TEXTFORMATE = "textFormate";
	public static final String KEY_TYPE = "type";
	public static final String KEY_SERVICE_TYPE = "serviceType";
	public static final String KEY_MSG_TYPE = "msgType";
	public static final String KEY_AUTO_LINK = "autoLink";
	public static final String KEY_LINK_URI = "linkUri";
	public static final String KEY_DESCRIPTION = "description";
	public static final String KEY_CONTENT = "content";
	public static final String KEY_LOCKED = "locked";

	/**
	 * adSlotId, entriesId and advertiseNumber appear in both the ad table and the entry table; the
	 * other ENTRY_ columns exist only in the entry table.
	 */
	public static final String adSlotId = "adSlotId";
	public static final String ENTRIES_ID = "entriesId";
	public static final String ENTRY_CONTENT_ID = "contentId";
	public static final String ENTRY_PRIORITY = "priority";
	public static final String ENTRY_LOCATION = "location";
	public static final String ENTRY_PATH = "path";
	public static final String ENTRY_PLAY_TIMES = "playTimes";
	public static final String ENTRY_IS_ALIVE = "isAlive";
	public static final String advertiseNumber = "advertiseNumber";

	// 创建表
	private static final String CREAT_TABLE = "CREATE TABLE IF NOT EXISTS "
			+ "news_manager"
			+ " ("
			+ KEY_ID
			+ " INTEGER PRIMARY KEY," // 主键
			+ KEY_TITLE + " TEXT," // 标题
			+ KEY_URL + " TEXT," // URL
			+ KEY_NUMBER + " TEXT," // 号码
			+ KEY_DATE + " LONG," // 发送时间
			+ KEY_FILE + " TEXT," // 附件
			+ KEY_URGENCY + " TEXT," // 紧急程度
			+ KEY_READSTATE + " TEXT," // 阅读状态
			+ KEY_MSGFORMATE + " INTEGER," // 消息格式
			+ KEY_TEXTFORMATE + " INTEGER,"
			+ KEY_TYPE + " TEXT,"
			+ KEY_SERVICE_TYPE + " TEXT,"
			+ KEY_MSG_TYPE + " TEXT," // 消息类型
			+ KEY_AUTO_LINK + " INTEGER," // 是否提取链接
			+ KEY_LINK_URI + " TEXT," // url链接
			+ KEY_DESCRIPTION + " TEXT," // 号码描述
			+ KEY_CONTENT + " TEXT," // 消息内容
			+ KEY_LOCKED + " INTEGER" + ")";
	/**
	 * IF NOT EXISTS lets these statements run from DatabaseHelper.onCreate and again from the
	 * provider's onCreate without failing on existing tables.
	 */
	public static final String CREATE_TABLE_AD = "CREATE TABLE IF NOT EXISTS "
			+ TABLE_NAME_AD
			+ " ("
			+ KEY_ID
			+ " INTEGER PRIMARY KEY," // 主键
			+ KEY_NUMBER + " TEXT," // 号码
			+ KEY_DATE + " LONG," // 发送时间
			+ KEY_SERVICE_TYPE + " TEXT,"
			+ KEY_MSG_TYPE + " TEXT," // 消息类型
			+ advertiseNumber + " TEXT,"
			+ adSlotId + " TEXT,"
			+ ENTRIES_ID + " INTEGER" + ")";
	public static final String CREATE_TABLE_ENTRY = "CREATE TABLE IF NOT EXISTS "
			+ TABLE_NAME_ENTRIES
			+ " ("
			+ KEY_ID
			+ " INTEGER PRIMARY KEY," // 主键
			+ adSlotId + " TEXT,"
			+ ENTRIES_ID + " INTEGER,"
			+ ENTRY_CONTENT_ID + " TEXT,"
			+ ENTRY_PRIORITY + " INTEGER,"
			+ ENTRY_LOCATION + " TEXT,"
			+ ENTRY_PATH + " TEXT,"
			+ ENTRY_PLAY_TIMES + " INTEGER,"
			+ ENTRY_IS_ALIVE + " INTEGER,"
			+ advertiseNumber + " TEXT" + ")";

	/**
	 * Only the bare table paths are registered, so a Uri with an appended row id, such as the one
	 * insert returns, gets NO_MATCH here.
	 */
	private static final UriMatcher uriMatcher;
	private final static int CODE = 1;
	public final static int CODE_AD = 2;
	public final static int CODE_ENTRY = 3;
	static {
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI(AUTHORITY, TABLE_NAME, CODE);
		uriMatcher.addURI(AUTHORITY, TABLE_NAME_AD, CODE_AD);
		uriMatcher.addURI(AUTHORITY, TABLE_NAME_ENTRIES, CODE_ENTRY);
	}

	private static class DatabaseHelper extends SQLiteOpenHelper {

		public DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(CREAT_TABLE);
			db.execSQL(CREATE_TABLE_AD);
			db.execSQL(CREATE_TABLE_ENTRY);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			if (newVersion > oldVersion) {
				// 删除原有的广告
				NewsService.deleteAllAds();
				// Tables are dropped rather than migrated, so an upgrade from version 2 to 3
				// discards every message, ad and entry before onCreate rebuilds them empty.
				db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
				db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_AD);
				db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_ENTRIES);
			}
			onCreate(db);
		}
	}

	private SQLiteDatabase newsDB;

	@Override
	public boolean onCreate() {
		DatabaseHelper mDataBase = new DatabaseHelper(getContext());
		// Opening the database runs DatabaseHelper's onCreate or onUpgrade as needed; the handle
		// is kept in newsDB and used by every method below.
		newsDB = mDataBase.getWritableDatabase();
		// Repeats the CREATE statements so all three tables exist even in a file whose version
		// already matches but lacks one of them.
		newsDB.execSQL(CREAT_TABLE);
		newsDB.execSQL(CREATE_TABLE_AD);
		newsDB.execSQL(CREATE_TABLE_ENTRY);
		return true;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count = 0;
		// Selection and arguments go straight to SQLiteDatabase; a null selection deletes every
		// row of the chosen table.
		int match = uriMatcher.match(uri);
		if (match == CODE) {
			count = newsDB.delete(TABLE_NAME, selection, selectionArgs);
		} else if (match == CODE_AD) {
			count = newsDB.delete(TABLE_NAME_AD, selection, selectionArgs);
		} else if (match == CODE_ENTRY) {
			count = newsDB.delete(TABLE_NAME_ENTRIES, selection, selectionArgs);
		} else {
			throw new IllegalArgumentException("Unsupported URI: " + uri);
		}
		// Observers are notified even when no row was deleted.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;

	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long rowId = 0;
		int match = uriMatcher.match(uri);
		if (match == CODE) {
			rowId = newsDB.insert(TABLE_NAME, "", values);
		} else if (match == CODE_AD) {
			rowId = newsDB.insert(TABLE_NAME_AD, "", values);
		} else if (match == CODE_ENTRY) {
			rowId = newsDB.insert(TABLE_NAME_ENTRIES, "", values);
		}
		// rowId stays 0 for an unmatched Uri and SQLiteDatabase.insert returns -1 on failure, so
		// both cases reach the throw below with the same message.
		if (rowId > 0) {
			// The returned Uri and the change notice both name the table that took the row.
			Uri mUri = ContentUris.withAppendedId(uri, rowId);
			getContext().getContentResolver().notifyChange(uri, null);
			return mUri;
		}
		throw new IllegalArgumentException("Unsupported URI: " + uri);

	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		int match = uriMatcher.match(uri);
		if (match == CODE) {
			qb.setTables(NewsProvider.TABLE_NAME);
		} else if (match == CODE_AD) {
			qb.setTables(NewsProvider.TABLE_NAME_AD);
		} else if (match == CODE_ENTRY) {
			qb.setTables(NewsProvider.TABLE_NAME_ENTRIES);
		}
		return qb.query(newsDB, projection, selection, selectionArgs, null,
				null, sortOrder);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		int count = 0;
		int match = uriMatcher.match(uri);
		// A null selection updates every row of the chosen table; the result is the number of rows
		// changed.
		if (match == CODE) {
			count = newsDB.update(TABLE_NAME, values, selection, selectionArgs);
		} else if (match == CODE_AD) {
			count = newsDB.update(TABLE_NAME_AD, values, selection,
					selectionArgs);
		} else if (match == CODE_ENTRY) {
			count = newsDB.update(TABLE_NAME_ENTRIES, values, selection,
					selectionArgs);
		} else {
			throw new IllegalArgumentException("Unsupported URI: " + uri);
		}
		// As in delete, the notice names the request Uri and is sent even when count is 0.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

}
