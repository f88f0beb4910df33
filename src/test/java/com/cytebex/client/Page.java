/*
 * Launches CordovaApp under Robolectric for each instance and gives tests what the web page would
 * reach: the WebView and its shadow, the androidHelper interface, and plugin calls made the way
 * cordova.js makes them. runUntil pumps the main looper and records each new javascript: URL the
 * app loads, which is how download callbacks are heard. For a plugin that opens an activity, exec,
 * startedForResult and answerWhenFinished are called in that order.
 */
package com.cytebex.client;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.webkit.JsPromptResult;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import plugins.AndroidHelper;

/** CordovaApp launched under Robolectric, and what its page reaches and hears from the app. */
class Page {

	final CordovaApp app = Robolectric.buildActivity(CordovaApp.class).setup().get();
	// Cordova gives its WebView the id 100.
	final CordovaWebView webView = app.findViewById(100);
	/**
	 * Field initializers run in order, so webView is already set when web() reads it here.
	 */
	final AndroidHelper androidHelper = (AndroidHelper) web().getJavascriptInterface("androidHelper");
	/** Every javascript: URL the app loaded into the page, in order. */
	final List<String> scripts = new ArrayList<String>();

	/**
	 * The value -1 means the prompt bridge has not been opened. After that, it holds the number
	 * that the gap_init prompt answered.
	 */
	private int bridgeSecret = -1;
	private int callbacks = 0;

	/**
	 * cordova.exec(service, action, args) as the page's cordova.js sends it through its prompt
	 * bridge: started once by a gap_init prompt (mode 1, answers loaded as javascript: URLs), then
	 * a gap: prompt a call. Gives the callbackId whose answer the page waits for.
	 */
	String exec(String service, String action, JSONArray args) {
		// Only the first exec opens the bridge. Later calls reuse its number.
		if (bridgeSecret < 0)
			bridgeSecret = Integer.parseInt(prompt("", "gap_init:1"));
		// The counter is shared by all services, so the first call to Plugin_CustomPlayer gets the
		// id "Plugin_CustomPlayer1".
		String callbackId = service + (++callbacks);
		// The arguments go as the prompt message. The default value carries [secret, service,
		// action, callbackId] after "gap:".
		prompt(args.toString(), "gap:" + new JSONArray().put(bridgeSecret).put(service).put(action).put(callbackId));
		return callbackId;
	}

	private String prompt(String message, String defaultValue) {
		// The no-op receiver is there because only the text that onJsPrompt writes into the result
		// is wanted.
		JsPromptResult result = new JsPromptResult(done -> { });
		web().getWebChromeClient().onJsPrompt(webView, "file:///android_asset/www/index.html", message,
				defaultValue, result);
		return result.getStringResult();
	}

	/** The activity the app started for a result last, built from its intent as Android would. */
	<T extends Activity> T startedForResult(Class<T> activityClass) {
		// Each call consumes one recorded start, so it takes the activities in the order the app
		// started them.
		return Robolectric.buildActivity(activityClass, shadowOf(app).getNextStartedActivityForResult().intent)
				.setup().get();
	}

	/**
	 * The result Android takes from an activity the app started when it finishes, handed back to
	 * the app; gives the answer to callbackId that the page got then, after its callbackId.
	 */
	String answerWhenFinished(Activity finished, String callbackId) {
		assertTrue(finished.isFinishing());
		shadowOf(app).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
				shadowOf(finished).getResultIntent());
		String url = web().getLastLoadedUrl();
		assertTrue(url, url.startsWith("javascript:cordova.callbackFromNative('" + callbackId + "',"));
		// Everything after the first comma is kept. For example,
		// "javascript:cordova.callbackFromNative('Plugin_CustomPlayer1',true,1,[\"90.5\"],false);"
		// gives "true,1,[\"90.5\"],false);".
		return url.substring(url.indexOf(',') + 1);
	}

	ShadowWebView web() {
		return shadowOf(webView);
	}

	/** Runs the main looper's tasks one at a time, as they come, until done; 20 s at most. */
	void runUntil(BooleanSupplier done) throws InterruptedException {
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		long end = System.currentTimeMillis() + 20000;
		String last = web().getLastLoadedUrl();
		while (!done.getAsBoolean()) {
			// The loop fails with "timed out" once 20 s have passed without done becoming true.
			assertTrue("timed out", System.currentTimeMillis() < end);
			if (looper.isIdle()) {
				// An idle looper may still get tasks posted by download or network threads, so the
				// loop waits briefly instead of ending.
				Thread.sleep(10);
				continue;
			}
			looper.runOneTask();
			String url = web().getLastLoadedUrl();
			// The URLs are compared as references, not text. Two loads of equal text made as
			// separate strings are both recorded.
			if (url != last && url.startsWith("javascript:"))
				scripts.add(url);
			last = url;
		}
	}
}
