/*
 * Builds a signed mobile payment request string from merchant settings and an order's id, type and
 * price. OrderStr joins quoted key=value pairs, signs that text with RSA_PRIVATE through
 * SignUtils.sign, URL-encodes the signature and appends it together with the sign type. setPARTNER
 * must therefore be called before OrderStr, otherwise the fields are inserted as null.
 */
package talderel;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class TalderelConfig {
	public String PARTNER ;
	public String SELLER ;
	public String RSA_PRIVATE ;
	public String RSA_PUBLIC ;
	public String Notify_Url ;


	public void setPARTNER(String pARTNER, String sELLER, String rSA_PRIVATE,
			String rSA_PUBLIC, String notify_Url) {
		PARTNER = pARTNER;
		SELLER = sELLER;
		RSA_PRIVATE = rSA_PRIVATE;
		RSA_PUBLIC = rSA_PUBLIC;
		Notify_Url = notify_Url;
	}

	
	public String OrderStr(String OrderID,String OrderType,String totalprice) {
		String orderInfo = getOrderInfo(OrderID,OrderType,totalprice);
		Log.e("orderInfo---", orderInfo);
		String sign = sign(orderInfo);
		Log.e("sign----", sign);
		try {
			// If encoding fails, the signature is appended unencoded.
			sign = URLEncoder.encode(sign, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		// The signature covers only orderInfo, not the appended sign and sign_type fields.
		String payInfo = orderInfo + "&sign=\"" + sign + "\"&" + getSignType();
		
		return payInfo;
	}
	/**
	 * create the order info. 创建订单信息
	 * 
	 */
	private String getOrderInfo(String OrderID,String OrderType,String price) {
		
		// 签约合作者身份ID
		String orderInfo = "partner=" + "\"" + PARTNER + "\"";

		// 签约卖家支付宝账号
		orderInfo += "&seller_id=" + "\"" + SELLER + "\"";

		// 商户网站唯一订单号
		orderInfo += "&out_trade_no=" + "\"" + OrderID + "\"";
		String subject = "支付订单";
		// Only the exact value "acount" selects the recharge subject; a null type throws
		// NullPointerException.
		if(OrderType.equals("acount")){
			subject = "账号充值";
		}
		String body = "支付详情";
		// 商品名称
		orderInfo += "&subject=" + "\"" + subject + "\"";

		// 商品详情
		orderInfo += "&body=" + "\"" + body + "\"";

		// 商品金额
		orderInfo += "&total_fee=" + "\"" + price + "\"";

		// 服务器异步通知页面路径
		orderInfo += "&notify_url=" + "\"" + Notify_Url + "\"";

		// 服务接口名称， 固定值
		orderInfo += "&service=\"mobile.securitypay.pay\"";

		// 支付类型， 固定值
		orderInfo += "&payment_type=\"1\"";

		// 参数编码， 固定值
		orderInfo += "&_input_charset=\"utf-8\"";

		// 设置未付款交易的超时时间
		orderInfo += "&it_b_pay=\"30m\"";

		// 支付宝处理完请求后，当前页面跳转到商户指定页面的路径
		orderInfo += "&return_url=\"m.alipay.com\"";

		// Values are placed between quotes with no escaping, so price reaches total_fee exactly as
		// the caller passed it.
		return orderInfo;
	}

	/**
	 * sign the order info. 对订单信息进行签名
	 * 
	 * @param content
	 *            待签名订单信息
	 */
	private String sign(String content) {
		Log.e("content----", content);
		return SignUtils.sign(content, RSA_PRIVATE);
	}

	/**
	 * get the sign type we use. 获取签名方式
	 * 
	 */
	private String getSignType() {
		return "sign_type=\"RSA\"";
	}
	
}
