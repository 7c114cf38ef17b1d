package io.tallerex.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import io.tallerex.membership.PaymentResultPolicy;
import io.tallerex.membership.WechatPayConfig;

/**
 * Receives WeChat's payment result. The errCode is stored under PaymentResultPolicy.KEY_WX_RESULT,
 * where VipActivity.onResume picks it up for the order that startWechat marked as pending.
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {
    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = WXAPIFactory.createWXAPI(this, WechatPayConfig.APP_ID);
        // An intent that does not come from WeChat has nothing to deliver, so the screen closes.
        if (!api.handleIntent(getIntent(), this)) {
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        if (!api.handleIntent(intent, this)) {
            finish();
        }
    }

    @Override
    public void onReq(BaseReq req) {
        // WeChat sends no requests to the payment entry.
    }

    /**
     * Only the result is written. The pending flag belongs to VipActivity, which ignores a result
     * for an order it did not mark as pending.
     */
    @Override
    public void onResp(BaseResp resp) {
        // commit() writes synchronously, so the result is stored before VipActivity resumes.
        getSharedPreferences(PaymentResultPolicy.PREFS, MODE_PRIVATE)
                .edit()
                .putInt(PaymentResultPolicy.KEY_WX_RESULT, resp.errCode)
                .commit();
        finish();
    }
}
