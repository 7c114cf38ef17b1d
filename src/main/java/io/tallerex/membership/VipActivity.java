/*
 * Presents purchasable membership products, creates an order for the chosen one and hands the
 * returned payment parameters to the Alipay or WeChat SDK, then checks the membership end date
 * with the server. onCreate binds views and starts loadProducts, whose parsed list feeds
 * renderProducts; the pay button runs createOrder, then requestPayment, then startAlipay or
 * startWechat. The Alipay result arrives on a worker thread inside this activity, while the WeChat
 * outcome is picked up in onResume from markers in the membership_payment preferences. After a
 * reported success both paths wait 1.5 s and call refreshMembership with the end date cached
 * before paying as a baseline. Login data is read from the loginToken preferences.
 */
package io.tallerex.membership;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.alipay.sdk.app.PayTask;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import io.tallerex.R;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * UI work goes through runOnUiThread or mainHandler, so the MembershipApi callbacks and the Alipay
 * worker thread can call the status and error helpers directly.
 */
public class VipActivity extends AppCompatActivity {
    /**
     * Request code used when createOrder sends a user who is not logged in to LoginActivity.
     */
    private static final int REQUEST_LOGIN = 4101;
    /**
     * Pay method identifiers sent with the order and compared with the payMethod the server
     * returns; in requestPayment any value other than PAY_WECHAT is paid through Alipay.
     */
    private static final String PAY_ALIPAY = "AlipayApp";
    private static final String PAY_WECHAT = "TengPayApp";
    /**
     * Preference file shared by the cached vip_end_date and the WeChat pending markers wx_pending,
     * wx_result and the baseline key.
     */
    private static final String PREFS = "membership_payment";
    private static final String KEY_PENDING_DEVICE = "pending_device";
    private static final String KEY_PENDING_WX_APP_ID = "pending_wx_app_id";
    /**
     * Holds the vip_end_date cached just before a WeChat payment, so onResume can pass it to
     * refreshMembership as the baseline.
     */
    private static final String KEY_PENDING_BASELINE = "pending_vip_end_date";

    /**
     * Main-looper handler used for the delayed membership refresh and by setBusy and setStatus,
     * which may be called from any thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Products that passed the display filter, in server order; renderProducts creates one radio
     * button per entry in the same order.
     */
    private final List<Product> products = new ArrayList<>();
    private TextView loginStatusView;
    private TextView vipStatusView;
    private RadioGroup productGroup;
    private TextView amountView;
    private TextView statusView;
    private MaterialButton alipayButton;
    private MaterialButton wechatButton;
    private Button payButton;
    private String selectedPayMethod = PAY_ALIPAY;
    /**
     * Id sent by createOrder; it starts at 1 and is replaced by the first rendered product and
     * then by each radio selection.
     */
    private int selectedProductId = 1;
    private boolean waitingForWechat;

