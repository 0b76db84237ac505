/*
 * Shows a web page in a WebView and connects it to native code. Page JavaScript calls methods on
 * the object registered as "gho2o". Those methods either start other activities directly or post
 * Messages, keyed by arg1, to a main-thread Handler, which sets the title or the favorite icon or
 * calls back into the page through "javascript:" URLs. Sharing runs as a chain: citycircle stores
 * a ShareBean, one background thread fetches its icon, and another fetches login config whose
 * result (arg1 6) sets app ids and opens the share popup. setHandler runs in onCreate before the
 * page loads, so every bridge call finds the handler ready.
 */
package com.example.ntmgy;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import bean.ShareBean;

import com.alibaba.fastjson.JSONException;
import com.example.ntmgy.wxapi.Constants;
import com.tencent.tauth.Tencent;

import myapp.AppUtil;
import myapp.MyApp;
import myapp.ReLoadGet;

import org.json.JSONObject;

import utils.ActivityManager;
import utils.ExitHelper;
import utils.HttpUtils;
import utils.SystemStatusManager;

@SuppressLint({"SetJavaScriptEnabled", "HandlerLeak"})
public class FlowerShopActivity extends Activity {
    // The activity itself; the bridge callbacks use it to start activities, show dialogs and
    // create the Tencent instance.
    private Context context;
    private WebView webView;
    private WebSettings webset;
    // False until the first onResume ends, so that first resume after onCreate skips the reload
    // and only later resumes run it.
    private boolean checkresum;
    // URL from the "loadurl" extra; onCreate turns a missing extra into "", and onResume reuses
    // this value.
    private String webLink;
    String locaitonCookies = "";
    private Handler handler;
    private ImageView close, img_share;
    // Set by the arg1 15 message and read later when the arg1 6 message opens the share popup.
    ShareBean shareBean;
    // Written on a background thread started by the arg1 15 message and copied into appUtil there.
    private Bitmap wxshareBitmap;
    private String wxappid;
    private MyApp app;
    private TextView title;
    private ImageView bt_search;
    private String id;
    // "0" or "1" as reported by the page; while it is still "" the heart button does nothing.
    private String collect = "";
    // "1" when set by checkcollect and "2" when set by checkgoodcollect; picks which pair of page
    // functions the heart button calls.
    private String collecttype = "";
    private static final int REQUESTCODE_01 = 2;
    // Static, so it is shared by every instance of this activity; each arg1 6 message replaces it.
    public static Tencent mTencent;
    private long lastClickTime = 0;
    public static final int MIN_CLICK_DELAY_TIME = 1000;
    AppUtil appUtil;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_flowershop);
        context = this;
        app = (MyApp) context.getApplicationContext();
        ActivityManager.addActivity(this);
        Log.e("flowerShopActivity----url--------", "xxxxxxxx");
        appUtil = new AppUtil();
        setTranslucentStatus();

        title = (TextView) findViewById(R.id.title);
        close = (ImageView) findViewById(R.id.closebtn);
        bt_search = (ImageView) findViewById(R.id.bt_search);
        img_share = (ImageView) findViewById(R.id.img_share1);
        webView = (WebView) findViewById(R.id.webView);
        // The click listeners and the bridge both post to handler, so it must exist before the
        // page can call in.
        setHandler();
        img_share.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.e("shareButton--url------", "");
                // Only runs the page's sharebutton() function; the native share flow starts when
                // citycircle is called.
                webView.loadUrl("javascript:sharebutton()");
            }
        });
        bt_search.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // collect "0" adds a favorite and "1" removes it, while collecttype picks the shop
                // ("1") or goods ("2") variant. Example: after checkgoodcollect("1"), collect is
                // "1" and collecttype is "2", so a tap runs delFavGd(). Any other pair does
                // nothing.
                if (collect.equals("0")) {
                    if (collecttype.equals("1")) {
                        webView.loadUrl("javascript:myFavorite2()");
                    } else if (collecttype.equals("2")) {
                        webView.loadUrl("javascript:myFavGd()");
                    }
                } else if (collect.equals("1")) {
                    Log.e("collect", collect);
                    if (collecttype.equals("1")) {
                        webView.loadUrl("javascript:delFav()");
                    } else if (collecttype.equals("2")) {
                        webView.loadUrl("javascript:delFavGd()");
                    }

                }
            }

        });
        close.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        webLink = getIntent().getStringExtra("loadurl");
        // Replacing null with "" keeps the contains() check and synCookies from receiving null.
        if (webLink == null) {
            webLink = "";
        }
        // The share button shows only for URLs containing the groupon showgood query.
        if (webLink.contains("c=groupon&act=showgood")) {
            img_share.setVisibility(View.VISIBLE);
        } else {
            img_share.setVisibility(View.GONE);
        }
        // Runs before loadUrl so whatever app.synCookies sets up for webLink is in place for the
        // first request.
        app.synCookies(context, webLink);
        webset = webView.getSettings();
        webset.setJavaScriptEnabled(true);

        // Exposes the bridge to page JavaScript as the global gho2o; only its @JavascriptInterface
        // methods are callable from the page.
        webView.addJavascriptInterface(new Waimairenjsobj(), "gho2o");
        if (webView != null) {
            webView.setWebViewClient(new WebViewClient() {
                public void onPageFinished(WebView view, String url) {
                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    super.onReceivedError(view, errorCode, description, failingUrl);
                    // Any load error replaces the content with the bundled asset page
                    // ghError.html.
                    view.loadUrl("file:///android_asset/ghError.html");
                }
            });
        }
        loadUrl(webLink);
    }

    // On KitKat and later it ORs the translucent-status flag into the existing window flags, so
    // the other flags stay set. The tint manager then runs on every API level.
    private void setTranslucentStatus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Window win = getWindow();
            WindowManager.LayoutParams winParams = win.getAttributes();
            final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
            winParams.flags |= bits;
            win.setAttributes(winParams);
        }
        SystemStatusManager tintManager = new SystemStatusManager(this);
        tintManager.setStatusBarTintEnabled(true);
        tintManager.setStatusBarTintResource(0);
    }

    private void setHandler() {
        // arg1 selects the UI action requested from the JavaScript bridge or background threads
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                switch (msg.arg1) {
                    case 9579:
                        // Back steps through WebView history first and closes the activity only
                        // when no history is left.
                        if (webView.canGoBack() == true) {
                            webView.goBack();
                        } else {
                            finish();
                        }
                        break;

                    case 4:
                        // obj is the string passed to setapptitle.
                        title.setText(msg.obj.toString());
                        break;
                    case 5:
                        // obj is the string from checkcollect or checkgoodcollect; any value other
                        // than "0" or "1" leaves the icon as it is.
                        if (msg.obj.toString().equals("0")) {
                            bt_search.setImageResource(R.drawable.hollow_heart);
                        } else if (msg.obj.toString().equals("1")) {
                            bt_search.setImageResource(R.drawable.solid_heart);
                        }
                        break;
                    case 6:
                        // obj is the "login" object posted by getQQWXConfigData. Its wxdata and
                        // qqdata ids and secrets are stored in app, and the wx id also goes into
                        // the static Constants.APP_ID. If a key is missing, the JSON exception
                        // skips the remaining assignments, but the popup below still opens with
                        // whatever mTencent and wxappid currently hold.
                        JSONObject login = (JSONObject) msg.obj;
                        try {

                            JSONObject wxdata = login.getJSONObject("wxdata");
                            Log.e("login", login.toString());
                            Constants.APP_ID = wxdata.getString("apiid");
                            app.setWXapiid(wxdata.getString("apiid"));
                            app.setWXapp_secret(wxdata.getString("app_secret"));

                            JSONObject qqdata = login.getJSONObject("qqdata");
                            app.setQQapiid(qqdata.getString("apiid"));
                            app.setQQapp_secret(qqdata.getString("app_secret"));
                            mTencent = Tencent.createInstance(qqdata.getString("apiid"), context);
                            wxappid = wxdata.getString("apiid");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (org.json.JSONException e) {
                            e.printStackTrace();
                        }

                        appUtil.getWXQQ_Share_Popwindow(context, mTencent, webView, shareBean, wxappid);
                        break;
                    case 15:
                        // The icon download and the config fetch are started one after the other
                        // and then run at the same time on separate threads.
                        shareBean = (ShareBean) msg.obj;
                        Log.e("ShareBean---", shareBean.toString());
                        new Thread(new Runnable() {

                            @Override
                            public void run() {
                                wxshareBitmap = appUtil.getBitmap(shareBean.getImgicon());
                                appUtil.wxshareBitmap = wxshareBitmap;
                            }
                        }).start();
                        getQQWXConfigData();

                        break;
                    case 700:

                        // Backslashes are doubled before quotes are escaped, so the map name stays
                        // inside the single-quoted JS argument. Example: O'Hare becomes 'O\'Hare'.
                        // Doing the quote step first would let the backslash step double the
                        // backslash it added. Lat and lng are inserted unescaped.
                        webView.loadUrl("javascript:ghgetLoalcation('" + app.getLat() + "','" + app.getLng() + "','"
                                + app.getMapName().replace("\\", "\\\\").replace("'", "\\'") + "')");

                        break;
                    case 2:
                        // obj is the callback name passed to appshowmsgcont; the page function is
                        // called with no arguments.
                        String funck = msg.obj.toString();
                        webView.loadUrl("javascript:" + funck + "()");
                        break;
                    default:
                        break;
                }

            }

        };
    }

    public void loadUrl(String url) {
        // Guards against calls made when the WebView field is not set.
        if (webView != null) {
            webView.loadUrl(url);
        }
    }

    @JavascriptInterface
    public void Log(String msgcontent) {
        Log.e("\u64cd\u4f5c\u65e5\u81f3", msgcontent);
    }

    // Methods that touch views post Messages to handler instead of acting directly, because they
    // run off the main thread. Methods that only start activities or show a Toast act directly.
    private final class Waimairenjsobj {

        @JavascriptInterface
        public void citycircle(String url, String title, String imgicon, String content) {
            Log.e("citycircle", "citycircle");
            // The four page strings are packed into a ShareBean and posted as arg1 15, which
            // starts the share chain.
            ShareBean bean = new ShareBean();
            bean.setUrl(url);
            bean.setTitle(title);
            bean.setImgicon(imgicon);
            bean.setContent(content);
            Message msg = new Message();
            msg.arg1 = 15;
            msg.obj = bean;
            handler.sendMessage(msg);

        }

        @JavascriptInterface
        public void getAppLocationInfo() {

            Log.e("chromium", "xxx---------getAppLocationInfo");
            Message msg = new Message();
            // Asks the main thread (arg1 700) to push the app's stored location back into the
            // page.
            msg.arg1 = 700;
            handler.sendMessage(msg);
        }

        @JavascriptInterface
        public void Setcitname(String cityname) {

            Message msg = new Message();
            msg.arg1 = 600;
            msg.obj = cityname;
            handler.sendMessage(msg);
        }

        @JavascriptInterface
        public void setapptitle(String titilename) {
            Message msg = new Message();
            msg.arg1 = 4;
            msg.obj = titilename;
            handler.sendMessage(msg);
        }

        @JavascriptInterface
        public void telphone(String phone) {
            // ACTION_DIAL opens the dialer with the number filled in and does not place the call;
            // phone is appended to "tel:" as given.
            Intent intent = new Intent("android.intent.action.DIAL", Uri.parse("tel:" + phone));
            startActivity(intent);
        }

        @JavascriptInterface
        public void apptmsg(String msg) {
            Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
        }

        @JavascriptInterface
        public void appshowmsgcont(final String msgcontent, final String rebackfun) {
            Log.e("appshowmsgcont", msgcontent + "|" + rebackfun);
            // The positive button posts rebackfun as arg1 2, so the named page function runs on
            // the main thread only after the user confirms; the negative button just closes the
            // dialog.
            new AlertDialog.Builder(context).setTitle("\u63d0\u793a").setMessage(msgcontent)
                    .setPositiveButton("\u786e\u5b9a", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            Message msg = new Message();
                            msg.arg1 = 2;
                            msg.obj = rebackfun;
                            handler.sendMessage(msg);
                        }
                    }).setNegativeButton("\u53d6\u6d88", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    }).show();
        }

        @JavascriptInterface
        public void remind(String msg, String msg2, String funcname, String data) {
        }

        @JavascriptInterface
        public void loading(String msg) {

        }

        @JavascriptInterface
        public void hideloading(String msg) {
        }

        @JavascriptInterface

        public void goLogin(String gourl) {
            // gourl is passed to LoginActivity as the "gourl" extra.
            Intent intent = new Intent(context, LoginActivity.class);
            intent.putExtra("gourl", gourl);
            startActivity(intent);
        }

        @JavascriptInterface
        public void loadurl(String msg) {
            // Only strings containing "http" are routed, and only while app.isDoubleCheck() is
            // false. Branches are tried in order and the first query fragment found wins; a URL
            // that matches none opens SortActivity. Example: a c=user_center&act=index URL with no
            // login opens LoginActivity without the URL, and with a login opens UserCenterActivity
            // with it.
            if (msg.indexOf("http") != -1 || msg.indexOf("https") != -1) {
                if (!app.isDoubleCheck()) {
                    Log.e("\u8df3\u8f6curl---------", msg);
                    if (msg.contains("c=market&act=h5ajaxcartmarket")) {
                        Intent intent = new Intent(context, CarActivity.class);
                        intent.putExtra("loadurl", msg);
                        startActivity(intent);
                    } else if (msg.contains("c=waimai&act=homesev")) {
                        Intent intent = new Intent(context, FlowerShopActivity.class);
                        intent.putExtra("loadurl", msg);
                        startActivity(intent);
                    } else if (msg.contains("c=site&act=publiccatelist") || msg.contains("c=groupon&act=showgood")
                            || msg.contains("c=waimai&act=showcart") || msg.contains("c=waimaiyu&act=order")
                            || msg.contains("c=waimaiyu&act=bookdesk") || msg.contains("c=site&act=choicecity")) {
                        Intent intent = new Intent(context, SortActivity.class);
                        intent.putExtra("loadurl", msg);
                        startActivity(intent);
                    } else if (msg.contains("c=service&act=index") || msg.contains("c=channel&act=homesev")) {
                        Intent intent = new Intent(context, FlowerShopActivity.class);
                        intent.putExtra("loadurl", msg);
                        startActivity(intent);
                    } else if (msg.contains("c=user_center&act=index")) {
                        if (app.isLogin()) {
                            Intent intent = new Intent(context, UserCenterActivity.class);
                            intent.putExtra("loadurl", msg);
                            startActivity(intent);
                        } else {
                            Intent intent = new Intent(context, LoginActivity.class);
                            startActivity(intent);
                        }

                    } else if (msg.contains("c=ktv&act=index")) {
                        Intent intent = new Intent(context, KtvActivity.class);
                        intent.putExtra("loadurl", msg);
                        startActivity(intent);
                    } else if (msg.contains("c=site&act=index")) {
                        Intent intent = new Intent(context, MainActivity.class);
                        intent.putExtra("loadurl", msg);
                        startActivity(intent);
                    } else if (msg.contains("c=goshop&act=shop") || msg.contains("c=groupon&act=ordershow")) {
                        if (app.isLogin()) {
                            Intent intent = new Intent(context, SortActivity.class);
                            intent.putExtra("loadurl", msg);
                            startActivity(intent);
                        } else {
                            Intent intent = new Intent(context, LoginActivity.class);
                            startActivity(intent);
                        }

                    } else if (msg.contains("c=waimaiyu&act=checkwaimai") || msg.contains("c=waimai&act=showgood")) {
                        Intent intent = new Intent(context, FlowerShopActivity.class);
                        intent.putExtra("loadurl", msg);
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(context, SortActivity.class);
                        intent.putExtra("loadurl", msg);
                        startActivity(intent);
                    }

                }
            }
        }

        @JavascriptInterface
        public void checkcollect(String iscollect) {
            // The fields are set before the message is posted, so a heart tap after the icon
            // changes already sees the new state. They are written on the bridge thread and read
            // in the main-thread click listener.
            collect = iscollect;
            collecttype = "1";
            Log.e("xxxx", collect);
            Message msg = new Message();
            msg.arg1 = 5;
            msg.obj = iscollect;
            handler.sendMessage(msg);

        }

        @JavascriptInterface
        public void checkgoodcollect(String iscollect) {
            collect = iscollect;
            collecttype = "2";
            Log.e("iscollect", iscollect);
            Message msg = new Message();
            msg.arg1 = 5;
            msg.obj = iscollect;
            handler.sendMessage(msg);
        }

        @JavascriptInterface
        public void goshop(String shopid, String shoptype, String shopname, String goshop) {
            // Passes the shop's URL, id, name and type to SortActivity as separate extras.
            Intent intent = new Intent(context, SortActivity.class);
            intent.putExtra("loadurl", goshop);
            intent.putExtra("shopid", shopid);
            intent.putExtra("shopname", shopname);
            intent.putExtra("shoptype", shoptype);
            startActivity(intent);

        }

        @JavascriptInterface
        public void historyback() {

            // The handler's 9579 branch does the back-or-finish step on the main thread.
            Message msg = new Message();
            msg.arg1 = 9579;
            handler.sendMessage(msg);

        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // ExitHelper.exit is a static flag; while it is set, this screen closes as soon as it
        // starts again.
        if (ExitHelper.exit) {
            finish();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Returning from another activity first runs the page's loadcart(), then checks the exit
        // flag.
        webView.loadUrl("javascript:loadcart()");
        if (ExitHelper.exit) {
            finish();
        }
    }


    private void getQQWXConfigData() {
        // The GET runs on a new thread because Android forbids network access on the main thread.
        // Only msg.login is passed on, as arg1 6. A parse failure prints the stack trace and posts
        // nothing, so no share popup opens.
        final String url = app.getBaseUrl() + "/index.php?c=site&act=apploginlist&datatype=json";
        Log.e("getQQwxconfigData--url", url);
        new Thread(new Runnable() {

            @Override
            public void run() {
                String str = HttpUtils.doGet(url);
                try {
                    JSONObject jsonobject = new JSONObject(str);
                    JSONObject json = jsonobject.getJSONObject("msg");
                    JSONObject login = json.getJSONObject("login");
                    Message msg = new Message();
                    msg.arg1 = 6;
                    msg.obj = login;
                    handler.sendMessage(msg);
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (org.json.JSONException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The first resume after onCreate, when the page was just loaded, is skipped; later
        // resumes pass the original webLink to ReLoadGet.Webdo.
        if (this.checkresum) {
            ReLoadGet.Webdo(context, webView, webLink);
        }
        this.checkresum = true;
    }

}
