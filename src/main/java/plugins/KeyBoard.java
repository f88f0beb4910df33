/*
 * Lets page script show, hide and query the soft keyboard for the given view, through the
 * activity's InputMethodManager.
 */
package plugins;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;

public class KeyBoard {

    public Activity activity;
    public View webView;

    public KeyBoard(Activity activity, View webView) {
        this.activity = activity;
        this.webView = webView;
    }

    @JavascriptInterface
    public void show() {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_IMPLICIT makes this an implicit request, which the input method may decline.
        imm.showSoftInput(webView, InputMethodManager.SHOW_IMPLICIT);
    }

    @JavascriptInterface
    public void hide() {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(webView.getWindowToken(), 0); // 隐藏键盘
    }

    @JavascriptInterface
    public int isShowed() {
        // A shown soft keyboard takes its height off the bottom of the window's visible frame.
        Rect frame = new Rect();
        webView.getWindowVisibleDisplayFrame(frame);
        int height = webView.getRootView().getHeight();
        // The keyboard counts as shown when more than 15% of the root height is hidden. With a
        // root of 2000 and a visible bottom of 1300, 700 exceeds 300, so the result is 1.
        return height - frame.bottom > height * 0.15 ? 1 : 0;
    }

}