    /**
     * Setup order matters: views are bound before configurePaymentButtonIcons, updateLoginState
     * and refreshMembershipStatus touch them, and the click listeners are attached before
     * loadProducts starts its request.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.membership_title);
        setContentView(R.layout.activity_vip);

        // The layout paddings are captured once so each insets dispatch adds the bar insets to
        // these captured values instead of accumulating; a bottom padding of 16 px with a 48 px
        // navigation bar gives 64 px every time. The content root takes left, right and bottom
        // insets but not top, which the toolbar takes.
        View contentRoot = findViewById(R.id.membership_content_root);
        int contentLeft = contentRoot.getPaddingLeft();
        int contentTop = contentRoot.getPaddingTop();
        int contentRight = contentRoot.getPaddingRight();
        int contentBottom = contentRoot.getPaddingBottom();
        ViewCompat.setOnApplyWindowInsetsListener(contentRoot, (view, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            view.setPadding(contentLeft + bars.left, contentTop, contentRight + bars.right,
                    contentBottom + bars.bottom);
            return insets;
        });
        ViewCompat.requestApplyInsets(contentRoot);

        // The toolbar takes the top, left and right bar insets and keeps its own bottom padding;
        // its navigation icon closes the screen.
        MaterialToolbar toolbar = findViewById(R.id.membership_toolbar);
        int toolbarLeft = toolbar.getPaddingLeft();
        int toolbarTop = toolbar.getPaddingTop();
        int toolbarRight = toolbar.getPaddingRight();
        int toolbarBottom = toolbar.getPaddingBottom();
        ViewCompat.setOnApplyWindowInsetsListener(toolbar, (view, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            view.setPadding(toolbarLeft + bars.left, toolbarTop + bars.top, toolbarRight + bars.right,
                    toolbarBottom);
            return insets;
        });
        toolbar.setNavigationOnClickListener(view -> finish());
        ViewCompat.requestApplyInsets(toolbar);

        loginStatusView = findViewById(R.id.membership_login_status);
        vipStatusView = findViewById(R.id.membership_vip_status);
        productGroup = findViewById(R.id.membership_products);
        amountView = findViewById(R.id.membership_amount);
        statusView = findViewById(R.id.membership_status);
        alipayButton = findViewById(R.id.membership_alipay);
        wechatButton = findViewById(R.id.membership_wechat);
        payButton = findViewById(R.id.membership_pay);

        configurePaymentButtonIcons();
        updateLoginState();
        refreshMembershipStatus();
        selectPayMethod(PAY_ALIPAY);
        alipayButton.setOnClickListener(view -> selectPayMethod(PAY_ALIPAY));
        wechatButton.setOnClickListener(view -> selectPayMethod(PAY_WECHAT));
        payButton.setOnClickListener(view -> createOrder());
        loadProducts();
    }

    private void configurePaymentButtonIcons() {
        float density = getResources().getDisplayMetrics().density;
        // Converts dp to pixels rounding to nearest: at density 2.75 the icon is 24 × 2.75 = 66 px
        // and the gap 8 × 2.75 + 0.5 = 23.0, so 23 px.
        int iconSize = (int) (24 * density + 0.5f);
        int iconGap = (int) (8 * density + 0.5f);
        alipayButton.setIcon(ContextCompat.getDrawable(this, R.drawable.icon_alipay));
        wechatButton.setIcon(ContextCompat.getDrawable(this, R.drawable.icon_wx_logo));
        // A null tint keeps the drawables' own colors instead of the button's tint.
        alipayButton.setIconTint(null);
        wechatButton.setIconTint(null);
        alipayButton.setIconSize(iconSize);
        wechatButton.setIconSize(iconSize);
        alipayButton.setIconPadding(iconGap);
        wechatButton.setIconPadding(iconGap);
    }

    /**
     * Login and membership status are refreshed on each resume, which covers returning from
     * LoginActivity and from the WeChat app; the WeChat branch only runs when a payment was marked
     * pending and wx_result no longer holds the Integer.MIN_VALUE sentinel written by startWechat.
     */
    @Override
    protected void onResume() {
        super.onResume();
        updateLoginState();
        refreshMembershipStatus();
        SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        if (!prefs.getBoolean("wx_pending", false)) {
            return;
        }
        int result = prefs.getInt("wx_result", Integer.MIN_VALUE);
        if (result == Integer.MIN_VALUE) {
            return;
        }
        waitingForWechat = false;
        String baseline = prefs.getString(KEY_PENDING_BASELINE, "");
        // The markers and baseline are removed before acting so a later resume does not report the
        // same result again; the baseline was read into a local first.
        prefs.edit()
                .remove("wx_pending")
                .remove("wx_result")
                .remove(KEY_PENDING_BASELINE)
                .apply();
        // PaymentResultPolicy.isWechatSuccess decides success; -2 gets its own status message and
        // every other result a failure message, with no refresh.
        if (PaymentResultPolicy.isWechatSuccess(result)) {
            setStatus(getString(R.string.membership_payment_received));
            // The 1.5 s delay gives the server time before the end date is fetched and compared
            // with the pre-payment baseline.
            mainHandler.postDelayed(() -> refreshMembership(true, baseline), 1500L);
        } else if (result == -2) {
            setStatus("已取消微信支付");
        } else {
            setStatus("微信支付失败");
        }
    }

