/*
 * Static helpers send requests to the membership server through one shared OkHttpClient. Each
 * method builds a URL from BASE_URL plus a path, either with query parameters for GET or with a
 * JSON body for POST. All of them go through enqueue, which turns network errors, empty bodies and
 * non-2xx statuses into onFailure messages. It passes the raw body of a 2xx answer to onSuccess,
 * leaving the JSON parsing to callers. Callbacks run on OkHttp's background thread. If BASE_URL
 * does not parse, url() throws on the calling thread; requestPayment catches this, while the other
 * senders do not.
 */
package io.tallerex.membership;

import android.util.Base64;
import android.util.Log;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

final class MembershipApi {

    /**
     * onSuccess receives the body only for 2xx responses; any retCode checks belong to the caller.
     */
    interface JsonCallback {
        void onSuccess(String responseBody);

        void onFailure(String errorMessage);
    }

    private static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");
    /**
     * A single client lets every request share one connection pool and dispatcher.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient();
    /**
     * Read once when the class loads. The value must end with "/" because paths are joined by
     * plain concatenation, as in base + "login/sendCode".
     */
    private static final String BASE_URL = System.getProperty("tallerex.membership.url", "https://membership.example/");
    private static final String FIXED_LOGIN_PASSWORD = "LOGIN_PASSWORD_PLACEHOLDER";

    private MembershipApi() {
    }

    /**
     * The builder argument is passed as null, so the request carries no query parameters.
     */
    static void getProducts(JsonCallback callback) {
        get("pay/products", null, callback);
    }

    static void sendVerificationCode(String phone, JsonCallback callback) {
        enqueue(new Request.Builder().url(buildSendCodeUrl(phone)).get().build(), callback);
    }

    static void login(String phone, String verificationCode, String deviceId, JsonCallback callback) {
        enqueue(new Request.Builder().url(buildLoginUrl(phone, verificationCode, deviceId)).get().build(), callback);
    }

    /**
     * Returns the HttpUrl on its own so the URL can be built and checked without a network call.
     * addQueryParameter percent-encodes each value.
     */
    static HttpUrl buildSendCodeUrl(String phone) {
        return url("login/sendCode").newBuilder()
                .addQueryParameter("phone", phone)
                .addQueryParameter("app", "tallerex")
                .build();
    }

    /**
     * The phone, code and device ID travel as query parameters, together with the fixed password
     * constant.
     */
    static HttpUrl buildLoginUrl(String phone, String verificationCode, String deviceId) {
        return url("login/doLogin").newBuilder()
                .addQueryParameter("phone", phone)
                .addQueryParameter("verifyCode", verificationCode)
                .addQueryParameter("password", FIXED_LOGIN_PASSWORD)
                .addQueryParameter("deviceId", deviceId)
                .build();
    }

    static void createOrder(int productId, String phone, String deviceId, String payMethod, JsonCallback callback) {
        // productId is turned into its decimal string; the other values are encoded as query
        // parameters.
        HttpUrl.Builder builder = url("pay/createOrder").newBuilder()
                .addQueryParameter("productId", String.valueOf(productId))
                .addQueryParameter("phone", phone)
                .addQueryParameter("deviceId", deviceId)
                .addQueryParameter("payMethod", payMethod);
        enqueue(new Request.Builder().url(builder.build()).get().build(), callback);
    }

    static void requestPayment(String orderNo, int userId, String payMethod, JsonCallback callback) {
        try {
            JSONObject body = new JSONObject()
                    .put("payMethod", payMethod)
                    .put("payType", "OnlineOrderPay")
                    .put("orderNo", orderNo)
                    .put("userId", userId);
            // The body is a JSON object holding the pay method, order number, user ID and the
            // fixed payType.
            RequestBody requestBody = RequestBody.create(JSON_MEDIA_TYPE, body.toString());
            enqueue(new Request.Builder().url(url("pay/pay")).post(requestBody).build(), callback);
        } catch (Exception exception) {
            callback.onFailure(exception.getMessage() == null ? "无法创建支付请求" : exception.getMessage());
        }
    }

