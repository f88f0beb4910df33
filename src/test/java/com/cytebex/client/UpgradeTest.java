/*
 * Drives the Plugin_CustomPlayer upgrade and downloadfile actions. Page.exec makes the call,
 * UpgradeActivity is built from the intent started for a result, and its new-version dialog is
 * answered. The APK fetched from the local CourseSite is then checked on disk and in the install
 * intent, and the page's answer is read once the activity finishes. External storage is mounted
 * before each test because the APK is saved under it.
 */
package com.cytebex.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cytebex.service.DownloadService;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import stubs.CourseSite;

@RunWith(RobolectricTestRunner.class)
public class UpgradeTest {

	@Rule
	public TemporaryFolder siteFolder = new TemporaryFolder();

	private final Page page = new Page();
	private CourseSite site;
	private String callbackId;
	private UpgradeActivity upgrade;

	@Before
	public void setUp() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		site = new CourseSite(siteFolder.getRoot());
	}

	@After
	public void tearDown() {
		site.stop();
	}

	/** The page's call of the plugin, and UpgradeActivity built from the intent the app started for it. */
	private void call(String action, String file) throws Exception {
		// The URL of the file on the site is the only argument.
		callbackId = page.exec("Plugin_CustomPlayer", action, new JSONArray().put(site.url(file)));
		upgrade = page.startedForResult(UpgradeActivity.class);
	}

	private void click(int button) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog clicked here must always be the new-version prompt.
		assertEquals("发现新版本,建议立即更新使用.", shadowOf(dialog).getMessage());
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void upgradeDownloadsTheApkOffersToInstallItAndAnswersThePage() throws Exception {
		byte[] apk = new byte[250000];
		// One byte that is not zero means a file of the right length but wrong content fails the
		// comparison.
		apk[7] = 42;
		Files.write(siteFolder.newFile("app.apk").toPath(), apk);
		call("upgrade", "app.apk");
		click(DialogInterface.BUTTON_POSITIVE);

		View layout = upgrade.findViewById(R.id.upgadelayout);
		TextView percent = upgrade.findViewById(R.id.downPercent);
		// Accepting the prompt shows the download layout, which is later clicked to install.
		assertEquals(View.VISIBLE, layout.getVisibility());
		// The page waits, pumping the main looper, until the download's percent text reaches 100%.
		page.runUntil(() -> percent.getText().toString().equals("100%"));
		assertEquals(100, upgrade.<ProgressBar>findViewById(R.id.downProgress).getProgress());
		assertEquals("下载完成，点击安装", upgrade.<TextView>findViewById(R.id.downTitle).getText().toString());
		// The APK is saved as cytebex/upgrade/cytebex.apk, whatever name it has on the site.
		File saved = new File(Environment.getExternalStorageDirectory(), "cytebex/upgrade/cytebex.apk");
		assertArrayEquals(apk, Files.readAllBytes(saved.toPath()));

		// Clicking the finished layout starts the installer: ACTION_VIEW on the saved file's Uri,
		// with the APK MIME type.
		layout.performClick();
		Intent install = shadowOf(upgrade).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(Uri.fromFile(saved), install.getData());
		// The answer is success with status 1 and an empty message.
		assertEquals("true,1,[\"\"],false);", page.answerWhenFinished(upgrade, callbackId));
	}

	@Test
	public void anApkSentWithoutALengthIsReadyToInstallWhenItEnds() throws Exception {
		Files.write(siteFolder.newFile("app.apk").toPath(), new byte[250000]);
		// The site now sends no Content-Length, so no total is known in advance. The percent must
		// still reach 100% and offer the install when the body ends.
		site.chunked = true;
		call("upgrade", "app.apk");
		click(DialogInterface.BUTTON_POSITIVE);

		TextView percent = upgrade.findViewById(R.id.downPercent);
		page.runUntil(() -> percent.getText().toString().equals("100%"));
		assertEquals("下载完成，点击安装", upgrade.<TextView>findViewById(R.id.downTitle).getText().toString());
	}

	@Test
	public void cancelAnswersThePagesErrorCallbackAndDownloadfileStartsTheService() throws Exception {
		// No app.apk is served here. The cancel comes before any download.
		call("upgrade", "app.apk");
		click(DialogInterface.BUTTON_NEGATIVE);
		// The negative button answers the error callback: success false, status 9, and an empty
		// message.
		assertEquals("false,9,[\"\"],false);", page.answerWhenFinished(upgrade, callbackId));

		// downloadfile opens UpgradeActivity too, and that activity starts DownloadService.
		call("downloadfile", "v/12.mp4");
		Intent service = shadowOf(upgrade).getNextStartedService();
		assertEquals(DownloadService.class.getName(), service.getComponent().getClassName());
	}
}
