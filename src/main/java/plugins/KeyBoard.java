package plugins;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.WindowManager;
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
        imm.showSoftInput(webView, InputMethodManager.SHOW_IMPLICIT);
    }

    @JavascriptInterface
    public void hide() {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(webView.getWindowToken(), 0); // 隐藏键盘
    }

    @JavascriptInterface
    public int isShowed() {
        return activity.getWindow().getAttributes().softInputMode == WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED ? 1 : 0;
    }

}
