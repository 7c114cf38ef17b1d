package io.tallerex.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

/**
 * STAND-IN for the membership server that io.tallerex.membership.MembershipApi talks to; the real
 * server is not available. Written from MembershipApi's calls and the JSON fields their callers
 * read. It listens on loopback only and keeps all state in memory.
 *
 * <p>Every answer is {"retCode": "0000" or an error code, "retMsg": text, "data": ...}.
 * <ul>
 *   <li>device/installed: registers a device with its install time (millis). The first
 *   registration stands, so registering again does not restart the trial.</li>
 *   <li>device/installedDays: data null for an unknown device, else installedDays (whole days
 *   since the install time) and vipEndDate null.</li>
 *   <li>device/innerApps: decodes the Base64 JSON report and keeps the last one per device.</li>
 *   <li>login/sendCode: makes a code for a valid phone and prints it on the console, standing in
 *   for the SMS. login/doLogin checks it and returns a token.</li>
 *   <li>pay/products, pay/createOrder, pay/pay: products, orders and payment parameters.
 *   Payments never complete here: every order stays unpaid and no VIP is ever granted.</li>
 * </ul>
 *
 * <p>Run: {@code java stubs/server/io/tallerex/stubs/MembershipServer.java [port]} (default 8080),
 * then point the app at it with {@code -Dtallerex.membership.url=http://127.0.0.1:<port>/}.
 * In-process: {@link #start(int)}.
 */
public final class MembershipServer {
    private static final long DAY_MILLIS = 86_400_000L;
    private static final String RET_OK = "0000";
    private static final String RET_ERROR = "1001";
    private static final String PAY_ALIPAY = "AlipayApp";
    private static final String PAY_WECHAT = "TengPayApp";
    private static final Pattern PHONE = Pattern.compile("1\\d{10}");

    private final HttpServer server;
    private final SecureRandom random = new SecureRandom();
    /** Signs payment parameters; made per server run. */
    private final String signKey;
    private final List<Product> products = List.of(
            new Product(1, "月度会员", "19.90"),
            new Product(2, "季度会员", "49.90"),
            new Product(3, "年度会员", "168.00"));
    private final Map<String, Long> installTimes = new ConcurrentHashMap<>();
    private final Map<String, Map<String, Object>> innerAppsReports = new ConcurrentHashMap<>();
    /** Phone to the last code sent and not yet used. */
    private final Map<String, String> codes = new ConcurrentHashMap<>();
    /** Phone to user id, assigned at the first login. */
    private final Map<String, Integer> userIds = new ConcurrentHashMap<>();
    private final Map<String, Order> orders = new ConcurrentHashMap<>();
    private final AtomicInteger nextUserId = new AtomicInteger(1);
    private final AtomicInteger nextOrder = new AtomicInteger(1);

    private MembershipServer(HttpServer server) {
        this.server = server;
        this.signKey = randomHex(16);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        MembershipServer membershipServer = start(port);
        System.out.println("[MembershipServer] listening on " + membershipServer.baseUrl());
        System.out.println("[MembershipServer] use -Dtallerex.membership.url=" + membershipServer.baseUrl());
    }