    static void getMembership(String deviceId, JsonCallback callback) {
        HttpUrl.Builder builder = url("device/installedDays").newBuilder()
                .addQueryParameter("deviceId", deviceId);
        enqueue(new Request.Builder().url(builder.build()).get().build(), callback);
    }

    static void registerDevice(String deviceId, String versionName, String installTime, JsonCallback callback) {
        // versionName is sent under the "versionCode" key.
        HttpUrl url = url("device/installed").newBuilder()
                .addQueryParameter("deviceId", deviceId)
                .addQueryParameter("versionCode", versionName)
                .addQueryParameter("installTime", installTime)
                .build();
        enqueue(new Request.Builder().url(url).get().build(), callback);
    }

    static void reportInnerApps(
            String deviceId,
            String device,
            String versionName,
            String innerApps,
            String wx,
            String zfb,
            int localApps,
            boolean enableXposed,
            int recordTimes,
            JsonCallback callback
    ) {
        try {
            JSONObject body = new JSONObject()
                    .put("deviceId", deviceId)
                    .put("device", device)
                    .put("wx", wx)
                    .put("zfb", zfb)
                    .put("xp", "0")
                    .put("block", "0")
                    .put("localApps", localApps)
                    .put("versionCode", versionName)
                    .put("innerApps", innerApps)
                    .put("enableXposed", enableXposed)
                    .put("recordTimes", recordTimes);

            // The payload JSON is Base64-encoded with NO_WRAP, so it has no line breaks, and then
            // wrapped as {"json":"..."}. getBytes uses the platform default charset.
            String encodedJson = Base64.encodeToString(body.toString().getBytes(), Base64.NO_WRAP);
            JSONObject requestBody = new JSONObject().put("json", encodedJson);
            RequestBody request = RequestBody.create(JSON_MEDIA_TYPE, requestBody.toString());
            enqueue(new Request.Builder().url(url("device/innerApps")).post(request).build(), callback);
        } catch (JSONException exception) {
            Log.e("InnerAppsReport", "build json failed", exception);
            if (callback != null) {
                callback.onFailure(exception.getMessage() == null ? "构造上报数据失败" : exception.getMessage());
            }
        }
    }

    private static void get(String path, HttpUrl.Builder builder, JsonCallback callback) {
        enqueue(new Request.Builder().url(url(path)).get().build(), callback);
    }

    private static HttpUrl url(String path) {
        // HttpUrl.parse returns null for a string that is not a valid http(s) URL, which becomes
        // the exception below.
        HttpUrl url = HttpUrl.parse(BASE_URL + path);
        if (url == null) {
            throw new IllegalStateException("支付服务地址无效");
        }
        return url;
    }

    private static void enqueue(Request request, JsonCallback callback) {
        // enqueue returns at once; the result arrives on OkHttp's dispatcher thread.
        CLIENT.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException exception) {
                // A null callback makes the request fire-and-forget.
                if (callback != null) {
                    callback.onFailure(exception.getMessage() == null ? "网络请求失败" : exception.getMessage());
                }
            }

            @Override
            public void onResponse(Call call, Response response) {
                // The response is closed before a read failure is reported.
                try (Response closeable = response) {
                    if (callback == null) {
                        return;
                    }
                    if (response.body() == null) {
                        callback.onFailure("服务器返回为空");
                        return;
                    }
                    // The whole body is read before the status check. A read failure is caught
                    // below as an IOException.
                    String body = response.body().string();
                    if (!response.isSuccessful()) {
                        // A non-2xx answer such as 500 is reported with its status code, and the
                        // body is discarded.
                        callback.onFailure("服务器错误（" + response.code() + "）");
                        return;
                    }
                    callback.onSuccess(body);
                } catch (IOException exception) {
                    if (callback != null) {
                        callback.onFailure(exception.getMessage() == null ? "读取服务器响应失败" : exception.getMessage());
                    }
                }
            }
        });
    }
}
