/*
 * Offers sharing of a ShareBean to QQ, Qzone, a WeChat chat or the WeChat timeline from a bottom
 * popup, plus a blocking image download. getWXQQ_Share_Popwindow shows the popup and wires four
 * rows to the private share methods, which build platform-specific requests from the bean's title,
 * content, url and icon. The static wxshareBitmap is read when a WeChat row is clicked, not when
 * the popup opens, so setting it later still changes the thumbnail.
 */
package myapp;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import bean.ShareBean;

import com.baidu.location.service.Util;
import com.example.ntmgy.R;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

public class AppUtil {

	/**
	 * popView and popWin hold only the most recent popup; each call to getWXQQ_Share_Popwindow
	 * replaces them.
	 */
	public static View popView;
	public static PopupWindow popWin;
	public static int shareType = 1;
	public static Bitmap wxshareBitmap;
	
	public static void getWXQQ_Share_Popwindow(final Context context, final Tencent mTencent, View view,
			final ShareBean shareBean,final String wxappid) {

		// 获取popupWindow布局
		popView = LayoutInflater.from(context).inflate(R.layout.popwindow_cx, null);
		popView.setBackgroundColor(Color.WHITE);
		popWin = new PopupWindow(popView, LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT);
		popWin.setFocusable(true);

		// A non-null background drawable lets the focusable popup be dismissed by the back key or
		// an outside touch on older platform versions.
		popWin.setBackgroundDrawable(new BitmapDrawable());
		// Shown at the bottom of the window that holds view, spanning its full width.
		popWin.showAtLocation(view, Gravity.BOTTOM, 0, 0);



		// 设置微信、朋友圈、QQ、QQ空间的点击事件
		LinearLayout ll_qq = (LinearLayout) popView.findViewById(R.id.llqq);
		// Each row passes the same context and bean to its share method; the QQ rows need context
		// to be an Activity.
		ll_qq.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				qqfx(context, mTencent, shareBean);
			}
		});


		LinearLayout ll_qqo = (LinearLayout) popView.findViewById(R.id.llqqo);
		ll_qqo.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				shareToQzone(context, mTencent, shareBean);	
			}
		});

		LinearLayout llwx = (LinearLayout) popView.findViewById(R.id.llwx);
		llwx.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {	
				// wxshareBitmap here is the static field, read at click time rather than captured
				// when the popup was built.
				shareToweixin(context, shareBean, wxshareBitmap, wxappid);
			}
		});

		LinearLayout llwxp = (LinearLayout) popView.findViewById(R.id.llwxp);
		llwxp.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				shareToweixinp( context, shareBean, wxshareBitmap, wxappid);	
			}
		});
		
	}
	
	
	// 创建一个独一无二的字符串
	private static String buildTransaction(final String type) {
		// Appends the current milliseconds to the type, so "webpage" at 1234 ms gives
		// "webpage1234"; two calls with the same type in the same millisecond give the same
		// string.
		return (type == null) ? String.valueOf(System.currentTimeMillis())
				: type + System.currentTimeMillis();
	}

	private static void shareToweixin(Context context, ShareBean shareBean, Bitmap wxshareBitmap,String wxappid) {
		Log.e("shareToweixin---url","xxxxxxxx");
		WXWebpageObject webpage = new WXWebpageObject();
		webpage.webpageUrl = shareBean.getUrl();
		WXMediaMessage msg = new WXMediaMessage(webpage);
		msg.title = shareBean.getTitle();
		msg.description = shareBean.getContent();
		// The thumbnail is always scaled to 120 by 120 with filtering; when no shared bitmap is
		// set, the launcher icon is used instead.
		Bitmap thumb = null;
		if (wxshareBitmap==null){
			Bitmap bmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher);
			thumb = Bitmap.createScaledBitmap(bmp, 120, 120, true);
		}else {
			thumb = Bitmap.createScaledBitmap(wxshareBitmap, 120, 120, true);
		}
		
		msg.thumbData = Util.bmpToByteArray(thumb, true);
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = buildTransaction("webpage");
		req.message = msg;
		// WXSceneSession sends to a single chat; shareToweixinp builds the same request and
		// differs only in using WXSceneTimeline.
		req.scene = SendMessageToWX.Req.WXSceneSession;

		// A new API object is created and registered with wxappid on every share, before sendReq.
		IWXAPI api = WXAPIFactory.createWXAPI(context, wxappid);
		api.registerApp(wxappid);
		Log.e("shareToweixin---url",wxappid);
		api.sendReq(req);

	}

	private static void shareToweixinp(Context context,ShareBean shareBean, Bitmap wxshareBitmap,String wxappid) {

		WXWebpageObject webpage = new WXWebpageObject();
		webpage.webpageUrl = shareBean.getUrl();
		WXMediaMessage msg = new WXMediaMessage(webpage);
		msg.title = shareBean.getTitle();
		msg.description = shareBean.getContent();
		Bitmap thumb = null;
		if (wxshareBitmap==null){
			Bitmap bmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher);
			thumb = Bitmap.createScaledBitmap(bmp, 120, 120, true);
		}else {
			thumb = Bitmap.createScaledBitmap(wxshareBitmap, 120, 120, true);
		}
		msg.thumbData = Util.bmpToByteArray(thumb, true);
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = buildTransaction("webpage");
		req.message = msg;
		// The timeline scene posts to the user's timeline instead of a single chat.
		req.scene = SendMessageToWX.Req.WXSceneTimeline;
		IWXAPI api = WXAPIFactory.createWXAPI(context, wxappid);
		api.registerApp(wxappid);
		api.sendReq(req);

	}

    private static void qqfx(final Context context, Tencent mTencent,
                             final ShareBean shareBean) {
        // 分享消息
        Bundle params = new Bundle();
        // Keys follow the QQ SDK share bundle: the bean's title, content, url and icon fill them,
        // and appName comes from MyApp.
        params.putInt("req_type", 1);
        params.putString("title", shareBean.getTitle());
        params.putString("summary", shareBean.getContent());
        params.putString("targetUrl", shareBean.getUrl());

        params.putString("imageUrl",
                shareBean.getImgicon());

        params.putString("appName",
                MyApp.applaycationName);
        IUiListener qqShareListener = new IUiListener() {
            @Override
            public void onCancel() {
                if (shareType != 5) {
                }
            }

            @Override
            public void onComplete(Object response) {
            }

            @Override
            public void onError(UiError e) {
            }
        };
        // The cast requires context to be an Activity; any other Context throws ClassCastException
        // here.
        mTencent.shareToQQ((Activity) context, params, qqShareListener);
    }

    /**
     * 分享到QQ空间
     */
    private static void shareToQzone(final Context context, Tencent mTencent,
                                     final ShareBean shareBean) {
        final Bundle params = new Bundle();
        // Qzone takes image URLs as a list, here a single entry holding the bean's icon, even when
        // that value is null.
        ArrayList<String> imageUrls = new ArrayList<String>();
        imageUrls.add(shareBean.getImgicon());
        params.putString("title", shareBean.getTitle());
        params.putString("summary", shareBean.getContent());
        params.putString("targetUrl", shareBean.getUrl());
        params.putStringArrayList("imageUrl", imageUrls);
        IUiListener qqShareListener = new IUiListener() {
            @Override
            public void onCancel() {
                if (shareType != 5) {
                }
            }

            @Override
            public void onComplete(Object response) {
            }

            @Override
            public void onError(UiError e) {
            }
        };
        mTencent.shareToQzone((Activity) context, params, qqShareListener);
    }

    /**
     * Downloads and decodes an image synchronously and returns null on any failure, such as a
     * non-HTTP URL (the cast fails), a network error, or a call on the main thread where Android
     * throws NetworkOnMainThreadException; so call it from a background thread and handle null.
     */
    public static Bitmap getBitmap(final String url) {
        Bitmap bm = null;
        try {
            URL iconUrl = new URL(url);
            URLConnection conn = iconUrl.openConnection();
            HttpURLConnection http = (HttpURLConnection) conn;

            // getContentLength connects implicitly to read the header, so the connect() call below
            // has no further effect; the length only sizes the buffer.
            int length = http.getContentLength();

            conn.connect();
            // 获得图像的字符流
            InputStream is = conn.getInputStream();
            // the content length is -1 when the server does not send it
            BufferedInputStream bis = length > 0 ? new BufferedInputStream(is, length) : new BufferedInputStream(is);
            // decodeStream also returns null when the downloaded data is not a decodable image.
            bm = BitmapFactory.decodeStream(bis);
            bis.close();
            is.close(); // 关闭流
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bm;
    }
	
}
