/*
 * Checks what CordovaApp sets up on launch, through a fresh Page for each test method, since the
 * fields are per instance. It covers the WebView settings, the keyboard and androidHelper
 * JavaScript interfaces, the start URL, and the soft keyboard against Robolectric's
 * InputMethodManager shadow. It also covers androidHelper's version comparison.
 */
package com.cytebex.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowInputMethodManager;
import org.robolectric.shadows.ShadowWebView;

import plugins.AndroidHelper;
import plugins.KeyBoard;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	private final Page page = new Page();
	private final CordovaApp app = page.app;
	private final ShadowWebView web = page.web();

	@Test
	public void launchSetsUpTheWebViewAndLoadsTheStartPageWithTheDeviceWidth() {
		WebSettings settings = page.webView.getSettings();
		assertTrue(settings.getJavaScriptEnabled());
		assertTrue(settings.getUseWideViewPort());
		assertTrue(settings.getLoadWithOverviewMode());
		assertTrue(settings.supportZoom());
		assertTrue(web.getJavascriptInterface("keyboard") instanceof KeyBoard);
		assertTrue(web.getJavascriptInterface("androidHelper") instanceof AndroidHelper);

		DisplayMetrics metric = app.getResources().getDisplayMetrics();
		// The width is twice the screen width in dp. For example, 480 px at density 1.5 gives 2 ×
		// 320 = 640.0, and the float's text "640.0" is what the URL carries.
		float deviceWidth = 2 * (metric.widthPixels / metric.density);
		assertEquals("file:///android_asset/www/index.html?deviceWidth=" + deviceWidth, web.getLastLoadedUrl());
	}

	@Test
	public void keyboardShowsAndHidesTheSoftKeyboardAndReportsItHiddenWhateverTheSoftInputMode() {
		KeyBoard keyboard = (KeyBoard) web.getJavascriptInterface("keyboard");
		ShadowInputMethodManager imm = shadowOf((InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE));

		keyboard.show();
		assertTrue(imm.isSoftInputVisible());
		keyboard.hide();
		assertFalse(imm.isSoftInputVisible());

		// The soft input mode is changed after hiding, and isShowed must still report 0.
		app.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED);
		assertEquals(0, keyboard.isShowed());
	}

	@Test
	public void versionIsTheManifestsAndAnUpdateIsNeededOnlyForANewerOne() {
		AndroidHelper helper = page.androidHelper;
		// The version is the manifest's versionName.
		assertEquals("1.2.0", helper.getVersion());

		assertEquals(1, helper.isNeedUpdate("1.3.0"));
		assertEquals(0, helper.isNeedUpdate("1.2.0"));
		assertEquals(1, helper.isNeedUpdate("1.2.0.9"));
		assertEquals(0, helper.isNeedUpdate("1.1.9"));
	}
}
