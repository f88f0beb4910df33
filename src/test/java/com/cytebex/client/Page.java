package com.cytebex.client;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.apache.cordova.CordovaWebView;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import plugins.AndroidHelper;

/** CordovaApp launched under Robolectric, and what its page reaches and hears from the app. */
class Page {

	final CordovaApp app = Robolectric.buildActivity(CordovaApp.class).setup().get();
	// Cordova gives its WebView the id 100.
	final CordovaWebView webView = app.findViewById(100);
	final AndroidHelper androidHelper = (AndroidHelper) web().getJavascriptInterface("androidHelper");
	/** Every javascript: URL the app loaded into the page, in order. */
	final List<String> scripts = new ArrayList<String>();

	ShadowWebView web() {
		return shadowOf(webView);
	}

	/** Runs the main looper's tasks one at a time, as they come, until done; 20 s at most. */
	void runUntil(BooleanSupplier done) throws InterruptedException {
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		long end = System.currentTimeMillis() + 20000;
		String last = web().getLastLoadedUrl();
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			if (looper.isIdle()) {
				Thread.sleep(10);
				continue;
			}
			looper.runOneTask();
			String url = web().getLastLoadedUrl();
			if (url != last && url.startsWith("javascript:"))
				scripts.add(url);
			last = url;
		}
	}
}
