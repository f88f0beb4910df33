/*
 * Drives the Plugin_CustomPlayer "play" action as the page would. Page.exec sends the call, and
 * the PlayerActivity the app started for a result is built from its intent. Robolectric's
 * VideoView shadow takes the place of playback, and its listeners are fired by hand. Dialogs are
 * answered by clicking their buttons, and the page's answer is checked after the player finishes.
 * The CourseSite records the view-point report requests the player sends.
 */
package com.cytebex.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.VideoView;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVideoView;

import stubs.CourseSite;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

	@Rule
	public TemporaryFolder siteFolder = new TemporaryFolder();

	private final Page page = new Page();
	private CourseSite site;
	private String callbackId;
	private PlayerActivity player;
	private ShadowVideoView video;

	@Before
	public void setUp() throws Exception {
		site = new CourseSite(siteFolder.getRoot());
	}

	@After
	public void tearDown() {
		site.stop();
	}

	/** The page's play call, and PlayerActivity built from the intent the app started for it. */
	private void play(int startposition, boolean ischoosecourse) throws Exception {
		// The arguments are the video URL, the start position in ms, whether the course was
		// chosen, and the URL that view-point reports go to.
		callbackId = page.exec("Plugin_CustomPlayer", "play", new JSONArray().put(site.url("v/12.mp4"))
				.put(startposition).put(ischoosecourse).put(site.url("viewpoint?courseId=12")));
		player = page.startedForResult(PlayerActivity.class);
		video = shadowOf((VideoView) player.findViewById(R.id.videoview));
		assertEquals(site.url("v/12.mp4"), video.getVideoURIString());
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, player.getRequestedOrientation());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		// The shadow never prepares on its own, so onPrepared is fired here, with no MediaPlayer.
		video.getOnPreparedListener().onPrepared(null);
	}

	private static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// Idling the looper runs the tasks the click posted before the test asserts on them.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void playResumesWhereAskedReportsTheViewingPointAndReturnsThePosition() throws Exception {
		play(90500, true);
		AlertDialog resume = ShadowAlertDialog.getLatestAlertDialog();
		// A start of 90500 ms gives 90 whole seconds, which is shown as 1分30秒.
		assertEquals("您上次观看到1分30秒，是否继续观看？", shadowOf(resume).getTitle());
		click(resume, DialogInterface.BUTTON_POSITIVE);
		assertTrue(player.<VideoView>findViewById(R.id.videoview).isPlaying());
		// The report goes over the network to the site, so the test waits until it arrives. Here
		// viewTime is in seconds: 90500 ms gives 90.5.
		page.runUntil(() -> site.requests.contains("/viewpoint?courseId=12&viewTime=90.5"));

		player.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确认退出播放吗？", shadowOf(exit).getTitle());
		click(exit, DialogInterface.BUTTON_POSITIVE);
		// After the callback id, Cordova's callbackFromNative takes success, status 1 (OK), the
		// message as an array, and keepCallback false. The position returned is 90.5.
		assertEquals("true,1,[\"90.5\"],false);", page.answerWhenFinished(player, callbackId));
	}

	@Test
	public void withoutAStartPositionItPlaysAtOnceAndAnUnchosenCourseSendsNoReport() throws Exception {
		play(0, false);
		// With a start of 0, no resume dialog is added to the one dialog shown at play, and
		// playback starts at once.
		assertEquals(1, ShadowDialog.getShownDialogs().size());
		assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
		// 300 ms is given for a report to arrive. None may arrive for a course that was not
		// chosen.
		Thread.sleep(300);
		assertEquals(0, site.requests.size());
	}

	@Test
	public void anErrorShowsItsDialogAndReturns() throws Exception {
		play(0, false);
		video.getOnErrorListener().onError(null, 1, 0);
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("该视频无法进行播放！", shadowOf(error).getMessage());
		click(error, DialogInterface.BUTTON_POSITIVE);
		// Playback never advanced, so the position returned is "0.0".
		assertEquals("true,1,[\"0.0\"],false);", page.answerWhenFinished(player, callbackId));
	}

	@Test
	public void theEndOfTheVideoReturnsThePosition() throws Exception {
		play(0, false);
		video.getOnCompletionListener().onCompletion(null);
		assertEquals("true,1,[\"0.0\"],false);", page.answerWhenFinished(player, callbackId));
	}
}