    /**
     * Only the selected state differs between the two buttons; both alphas are reset to fully
     * opaque.
     */
    private void selectPayMethod(String payMethod) {
        selectedPayMethod = payMethod;
        alipayButton.setSelected(PAY_ALIPAY.equals(payMethod));
        wechatButton.setSelected(PAY_WECHAT.equals(payMethod));
        alipayButton.setAlpha(1f);
        wechatButton.setAlpha(1f);
    }

    /**
     * Any failure, whether transport, a retCode other than "0000", empty data or a parse error,
     * ends in showError with the server's retMsg or a fixed message, and leaves the radio group
     * unchanged.
     */
    private void loadProducts() {
        setStatus(getString(R.string.membership_loading_products));
        MembershipApi.getProducts(new MembershipApi.JsonCallback() {
            @Override
            public void onSuccess(String body) {
                try {
                    JSONObject json = new JSONObject(body);
                    if (!"0000".equals(json.optString("retCode"))) {
                        throw new IllegalStateException(json.optString("retMsg", "产品列表获取失败"));
                    }
                    JSONArray data = json.optJSONArray("data");
                    if (data == null || data.length() == 0) {
                        throw new IllegalStateException("暂无可购买的会员产品");
                    }
                    // The list is cleared only after the response shows data, so a failed request
                    // keeps earlier products; items that are not objects are skipped.
                    products.clear();
                    for (int index = 0; index < data.length(); index++) {
                        JSONObject item = data.optJSONObject(index);
                        if (item == null) {
                            continue;
                        }
                        // A missing id falls back to the one-based position, so the third item
                        // without an id gets 3.
                        int id = item.optInt("id", index + 1);
                        String productName = item.optString("productName", "");
                        // The filter sees the untrimmed name; the trimmed copy is what is shown.
                        if (!MembershipProductFilter.shouldDisplay(productName)) {
                            continue;
                        }
                        String name = productName.trim();
                        String price = item.optString("price", "0.00");
                        products.add(new Product(id, name, price));
                    }
                    // Everything filtered out is reported like an empty response, and products
                    // stays empty, so createOrder refuses to order.
                    if (products.isEmpty()) {
                        throw new IllegalStateException("暂无可购买的会员产品");
                    }
                    // The radio buttons are built on the UI thread, whatever thread delivers this
                    // callback.
                    runOnUiThread(VipActivity.this::renderProducts);
                } catch (Exception e) {
                    showError(e.getMessage() == null ? "产品列表解析失败" : e.getMessage());
                }
            }

            @Override
            public void onFailure(String message) {
                showError(message);
            }
        });
    }

    /**
     * Rebuilds the radio buttons from products and selects the first, which also sets
     * selectedProductId and the amount; the status line is cleared with an empty string, which
     * setStatus hides.
     */
    private void renderProducts() {
        productGroup.removeAllViews();
        for (Product product : products) {
            RadioButton button = new RadioButton(this);
            button.setText(product.name + "    ¥" + product.price);
            button.setTextSize(16);
            // The product id is stored as an Integer tag; the change listener reads it back to map
            // the checked button to its product.
            button.setTag(product.id);
            button.setPadding(8, 18, 8, 18);
            productGroup.addView(button, new RadioGroup.LayoutParams(
                RadioGroup.LayoutParams.MATCH_PARENT, RadioGroup.LayoutParams.WRAP_CONTENT));
        }
        // Buttons without an Integer tag are ignored, and the amount text changes only when
        // findProduct finds the id.
        productGroup.setOnCheckedChangeListener((group, checkedId) -> {
            View checked = group.findViewById(checkedId);
            if (checked == null || !(checked.getTag() instanceof Integer)) {
                return;
            }
            selectedProductId = (Integer) checked.getTag();
            Product selected = findProduct(selectedProductId);
            if (selected != null) {
                amountView.setText("¥" + selected.price);
            }
        });
        // Checking the first button fires the listener installed above; the explicit assignments
        // set the same id and the price from products.get(0), the product that button was built
        // from.
        if (productGroup.getChildCount() > 0) {
            RadioButton first = (RadioButton) productGroup.getChildAt(0);
            first.setChecked(true);
            selectedProductId = (Integer) first.getTag();
            amountView.setText("¥" + products.get(0).price);
        }
        setStatus("");
    }

