/*
 * A Cordova plugin that turns the play, upgrade and downloadfile actions into launches of
 * PlayerActivity or UpgradeActivity, posted to the UI thread. execute stores the callback and the
 * action name in fields. When the launched activity returns, onActivityResult uses the stored
 * action to decide how to answer that callback. Both fields are overwritten on each call, so only
 * the latest call's callback receives a result.
 */
package plugins;

import android.content.Intent;
import android.os.Bundle;

import com.cytebex.client.PlayerActivity;
import com.cytebex.client.UpgradeActivity;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class Plugin_CustomPlayer extends CordovaPlugin {

	/**
	 * Shared with onActivityResult, and replaced on every execute call, unknown actions included.
	 */
	private CallbackContext myCallbackContext;
	private String curAction;

	@Override
	public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {
		myCallbackContext = callbackContext;

		curAction = action;

		if (action.equals("play")) {

			// play expects its args in this order: URL, start position, choose-course flag,
			// review-point URL. A missing or mistyped entry throws JSONException to Cordova.
			final String url = args.getString(0);
			final int startposition = args.getInt(1);
			final boolean ischoosecourse = args.getBoolean(2);
			final String reviewpointurl=args.getString(3);

			cordova.getActivity().runOnUiThread(new Runnable() {
				public void run() {
					showplayer(url, startposition,ischoosecourse,reviewpointurl);
				}
			});

			return true;

		} else if (action.equals("upgrade")) {

			final String appUrl = args.getString(0);

			cordova.getActivity().runOnUiThread(new Runnable() {
				public void run() {
					downfile(true, appUrl);
				}
			});

			return true;

		} else if (action.equals("downloadfile")) {

			final String fileUrl = args.getString(0);

			cordova.getActivity().runOnUiThread(new Runnable() {
				public void run() {
					downfile(false, fileUrl);
				}
			});

			return true;

		}

		// An unknown action returns false, so Cordova reports it as not handled.
		return false;

	}


	private void showplayer(String url, int startposition,boolean ischoosecourse,String reviewpointurl) {
		Intent intent = new Intent(cordova.getActivity(), PlayerActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("playurl",url);
		// The review-point URL is passed under the key viewpointurl.
		bundle.putString("viewpointurl",reviewpointurl);
		bundle.putInt("startposition",startposition);
		bundle.putBoolean("ischoosecourse",ischoosecourse);
		intent.putExtras(bundle);
		// Passing this plugin routes the activity's result back to its own onActivityResult.
		cordova.startActivityForResult(this, intent, 1);
	}

	private void downfile(boolean isupgrade, String fileUrl) {
		Intent intent = new Intent(cordova.getActivity(), UpgradeActivity.class);
		Bundle bundle = new Bundle();
		bundle.putBoolean("isupgrade", isupgrade);
		bundle.putString("fileUrl", fileUrl);
		intent.putExtras(bundle);
		cordova.startActivityForResult(this, intent, 1);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Dispatch uses the stored action rather than requestCode, which is 1 for every launch.
		if (curAction.equals("play")) {
			onPlayResult(requestCode, resultCode, intent);
		} else if (curAction.equals("upgrade")) {
			onUpgradeResult(requestCode, resultCode, intent);
		} else if (curAction.equals("downloadfile")) {
			onDownloadFileResult(requestCode, resultCode, intent);
		} else
			onDefaultResult(requestCode, resultCode, intent);
	}

	private void onPlayResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		Bundle bundle = intent.getExtras();

		// The position arrives as a double and is sent back as text, so 12.5 becomes "12.5"; a
		// missing key gives 0.0.
		double position = bundle.getDouble("position");

		myCallbackContext.success("" + position);
	}

	private void onUpgradeResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		Bundle bundle = intent.getExtras();

		boolean isexistKey = bundle.containsKey("iscancel");

		// Only an explicit iscancel of true reports an error, while a missing key or false counts
		// as success.
		if (!isexistKey) {
			myCallbackContext.success("");
		} else {
			boolean iscancel = bundle.getBoolean("iscancel");
			if (iscancel) {
				myCallbackContext.error("");
			} else {
				myCallbackContext.success("");
			}
		}

	}

	private void onDownloadFileResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		// Success is sent whatever the resultCode.
		myCallbackContext.success("");

	}

	private void onDefaultResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		myCallbackContext.success("");
	}
}
