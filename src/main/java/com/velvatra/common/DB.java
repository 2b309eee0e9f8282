package com.velvatra.common;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.List;

/**
 * The app's SQLite database, kept by path in the app folder (ResourceManager.DOWNLOAD_PATH). It holds
 * the recycle bin records, the safe box records and the safe box settings (passwords, question and
 * answer, wrong-try time and count) as key/value rows. When that path changes or its file is gone,
 * the next instance() opens a new database there.
 */
public class DB {
	private static final String PWD = "PWD";
	private static final String GRAPHPWD = "GRAPHPWD";
	private static final String QUESTION = "QUESTION";
	private static final String ANSWER = "ANSWER";
	private static final String ERRTIME = "ERRTIME";
	private static final String ERRCOUNT = "ERRCOUNT";

	private static DB _instance = null;

	private final String path;
	private final SQLiteDatabase db;

	private DB(String path) {
		this.path = path;
		new File(path).getParentFile().mkdirs();
		db = SQLiteDatabase.openOrCreateDatabase(path, null);
		db.execSQL("CREATE TABLE IF NOT EXISTS recycle (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT,"
				+ " frompath TEXT, recyclepath TEXT, recycletime INTEGER)");
		db.execSQL("CREATE TABLE IF NOT EXISTS box (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, path TEXT,"
				+ " parentpath TEXT, filesize INTEGER, type INTEGER, encrypt INTEGER, time INTEGER, thumb BLOB)");
		db.execSQL("CREATE TABLE IF NOT EXISTS setting (key TEXT PRIMARY KEY, value TEXT)");
	}

	public static synchronized DB instance() {
		String path = ResourceManager.DOWNLOAD_PATH + "/.filemaster.db";
		if (_instance == null || !_instance.path.equals(path) || !new File(path).exists()) {
			if (_instance != null)
				_instance.db.close();
			_instance = new DB(path);
		}
		return _instance;
	}

	/* recycle bin */

	public void addRecycle(RecycleFile file) {
		ContentValues v = new ContentValues();
		v.put("name", file.name);
		v.put("frompath", file.frompath);
		v.put("recyclepath", file.recyclepath);
		v.put("recycletime", file.recycletime);
		file.id = (int) db.insert("recycle", null, v);
	}

	/** Fills list with every recycle record, oldest first. */
	public void queryRecycleFiles(List<RecycleFile> list) {
		list.clear();
		Cursor c = db.rawQuery("SELECT id, name, frompath, recyclepath, recycletime FROM recycle ORDER BY id", null);
		while (c.moveToNext()) {
			RecycleFile file = new RecycleFile();
			file.id = c.getInt(0);
			file.name = c.getString(1);
			file.frompath = c.getString(2);
			file.recyclepath = c.getString(3);
			file.recycletime = c.getLong(4);
			list.add(file);
		}
		c.close();
	}

	public void deleteRecycle(int id) {
		db.delete("recycle", "id = ?", new String[] { String.valueOf(id) });
	}

	/* safe box */

	public void addBox(SafeBoxFile file) {
		ContentValues v = new ContentValues();
		v.put("name", file.name);
		v.put("path", file.path);
		v.put("parentpath", file.parentpath);
		v.put("filesize", file.filesize);
		v.put("type", file.type);
		v.put("encrypt", file.encrypt);
		v.put("time", (int) (System.currentTimeMillis() / 1000));
		if (file.thumb != null) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			file.thumb.compress(Bitmap.CompressFormat.PNG, 100, out);
			v.put("thumb", out.toByteArray());
		}
		file.id = (int) db.insert("box", null, v);
	}

	/** Fills list with the box records whose parent is parentPath ("" for the box's root). */
	public void queryBoxFiles(List<SafeBoxFile> list, String parentPath) {
		list.clear();
		Cursor c = db.rawQuery("SELECT id, name, path, parentpath, filesize, type, encrypt, time, thumb FROM box"
				+ " WHERE parentpath = ? ORDER BY id", new String[] { parentPath });
		while (c.moveToNext()) {
			SafeBoxFile file = new SafeBoxFile();
			file.id = c.getInt(0);
			file.name = c.getString(1);
			file.path = c.getString(2);
			file.parentpath = c.getString(3);
			file.filesize = c.getLong(4);
			file.type = c.getInt(5);
			file.encrypt = c.getInt(6);
			file.time = c.getInt(7);
			byte[] thumb = c.getBlob(8);
			if (thumb != null)
				file.thumb = BitmapFactory.decodeByteArray(thumb, 0, thumb.length);
			list.add(file);
		}
		c.close();
	}

	public void deleteBox(int id) {
		db.delete("box", "id = ?", new String[] { String.valueOf(id) });
	}

	/* safe box settings: insert writes the row, updata changes it only when it exists */

	private String query(String key) {
		Cursor c = db.rawQuery("SELECT value FROM setting WHERE key = ?", new String[] { key });
		String value = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		return value;
	}

	private void insert(String key, Object value) {
		db.execSQL("INSERT OR REPLACE INTO setting (key, value) VALUES (?, ?)", new Object[] { key, String.valueOf(value) });
	}

	private void updata(String key, Object value) {
		db.execSQL("UPDATE setting SET value = ? WHERE key = ?", new Object[] { String.valueOf(value), key });
	}

	public String queryPWD() {
		return query(PWD);
	}

	public void insertPWD(String pwd) {
		insert(PWD, pwd);
	}

	public void updataPWD(String pwd) {
		updata(PWD, pwd);
	}

	public String queryGRAPHPWD() {
		return query(GRAPHPWD);
	}

	public void insertGRAPHPWD(String pwd) {
		insert(GRAPHPWD, pwd);
	}

	public void updataGRAPHPWD(String pwd) {
		updata(GRAPHPWD, pwd);
	}

	public String queryQUESTION() {
		return query(QUESTION);
	}

	public String queryANSWER() {
		return query(ANSWER);
	}

	/** Keeps the question and its answer together. */
	public void insertQUESTION(String question, String answer) {
		insert(QUESTION, question);
		insert(ANSWER, answer);
	}

	/** Time of the first wrong try in milliseconds, 0 when none is counted, -2 when never stored. */
	public long queryERRTIME() {
		String value = query(ERRTIME);
		return value == null ? -2 : Long.parseLong(value);
	}

	public void insertERRTIME(long time) {
		insert(ERRTIME, time);
	}

	public void updataERRTIME(long time) {
		updata(ERRTIME, time);
	}

	/** Wrong tries left, -1 when never stored. */
	public int queryERRCOUNT() {
		String value = query(ERRCOUNT);
		return value == null ? -1 : Integer.parseInt(value);
	}

	public void insertERRCOUNT(int count) {
		insert(ERRCOUNT, count);
	}

	public void updataERRCOUNT(int count) {
		updata(ERRCOUNT, count);
	}
}