    /**
     * Linear search returning the first product with the id, or null; with duplicate ids the later
     * ones are never returned.
     */
    private Product findProduct(int productId) {
        for (Product product : products) {
            if (product.id == productId) {
                return product;
            }
        }
        return null;
    }

    /**
     * Guards run in order: not logged in opens LoginActivity and stops, an invalid stored phone or
     * an empty product list shows an error; only then is the button set busy and the order sent
     * with the current product id, pay method and device id.
     */
    private void createOrder() {
        if (!isLoggedIn()) {
            startActivityForResult(new Intent(this, LoginActivity.class), REQUEST_LOGIN);
            return;
        }
        String phone = getSharedPreferences("loginToken", MODE_PRIVATE).getString("phone", "").trim();
        if (!MembershipAuth.isValidPhone(phone)) {
            showError("登录手机号无效，请重新登录");
            return;
        }
        if (products.isEmpty()) {
            showError("产品列表尚未加载完成");
            return;
        }
        setBusy(true);
        String deviceNo = getDeviceId(this);
        MembershipApi.createOrder(selectedProductId, phone, deviceNo, selectedPayMethod, new MembershipApi.JsonCallback() {
            @Override
            public void onSuccess(String body) {
                try {
                    JSONObject json = new JSONObject(body);
                    if (!"0000".equals(json.optString("retCode"))) {
                        throw new IllegalStateException(json.optString("retMsg", "订单创建失败"));
                    }
                    JSONObject data = json.optJSONObject("data");
                    if (data == null) {
                        throw new IllegalStateException("订单数据为空");
                    }
                    String orderNo = data.optString("orderNo");
                    int userId = data.optInt("userId");
                    // The server's payMethod wins over the local choice; the order number, user id
                    // and device id go on to requestPayment.
                    String payMethod = data.optString("payMethod", selectedPayMethod);
                    requestPayment(orderNo, userId, payMethod, deviceNo);
                } catch (Exception e) {
                    showError(e.getMessage() == null ? "订单创建失败" : e.getMessage());
                }
            }

            @Override
            public void onFailure(String message) {
                showError(message);
            }
        });
    }

    /**
     * Logged in means MembershipAuth.isValid accepts the stored phone, token and tokenEnable flag,
     * with empty strings and false as defaults.
     */
    private boolean isLoggedIn() {
        SharedPreferences prefs = getSharedPreferences("loginToken", MODE_PRIVATE);
        return MembershipAuth.isValid(
                prefs.getString("phone", ""),
                prefs.getString("token", ""),
                prefs.getBoolean("tokenEnable", false));
    }

    /**
     * Returns early when the view is not bound yet. The label comes from
     * MembershipAuth.shouldLockPhone, not isValid, so the label and the createOrder check use
     * separate rules.
     */
    private void updateLoginState() {
        if (loginStatusView == null) {
            return;
        }
        SharedPreferences prefs = getSharedPreferences("loginToken", MODE_PRIVATE);
        String phone = prefs.getString("phone", "");
        boolean loggedIn = MembershipAuth.shouldLockPhone(
                phone,
                prefs.getString("token", ""),
                prefs.getBoolean("tokenEnable", false));
        loginStatusView.setText(loggedIn ? getString(R.string.membership_logged_in, phone)
                : getString(R.string.membership_not_logged_in));
        loginStatusView.setTextColor(ContextCompat.getColor(this, loggedIn ? R.color.success : R.color.error));
    }

