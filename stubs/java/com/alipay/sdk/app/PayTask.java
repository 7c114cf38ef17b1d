package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

/**
 * STAND-IN for the Alipay SDK's PayTask (com.alipay.sdk:alipaysdk-android is not served here).
 * It holds only the members VipActivity calls. It is a billing stand-in: no payment is ever made,
 * and every call answers unpaid.
 */
public class PayTask {

    public PayTask(Activity activity) {
    }

    /**
     * Always answers resultStatus "6001" (user cancelled), which VipActivity reports as not
     * completed. The order is never paid.
     */
    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", "6001");
        result.put("memo", "支付宝 SDK 不可用（替身），未支付");
        return result;
    }
}
