/*
 * Exercises androidHelper's offline course records directly, without the download service. Rows
 * are added as JSON strings, listed, looked up by courseId, given a new state, filtered by state,
 * and cancelled. course() builds a row with every key the helper takes, and DownloadServiceTest
 * reuses it with its own fileUrl.
 */
package com.cytebex.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import plugins.AndroidHelper;

@RunWith(RobolectricTestRunner.class)
public class OfflineCoursesTest {

	private final AndroidHelper helper = new Page().androidHelper;

	/**
	 * Every value is derived from the id, so rows differ. progress 0 and state 0 make a row that
	 * is not yet downloaded.
	 */
	static JSONObject course(String courseId, String localPath) throws Exception {
		return new JSONObject().put("courseId", courseId).put("courseName", "Course " + courseId)
				.put("courseType", "video").put("credit", "2").put("learncount", 7)
				.put("thumbUrl", "http://localhost/" + courseId + ".png").put("progress", 0)
				.put("fileUrl", "http://localhost/" + courseId + ".mp4").put("localPath", localPath)
				.put("state", 0);
	}

	@Test
	public void coursesAreAddedListedCheckedUpdatedAndCancelled() throws Exception {
		// Course 12 gets a real empty file, so its deletion by cancelDownload can be seen. Course
		// 13 gets a path that does not exist.
		File video = new File(Environment.getExternalStorageDirectory(), "cytebex/video/12.mp4");
		video.getParentFile().mkdirs();
		assertTrue(video.createNewFile());
		assertTrue(helper.addDownloadItem(course("12", video.getPath()).toString()));
		assertTrue(helper.addDownloadItem(course("13", "/nowhere/13.mp4").toString()));

		JSONArray all = new JSONArray(helper.getallofflinecourses());
		assertEquals(2, all.length());
		JSONObject first = all.getJSONObject(0);
		assertEquals("12", first.getString("courseId"));
		assertEquals("Course 12", first.getString("courseName"));
		assertEquals(7, first.getInt("learncount"));
		assertEquals("http://localhost/12.mp4", first.getString("fileUrl"));
		assertEquals(0, first.getInt("state"));
		// checkisadddownload answers with the row's localPath, unchanged, even when no file is
		// there.
		assertEquals("/nowhere/13.mp4", helper.checkisadddownload("13"));

		assertTrue(helper.updatestate("13", 2));
		// After updatestate, only course 13 has state 2, and the row comes back with its new
		// state.
		JSONArray finished = new JSONArray(helper.getFileInfoByState(2));
		assertEquals(1, finished.length());
		assertEquals("13", finished.getJSONObject(0).getString("courseId"));
		assertEquals(2, finished.getJSONObject(0).getInt("state"));

		// Cancelling removes both the row and the file at its localPath, leaving only 13's row.
		assertTrue(helper.cancelDownload("12"));
		assertEquals("null", helper.checkisadddownload("12"));
		assertFalse(video.exists());
		assertEquals(1, new JSONArray(helper.getallofflinecourses()).length());
	}

	@Test
	public void aCourseWithAKeyMissingIsNotAddedAndAnUnknownCourseIsNull() throws Exception {
		JSONObject noFileUrl = course("14", "/nowhere/14.mp4");
		noFileUrl.remove("fileUrl");
		// One missing key refuses the whole row. Nothing is stored, so the list stays "[]".
		assertFalse(helper.addDownloadItem(noFileUrl.toString()));
		assertEquals("[]", helper.getallofflinecourses());
		assertEquals("null", helper.checkisadddownload("14"));
	}
}