    /**
     * Shows the cached end date first, then asks the server by device id.
     */
    private void refreshMembershipStatus() {
        if (vipStatusView == null) {
            return;
        }
        SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        // The cached end date is shown at once and replaced when the server answers with data.
        updateMembershipStatusText(prefs.getString("vip_end_date", ""));
        MembershipApi.getMembership(getDeviceId(VipActivity.this), new MembershipApi.JsonCallback() {
            @Override
            public void onSuccess(String body) {
                try {
                    JSONObject json = new JSONObject(body);
                    JSONObject data = json.optJSONObject("data");
                    String vipEndDate = data == null ? "" : data.optString("vipEndDate", "").trim();
                    // Only a non-blank date that is not the text "null" is cached, so an empty or
                    // JSON-null answer never overwrites a known date; the view is still updated
                    // with it whenever data is present.
                    if (!TextUtils.isEmpty(vipEndDate)
                            && !"null".equalsIgnoreCase(vipEndDate)) {
                        getSharedPreferences(PREFS, MODE_PRIVATE)
                                .edit()
                                .putString("vip_end_date", vipEndDate)
                                .apply();
                    }
                    String displayVipEndDate = vipEndDate;
                    // An error answer has no data object; like a failure, it keeps the status shown.
                    if (data != null) {
                        runOnUiThread(() -> updateMembershipStatusText(displayVipEndDate));
                    }
                } catch (Exception ignored) {
                    // The membership status is supplemental; parse errors are ignored.
                }
            }

            @Override
            public void onFailure(String message) {
                // Keep the previously-known status when the membership status endpoint fails.
            }
        });
    }

    /**
     * Text and color both depend on the current time; the color is the success color only when
     * MembershipAuth.isVipActive holds for the date now.
     */
    private void updateMembershipStatusText(String vipEndDate) {
        vipStatusView.setText(PaymentResultPolicy.membershipStatusText(
                vipEndDate,
                System.currentTimeMillis()));
        boolean active = MembershipAuth.isVipActive(vipEndDate, System.currentTimeMillis());
        vipStatusView.setTextColor(ContextCompat.getColor(
                VipActivity.this, active ? R.color.success : R.color.on_surface_variant));
    }

    /**
     * Asks the server for SDK parameters for the order; a retCode other than "0000", missing data
     * or an empty orderStr all end in showError, which also clears the busy state.
     */
    private void requestPayment(String orderNo, int userId, String fallbackPayMethod, String deviceNo) {
        MembershipApi.requestPayment(orderNo, userId, fallbackPayMethod, new MembershipApi.JsonCallback() {
            @Override
            public void onSuccess(String body) {
                try {
                    JSONObject json = new JSONObject(body);
                    if (!"0000".equals(json.optString("retCode"))) {
                        throw new IllegalStateException(json.optString("retMsg", "支付请求失败"));
                    }
                    JSONObject data = json.optJSONObject("data");
                    if (data == null) {
                        throw new IllegalStateException("支付参数为空");
                    }
                    String orderStr = data.optString("orderStr");
                    String actualPayMethod = data.optString("payMethod", fallbackPayMethod);
                    if (TextUtils.isEmpty(orderStr)) {
                        throw new IllegalStateException("支付参数为空");
                    }
                    // The payMethod in this answer decides the SDK, falling back to the value
                    // passed in.
                    if (PAY_WECHAT.equals(actualPayMethod)) {
                        startWechat(orderStr, deviceNo);
                    } else {
                        startAlipay(orderStr, deviceNo);
                    }
                } catch (Exception e) {
                    showError(e.getMessage() == null ? "支付参数解析失败" : e.getMessage());
                }
            }

            @Override
            public void onFailure(String message) {
                showError(message);
            }
        });
    }

