/*
 * Reads image URLs from the slid table and loads each one into a new ImageView through the app's
 * image loader. Each image is wrapped in a SlidFrament and shown as a page of the ViewPager. If
 * the table has no rows, the activity goes straight to StartActivity with extra bj set to "1".
 * Otherwise a Handler advances the pages on a timer, and message 1 leaves for StartActivity with
 * the same extra. A touch listener pauses the timer's paging and can trigger that same exit from
 * the last page.
 */
package com.example.ntmgy;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RadioGroup;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import dbclass.DBOpenHelper;

import java.util.ArrayList;
import java.util.List;

import myapp.MyApp;

import utils.ActivityManager;
import utils.SystemStatusManager;

import view.MyViewPager;

public class SlidFramentActicityd extends FragmentActivity implements RadioGroup.OnCheckedChangeListener {

    private ArrayList<SlidFrament> framents;
    private ArrayList<ImageView> imageViews;


    private MyViewPager view_pager2;
    private FragmentManager fm;
    private List<Bitmap> bitmaps;
    private Context mcontext;
    private SQLiteDatabase db;
    private DBOpenHelper helper;
    private MyApp app;
    private MyViewAdapter adapter;
    private Handler handler;
    /**
     * When true, timer ticks keep rescheduling but stop turning the page. ACTION_DOWN sets it;
     * ACTION_UP and message 1 clear it.
     */
    private boolean isStop = false;
    private Context context;
    int count = 1;
    private Cursor cursor = null;
    /**
     * Lets message 1 start StartActivity and finish only once, even if both the timer and a touch
     * post it.
     */
    private boolean flag = true;
    /**
     * Starts at 1 and is set to 2 by the first touch event. Only message 1 sets it back to 1.
     */
    private int touchState = 1;
    private String appdataver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.acitvity_slidframent);
        app = (MyApp) getApplicationContext();
        ActivityManager.addActivity(this);
        setTranslucentStatus();
        mcontext = this;
        helper = new DBOpenHelper(mcontext);
        db = helper.getWritableDatabase();
        fm = getSupportFragmentManager();
        this.context = this;
        framents = new ArrayList<SlidFrament>();
        imageViews = new ArrayList<ImageView>();
        view_pager2 = (MyViewPager) findViewById(R.id.view_pager2);
        //在数据库中取出uri
        // The helper and cursor opened here are the fields that onDestroy closes.
        cursor = helper.getReadableDatabase().rawQuery("select * from slid", null);
        //从数据库中取出图片路径
        int i = 0;
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String uri = cursor.getString(cursor.getColumnIndex("img"));//网络图片地址
                Log.e(">>>>>>>>>>>>>>>uri<<<<<<<<<<<<<", uri);
                ImageView imageView = new ImageView(context);
                // The loader fills the view with the options from getDefaultOptions, so rows can
                // become pages before their pictures are loaded.
                app.getInstance().displayImage(uri, imageView, getDefaultOptions());
                imageView.setScaleType(ImageView.ScaleType.FIT_XY);//属性为fitXY
                imageView.setId(i);
                imageViews.add(imageView);
            }
        }

        // Builds one fragment per image, in row order, so page k shows the image from row k.
        for (int k = 0; k < imageViews.size(); k++) {
            SlidFrament frament = new SlidFrament();
            frament.setImagetView(imageViews.get(k));
            framents.add(frament);
        }

   // With an empty table there is nothing to page, so the activity leaves at once.
   if(framents.size()==0){

       Intent intent=new Intent(context,StartActivity.class);
       intent.putExtra("bj","1");
       startActivity(intent);
       SlidFramentActicityd.this.finish();
       return; // no pages, so no timer either

   }
        adapter = new MyViewAdapter(fm);
        view_pager2.setAdapter(adapter);

        handler = new Handler() {
            @TargetApi(Build.VERSION_CODES.ECLAIR)
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case 0:
                        if (!isStop) {
                            // With 3 pages, the first tick at 5 s moves from page 0 to page 1. The
                            // next tick, 3 s later, moves to page 2.
                            if (view_pager2.getCurrentItem() < framents.size() - 1) {
                                view_pager2.setCurrentItem(view_pager2.getCurrentItem() + 1);

                            }
                        }
                        // Runs even when paused. Once the last page is current, exit is posted
                        // after 500 ms instead of another 3 s tick. With one page, the first tick
                        // at 5 s goes straight to exit.
                        if (view_pager2.getCurrentItem() == framents.size() - 1) {
                            view_pager2.setScrollble(false);

                            handler.sendEmptyMessageDelayed(1, 500);
                        } else {
                            handler.sendEmptyMessageDelayed(0, 3000);
                        }
                        break;
                    case 1:   //滑到最后一张的时候再滑一次跳转到主界面
                        // Resets the touch state so the next gesture is handled as a first touch
                        // again.
                        touchState = 1;
                        isStop = false;
                        if (flag) {
                            flag = false;
                            Log.e("跳转", "MainaCTIVITYT");

                            Intent intent = new Intent();
                            intent.putExtra("bj","1");
                            intent.setClass(context, StartActivity.class);
                            startActivity(intent);
                            // After clearing, the adapter's getCount reports 0 pages.
                            framents.clear();
                            SlidFramentActicityd.this.finish();
                        }
                        break;
                }
            }
        };
        // The first automatic page turn comes 5 s after start; later ticks are 3 s apart.
        handler.sendEmptyMessageDelayed(0, 5000);
        view_pager2.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View arg0, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_MOVE:
                        // Only the first gesture counts, because touchState stays 2 afterwards.
                        if (touchState == 1) {
                            touchState = 2;
                            // A drag on the last page leaves immediately, with no 500 ms delay.
                            if (view_pager2.getCurrentItem() == framents.size() - 1) {
                                view_pager2.setFocusableInTouchMode(false);
                                handler.sendEmptyMessage(1);
                            }
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        // Lifting the finger after the first touch lets timer ticks turn pages
                        // again.
                        if (touchState != 1 && touchState != 4) {
                            isStop = false;
                        }
                        break;
                    case MotionEvent.ACTION_DOWN:
                        // ACTION_DOWN begins each gesture and sets touchState to 2 first. So a
                        // MOVE in the same gesture only acts if message 1 has reset the state in
                        // between.
                        if (touchState == 1) {
                            touchState = 2;
                            isStop = true;
                            if (view_pager2.getCurrentItem() == framents.size() - 1)
                                handler.sendEmptyMessageDelayed(1, 500);
                        }
                        break;
                }
                // Returning false leaves the event unconsumed, so the pager still handles the
                // swipe itself.
                return false;
            }
        });

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returns false for every key without calling super, so the Activity's default key
        // handling is skipped.
        return false;
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (db != null) {
            // Closing the helper also closes the database it opened in onCreate.
            helper.close();
        }
        if (cursor != null) {
            cursor.close();
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup arg0, int arg1) {
    }

    /**
     * Serves the prebuilt fragments from framents by position instead of creating new ones.
     */
    private class MyViewAdapter extends FragmentPagerAdapter implements
            ViewPager.OnPageChangeListener {
        public MyViewAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public void onPageScrollStateChanged(int arg0) {
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }

        @Override
        public void onPageSelected(int arg0) {
            Log.e("onPageSelected", arg0 + "");

        }

        @Override
        public int getCount() {
            return framents.size();
        }

        @Override
        public Fragment getItem(int arg0) {
            // Returns the same prebuilt instance each time and sets its arguments so that "id"
            // holds the position as a string.
            Fragment fragment = framents.get(arg0);
            Bundle bundle = new Bundle();
            bundle.putString("id", "" + arg0);
            fragment.setArguments(bundle);
            return fragment;
        }

        @Override
        public Fragment instantiateItem(ViewGroup container, int position) {
            Fragment fragment = (Fragment) super.instantiateItem(container,
                    position);
            // Pages removed by destroyItem are only hidden, so a page that comes back must be
            // shown again here.
            fm.beginTransaction().show(fragment).commit();
            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Hides the fragment instead of calling super, so it stays in the fragment manager and
            // keeps its view and image.
            Fragment fragment = framents.get(position);
            fm.beginTransaction().hide(fragment).commit();
        }

    }

    public void setTranslucentStatus() {
        // The translucent status flag is applied only on KitKat and later; the tint manager is set
        // up on all versions.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            Window win = getWindow();
            WindowManager.LayoutParams winParams = win.getAttributes();
            winParams.flags |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
            win.setAttributes(winParams);
        }
        SystemStatusManager tintManager = new SystemStatusManager(this);
        tintManager.setStatusBarTintEnabled(true);
        tintManager.setStatusBarTintResource(0);
    }

    /**
     * Clears the view before loading, caches on disk and in memory, and stretches images to the
     * exact target size. RGB_565 uses 2 bytes per pixel and has no alpha channel.
     */
    public DisplayImageOptions getDefaultOptions() {
        DisplayImageOptions.Builder b = new DisplayImageOptions.Builder();
        b.resetViewBeforeLoading(true);
        b.cacheOnDisc(true);
        b.cacheInMemory(true);
        b.imageScaleType(ImageScaleType.EXACTLY_STRETCHED);
        return b.bitmapConfig(Bitmap.Config.RGB_565).build();
    }

}
