package com.example.ntmgy.wxapi;

public class Constants {

	// 登录微信应用程序接口初始化的ID
	public static  String APP_ID ="";
}
