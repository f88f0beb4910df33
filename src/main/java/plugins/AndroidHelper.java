/*
 * Bridges a web page to the native app: each @JavascriptInterface method is called from page
 * script and hands back only strings, ints or booleans. Version checks compare the installed
 * versionName with a dotted version string, and upgrades open UpgradeActivity on the UI thread.
 * Offline course records live in DbManager, and every query, add, state update and cancel goes
 * through it. Cancelling also deletes the local file and tells a running DownloadService to stop
 * that course.
 */
package plugins;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.JavascriptInterface;

import com.cytebex.client.UpgradeActivity;
import com.cytebex.service.DbManager;
import com.cytebex.service.DownloadService;
import com.cytebex.service.FileInfo;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AndroidHelper {


    /**
     * Host activity, used for package info, for starting activities and the download service, and
     * as the DbManager context.
     */
    private Activity activity;

    /**
     * Set once the service has been started from this helper and never reset, so later calls on
     * the same instance do nothing.
     */
    private boolean isServiceStarted = false;

    private DbManager dbManager;

    public AndroidHelper(Activity activity) {
        this.activity = activity;

        dbManager = new DbManager(activity);
    }

    @JavascriptInterface
    public String getVersion() {
        // Stays empty when the package lookup throws, because the exception is swallowed.
        String version = "";
        try {
            String pkName = activity.getPackageName();

            version = activity.getPackageManager().getPackageInfo(pkName, 0).versionName;
        } catch (Exception e) {
        }
        return version;
    }

    @JavascriptInterface
    public int isNeedUpdate(String newestVersion) {
        boolean isNeed = false;
        // Both strings are split on literal dots, and a component that is not a plain integer
        // makes parseInt throw out of this method.
        String[] newestVersionArray = newestVersion.split("\\.");
        String[] localVersionArray = getVersion().split("\\.");
        // a component the local version lacks counts as 0, so 1.2.0.1 is newer than 1.2.0
        for (int i = 0; i < newestVersionArray.length; i++) {
            int newestPart = Integer.parseInt(newestVersionArray[i]);
            int localPart = i < localVersionArray.length ? Integer.parseInt(localVersionArray[i]) : 0;
            if (localPart < newestPart) {
                isNeed = true;
                break;
            }
            // a higher local component means the local version is already newer
            if (localPart > newestPart) {
                break;
            }
        }
        return isNeed ? 1 : 0;
    }

    @JavascriptInterface
    public void upgrade(final String url) {
        // The launch is posted to the UI thread because bridge methods run on a background thread,
        // not the main one.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                downfile(true, url);
            }
        });
    }

    @JavascriptInterface
    private void downfile(boolean isupgrade, String fileUrl) {
        // Request code 1 is used for every launch, and the extras tell UpgradeActivity whether
        // this is an app upgrade and which URL to fetch.
        Intent intent = new Intent(activity, UpgradeActivity.class);
        Bundle bundle = new Bundle();
        bundle.putBoolean("isupgrade", isupgrade);
        bundle.putString("fileUrl", fileUrl);
        intent.putExtras(bundle);
        activity.startActivityForResult(intent, 1);
    }


    @JavascriptInterface
    public String getallofflinecourses() throws JSONException {
        // The array text is built by hand. count starts at the list size and drops once per
        // record, so a comma follows every record but the last: with three records, commas go
        // after the first and second only.
        String infos = "[";
        try {
            ArrayList<FileInfo> arraylist = dbManager.getAllFiles();
            JSONObject json;
            int count = arraylist.size();
            for (FileInfo fileinfo : arraylist) {
                json = new JSONObject();
                json.put("courseId", fileinfo.courseId);
                json.put("courseName", fileinfo.courseName);
                json.put("courseType", fileinfo.courseType);
                json.put("credit", fileinfo.credit);
                json.put("learncount", fileinfo.learncount);
                json.put("thumbUrl", fileinfo.thumbUrl);
                json.put("progress", fileinfo.progress);
                json.put("localPath", fileinfo.localPath);
                json.put("fileUrl", fileinfo.fileUrl);
                json.put("state", fileinfo.state);
                infos += json.toString();
                count--;
                if (count > 0) infos += ",";
            }
            infos += "]";
        } catch (Exception e) {
            e.printStackTrace();

            // Any failure while reading or serialising drops the partial output and returns an
            // empty array.
            infos = "[]";
        }
        return infos;
    }

    //添加下载项目
    @JavascriptInterface
    public boolean addDownloadItem(String iteminfo) {
        boolean flag = false;
        try {
            JSONObject json = new JSONObject(iteminfo);
            // The result comes from DbManager, and text that is not valid JSON is caught and
            // reported as false.
            flag = dbManager.addFile(json);

        } catch (Exception e) {
            flag = false;
        }
        return flag;
    }


    //取消下载 删除已经下载好的文件
    @JavascriptInterface
    public boolean cancelDownload(String courseId) {
        boolean success=false;
        try {
               FileInfo fileinfo=dbManager.getFileById(courseId);
                if(fileinfo!=null) {
                    String localpath=fileinfo.localPath;

                    // The path is read before the record is deleted; the file is then removed, and
                    // only after that is a running download stopped.
                    dbManager.deleteFileByCourseId(courseId);

                    File file = new File(localpath);
                    if (file.exists()) {
                        file.delete();
                    }

                    if (DownloadService.instance != null) {
                        DownloadService.instance.stopdownload(fileinfo.courseId);
                    }
                }
           // An unknown courseId also counts as success, since nothing needed removing.
           success=true;
        } catch (Exception e) {
            success=false;
        }
        return success;
    }



    @JavascriptInterface
    public String checkisadddownload(String courseId){
        FileInfo fileinfo=dbManager.getFileById(courseId);
        if(fileinfo!=null){
            return fileinfo.localPath;
        }else{
            // When no record exists the page receives the literal text null, not a JavaScript
            // null.
            return "null";
        }
    }

    /**
     * 更新项目状态
     */

    @JavascriptInterface
    public boolean updatestate(String courseId,int nstate){
        return dbManager.updatestate(courseId,nstate);
    }



    // The page gets strings only: the fields of getallofflinecourses, as a JSON array.
    @JavascriptInterface
    public String getFileInfoByState(int state) throws JSONException {
        // Unlike getallofflinecourses, an exception here is thrown to the bridge instead of
        // yielding an empty array.
        JSONArray infos = new JSONArray();
        for (FileInfo fileinfo : dbManager.getFilesByState(state)) {
            JSONObject json = new JSONObject();
            json.put("courseId", fileinfo.courseId);
            json.put("courseName", fileinfo.courseName);
            json.put("courseType", fileinfo.courseType);
            json.put("credit", fileinfo.credit);
            json.put("learncount", fileinfo.learncount);
            json.put("thumbUrl", fileinfo.thumbUrl);
            json.put("progress", fileinfo.progress);
            json.put("localPath", fileinfo.localPath);
            json.put("fileUrl", fileinfo.fileUrl);
            json.put("state", fileinfo.state);
            infos.put(json);
        }
        return infos.toString();
    }



    @JavascriptInterface
    public void startdownloadservice(){
        if(!isServiceStarted){
            activity.startService(new Intent(activity, DownloadService.class));
            isServiceStarted = true;
        }
    }




}
