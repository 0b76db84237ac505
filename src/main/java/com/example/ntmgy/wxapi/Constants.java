/*
 * Static values used to create the WeChat API and build its token-exchange URL.
 */
package com.example.ntmgy.wxapi;

public class Constants {

	// 登录微信应用程序接口初始化的ID
	public static  String APP_ID ="";
	// 微信接口（换取access_token）的地址
	public static String API_URL = "https://api.weixin.qq.com";
}