    /**
     * PayTask.payV2 blocks until the Alipay flow ends, so it runs on its own named thread and
     * posts the outcome back. A null result map becomes an empty status and is treated as not
     * completed.
     */
    private void startAlipay(String orderStr, String deviceNo) {
        new Thread(() -> {
            Map<String, String> result = new PayTask(VipActivity.this).payV2(orderStr, true);
            String resultStatus = result == null ? "" : result.get("resultStatus");
            runOnUiThread(() -> {
                setBusy(false);
                // Status 9000 is handled as received and schedules a refresh, 8000 as processing
                // without a refresh, anything else as an error toast.
                if ("9000".equals(resultStatus)) {
                    setStatus(getString(R.string.membership_payment_received));
                    // The baseline is the cached end date at the moment the result arrives, before
                    // refreshMembership can overwrite it.
                    String baseline = getSharedPreferences(PREFS, MODE_PRIVATE).getString("vip_end_date", "");
                    mainHandler.postDelayed(() -> refreshMembership(true, baseline), 1500L);
                } else if ("8000".equals(resultStatus)) {
                    setStatus(getString(R.string.membership_payment_processing));
                } else {
                    showError("支付未完成");
                }
            });
        }, "Alipay-Payment").start();
    }

    /**
     * Runs on the UI thread and validates before sending: the installed WeChat must report a high
     * enough API level, and nonceStr and sign must be present; any exception clears the pending
     * markers and shows the error.
     */
    private void startWechat(String orderStr, String deviceNo) {
        runOnUiThread(() -> {
            try {
                JSONObject json = new JSONObject(orderStr);
                IWXAPI api = WXAPIFactory.createWXAPI(this, null);
                api.registerApp(WechatPayConfig.APP_ID);
                // Minimum WeChat API level that supports payment
                if (api.getWXAppSupportAPI() < 570425345) {
                    throw new IllegalStateException("当前微信版本不支持支付");
                }
                WechatPayParams params = WechatPayParams.from(json);
                if (TextUtils.isEmpty(params.nonceStr)) {
                    throw new IllegalStateException("微信支付 nonceStr 为空，请检查服务端返回字段 noncestr");
                }
                if (TextUtils.isEmpty(params.sign)) {
                    throw new IllegalStateException("微信支付签名为空，请让服务端返回 sign，不要返回 key");
                }
                PayReq request = new PayReq();
                request.appId = WechatPayConfig.APP_ID;
                request.partnerId = WechatPayConfig.MERCHANT_ID;
                request.prepayId = params.prepayId;
                // An empty package value falls back to the fixed Sign=WXPay string.
                request.packageValue = firstNonEmpty(params.packageValue, "Sign=WXPay");
                request.nonceStr = params.nonceStr;
                request.timeStamp = params.timeStamp;
                request.sign = params.sign;
                SharedPreferences preferences = getSharedPreferences(PREFS, MODE_PRIVATE);
                // commit writes synchronously, so wx_pending, the sentinel result and the
                // pre-payment baseline are stored before WeChat opens; onResume relies on them.
                preferences.edit()
                        .putBoolean("wx_pending", true)
                        .putInt("wx_result", Integer.MIN_VALUE)
                        .putString(KEY_PENDING_BASELINE, preferences.getString("vip_end_date", ""))
                        .commit();
                // A rejected request throws into the catch block, which removes the markers just
                // written.
                if (!api.sendReq(request)) {
                    throw new IllegalStateException("微信支付请求发送失败，请确认微信已安装且当前版本签名与支付配置一致");
                }
                // Device and app id are stored only after WeChat accepted the request; the busy
                // state clears and the status shows processing until onResume reads the result.
                getSharedPreferences(PREFS, MODE_PRIVATE)
                        .edit()
                        .putString(KEY_PENDING_DEVICE, deviceNo)
                        .putString(KEY_PENDING_WX_APP_ID, WechatPayConfig.APP_ID)
                        .apply();
                setBusy(false);
                setStatus(getString(R.string.membership_payment_processing));
            } catch (Exception e) {
                getSharedPreferences(PREFS, MODE_PRIVATE)
                        .edit()
                        .remove("wx_pending")
                        .remove("wx_result")
                        .remove(KEY_PENDING_BASELINE)
                        .apply();
                showError(e.getMessage() == null ? "微信支付启动失败" : e.getMessage());
            }
        });
    }

