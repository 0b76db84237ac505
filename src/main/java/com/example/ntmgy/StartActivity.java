/*
 * Shows a splash screen, requests permissions, and then opens MainActivity, a slideshow activity,
 * or a countdown over an advert image. onCreate reads a first-launch flag from the "Appset"
 * preferences and the "bj" extra, then starts the permission request. On success it either routes
 * from cached advert settings or calls getHttpData. getHttpData's worker thread refreshes the
 * "start" preferences and the slid table, then posts the routing decision back to the Handler.
 * Handler messages 1, 2 and 3 are the slideshow jump, the main-screen jump and one countdown tick,
 * and jumplock stops 1 and 2 from navigating after a path that sets it has already left.
 */
package com.example.ntmgy;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.PermissionListener;
import com.yanzhenjie.permission.Rationale;
import com.yanzhenjie.permission.RationaleListener;

import dbclass.DBOpenHelper;

import java.util.ArrayList;
import java.util.List;

import myapp.MyApp;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utils.ActivityManager;
import utils.ExitHelper;
import utils.HttpUtils;
import utils.SystemStatusManager;

/**
 * 开始展示页
 */
@SuppressLint({"SetJavaScriptEnabled", "HandlerLeak"})
public class StartActivity extends Activity {

    private Context context;
    private DBOpenHelper helper;
    private SQLiteDatabase db;
    private Handler handler;
    private String appdataver;//app数据版本号
    // Holds the stored "first" value, which reads "0" only until the first launch writes "1".
    private String index = "0";
    // 0 on the first launch, 1 afterwards; it picks the slideshow route (0) or the advert route
    // (1) once routing happens.
    private int goWhere = 0;
    private ImageView startimage;
    private  String startImageUrl  = "";
    private MyApp app;
    // Countdown value, shown and then decremented by each message 3. Starting at 3, the labels 3,
    // 2, 1, 0 appear one second apart, and routing happens on the fourth tick, when times drops to
    // -1.
    private int times = 3;
    private TextView tv_backNum;
    private LinearLayout ll_backtime;
    private ImageView startimage2;
    // Filled by message 5 with one loaded bitmap per row of the slid table.
    private List<Bitmap> bitmaps  = new ArrayList<>();
    // Any non-null "bj" extra hides startimage, but only "1" takes the cached-advert route in
    // onSucceed.
    private String BJ = "0";//0默认打开启动页，1打开广告页

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);

        context = this;
        app = (MyApp) context.getApplicationContext();
        ActivityManager.addActivity(this);

        BJ = getIntent().getStringExtra("bj");
        startimage = (ImageView) findViewById(R.id.startimage);
        // A missing extra becomes "0", so the BJ.equals call in onSucceed never runs on null.
        if(BJ == null){
           BJ = "0";
        }else{
            startimage.setVisibility(View.GONE);
        }

        //倒计时和厂告页
        ll_backtime = (LinearLayout) findViewById(R.id.ll_backtime);
        tv_backNum = (TextView) findViewById(R.id.tv_backNum);
        startimage2 = (ImageView) findViewById(R.id.startimage2);
        ll_backtime.setVisibility(View.GONE);

        //sqlite
        helper = new DBOpenHelper(context);
        // Opened once here; getHttpData's worker thread writes the slid table through this same
        // handle.
        db = helper.getWritableDatabase();

        SharedPreferences preferences = getSharedPreferences("Appset", Context.MODE_PRIVATE);
        //文件版本号
        appdataver = preferences.getString("appdataver","0");
        // The flag is stored as a string: the first launch reads "0" and writes "1", so every
        // later launch sets goWhere to 1.
        index = preferences.getString("first","0");
        //判断是否第一次打开程序，记录index
        if(index.equals("0")){
            // Here index is always "0", so this computes 0 + 1 = 1 and stores "1".
            int newindex = Integer.valueOf(index)+1;
            preferences.edit().putString("first",newindex+"").apply();
            goWhere = 0;
        }else{
            goWhere = 1;
        }
        Log.e("owhere-----",goWhere + "");

        //广告图
        final SharedPreferences preferences2 = getSharedPreferences("start", Context.MODE_PRIVATE);
        String android_advert2 = preferences2.getString("android_advert","");
        Log.e("GUANGGAOLOGO",android_advert2);
        // Loads the cached advert early so the countdown view already has it. getDefaultOptions2
        // has no placeholder, so a missing or failed image leaves the view blank after the reset.
        app.getInstance(). displayImage(android_advert2, startimage2, getDefaultOptions2());


        //解决状态栏变黑，无法显示
        setTranslucentStatus();

        // ll_backtime only becomes visible inside message 3, so this skip button can only be
        // pressed during the countdown.
        ll_backtime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e("跳过---","xxxxxxxxx");

                // Setting jumplock makes any pending message 1 or 2 do nothing after this jump.
                jumplock = true;
                // Ends the countdown, whose last tick could otherwise open MainActivity again.
                handler.removeMessages(3);
                Intent intent = new Intent(context,MainActivity.class);
                startActivity(intent);
                finish();

            }
        });


        // Created on the thread running onCreate, so messages and runnables posted from
        // getHttpData's worker thread run here, where views and startActivity can be used. The
        // click listener above reads this field only when clicked, after it has been assigned.
        handler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what){
                    case 1:
                        Log.e("跳转到slidFragmentActivity---url---","dddddddd");
                        // Skips the jump if skip or another direct jump has already started
                        // MainActivity.
                        if(!jumplock) {
                            Intent intent = new Intent(context, SlidFramentActicityd.class);
                            startActivity(intent);
                            SharedPreferences sPreferences = getSharedPreferences("start", Context.MODE_PRIVATE);
                            String android_advert = sPreferences.getString("android_advert","");
                            app.getInstance(). displayImage(android_advert, startimage2,  getDefaultOptions2());

                            finish();
                        }
                        break;
                    case 2:
                        if(!jumplock) {
                            Intent intent2 = new Intent(context, MainActivity.class);
                            startActivity(intent2);
                            finish();
                        }
                        break;
                    case 3:

                        // Each tick hides the splash image, shows the current number, reloads the
                        // advert into startimage2 and reveals the skip area.
                        startimage.setVisibility(View.GONE);
                        tv_backNum.setText(times+"");
                        SharedPreferences advertPrefs = getSharedPreferences("start", Context.MODE_PRIVATE);
                        String android_advert = advertPrefs.getString("android_advert","");
                        Log.e("GUANGGAOLOGO",android_advert);
                        app.getInstance(). displayImage(android_advert, startimage2,  getDefaultOptions2());
                        ll_backtime.setVisibility(View.VISIBLE);


                        // Only when times falls below zero does the tick route instead of
                        // rescheduling. The first launch routes on open_animation ("0" opens
                        // MainActivity now, anything else sends the slideshow message after 1 s).
                        // A later launch sends message 2 after 1 s.
                        times--;
                        if(times<0){
                            if(goWhere == 0){
                                Log.e("xxxxxxx","eeeeeeee"+goWhere);
                                SharedPreferences preferences  = getSharedPreferences("start", Context.MODE_PRIVATE);
                                String open_animation = preferences.getString("open_animation","0");
                                if(open_animation.equals("0")){//是否开启幻灯片
                                    Intent intent2 = new Intent(context, MainActivity.class);
                                    startActivity(intent2);
                                    finish();
                                }else {
                                    handler.sendEmptyMessageDelayed(1, 1000);
                                }
                            }else if(goWhere ==1){
                                handler.sendEmptyMessageDelayed(2,1000);
                            }
                        }else{
                            // Schedules the next tick one second later; skip removes this pending
                            // message.
                            handler.sendEmptyMessageDelayed(3,1000);
                        }
                        break;
                    // Reads every slid row and loads each img URL synchronously with ImageLoader,
                    // appending the results to bitmaps in row order.
                    case 5://sqlite数据加载进bitmap，避免每次都要下载图片
                        DBOpenHelper helper = new DBOpenHelper(context);
                        helper.getWritableDatabase();
                        SQLiteDatabase   db = helper.getReadableDatabase();
                        Cursor cursor = db.rawQuery("select * from slid",null);
                        if(cursor != null){
                            while (cursor.moveToNext()){
                                String uri = cursor.getString(cursor.getColumnIndex("img"));
                                Log.e(">>>>>>>>>>>>>>>uri<<<<<<<<<<<<<",uri);
                                Bitmap bitmap = ImageLoader.getInstance().loadImageSync(uri);
                                bitmaps.add(bitmap);
                            }
                        }
                        break;
                    default:
                        break;

                }
            }
        };


        // Routing starts only in onSucceed, so if the request fails, onFailed shows a toast and
        // nothing is scheduled to leave this screen.
        AndPermission.with(this).requestCode(300)
                .permission(Manifest.permission.ACCESS_WIFI_STATE,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_PHONE_STATE,
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION)
                .rationale(new RationaleListener() {
                    @Override
                    public void showRequestPermissionRationale(int requestCode, Rationale rationale) {
                        // Continues the request straight away without showing an explanation
                        // first.
                        rationale.resume();
                    }
                }).callback(new PermissionListener() {
            @Override
            public void onSucceed(int requestCode, @NonNull List<String> grantPermissions) {
                // 权限申请成功回调
                // 这里的requestCode就是申请时设置的requestCode。
                // 和onActivityResult()的requestCode一样，用来区分多个不同的请求。
                app.setDevid();
                app.startLocation();

                // The "1" route uses only cached preferences and never fetches. An empty advert
                // sends message 2 after 50 ms. open_appadvert "0" jumps to MainActivity at once.
                // Any other value starts the countdown after 50 ms.
                if(BJ.equals("1")){
                    SharedPreferences sPreferences = getSharedPreferences("start", Context.MODE_PRIVATE);
                    String android_advert = sPreferences.getString("android_advert","");
                    if(android_advert.equals("")){
                        handler.sendEmptyMessageDelayed(2,50);
                    }else{
                        String open_appadvert = sPreferences.getString("open_appadvert","0");
                        if(open_appadvert.equals("0")){
                            jumplock = true;
                            Intent intent = new Intent(context,MainActivity.class);
                            startActivity(intent);
                            finish();

                        }else{
                            Log.e("start--3 ","xxxxxx3");
                            handler.sendEmptyMessageDelayed(3,50);
                        }
                    }

                }else{
                    // Shows the splash URL cached by an earlier fetch, with the start drawable as
                    // placeholder, then fetches fresh settings. The new URL is only displayed on a
                    // later launch.
                    SharedPreferences preferences  = getSharedPreferences("start", Context.MODE_PRIVATE);
                    String imgurl = preferences.getString("img","");
                    Log.e("------开机界面gimgurl-----",imgurl);
                    app.getInstance(). displayImage(imgurl, startimage,  getDefaultOptions());
                    getHttpData();
                }
            }
            @Override
            public void onFailed(int requestCode, @NonNull List<String> deniedPermissions) {
                // 权限申请失败回调。
                Toast.makeText(StartActivity.this,"获取权限失败，请在设置授权管理中开启相关权限！",Toast.LENGTH_LONG).show();
            }
        }).start();
        // Checked right after start(), so the toast reflects the permission state at request time.
        if (ActivityCompat.checkSelfPermission(this.getApplicationContext(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(StartActivity.this,"请获取相关权限！",Toast.LENGTH_LONG).show();
        }
    }

    //解决状态栏变黑，无法显示
    public void setTranslucentStatus() {

        // KITKAT is API 19; FLAG_TRANSLUCENT_STATUS lets the layout draw under the status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

            // 透明状态栏

             getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        }

        SystemStatusManager tintManager = new SystemStatusManager(this);

        tintManager.setStatusBarTintEnabled(true);

        tintManager.setStatusBarTintResource(0);//通知栏所需颜色

    }

    // If the shared ExitHelper.exit flag is set when the activity becomes visible again, it
    // finishes instead of continuing.
    @Override
    protected void onStart() {
        super.onStart();
        if(ExitHelper.exit){
            finish();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if(ExitHelper.exit){
            finish();
        }
    }

    // Set on the main thread by skip and by the direct jumps, and read by messages 1 and 2 before
    // they navigate.
    private boolean jumplock = false;
    /**
     * 从服务器拿数据
     */
    private void getHttpData() {
        String url = app.getBaseUrl() + "/app.php?c=appclient&act=apprelevantimg&datatype=json";
        Log.e("getHttpData--url", url);
        // The request runs on a new thread; every UI step and navigation is posted back through
        // handler.
        new Thread(new Runnable() {
            @Override
            public void run() {

                // A JSONException from parsing or from any getString on a missing key falls
                // through to the catch fallback. Preferences and rows already written before the
                // throw are kept.
                final String result = HttpUtils.doGet(url);
                try {
                    JSONObject object1 = new JSONObject(result);
                    // When "error" equals the compared literal, the response is only logged and no
                    // navigation is posted.
                    if(object1.getString("error").equals("ture")){
                        Log.e("ddd",result);
                    }else{
                        JSONObject object2 = object1.getJSONObject("msg");

                        //开机界面图url
                        String startImageUrl = object2.getString("img_prefix") + object2.getString("android_openpage");
                        // The splash URL is img_prefix plus android_openpage, saved with commit so
                        // the next launch can display it.
                        SharedPreferences preferences  = getSharedPreferences("start", Context.MODE_PRIVATE);
                        preferences.edit().putString("img", startImageUrl).commit();
                        Log.e("KAIJI图地址url 获取-----",object2.getString("img_prefix")+object2.getString("android_openpage"));

                        //幻灯片图片
                        JSONArray jsonArray = object2.getJSONArray("app_animation");
                        // Removes the previously stored rows before reinserting, so slid holds the
                        // latest list from this response.
                        db.delete("slid", "id !='' ", null);
                        for(int i = 0;i< jsonArray.length();i++){
                            JSONObject object = jsonArray.getJSONObject(i);

                            // isNull is true for both a missing and a JSON-null "animation", so
                            // those entries are skipped.
                            if(!object.isNull("animation")) {
                                String animation = object2.getString("img_prefix") + object.getString("animation");
                                Log.e("animation",animation);
                                db.execSQL("insert into slid (img) values(?)", new Object[]{animation});
                            }
                        }

                        //广告图地址
                        if(object2.isNull("android_advert")){
                            // A null advert is stored as an empty string, which every routing
                            // branch treats as "no advert".
                            Log.e("advert_isNull","null");
                            preferences.edit().putString("android_advert", "").commit();
                        }else {
                            String noticeImageUrl = object2.getString("img_prefix") + object2.getString("android_advert");
                            Log.e("广告图地址url 获取-----", object2.getString("img_prefix") + object2.getString("android_advert"));
                            preferences.edit().putString("android_advert", noticeImageUrl).commit();
                        }

                        //是否开启广告图   0/1
                        String open_appadvert = object2.getString("open_appadvert");
                        //是否开启幻灯片   0/1
                        String open_animation = object2.getString("open_animation");
                        // Both flags are stored as received and read by the routing below and by
                        // the cached route on later launches.
                        preferences.edit().putString("open_appadvert", open_appadvert).commit();
                        preferences.edit().putString("open_animation", open_animation).commit();
                        Log.e("open_appadvert:open_animation",open_appadvert+":"+open_animation);


                        // Routes 500 ms after parsing, on the handler's thread.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // On the first launch, open_animation "0" sets jumplock and opens
                                // MainActivity. Any other value sends the slideshow message after
                                // 2 s.
                                if(goWhere ==0) {
                                    SharedPreferences preferences  = getSharedPreferences("start", Context.MODE_PRIVATE);
                                    String android_advert = preferences.getString("open_animation","0");
                                    if(android_advert.equals("0")){
                                        jumplock = true;
                                        Intent intent = new Intent(context,MainActivity.class);
                                        startActivity(intent);
                                        finish();
                                    }else {
                                        handler.sendEmptyMessageDelayed(1,2000);
                                    }
                                }else {
                                    //非第一次打开程序
                                    SharedPreferences preferences  = getSharedPreferences("start", Context.MODE_PRIVATE);
                                    // On a later launch with an advert and open_appadvert not "0",
                                    // the countdown starts after 2 s and reaches times < 0 three
                                    // ticks later. Message 2 then adds 1 s, so MainActivity opens
                                    // about 6.5 s after this runnable was posted.
                                    String android_advert = preferences.getString("android_advert","");
                                    if(android_advert.equals("")){
                                        handler.sendEmptyMessageDelayed(2,1000);
                                    }else {
                                        String open_appadvert = preferences.getString("open_appadvert","0");
                                        if(open_appadvert.equals("0")){
                                            Intent intent = new Intent(context,MainActivity.class);
                                            startActivity(intent);
                                            finish();
                                        }else{
                                            Log.e("xxxxxx","xxxxxxxx"+open_appadvert);
                                            handler.sendEmptyMessageDelayed(3,2000);
                                        }
                                    }
                                }

                            }
                        },500);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // The fallback routes from the cached preferences. open_appadvert defaults to
                    // "" rather than "0" here, so a never-stored flag leads to the countdown, not
                    // a direct jump.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            SharedPreferences preferences2  = getSharedPreferences("start", Context.MODE_PRIVATE);
                            String android_advert = preferences2.getString("android_advert","");
                            if(android_advert.equals("")){
                                handler.sendEmptyMessageDelayed(2,1000);
                            }else {
                                String open_appadvert = preferences2.getString("open_appadvert","");
                                if(open_appadvert.equals("0")){

                                    Intent intent2 = new Intent(context, MainActivity.class);
                                    startActivity(intent2);
                                    finish();
                                }else{
                                    handler.sendEmptyMessageDelayed(3,2000);
                                }
                            }
                        }
                    },500);
                }
            }
        }).start();
    }

    /**
     * 启动图的显示选项
     */
    public DisplayImageOptions getDefaultOptions(){
        // The start drawable stands in while loading and when the URL is empty or the load fails.
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        builder.showImageForEmptyUri(R.drawable.start);
        builder.showImageOnFail(R.drawable.start);
        builder.showImageOnLoading(R.drawable.start);
        builder.resetViewBeforeLoading(true);
        builder.cacheOnDisc(true);
        builder.cacheInMemory(true);
        builder.imageScaleType(ImageScaleType.EXACTLY_STRETCHED);
        // RGB_565 uses 2 bytes per pixel and has no alpha channel.
        builder.bitmapConfig(Bitmap.Config.RGB_565);
        return builder.build();
    }


    public DisplayImageOptions getDefaultOptions2() {

        // Unlike getDefaultOptions there are no placeholders, so the view stays cleared until the
        // advert loads.
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        builder.resetViewBeforeLoading(true);  //设置图片显示之前是否清楚原有图像
        builder.cacheOnDisc(true);  //设置是否缓存到SD卡
        builder.cacheInMemory(true);  //设置是否缓存到运行内存
        builder.imageScaleType(ImageScaleType.EXACTLY_STRETCHED); //设置图片缩放方式
        builder.bitmapConfig(Bitmap.Config.RGB_565);
        return builder.build();
    }
}
