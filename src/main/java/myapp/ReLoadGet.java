/*
 * Refreshes a WebView in a way chosen by which query fragment its current link contains. It either
 * calls a page JavaScript function or reloads the page. A null argument logs and returns. Branches
 * are checked in order and the first match wins, so a link with "c=market&act=showgood" calls
 * appreloadcart(). A link that matches no branch is left untouched.
 */
package myapp;

import android.content.Context;
import android.util.Log;
import android.webkit.WebView;

public class ReLoadGet {
	
	/**
	 * 根据网页链接选择刷新方式
	 */
	public static void Webdo(Context context,
			WebView webview, String weblink) {
		if(context==null){
			Log.e("ReLoadGet", "context is null");
			return;
		}
		if(webview==null){
			Log.e("ReLoadGet", "webview is null");

			return;
		}
		if(weblink==null){
			Log.e("ReLoadGet", "weblink is null");
			return;
		}

		if (weblink.contains("c=market&act=index")||
				weblink.contains("c=market&act=cat")||
				weblink.contains("c=market&act=paydosub")||
		        weblink.contains("c=waimai&act=homesev")||
				weblink.contains("c=waimai&act=showcart")||
				weblink.contains("c=waimaiyu&act=order")||
                weblink.contains("c=waimaiyu&act=h5sureorder")) {
			Log.e("ReLoadGet", "market do");

			
			webview.loadUrl("javascript:reloadcart()");
			
		}else if(weblink.contains("c=market&act=h5ajaxcartmarket")){
			Log.e("ReLoadGet", "market h5ajaxcartmarket");
		
			
			// The concatenation produces "javascript:reloadshop(0)".
			webview.loadUrl("javascript:reloadshop(" + 0 + ")");
		}else if (weblink.contains("c=market&act=showgood")){
			Log.e("ReLoadGet", "market appreloadcart");
			webview.loadUrl("javascript:appreloadcart()");
			
		}else if (
				weblink.contains("c=user_center&act=staorder")||
				weblink.contains("c=user_center&act=order")||
				weblink.contains("c=user_center&act=h5cateorder")||

                weblink.contains("citycircle&act=mypostcard")) {
			
		
			webview.loadUrl("javascript:freshpage()");
			
		}
		else if (weblink.contains("act=orderdet")||
				weblink.contains("user_center&act=index")) {
			webview.reload();
			
		}
	}
}