    /**
     * Starts a server on 127.0.0.1 at the given port; 0 picks a free port (see {@link #port()}).
     */
    public static MembershipServer start(int port) throws IOException {
        HttpServer httpServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        ExecutorService executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "MembershipServer");
            thread.setDaemon(true);
            return thread;
        });
        MembershipServer membershipServer = new MembershipServer(httpServer);
        httpServer.createContext("/", membershipServer::handle);
        httpServer.setExecutor(executor);
        httpServer.start();
        return membershipServer;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /**
     * The value for the tallerex.membership.url property, ending in '/'.
     */
    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/";
    }

    /**
     * Test setup: sets (or replaces) a device's install time, as if it had registered then.
     */
    public void setInstallTime(String deviceId, long installTimeMillis) {
        installTimes.put(deviceId, installTimeMillis);
    }

    /**
     * Whether the device has registered (or was set up with {@link #setInstallTime}).
     */
    public boolean isRegistered(String deviceId) {
        return installTimes.containsKey(deviceId);
    }

    /**
     * The code last sent to the phone and not yet used, or null. This is what the console shows.
     */
    public String verificationCode(String phone) {
        return codes.get(phone);
    }

    /**
     * The last decoded innerApps report of the device, or null.
     */
    public Map<String, Object> innerAppsReport(String deviceId) {
        return innerAppsReports.get(deviceId);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String route = path.startsWith("/") ? path.substring(1) : path;
            boolean post = "POST".equalsIgnoreCase(exchange.getRequestMethod());
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            Map<String, Object> reply;
            switch (route) {
                case "device/installed":
                    reply = post ? null : registerDevice(query);
                    break;
                case "device/installedDays":
                    reply = post ? null : installedDays(query);
                    break;
                case "device/innerApps":
                    reply = post ? innerApps(readBody(exchange)) : null;
                    break;
                case "login/sendCode":
                    reply = post ? null : sendCode(query);
                    break;
                case "login/doLogin":
                    reply = post ? null : doLogin(query);
                    break;
                case "pay/products":
                    reply = post ? null : listProducts();
                    break;
                case "pay/createOrder":
                    reply = post ? null : createOrder(query);
                    break;
                case "pay/pay":
                    reply = post ? pay(readBody(exchange)) : null;
                    break;
                default:
                    send(exchange, 404, envelope(RET_ERROR, "接口不存在", null));
                    return;
            }
            if (reply == null) {
                send(exchange, 405, envelope(RET_ERROR, "请求方法不支持", null));
                return;
            }
            send(exchange, 200, reply);
        } catch (RuntimeException exception) {
            exception.printStackTrace();
            send(exchange, 500, envelope(RET_ERROR, "服务器内部错误", null));
        } finally {
            exchange.close();
        }
    }

    private Map<String, Object> registerDevice(Map<String, String> query) {
        String deviceId = query.get("deviceId");
        if (isBlank(deviceId)) {
            return envelope(RET_ERROR, "缺少设备号", null);
        }
        long installTime;
        try {
            installTime = Long.parseLong(query.getOrDefault("installTime", "").trim());
        } catch (NumberFormatException exception) {
            return envelope(RET_ERROR, "安装时间无效", null);
        }
        installTimes.putIfAbsent(deviceId, installTime);
        return envelope(RET_OK, "设备已登记", null);
    }

    private Map<String, Object> installedDays(Map<String, String> query) {
        String deviceId = query.get("deviceId");
        if (isBlank(deviceId)) {
            return envelope(RET_ERROR, "缺少设备号", null);
        }
        Long installTime = installTimes.get(deviceId);
        if (installTime == null) {
            return envelope(RET_OK, "设备未登记", null);
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("installedDays", Math.max(0L, (System.currentTimeMillis() - installTime) / DAY_MILLIS));
        // Payments never complete on this server, so there is never a VIP end date.
        data.put("vipEndDate", null);
        return envelope(RET_OK, "成功", data);
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> innerApps(String body) {
        try {
            Object wrapper = parseJson(body);
            Object encoded = wrapper instanceof Map ? ((Map<String, Object>) wrapper).get("json") : null;
            if (!(encoded instanceof String)) {
                return envelope(RET_ERROR, "上报数据无效", null);
            }
            Object report = parseJson(new String(Base64.getDecoder().decode((String) encoded), StandardCharsets.UTF_8));
            if (!(report instanceof Map) || !(((Map<String, Object>) report).get("deviceId") instanceof String)) {
                return envelope(RET_ERROR, "上报数据无效", null);
            }
            Map<String, Object> reportMap = (Map<String, Object>) report;
            innerAppsReports.put((String) reportMap.get("deviceId"), reportMap);
            return envelope(RET_OK, "上报成功", null);
        } catch (IllegalArgumentException exception) {
            return envelope(RET_ERROR, "上报数据无效", null);
        }
    }

    private Map<String, Object> sendCode(Map<String, String> query) {
        String phone = query.get("phone");
        if (phone == null || !PHONE.matcher(phone).matches()) {
            return envelope(RET_ERROR, "手机号无效", null);
        }
        String code = String.format("%06d", random.nextInt(1_000_000));
        codes.put(phone, code);
        // The console stands in for the SMS.
        System.out.println("[MembershipServer] 验证码 " + phone + ": " + code);
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("state", "1");
        return envelope(RET_OK, "验证码已发送", data);
    }

    private Map<String, Object> doLogin(Map<String, String> query) {
        String phone = query.get("phone");
        String verifyCode = query.get("verifyCode");
        if (phone == null || !PHONE.matcher(phone).matches()) {
            return envelope(RET_ERROR, "手机号无效", null);
        }
        String expected = codes.get(phone);
        if (expected == null || !expected.equals(verifyCode)) {
            return envelope(RET_ERROR, "验证码错误", null);
        }
        // A code is used once.
        codes.remove(phone, expected);
        userIds.computeIfAbsent(phone, key -> nextUserId.getAndIncrement());
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("token", randomHex(16));
        return envelope(RET_OK, "登录成功", data);
    }

    private Map<String, Object> listProducts() {
        List<Object> data = new ArrayList<>();
        for (Product product : products) {
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("id", product.id);
            item.put("productName", product.name);
            item.put("price", product.price);
            data.add(item);
        }
        return envelope(RET_OK, "成功", data);
    }

    private Map<String, Object> createOrder(Map<String, String> query) {
        Product product = null;
        try {
            product = findProduct(Integer.parseInt(query.getOrDefault("productId", "").trim()));
        } catch (NumberFormatException ignored) {
        }
        if (product == null) {
            return envelope(RET_ERROR, "产品不存在", null);
        }
        Integer userId = userIds.get(query.getOrDefault("phone", ""));
        if (userId == null) {
            return envelope(RET_ERROR, "用户未登录", null);
        }
        String payMethod = query.get("payMethod");
        if (!PAY_ALIPAY.equals(payMethod) && !PAY_WECHAT.equals(payMethod)) {
            return envelope(RET_ERROR, "不支持的支付方式", null);
        }
        Order order = new Order(String.format("TX%08d", nextOrder.getAndIncrement()), product, userId, payMethod);
        orders.put(order.orderNo, order);
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("orderNo", order.orderNo);
        data.put("userId", order.userId);
        data.put("payMethod", order.payMethod);
        data.put("amount", product.price);
        return envelope(RET_OK, "订单已创建", data);
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> pay(String body) {
        Map<String, Object> request;
        try {
            Object parsed = parseJson(body);
            if (!(parsed instanceof Map)) {
                return envelope(RET_ERROR, "支付请求无效", null);
            }
            request = (Map<String, Object>) parsed;
        } catch (IllegalArgumentException exception) {
            return envelope(RET_ERROR, "支付请求无效", null);
        }
        Order order = request.get("orderNo") instanceof String ? orders.get((String) request.get("orderNo")) : null;
        if (order == null) {
            return envelope(RET_ERROR, "订单不存在", null);
        }
        Object userId = request.get("userId");
        if (!(userId instanceof Number) || ((Number) userId).longValue() != order.userId) {
            return envelope(RET_ERROR, "订单与用户不符", null);
        }
        Object requested = request.get("payMethod");
        String payMethod = requested instanceof String && !isBlank((String) requested)
                ? (String) requested : order.payMethod;
        String orderStr;
        if (PAY_WECHAT.equals(payMethod)) {
            orderStr = wechatOrderString(order);
        } else if (PAY_ALIPAY.equals(payMethod)) {
            orderStr = alipayOrderString(order);
        } else {
            return envelope(RET_ERROR, "不支持的支付方式", null);
        }
        // The order stays unpaid: no payment ever completes on this server.
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("orderNo", order.orderNo);
        data.put("payMethod", payMethod);
        data.put("orderStr", orderStr);
        return envelope(RET_OK, "成功", data);
    }

    /**
     * The parameters WechatPayParams reads, signed with this server's key.
     */
    private String wechatOrderString(Order order) {
        Map<String, Object> params = new TreeMap<>();
        params.put("noncestr", randomHex(16));
        params.put("package", "Sign=WXPay");
        params.put("prepayid", "wx" + order.orderNo + randomHex(8));
        params.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000L));
        params.put("sign", sign(params));
        return toJson(params);
    }

    private String alipayOrderString(Order order) {
        Map<String, Object> params = new TreeMap<>();
        params.put("method", "alipay.trade.app.pay");
        params.put("out_trade_no", order.orderNo);
        params.put("subject", order.product.name);
        params.put("total_amount", order.product.price);
        params.put("sign", sign(params));
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            if (builder.length() > 0) {
                builder.append('&');
            }
            builder.append(entry.getKey()).append('=')
                    .append(URLEncoder.encode(String.valueOf(entry.getValue()), StandardCharsets.UTF_8));
        }
        return builder.toString();
    }

    /**
     * Upper-case MD5 of the sorted "k=v" pairs joined by '&' plus "&key=" and the server key.
     */
    private String sign(Map<String, Object> sortedParams) {
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, Object> entry : sortedParams.entrySet()) {
            builder.append(entry.getKey()).append('=').append(entry.getValue()).append('&');
        }
        builder.append("key=").append(signKey);
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(builder.toString().getBytes(StandardCharsets.UTF_8));
            return hex(digest).toUpperCase();
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException(exception);
        }
    }

    private Product findProduct(int id) {
        for (Product product : products) {
            if (product.id == id) {
                return product;
            }
        }
        return null;
    }

    private String randomHex(int bytes) {
        byte[] value = new byte[bytes];
        random.nextBytes(value);
        return hex(value);
    }

    private static String hex(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            builder.append(String.format("%02x", b & 0xff));
        }
        return builder.toString();
    }

    private static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    private static Map<String, Object> envelope(String retCode, String retMsg, Object data) {
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("retCode", retCode);
        reply.put("retMsg", retMsg);
        reply.put("data", data);
        return reply;
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new LinkedHashMap<>();
        if (rawQuery == null || rawQuery.isEmpty()) {
            return query;
        }
        for (String pair : rawQuery.split("&")) {
            int equals = pair.indexOf('=');
            String key = equals < 0 ? pair : pair.substring(0, equals);
            String value = equals < 0 ? "" : pair.substring(equals + 1);
            query.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return query;
    }

    private static String readBody(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange exchange, int status, Map<String, Object> reply) throws IOException {
        byte[] bytes = toJson(reply).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(bytes);
        }
    }

    // ---- Minimal JSON: maps, lists, strings, numbers, booleans and null ----

    static String toJson(Object value) {
        StringBuilder builder = new StringBuilder();
        writeJson(builder, value);
        return builder.toString();
    }

    private static void writeJson(StringBuilder builder, Object value) {
        if (value == null) {
            builder.append("null");
        } else if (value instanceof String) {
            writeString(builder, (String) value);
        } else if (value instanceof Number || value instanceof Boolean) {
            builder.append(value);
        } else if (value instanceof Map) {
            builder.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                if (!first) {
                    builder.append(',');
                }
                first = false;
                writeString(builder, String.valueOf(entry.getKey()));
                builder.append(':');
                writeJson(builder, entry.getValue());
            }
            builder.append('}');
        } else if (value instanceof List) {
            builder.append('[');
            boolean first = true;
            for (Object item : (List<?>) value) {
                if (!first) {
                    builder.append(',');
                }
                first = false;
                writeJson(builder, item);
            }
            builder.append(']');
        } else {
            writeString(builder, value.toString());
        }
    }

    private static void writeString(StringBuilder builder, String value) {
        builder.append('"');
        for (int index = 0; index < value.length(); index++) {
            char c = value.charAt(index);
            switch (c) {
                case '"':
                    builder.append("\\\"");
                    break;
                case '\\':
                    builder.append("\\\\");
                    break;
                case '\n':
                    builder.append("\\n");
                    break;
                case '\r':
                    builder.append("\\r");
                    break;
                case '\t':
                    builder.append("\\t");
                    break;
                default:
                    if (c < 0x20) {
                        builder.append(String.format("\\u%04x", (int) c));
                    } else {
                        builder.append(c);
                    }
            }
        }
        builder.append('"');
    }

    /**
     * Parses one JSON value: objects become LinkedHashMap, arrays ArrayList, numbers Long or
     * BigDecimal. Malformed input throws IllegalArgumentException.
     */
    static Object parseJson(String text) {
        JsonReader reader = new JsonReader(text == null ? "" : text);
        Object value = reader.readValue();
        reader.skipWhitespace();
        if (reader.position != reader.text.length()) {
            throw new IllegalArgumentException("trailing characters at " + reader.position);
        }
        return value;
    }

    private static final class JsonReader {
        final String text;
        int position;

        JsonReader(String text) {
            this.text = text;
        }

        void skipWhitespace() {
            while (position < text.length() && Character.isWhitespace(text.charAt(position))) {
                position++;
            }
        }

        char next() {
            if (position >= text.length()) {
                throw new IllegalArgumentException("unexpected end of JSON");
            }
            return text.charAt(position++);
        }

        void expect(char expected) {
            skipWhitespace();
            if (next() != expected) {
                throw new IllegalArgumentException("expected '" + expected + "' at " + (position - 1));
            }
        }

        Object readValue() {
            skipWhitespace();
            if (position >= text.length()) {
                throw new IllegalArgumentException("unexpected end of JSON");
            }
            char c = text.charAt(position);
            if (c == '{') {
                return readObject();
            } else if (c == '[') {
                return readArray();
            } else if (c == '"') {
                return readString();
            } else if (text.startsWith("true", position)) {
                position += 4;
                return Boolean.TRUE;
            } else if (text.startsWith("false", position)) {
                position += 5;
                return Boolean.FALSE;
            } else if (text.startsWith("null", position)) {
                position += 4;
                return null;
            }
            return readNumber();
        }

        Map<String, Object> readObject() {
            expect('{');
            Map<String, Object> object = new LinkedHashMap<>();
            skipWhitespace();
            if (position < text.length() && text.charAt(position) == '}') {
                position++;
                return object;
            }
            while (true) {
                skipWhitespace();
                String key = readString();
                expect(':');
                object.put(key, readValue());
                skipWhitespace();
                char c = next();
                if (c == '}') {
                    return object;
                }
                if (c != ',') {
                    throw new IllegalArgumentException("expected ',' or '}' at " + (position - 1));
                }
            }
        }

        List<Object> readArray() {
            expect('[');
            List<Object> array = new ArrayList<>();
            skipWhitespace();
            if (position < text.length() && text.charAt(position) == ']') {
                position++;
                return array;
            }
            while (true) {
                array.add(readValue());
                skipWhitespace();
                char c = next();
                if (c == ']') {
                    return array;
                }
                if (c != ',') {
                    throw new IllegalArgumentException("expected ',' or ']' at " + (position - 1));
                }
            }
        }

        String readString() {
            if (next() != '"') {
                throw new IllegalArgumentException("expected string at " + (position - 1));
            }
            StringBuilder builder = new StringBuilder();
            while (true) {
                char c = next();
                if (c == '"') {
                    return builder.toString();
                }
                if (c != '\\') {
                    builder.append(c);
                    continue;
                }
                char escaped = next();
                switch (escaped) {
                    case 'b':
                        builder.append('\b');
                        break;
                    case 'f':
                        builder.append('\f');
                        break;
                    case 'n':
                        builder.append('\n');
                        break;
                    case 'r':
                        builder.append('\r');
                        break;
                    case 't':
                        builder.append('\t');
                        break;
                    case 'u':
                        if (position + 4 > text.length()) {
                            throw new IllegalArgumentException("bad unicode escape");
                        }
                        try {
                            builder.append((char) Integer.parseInt(text.substring(position, position + 4), 16));
                        } catch (NumberFormatException exception) {
                            throw new IllegalArgumentException("bad unicode escape");
                        }
                        position += 4;
                        break;
                    default:
                        // '"', '\\' and '/' stand for themselves.
                        builder.append(escaped);
                }
            }
        }

        Number readNumber() {
            int start = position;
            while (position < text.length() && "+-0123456789.eE".indexOf(text.charAt(position)) >= 0) {
                position++;
            }
            String number = text.substring(start, position);
            try {
                BigDecimal decimal = new BigDecimal(number);
                try {
                    return decimal.longValueExact();
                } catch (ArithmeticException notWhole) {
                    return decimal;
                }
            } catch (NumberFormatException exception) {
                throw new IllegalArgumentException("bad value at " + start);
            }
        }
    }

    private static final class Product {
        final int id;
        final String name;
        final String price;

        Product(int id, String name, String price) {
            this.id = id;
            this.name = name;
            this.price = price;
        }
    }

    private static final class Order {
        final String orderNo;
        final Product product;
        final int userId;
        final String payMethod;

        Order(String orderNo, Product product, int userId, String payMethod) {
            this.orderNo = orderNo;
            this.product = product;
            this.userId = userId;
            this.payMethod = payMethod;
        }
    }
}
