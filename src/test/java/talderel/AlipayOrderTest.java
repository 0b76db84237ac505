/*
 * Checks TalderelConfig.OrderStr against a fresh 1024-bit RSA key pair. The order fields must come
 * first as quoted pairs, followed by a URL-encoded base64 sign and sign_type RSA. The sign must
 * verify as SHA1withRSA over the exact text before "&sign=", and the subject depends on the second
 * argument.
 */
package talderel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AlipayOrderTest {

	@Test
	public void orderStringIsSignedWithThePartnersKey() throws Exception {
		KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
		gen.initialize(1024);
		KeyPair keys = gen.generateKeyPair();
		TalderelConfig config = new TalderelConfig();
		// The private key is passed as base64 of its PKCS#8 encoding, the form getEncoded returns
		// for an RSA private key.
		config.setPARTNER("2088000000000001", "seller@example.com",
				Base64.getEncoder().encodeToString(keys.getPrivate().getEncoded()), "", "http://shop/notify");

		String pay = config.OrderStr("NO1001", "acount", "12.50");
		String[] parts = pay.split("&sign=\"");
		String order = parts[0];
		assertTrue(order.startsWith("partner=\"2088000000000001\"&seller_id=\"seller@example.com\"&out_trade_no=\"NO1001\""
				+ "&subject=\"账号充值\"&body=\"支付详情\"&total_fee=\"12.50\"&notify_url=\"http://shop/notify\""));
		assertTrue(parts[1].endsWith("\"&sign_type=\"RSA\""));
		// The sign value ends at the next quote and is URL-decoded before its base64 is decoded.
		String sign = URLDecoder.decode(parts[1].substring(0, parts[1].indexOf('"')), "UTF-8");
		Signature verify = Signature.getInstance("SHA1withRSA");
		verify.initVerify(keys.getPublic());
		verify.update(order.getBytes(StandardCharsets.UTF_8));
		assertTrue(verify.verify(Base64.getDecoder().decode(sign)));

		// The "order" type gets a different subject from the "acount" type.
		assertTrue(config.OrderStr("NO1002", "order", "1").contains("&subject=\"支付订单\"&"));
	}
}