    /**
     * Fetches the membership by device id and accepts the returned date only if
     * PaymentResultPolicy.isNewMembership judges it new against the baseline and current time;
     * then it is cached and shown. With showMessage false no toast appears.
     */
    private void refreshMembership(boolean showMessage, String paymentBaselineVipEndDate) {
        MembershipApi.getMembership(getDeviceId(VipActivity.this), new MembershipApi.JsonCallback() {
            @Override
            public void onSuccess(String body) {
                try {
                    JSONObject json = new JSONObject(body);
                    JSONObject data = json.optJSONObject("data");
                    String vipEndDate = data == null ? "" : data.optString("vipEndDate", "").trim();
                    if (PaymentResultPolicy.isNewMembership(
                            vipEndDate,
                            paymentBaselineVipEndDate,
                            System.currentTimeMillis())) {
                        getSharedPreferences(PREFS, MODE_PRIVATE).edit()
                                .putString("vip_end_date", vipEndDate)
                                .apply();
                        String displayVipEndDate = vipEndDate;
                        runOnUiThread(() -> updateMembershipStatusText(displayVipEndDate));
                        if (showMessage) {
                            runOnUiThread(() -> showInfo("支付成功，会员有效期至 " + displayVipEndDate));
                        }
                    } else if (showMessage) {
                        showInfo(getString(R.string.membership_payment_waiting_server));
                    }
                } catch (Exception e) {
                    if (showMessage) {
                        showError("会员状态解析失败");
                    }
                } finally {
                    // The finally block clears the busy state on every success-callback path,
                    // including parse errors.
                    runOnUiThread(() -> setBusy(false));
                }
            }

            @Override
            public void onFailure(String message) {
                // On failure the busy state is also cleared, through showError when messages are
                // wanted and directly otherwise.
                if (showMessage) {
                    showError("支付已返回，会员状态稍后刷新");
                } else {
                    setBusy(false);
                }
            }
        });
    }

    /**
     * Posts to the main handler, so it is callable from any thread; while busy the pay button is
     * disabled and shows the processing label.
     */
    private void setBusy(boolean busy) {
        mainHandler.post(() -> {
            payButton.setEnabled(!busy);
            payButton.setText(busy ? R.string.membership_processing : R.string.membership_pay);
        });
    }

    /**
     * An empty message hides the status view, a non-empty one shows it.
     */
    private void setStatus(String message) {
        mainHandler.post(() -> {
            statusView.setText(message);
            statusView.setVisibility(TextUtils.isEmpty(message) ? View.GONE : View.VISIBLE);
        });
    }

    /**
     * Clears the busy state before the long toast, so every error path re-enables the pay button.
     */
    private void showError(String message) {
        runOnUiThread(() -> {
            setBusy(false);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        });
    }

    private void showInfo(String message) {
        runOnUiThread(() -> Toast.makeText(this, message, Toast.LENGTH_LONG).show());
    }

    /**
     * Returns the fixed unknown-device value when consent is not accepted or ANDROID_ID is empty;
     * orders and membership lookups then send that value.
     */
    private static String getDeviceId(Context context) {
        if (!ConsentHelper.isAccepted(context)) {
            return "unknown-device";
        }
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return TextUtils.isEmpty(androidId) ? "unknown-device" : androidId;
    }

    private static String firstNonEmpty(String first, String second) {
        return TextUtils.isEmpty(first) ? second : first;
    }

    /**
     * Immutable product row; price holds a normalized text form used for display.
     */
    private static final class Product {
        final int id;
        final String name;
        final String price;

        Product(int id, String name, String price) {
            this.id = id;
            this.name = name;
            // BigDecimal.toPlainString removes exponent notation, so "1E+1" becomes "10" while
            // "19.90" stays "19.90"; text that is not a number is kept as received.
            try {
                price = new BigDecimal(price).toPlainString();
            } catch (NumberFormatException ignored) {
                // Keep the raw value if it is not numeric.
            }
            this.price = price;
        }
    }
}
