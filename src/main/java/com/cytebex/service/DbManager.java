/*
 * Keeps course-file download records in a SQLite table stored as cytebex/data/cytebex.db under
 * external storage. The constructor opens or creates the database and then the table, so every
 * other method relies on it having run. Reads go through ExecSQLForFileInfo, which maps each
 * cursor row into a FileInfo. Most writes go through ExecSQL, which prints errors instead of
 * throwing. Rows are matched by courseId, and state values 0 and 1 count as unfinished.
 */
package com.cytebex.service;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DbManager {

	private final String DB_ROOT = Environment.getExternalStorageDirectory()
			+ "/cytebex/data/";
	public static final String DB_NAME = "cytebex.db";

	private SQLiteDatabase db = null;

	private static final String TABLE_NAME = "fileinfos";

	public DbManager(Context context) {
		if (this.db == null) {
			// The table is created only if opening succeeded; otherwise db may stay null.
			boolean isok = openDataBase();
			if (isok)
				initialTable();
		}
	}

	/**
	 * Returns true only once db is assigned; any exception is swallowed and gives false.
	 */
	private boolean openDataBase() {
		boolean rtn = false;
		try {
			File dirRoot = new File(DB_ROOT);
			// mkdirs also creates cytebex/ itself on a new install.
			if (!dirRoot.exists())
				dirRoot.mkdirs();
			String dbPath = DB_ROOT + DB_NAME;
			File dbFile = new File(dbPath);
			if (!dbFile.exists())
				dbFile.createNewFile();
			db = SQLiteDatabase.openOrCreateDatabase(dbPath, null);
			rtn = true;
		} catch (Exception ex) {
		}
		return rtn;
	}

	private void initialTable() {
		// The ten columns after _id, in this order, are what the positional INSERT in addFiles
		// relies on.
		this.db.execSQL("CREATE TABLE IF NOT EXISTS "
				+ TABLE_NAME
				+ "(_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "courseId STRING, courseName STRING, courseType STRING, credit STRING, "
				+ "learncount INTEGER, thumbUrl STRING, progress INTEGER, "
				+ "fileUrl STRING, localPath STRING, state INTEGER)");
	}

	/**
	 * 添加文件集合
	 * 有事务
	 * @param items
	 *            文件集合
	 */

	public void addFiles(List<FileInfo> items) {
		db.beginTransaction(); // 开始事务
		try {
			for (FileInfo info : items) {
				// The null for _id lets AUTOINCREMENT assign the key; the other values must follow
				// the table's column order.
				db.execSQL("INSERT INTO " + TABLE_NAME + " VALUES(null,?,?,?,?,?,?,?,?,?,?)",
						new Object[] { info.courseId, info.courseName, info.courseType,
								info.credit, info.learncount, info.thumbUrl, info.progress, 
								info.fileUrl, info.localPath, info.state });
			}
			// If any insert throws, endTransaction runs without success, so the whole batch rolls
			// back and the exception reaches the caller.
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction(); // 结束事务
		}
	}

	/**
	 * 添加Json对象
	 * 
	 * @return 返回是否成功
	 * @throws JSONException
	 */
	public boolean addFile(JSONObject info) throws JSONException {
		boolean flag = true;
		// A missing or wrongly typed key makes getString or getInt throw; that is caught, nothing
		// is inserted and false is returned.
		try {
			ContentValues cv = new ContentValues();
			cv.put("courseId", info.getString("courseId"));
			cv.put("courseName", info.getString("courseName"));
			cv.put("courseType", info.getString("courseType"));
			cv.put("credit", info.getString("credit"));
			cv.put("learncount", info.getInt("learncount"));
			cv.put("thumbUrl", info.getString("thumbUrl"));
			cv.put("progress", info.getInt("progress"));
			cv.put("fileUrl", info.getString("fileUrl"));
			cv.put("localPath", info.getString("localPath"));
			cv.put("state", info.getInt("state"));
			db.insert(TABLE_NAME, null, cv);
		} catch (Exception e) {
			e.printStackTrace();
			flag = false;
		}
		return flag;
	}

	/**
	 * 清空文件
	 */
	public void clearFiles() {
		String sql = "DELETE FROM " + TABLE_NAME;
		ExecSQL(sql);
	}

	/**
	 * 删除文件
	 */
	public void deleteFileByCourseId(String courseId) {
		// Deletes every row with that courseId, since courseId is not unique.
		String sql = "DELETE FROM " + TABLE_NAME + " WHERE courseId = ?";
		ExecSQL(sql, courseId);
	}

	/**
	 * 获取文件
	 */
	public FileInfo getFileById(String courseId) {
		String sql = "SELECT * FROM " + TABLE_NAME +" WHERE courseId = ?";
		ArrayList<FileInfo> infos = ExecSQLForFileInfo(sql, courseId);
		// If several rows share the courseId, only the first one returned is used; no match gives
		// null.
		return infos.isEmpty() ? null : infos.get(0);
	}
	
	/**
	 * 获取全部文件
	 */
	public ArrayList<FileInfo> getAllFiles() {
		String sql = "SELECT * FROM " + TABLE_NAME;
		return ExecSQLForFileInfo(sql);
	}

	/**
	 * 按状态获取文件列表
	 */
	public ArrayList<FileInfo> getFilesByState(int state) {
		String sql = "SELECT * FROM " + TABLE_NAME +" WHERE state = "+state;
		return ExecSQLForFileInfo(sql);
	}
	
	/**
	 * 获取未下载完成的文件列表
	 */
	public ArrayList<FileInfo> getDownloadFiles() {
		// For example, rows with states 0, 1 and 2 yield only the first two.
		String sql = "SELECT * FROM " + TABLE_NAME +" WHERE state in (0, 1)";
		return ExecSQLForFileInfo(sql);
	}

	/**
	 * 更新文件信息
	 * 
	 * @param newInfo
	 */
	public void updateFileInfo(FileInfo newInfo) {
		// Only progress, state and localPath change, on every row with the courseId; the other
		// columns keep their stored values.
		String sql = "UPDATE " + TABLE_NAME 
				+ " SET progress = " + newInfo.progress
				+ ", state = " + newInfo.state
				+ ", localPath = ?"
				+ " WHERE courseId = ?";
		ExecSQL(sql, newInfo.localPath, newInfo.courseId);
	}
	
	/**
	 * 更新状态
	 * 
	 * @param courseId
	 * @param state
	 */
	public boolean updatestate(String courseId, int state) {
		boolean rtn = false;
		try{
			String sql = "UPDATE " + TABLE_NAME 
					+ " SET state = " + state 
					+ " WHERE courseId = ?";
			ExecSQL(sql, courseId);
			rtn = true;
		}catch(Exception ex){
		}
		return rtn;
	}

	/**
	 * 将Cursor里的内容存放到FileInfo里
	 */
	private ArrayList<FileInfo> ExecSQLForFileInfo(String sql, String... selectionArgs) {
		ArrayList<FileInfo> list = new ArrayList<FileInfo>();
		Cursor c = ExecSQLForCursor(sql, selectionArgs);
		// The cursor starts before the first row, so the first moveToNext lands on row one; an
		// empty result gives an empty list.
		while (c.moveToNext()) {
			FileInfo info = new FileInfo();
			info.courseId = c.getString(c.getColumnIndex("courseId"));
			info.courseName = c.getString(c.getColumnIndex("courseName"));
			info.courseType = c.getString(c.getColumnIndex("courseType"));
			info.credit =c.getString(c.getColumnIndex("credit"));
			info.learncount =c.getInt(c.getColumnIndex("learncount"));
			info.thumbUrl = c.getString(c.getColumnIndex("thumbUrl"));
			info.progress = c.getInt(c.getColumnIndex("progress"));
			info.fileUrl =c.getString(c.getColumnIndex("fileUrl"));
			info.localPath = c.getString(c.getColumnIndex("localPath"));
			info.state = c.getInt(c.getColumnIndex("state"));
			list.add(info);
		}
		// The cursor is closed only after all rows are copied, since FileInfo holds copies rather
		// than cursor references.
		c.close();
		return list;
	}

	private void ExecSQL(String sql, Object... bindArgs) {
		try {
			// Errors are printed and not rethrown, so callers of ExecSQL get no sign of failure.
			this.db.execSQL(sql, bindArgs);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private Cursor ExecSQLForCursor(String sql, String... selectionArgs) {
		return this.db.rawQuery(sql, selectionArgs);
	}

	/**
	 * 关闭数据库
	 */
	public void closeDB() {
		// After this, every other method fails on the closed handle until a new DbManager is
		// built.
		this.db.close();
	}
}
