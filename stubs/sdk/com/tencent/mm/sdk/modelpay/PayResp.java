// Stand-in for the WeChat open SDK's pay response (the old com.tencent.mm.sdk SDK is not served by any registry); only what the app's pay result screen reads.
// 附加数据的格式见 com.tencent.mm.sdk.openapi.IWXAPI 的说明。
package com.tencent.mm.sdk.modelpay;

import com.tencent.mm.sdk.modelbase.BaseResp;

public class PayResp extends BaseResp {

	@Override
	public int getType() {
		return 5;
	}
}
