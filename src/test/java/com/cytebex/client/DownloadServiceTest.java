/*
 * Tests the download queue from end to end. Courses are queued through
 * androidHelper.addDownloadItem with fileUrls on a local CourseSite, and the page starts
 * DownloadService. The test then builds that service from the recorded intent and pumps the main
 * looper with Page.runUntil until the page's downloadcallback scripts arrive. Rows are read back
 * through getallofflinecourses, and the files are compared byte for byte under cytebex/video on
 * external storage. Each test gets a fresh site over its own temporary folder and a freshly
 * launched app, and the site is stopped after each test.
 */
package com.cytebex.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;

import com.cytebex.service.DownloadService;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import stubs.CourseSite;

@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {

	@Rule
	public TemporaryFolder siteFolder = new TemporaryFolder();

	private CourseSite site;
	private Page page;

	@Before
	public void setUp() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		site = new CourseSite(siteFolder.getRoot());
		page = new Page();
	}

	@After
	public void tearDown() {
		site.stop();
	}

	/** A file for the site to serve, of bytes that differ from file to file. */
	private byte[] serve(String name, int size) throws Exception {
		byte[] bytes = new byte[size];
		// Every byte is the file name's first character, so a.mp4 is all 'a' and b.mp4 all 'b'. A
		// download saved under the other course's name then fails the byte comparison.
		Arrays.fill(bytes, (byte) name.charAt(0));
		Files.write(siteFolder.newFile(name).toPath(), bytes);
		return bytes;
	}

	private void queue(String courseId, String file, String localPath) throws Exception {
		// The "?token=1" query is ignored by the site, which looks files up by path alone.
		// assertDownloaded expects the file saved under the bare name, so the query must not reach
		// the saved file name.
		assertTrue(page.androidHelper.addDownloadItem(OfflineCoursesTest.course(courseId, localPath)
				.put("fileUrl", site.url(file) + "?token=1").toString()));
	}

	private void startServiceFromThePage() {
		page.androidHelper.startdownloadservice();
		Intent started = shadowOf(page.app).getNextStartedService();
		assertEquals(DownloadService.class.getName(), started.getComponent().getClassName());
		// The second call, made before the service has even been created, must start nothing more.
		page.androidHelper.startdownloadservice();
		assertNull(shadowOf(page.app).getNextStartedService());
		// Robolectric only records the start request, so the service is built from that intent and
		// its onCreate and onStartCommand run here (flags 0, startId 1).
		Robolectric.buildService(DownloadService.class, started).create().startCommand(0, 1);
	}

	private File video(String name) {
		return new File(Environment.getExternalStorageDirectory(), "cytebex/video/" + name);
	}

	private void assertDownloaded(JSONObject row, String name, byte[] bytes) throws Exception {
		// A finished row as these tests read it: state 2, progress 100, and a localPath naming the
		// file under cytebex/video after the URL's last path segment.
		assertEquals(2, row.getInt("state"));
		assertEquals(100, row.getInt("progress"));
		assertEquals(video(name).getPath(), row.getString("localPath"));
		assertArrayEquals(bytes, Files.readAllBytes(video(name).toPath()));
	}

	@Test
	public void queuedCoursesAreDownloadedOneAfterTheOtherAndThePageIsTold() throws Exception {
		byte[] a = serve("a.mp4", 300000), b = serve("b.mp4", 200000);
		queue("21", "a.mp4", "");
		queue("c-22", "b.mp4", "");
		startServiceFromThePage();

		page.runUntil(() -> page.scripts.size() == 2);
		// The callbacks come in queue order. The numeric id 21 is written bare and "c-22" as a
		// quoted string.
		assertEquals(Arrays.asList("javascript:downloadcallback && downloadcallback(21,100,true)",
				"javascript:downloadcallback && downloadcallback(\"c-22\",100,true)"), page.scripts);
		JSONArray rows = new JSONArray(page.androidHelper.getallofflinecourses());
		assertDownloaded(rows.getJSONObject(0), "a.mp4", a);
		assertDownloaded(rows.getJSONObject(1), "b.mp4", b);
	}

	@Test
	public void cancellingTheCourseDownloadingNowStopsItLeavesNeitherRowNorFileAndGoesOn() throws Exception {
		// The file is large enough that it is still downloading when cancelled. The small one
		// queued after it shows that the queue goes on.
		serve("big.mp4", 3000000);
		byte[] next = serve("next.mp4", 1000);
		queue("31", "big.mp4", video("big.mp4").getPath());
		queue("32", "next.mp4", "");
		startServiceFromThePage();
		// A non-empty file means the first download has begun writing, so the cancel hits a
		// running download.
		page.runUntil(() -> video("big.mp4").length() > 0);

		assertTrue(page.androidHelper.cancelDownload("31"));
		// For an unknown course, checkisadddownload answers the string "null", not Java null.
		assertEquals("null", page.androidHelper.checkisadddownload("31"));
		assertFalse(video("big.mp4").exists());
		// Left running, the download would finish well within this time and tell the page.
		long end = System.currentTimeMillis() + 2500;
		// The looper keeps being pumped for 2.5 s, so any late callback or file write for course
		// 31 would show up.
		page.runUntil(() -> System.currentTimeMillis() > end);
		assertEquals(Arrays.asList("javascript:downloadcallback && downloadcallback(32,100,true)"), page.scripts);
		assertFalse(video("big.mp4").exists());
		// With 31's row gone, 32's row is the only one, at index 0.
		assertDownloaded(new JSONArray(page.androidHelper.getallofflinecourses()).getJSONObject(0), "next.mp4", next);
	}
}
