/*
 * The README's start (mvn -q test -Dtest=StartExample): CordovaApp launched by Robolectric from the
 * manifest, storage mounted as on a device, the course-site stand-in serving a small file made here,
 * and this example doing the page's part. The test command does not run it.
 */
package com.cytebex.client;

import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;

import com.cytebex.service.DownloadService;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import stubs.CourseSite;

@RunWith(RobolectricTestRunner.class)
public class StartExample {

	@Test
	public void start() throws Exception {
		// The downloaded file is read back from external storage, so storage is marked mounted
		// before anything is queued.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File siteFolder = Files.createTempDirectory("course-site").toFile();
		Files.write(new File(siteFolder, "intro.mp4").toPath(), "a short course video".getBytes());
		CourseSite site = new CourseSite(siteFolder);

		Page page = new Page();
		System.out.println("page loaded: " + page.web().getLastLoadedUrl());
		System.out.println("androidHelper.getVersion(): " + page.androidHelper.getVersion());
		// The row carries every key the helper takes, since a row missing one is refused. fileUrl
		// points at the local site, with localPath empty and state 0.
		page.androidHelper.addDownloadItem(new JSONObject().put("courseId", "1").put("courseName", "Intro")
				.put("courseType", "video").put("credit", "1").put("learncount", 0).put("thumbUrl", "")
				.put("progress", 0).put("fileUrl", site.url("intro.mp4")).put("localPath", "").put("state", 0)
				.toString());
		page.androidHelper.startdownloadservice();
		// Robolectric only records the start request, so the example builds DownloadService from
		// that intent and runs its onCreate and onStartCommand itself.
		Robolectric.buildService(DownloadService.class, shadowOf(page.app).getNextStartedService()).create()
				.startCommand(0, 1);
		// The main looper is pumped until the app loads its first javascript: URL, which is the
		// download callback. It fails after 20 s.
		page.runUntil(() -> !page.scripts.isEmpty());

		System.out.println("androidHelper.getallofflinecourses(): " + page.androidHelper.getallofflinecourses());
		File video = new File(Environment.getExternalStorageDirectory(), "cytebex/video/intro.mp4");
		System.out.println("downloaded: " + video + " (" + video.length() + " bytes)");
		System.out.println("page heard: " + page.scripts.get(0));
		site.stop();
		// File.delete does not remove a folder that still holds files, so the video is deleted
		// first.
		new File(siteFolder, "intro.mp4").delete();
		siteFolder.delete();
	}
}
