/*
 * Constants for the WeChat app id and merchant id used in payment requests.
 */
package io.tallerex.membership;

public final class WechatPayConfig {
    public static final String APP_ID = "YOUR_WECHAT_APP_ID";
    public static final String MERCHANT_ID = "YOUR_WECHAT_MERCHANT_ID";

    private WechatPayConfig() {
    }
}
