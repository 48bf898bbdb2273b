/*
 * Startup screen that, on first creation, tries a fixed list of servers on a background thread
 * until one returns a key=value configuration containing "site=", then offers an update or moves
 * on to the next screen. The worker thread never touches views; it posts message codes to
 * MyHandler, which runs the matching UI action on the main thread. The configuration fields are
 * written by the thread before it posts Update_APK or Enter_Main, and those handlers read them.
 * The update path runs a confirm dialog, then an xUtils download whose progress reaches the
 * progress dialog through the handler, then the package installer, after which onActivityResult
 * calls Enter_Main. Enter_Main starts the next activity and finishes this one in both of its
 * branches.
 */
package com.pax.pkclient;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.baidu.mobstat.StatService;

import java.io.File;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class MainActivity extends AppCompatActivity {

    /**
     * Message codes carried in Message.what; they are only compared in handleMessage, so each must
     * stay distinct.
     */
    private static final int
            UpdateUI_textView_Connect=101,
            UpdateUI_progressBar_Connect=102,
            Update_APK=201,
            Enter_Main=202,
            Init_Update_Win=203,
            Update_SetMax=204,
            Update_SetProgress=205;

    private TextView textView_Connect;
    private ProgressBar progressBar_Connect;
    private MyProgressDialogAdapter.Builder pdbuilder;

    /**
     * Created while the activity is constructed on the main thread, so the handler is bound to the
     * main looper and handleMessage runs where views may be changed.
     */
    private Handler myHandler = new MyHandler(this);//使用弱应用不会报内存泄漏

    /**
     * Static so it holds no implicit reference to the activity; the weak reference lets the
     * activity be collected while messages are still queued.
     */
    private static class MyHandler extends Handler {

        private WeakReference<MainActivity> weakReference;

        public MyHandler(MainActivity activity) {
            weakReference = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg0) {
            MainActivity activity = weakReference.get();
            super.handleMessage(msg0);
            if (msg0.what==UpdateUI_textView_Connect){
                    activity.textView_Connect.setText(msg0.obj.toString());
            }else if(msg0.what==UpdateUI_progressBar_Connect){
                activity.progressBar_Connect.setVisibility(View.INVISIBLE);
            }else if(msg0.what==Update_APK){
                activity.Update_APK();
            }else if(msg0.what==Enter_Main){
                activity.Enter_Main();
            }else if(msg0.what==Init_Update_Win){
                activity.Init_Update_Win();
            }else if(msg0.what==Update_SetMax){
                // The Integer was boxed from (int)total in onLoading, so the cast back to int
                // unboxes it.
                activity.pdbuilder.setProgressMax((int)msg0.obj);
            }else if(msg0.what==Update_SetProgress){
                activity.pdbuilder.setProgressCur((int)msg0.obj);
            }
        }
    };

    /**
     * Defaults kept when no server answers; Enter_Main passes website and StartAdurl on, and
     * Update_APK reads versionDes and downloadurl.
     */
    private String website="https://www.portal.example";
    private String versionName="1.0";
    private int versionCode=1;
    /**
     * Replaced with the installed package's version code at the start of CheckUpdate and compared
     * with the server's versionCode.
     */
    private int mLocalVersionCode=1;
    private String versionDes = "1.0";
    private String downloadurl = "https://www.portal.example/PkClient.apk";
    private int isStartAd = 0;
    private String StartAdurl = "https://www.portal.example";
    /**
     * Paired by index with deurl: CheckUpdate passes enurl[i] and deurl[i] to
     * CommFunc.aw_endecrypt to get the address of server i+1. The loop bound is enurl.length, so
     * deurl needs at least as many entries.
     */
    private String[] enurl = new String[] {
            "a}}yz3&&~~~'ypdy='jfd&mf~g&~lke`z}'}q}",
            "wkkol%00hhh1otro+1gfe0{phq0hz}svlk1kgk",
            "nrrvu<))qqq(kv2bi(eik)biqh)qcdjour(r~r",
            "6**.-dqq)))p/)3.jp=13q:1)0q);<27-*.=p*&*",
            "rnnji 55mmm4km{ls4yuw5~umt5m\u007fxvsinjy4nbn",
            "nrrvu<))qqq(wqkmp(eik)biqh)qcdjourve(r~r" };
    private String[] deurl = new String[] {
            "KpFKF[|0U#Zr2d#~hu+ab4_kP)J~~&QXbl)>r76x",
            "KpFKF[|0U#Zr2d#~hc+ab4_kP)J~~&QXbl)>r76x",
            "v]Qv[CU~Zf5Z*2A>GBx0S5%G.{!C_(Q.LctF%s7vq",
            "7++/,epp(((q.(2/kq<02p;0(1p(:=36,+q+'+",
            "qmmij#66nnn7hnxop7zvt6}vnw6n|{upjmiz7mam",
            "h=jsysS47$)F(#A/]*pND;dab)E{J,7Wo!dv3D1d" };

    @Override
    protected void onDestroy() {
        // Drops any queued UI action, such as Enter_Main starting another activity, once this
        // activity is destroyed.
        myHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        initXutils();
        InitUi();
        // The check runs only on a fresh start; when the activity is recreated with saved state it
        // is not repeated.
        if (savedInstanceState==null){
            CheckUpdate();
        }
        StatService.setAuthorizedState(this, false);
        StatService.start(this);
    }

    private void initXutils() {
        // Must run before x.http() is used in Update_APK.
        x.Ext.init(getApplication());
    }

    private void InitUi() {
        textView_Connect = findViewById(R.id.textView_Connect);
        progressBar_Connect = findViewById(R.id.progressBar_Connect);
    }

    /**
     * Reached through the Init_Update_Win message posted in onStarted. Messages are handled in
     * posting order, so pdbuilder is assigned here before the Update_SetMax and Update_SetProgress
     * messages posted after it use it.
     */
    private void Init_Update_Win(){
        pdbuilder = new MyProgressDialogAdapter.Builder(this);
        pdbuilder.setTitle("正在下载...");
        pdbuilder.setLeft("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Enter_Main();
                dialog.dismiss();
            }
        });
        pdbuilder.create().show();
    }

    /**
     * On Android N and later the file is exposed through a content URI from FileProvider under the
     * "com.pax.pkclient.fileprovider" authority, and the read grant lets the installer open it;
     * older versions use a plain file URI.
     */
    private void installApk(File apkfile) {
        Intent i = new Intent (Intent.ACTION_VIEW);
        Uri data;
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.N) {
            i.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            data = FileProvider.getUriForFile (this, "com.pax.pkclient.fileprovider", apkfile);
        } else{

            data=Uri.fromFile(apkfile);
        }
        i.setDataAndType(data, "application/vnd.android.package-archive");
        // Started for a result so that onActivityResult runs when the installer returns; request
        // code 0 is not checked anywhere.
        startActivityForResult(i, 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Enter_Main();
    }

    /**
     * Shows the server's versionDes in a dialog the user cannot cancel. The right button starts
     * the download and the left button skips it through Enter_Main.
     */
    private void Update_APK(){
        MyDialogAdapter.Builder builder = new MyDialogAdapter.Builder(this);
        builder.setTitle("更新提示");
        builder.setMessage(versionDes+"\n\n是否更新？");
        builder.setRight("立即更新", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String target = getApplication().getCacheDir().getAbsolutePath() + "/" + downloadurl.substring(downloadurl.lastIndexOf("/") + 1);
                RequestParams params = new RequestParams(downloadurl);
                params.setSaveFilePath(target);
                params.setCancelFast(true);

                // The callbacks reach the dialogs only through myHandler messages.
                x.http().get(params, new Callback.ProgressCallback<File>() {
                    @Override
                    public void onWaiting() {

                    }

                    @Override
                    public void onStarted() {
                        myHandler.sendEmptyMessage(Init_Update_Win);
                    }

                    @Override
                    public void onLoading(long total, long current, boolean isDownloading) {
                        // Each progress callback posts two messages, the total and then the
                        // current count, both narrowed from long to int.
                        Message msg0 = Message.obtain();
                        msg0.what = Update_SetMax;
                        msg0.obj = (int)total;
                        myHandler.sendMessage(msg0);
                        Message msg1 = Message.obtain();
                        msg1.what = Update_SetProgress;
                        msg1.obj = (int)current;
                        myHandler.sendMessage(msg1);
                    }

                    @Override
                    public void onSuccess(File result) {
                        installApk(result);
                    }

                    @Override
                    public void onError(Throwable ex, boolean isOnCallback) {

                    }

                    @Override
                    public void onCancelled(Callback.CancelledException cex) {
                    }

                    @Override
                    public void onFinished() {
                    }
                });
                // The request runs asynchronously, so the confirm dialog closes at once while the
                // download continues.
                dialog.dismiss();
            }
        });
        builder.setLeft("稍后再说", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Enter_Main();
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * An isStartAd value of 1 opens AdActivity and any other value opens HomeActivity, with the
     * same extras in both cases; finish() removes this screen from the back stack.
     */
    private void Enter_Main() {
        if(isStartAd==1){
            Intent intent = new Intent(MainActivity.this, AdActivity.class);
            intent.putExtra("site", website);
            intent.putExtra("StartAdurl", StartAdurl);
            startActivity(intent);
            finish();
        }else {
            Intent intent = new Intent(MainActivity.this, HomeActivity.class);
            intent.putExtra("site",website);
            intent.putExtra("StartAdurl", StartAdurl);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Returns 1 when the package lookup throws.
     */
    private int GetVersionCode(){

        PackageManager packageManager = this.getPackageManager();
        PackageInfo packageInfo;
        int versionCode = 1;
        try {
            packageInfo = packageManager.getPackageInfo(this.getPackageName(), 0);
            versionCode = packageInfo.versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return versionCode;

    }

    /**
     * mLocalVersionCode is read on the main thread before the worker starts, so the thread only
     * compares against it.
     */
    private void CheckUpdate() {//开启子线程获取服务器地址
        mLocalVersionCode=GetVersionCode();

        new Thread(){
            @Override
            public void run() {
                // Servers are tried in array order; the first one whose reply contains "site="
                // ends the loop through the return statement.
                for (int i = 0; i < enurl.length; i++) {//当某一服务器响应失败时，自动尝试下一个
                    try {
                        HttpURLConnection connection;
                        String UrlString = CommFunc.aw_endecrypt(enurl[i], deurl[i]);
                        Message msg0 = Message.obtain();
                        msg0.what = UpdateUI_textView_Connect;
                        msg0.obj = "正在连接 [" + (i + 1) + "] 号 服务器...";
                        myHandler.sendMessage(msg0);
                        URL url = new URL(UrlString);
                        connection = (HttpURLConnection) url.openConnection();
                        // Each attempt can wait up to 5 s to connect and 5 s to read before its
                        // exception sends the loop on to the next server.
                        connection.setConnectTimeout(5000);
                        connection.setReadTimeout(5000);
                        int responseCode = connection.getResponseCode();
                        if(responseCode==HttpURLConnection.HTTP_OK) {
                            InputStream inputStream=connection.getInputStream();
                            String responseText = CommFunc.InputStreamToString(inputStream);
                            // A 200 reply only counts if it contains "site="; otherwise the next
                            // server is tried.
                            if (responseText.contains("site=")){
                                // Keys are matched by substring and the value is everything after
                                // the first '=' on the line, trimmed; for example, "versionCode=5"
                                // sets versionCode to 5. A later matching line overwrites an
                                // earlier one. A value that fails parseInt throws to the catch
                                // below, which moves on to the next server, but fields parsed
                                // before that line keep their new values.
                                String[] lines = responseText.split("\n");
                                for (String line:lines){
                                    if (line.contains("site=")){
                                        website = line.substring(line.indexOf("=")+1).trim();
                                        //获取服务器地址
                                    }
                                    if (line.contains("versionName=")){
                                        versionName = line.substring(line.indexOf("=")+1).trim();
                                        //获取服务器版本名
                                    }
                                    if (line.contains("versionCode=")){
                                        versionCode = Integer.parseInt(line.substring(line.indexOf("=")+1).trim());
                                        //获取服务器版本号
                                    }
                                    if (line.contains("versionDes=")){
                                        versionDes = line.substring(line.indexOf("=")+1).trim();
                                            //获取服务器版本描述
                                    }
                                    if (line.contains("downloadurl=")){
                                        downloadurl = line.substring(line.indexOf("=")+1).trim();
                                        //获取服务器版本下载地址
                                    }
                                    if (line.contains("isStartAd=")){
                                        isStartAd = Integer.parseInt(line.substring(line.indexOf("=")+1).trim());
                                        //获取是否显示启动广告
                                    }
                                    if (line.contains("StartAdurl=")){
                                        StartAdurl = line.substring(line.indexOf("=")+1).trim();
                                        //获取启动广告地址
                                    }
                                }
                                Message msg1 = Message.obtain();
                                msg1.what = UpdateUI_textView_Connect;
                                msg1.obj = "获取成功，最新网址：" + website;
                                myHandler.sendMessage(msg1);
                                myHandler.sendEmptyMessage(UpdateUI_progressBar_Connect);
                                // An update is offered only when the server's code is strictly
                                // greater; an equal or lower code goes straight on.
                                if (versionCode>mLocalVersionCode){
                                    myHandler.sendEmptyMessage(Update_APK);
                                }else {
                                    myHandler.sendEmptyMessage(Enter_Main);
                                }
                                return;
                            }else {
                                Message msg1 = Message.obtain();
                                msg1.what = UpdateUI_textView_Connect;
                                msg1.obj = " ["  + (i + 1)  + "] 号 服务器：获取地址失败，自动更换服务器...";
                                myHandler.sendMessage(msg1);
                            }

                        }else{
                            Message msg1 = Message.obtain();
                            msg1.what = UpdateUI_textView_Connect;
                            msg1.obj = " ["  + (i + 1)  + "] 号 服务器：获取地址失败，自动更换服务器...";
                            myHandler.sendMessage(msg1);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Reached only when no server succeeded; Enter_Main then uses the defaults or any
                // values already parsed.
                myHandler.sendEmptyMessage(Enter_Main);//所有服务器均失败时，进入默认网址
            }
        }.start();

    }
}
