// Stand-in for the WeChat open SDK's API interface (the old com.tencent.mm.sdk SDK is not served by any registry); only the members this app calls.
// No sign-in or share service is rebuilt: requests go to the WeChat app (package com.tencent.mm) by an Intent,
// and what WeChat hands back (an Intent to the app's wxapi activities) is read by handleIntent.
//
// Intent extras (both ways; every key is optional unless said otherwise):
//   _wxapi_command_type          int      required; 1 sign-in (SendAuth), 2 send message (SendMessageToWX),
//                                         4 show message (ShowMessageFromWX), 5 pay (PayResp)
//   _wxapi_is_resp               boolean  true: a response to this app's request (types 1, 2, 5);
//                                         false/absent: a request from WeChat (type 4 only)
//   responses:
//   _wxapi_baseresp_errcode      int      BaseResp.ErrCode value (ERR_COMM when absent)
//   _wxapi_baseresp_errstr       String
//   _wxapi_baseresp_transaction  String
//   _wxapi_baseresp_openId       String
//   _wxapi_sendauth_resp_token   String   SendAuth.Resp.code (type 1)
//   _wxapi_sendauth_resp_state   String   SendAuth.Resp.state (type 1)
//   requests:
//   _wxapi_basereq_transaction   String
//   _wxapi_basereq_openid        String
//   _wxapi_sendauth_req_scope, _wxapi_sendauth_req_state        String (type 1, sent to WeChat)
//   _wxapi_sendmessagetowx_req_scene                             int    (type 2, sent to WeChat)
//   _wxobject_title, _wxobject_description  String; _wxobject_thumbdata byte[]   (the WXMediaMessage)
//   _wxwebpageobject_webpageUrl                                  String (WXWebpageObject, sent to WeChat)
//   _wxappextendobject_extInfo, _wxappextendobject_filePath      String (WXAppExtendObject, type 4 from WeChat)
//   sent to WeChat only: _wxapi_appid (the registered app id), _wxapi_app_package (this app's package)
// BaseReq/BaseResp.toBundle(Bundle) writes exactly these keys, so an answer can be made with
// e.g. resp.toBundle(b); intent.putExtras(b).
package com.tencent.mm.sdk.openapi;

import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;

public interface IWXAPI {

	// 记下应用 ID，以后的请求带上它
	boolean registerApp(String appId);

	// 没装微信时返回 false；否则用 Intent 把请求交给微信并返回 true
	boolean sendReq(BaseReq req);

	// 把微信发来的 Intent 变成请求/回应交给 handler；Intent 里没有命令时返回 false
	boolean handleIntent(Intent intent, IWXAPIEventHandler handler);
}
