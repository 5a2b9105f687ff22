/*
 * Stands in for the app's real server (the one behind http://203.0.113.10 and http://203.0.113.1
 * under /p-api/), which can't be had. Plain JDK 17, everything held in memory while it runs.
 * Run alone:  java stubs/src/test/java/stubs/server/AppServer.java 8080
 * In tests:   AppServer s = AppServer.start(0); ... s.port() ...
 * Card recognition is a plain stand-in: a photographed card is finished at once, with its photos
 * and empty text fields. namePy/cnamePy: the text lowercased, each Chinese character of GB2312
 * level 1 preceded by its pinyin initial ("张三" -> "z张s三"), so the folder sorts by initials.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppServer {
    private static final String[] TEXT = {"name", "mobile1", "mobile2", "duty", "email", "tel1", "tel2",
            "fax", "cname", "address", "website", "weixin", "remark"};
    private static final Pattern NAME = Pattern.compile("[;\\s]name=\"([^\"]*)\"");
    private static final Pattern FILE = Pattern.compile("filename=\"([^\"]*)\"");
    private static final Charset GB2312 = Charset.forName("GB2312");

    private static class Cust { String id, mobile, password; }

    private static class Card {
        int id, photo, temp; // photo: 0 none, 1 own card photographed, 2 someone else's
        String custId, uuid = UUID.randomUUID().toString(), img1 = "", img2 = "";
        boolean own;
        long modtime = System.currentTimeMillis();
        Map<String, String> f = new HashMap<String, String>();
    }

    private static class Ask { int from, to; String via; boolean shown; }

    private static class Call {
        String method, host;
        Map<String, String> p = new HashMap<String, String>(), fileNames = new HashMap<String, String>();
        Map<String, byte[]> files = new HashMap<String, byte[]>();
    }

    private static class Bad extends RuntimeException {
        private static final long serialVersionUID = 1L;
        Bad(String msg) { super(msg); }
    }

    private final HttpServer http;
    private final Random random = new Random();
    private final Map<String, Cust> custs = new LinkedHashMap<String, Cust>();
    private final Map<String, String[]> smsCodes = new HashMap<String, String[]>(); // mobile -> code, token
    private final Map<Integer, Card> cards = new LinkedHashMap<Integer, Card>();
    private final Map<String, LinkedHashMap<Integer, Integer>> folders = new HashMap<String, LinkedHashMap<Integer, Integer>>();
    private final List<Ask> asks = new ArrayList<Ask>();
    private final Map<String, Deque<Object[]>> answers = new HashMap<String, Deque<Object[]>>(); // result, card id
    private final Map<Integer, double[]> radar = new HashMap<Integer, double[]>(); // lat, lng, time
    private final Map<String, byte[]> files = new HashMap<String, byte[]>();
    private final List<String[]> feedback = new ArrayList<String[]>();
    private int custSeq, cardSeq, fileSeq;

    private AppServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/p-api/", this::handle);
        http.start();
    }

    public static AppServer start(int port) throws IOException { return new AppServer(port); }

    public int port() { return http.getAddress().getPort(); }

    /** The feedback texts a customer sent, in order. */
    public synchronized List<String> feedback(String custId) {
        List<String> out = new ArrayList<String>();
        for (String[] f : feedback) if (f[0].equals(custId)) out.add(f[1]);
        return out;
    }

    /** The ids of the cards in a customer's folder, in the order they came in. */
    public synchronized List<Integer> folder(String custId) { return new ArrayList<Integer>(folder0(custId).keySet()); }

    /** A card as JSON as its owner would get it, or null. */
    public synchronized String card(int cardId) {
        Card k = cards.get(cardId);
        return k == null ? null : json(cardMap(k, k.custId, "127.0.0.1:" + port()));
    }

    /** The code last sent by SMS to this mobile and not yet used, or null: what its owner reads. */
    public synchronized String smsCode(String mobile) {
        String[] sms = smsCodes.get(mobile);
        return sms == null ? null : sms[0];
    }

    /** The id of the customer with this mobile and password, or null. */
    public synchronized String customerId(String mobile, String password) {
        Cust u = byMobile(mobile);
        return u != null && u.password.equals(password) ? u.id : null;
    }

    public static void main(String[] args) throws IOException {
        AppServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("AppServer on http://127.0.0.1:" + s.port() + "/p-api/");
    }

    // ---- HTTP plumbing

    private void handle(HttpExchange ex) throws IOException {
        try {
            String route = ex.getRequestURI().getPath().substring("/p-api/".length());
            Call c = read(ex);
            if (route.startsWith("files/") && c.method.equals("GET")) {
                byte[] b;
                synchronized (this) { b = files.get(route.substring(6)); }
                String n = route.toLowerCase();
                send(ex, b == null ? 404 : 200, n.endsWith(".png") ? "image/png" : "image/jpeg",
                        b == null ? new byte[0] : b);
                return;
            }
            String out;
            synchronized (this) {
                try {
                    out = route(c.method + " " + route, c);
                } catch (Bad e) {
                    out = answer(1, e.getMessage(), null);
                }
            }
            if (out == null)
                send(ex, 404, "application/json", answer(404, "no such call", null).getBytes(StandardCharsets.UTF_8));
            else if (route.equals("sys/about"))
                send(ex, 200, "text/html; charset=utf-8", out.getBytes(StandardCharsets.UTF_8));
            else
                send(ex, 200, "application/json; charset=utf-8", out.getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            send(ex, 500, "application/json", answer(500, String.valueOf(e), null).getBytes(StandardCharsets.UTF_8));
        }
    }

    private String route(String key, Call c) {
        switch (key) {
            case "GET customer/getcode": return getcode(c);
            case "POST customer/register": return register(c);
            case "POST customer/forgetpwd": return forgetpwd(c);
            case "GET card/query/relCards": return relCards(c);
            case "GET card/count/relCard": return countRelCard(c);
            case "POST card/del/relCards": return delRelCard(c);
            case "GET card/search/relCards": return search(c);
            case "GET card/query/cardInfo": return cardInfo(c);
            case "GET card/update/sign": return clearSign(c);
            case "POST card/update": return update(c);
            case "POST card/create": return create(c);
            case "GET card/query/mycards": return myCards(c);
            case "POST card/del/myCards": return delMyCard(c);
            case "POST card/create/maiCard": return maiCard(c);
            case "GET card/check/maiCard": return checkPhotos(c, 2);
            case "GET card/check/myMaiCard": return checkPhotos(c, 1);
            case "GET card/qrcode/send": return sendAsk(c, "qrcode");
            case "GET card/radar/send": return sendAsk(c, "radar");
            case "GET card/qrcode/getMsg": return getAsk(c, "qrcode");
            case "GET card/radar/getMsg": return getAsk(c, "radar");
            case "POST card/rel/submit": return submit(c);
            case "GET card/rel/submit/getMsg": return submitAnswer(c);
            case "POST card/radar/report": return radarReport(c);
            case "POST card/radar/exit": return radarExit(c);
            case "POST card/send/addRel": return addRel(c);
            case "POST sys/feedback": return sendFeedback(c);
            case "GET sys/about": return about();
            default: return null;
        }
    }

    private static Call read(HttpExchange ex) throws IOException {
        Call c = new Call();
        c.method = ex.getRequestMethod();
        c.host = ex.getRequestHeaders().getFirst("Host");
        if (c.host == null) c.host = "127.0.0.1:" + ex.getLocalAddress().getPort();
        form(ex.getRequestURI().getRawQuery(), c.p);
        byte[] body = ex.getRequestBody().readAllBytes();
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        Matcher m = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
        if (type.toLowerCase().startsWith("multipart/") && m.find()) multipart(body, m.group(1), c);
        else form(new String(body, StandardCharsets.UTF_8), c.p);
        return c;
    }

    private static void form(String s, Map<String, String> p) {
        if (s == null || s.isEmpty()) return;
        for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) p.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8),
                    URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
    }

    private static void multipart(byte[] body, String boundary, Call c) {
        String s = new String(body, StandardCharsets.ISO_8859_1), d = "--" + boundary;
        for (int i = s.indexOf(d); i >= 0 && !s.startsWith("--", i + d.length()); ) {
            int h = s.indexOf("\r\n\r\n", i), next = h < 0 ? -1 : s.indexOf("\r\n" + d, h + 4);
            if (next < 0) return;
            String head = s.substring(i + d.length(), h);
            byte[] value = s.substring(h + 4, next).getBytes(StandardCharsets.ISO_8859_1);
            Matcher n = NAME.matcher(head), f = FILE.matcher(head);
            if (n.find() && f.find()) {
                c.files.put(n.group(1), value);
                c.fileNames.put(n.group(1), f.group(1));
            } else if (n.reset().find()) {
                c.p.put(n.group(1), new String(value, StandardCharsets.UTF_8));
            }
            i = next + 2;
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] b) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(b); }
    }

    // ---- JSON out (non-ASCII written as \\uXXXX, so any reader's charset will do)

    private static String answer(int code, String message, Object data) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        m.put("code", code);
        m.put("message", message);
        m.put("data", data);
        return json(m);
    }

    private static String ok(String message, Object data) { return answer(0, message, data); }

    private static String json(Object o) {
        if (o == null) return "null";
        if (o instanceof Number || o instanceof Boolean) return o.toString();
        StringBuilder b = new StringBuilder();
        if (o instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet())
                b.append(b.length() == 0 ? "{" : ",").append(json(String.valueOf(e.getKey()))).append(':').append(json(e.getValue()));
            return b.length() == 0 ? "{}" : b.append('}').toString();
        }
        if (o instanceof Collection) {
            for (Object e : (Collection<?>) o) b.append(b.length() == 0 ? "[" : ",").append(json(e));
            return b.length() == 0 ? "[]" : b.append(']').toString();
        }
        b.append('"');
        for (char ch : o.toString().toCharArray()) {
            if (ch == '"' || ch == '\\') b.append('\\').append(ch);
            else if (ch < 0x20 || ch > 0x7e) b.append(String.format("\\u%04x", (int) ch));
            else b.append(ch);
        }
        return b.append('"').toString();
    }

    // ---- helpers

    private static String str(Call c, String k) {
        String v = c.p.get(k);
        if (v == null || v.trim().isEmpty()) throw new Bad("缺少参数 " + k);
        return v.trim();
    }

    private static int num(Call c, String k, int dflt) {
        String v = c.p.get(k);
        if (v == null || v.trim().isEmpty()) return dflt;
        try { return Integer.parseInt(v.trim()); } catch (NumberFormatException e) { throw new Bad("参数错误 " + k); }
    }

    private Cust cust(Call c) {
        Cust u = custs.get(str(c, "custId"));
        if (u == null) throw new Bad("用户不存在");
        return u;
    }

    private Card cardOf(Call c, String param) {
        Card k = cards.get(num(c, param, -1));
        if (k == null) throw new Bad("名片不存在");
        return k;
    }

    private LinkedHashMap<Integer, Integer> folder0(String custId) {
        LinkedHashMap<Integer, Integer> f = folders.get(custId);
        if (f == null) folders.put(custId, f = new LinkedHashMap<Integer, Integer>());
        return f;
    }

    private Cust byMobile(String mobile) {
        String d = mobile == null ? "" : mobile.replaceAll("\\D", "").replaceFirst("^86(?=1\\d{10}$)", "");
        for (Cust u : custs.values()) if (u.mobile.equals(d)) return u;
        return null;
    }

    private static String url(String host, String name) { return name.isEmpty() ? "" : "http://" + host + "/p-api/files/" + name; }

    private static String pinyinKey(String s) {
        int[] bounds = {0xB0A1, 0xB0C5, 0xB2C1, 0xB4EE, 0xB6EA, 0xB7A2, 0xB8C1, 0xB9FE, 0xBBF7, 0xBFA6, 0xC0AC, 0xC2E8,
                0xC4C3, 0xC5B6, 0xC5BE, 0xC6DA, 0xC8BB, 0xC8F6, 0xCBFA, 0xCDDA, 0xCEF4, 0xD1B9, 0xD4D1};
        StringBuilder b = new StringBuilder();
        for (char ch : s.toLowerCase(Locale.ROOT).toCharArray()) {
            byte[] g = String.valueOf(ch).getBytes(GB2312);
            int code = g.length == 2 ? (g[0] & 255) << 8 | (g[1] & 255) : 0;
            if (code >= 0xB0A1 && code <= 0xD7F9) {
                int i = bounds.length - 1;
                while (code < bounds[i]) i--;
                b.append("abcdefghjklmnopqrstwxyz".charAt(i));
            }
            b.append(ch);
        }
        return b.toString();
    }

    private Map<String, Object> cardMap(Card k, String asker, String host) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        m.put("id", k.id);
        m.put("custId", k.custId);
        m.put("carduuid", k.uuid);
        m.put("thumb", url(host, k.img1));
        for (String t : TEXT) m.put(t, k.f.getOrDefault(t, ""));
        m.put("namePy", pinyinKey((String) m.get("name")));
        m.put("cnamePy", pinyinKey((String) m.get("cname")));
        m.put("img1", url(host, k.img1));
        m.put("img2", url(host, k.img2));
        m.put("modtime", k.modtime);
        Integer sign = asker == null ? null : folder0(asker).get(k.id);
        m.put("sign", sign == null ? 0 : sign);
        m.put("temp", k.temp);
        m.put("updateFlag", k.custId.equals(asker));
        return m;
    }

    private Map<String, Object> custMap(Cust u, String host) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        m.put("id", u.id);
        Card newest = null;
        for (Card k : cards.values()) if (k.own && k.custId.equals(u.id) && (newest == null || k.modtime >= newest.modtime)) newest = k;
        m.put("thumb", newest == null ? "" : url(host, newest.img1));
        return m;
    }

    private String saveFile(Call c, String part) {
        byte[] b = c.files.get(part);
        if (b == null || b.length == 0) return null;
        Matcher m = Pattern.compile("(\\.[A-Za-z0-9]{1,5})$").matcher(c.fileNames.get(part));
        String name = "f" + (++fileSeq) + (m.find() ? m.group(1).toLowerCase(Locale.ROOT) : ".jpg");
        files.put(name, b);
        return name;
    }

    private Card newCard(String custId) {
        Card k = new Card();
        k.id = ++cardSeq;
        k.custId = custId;
        cards.put(k.id, k);
        return k;
    }

    /** Sets the text fields the call carries ("mobile" is mobile1); fields it leaves out keep their value. */
    private void setFields(Card k, Call c) {
        for (String t : TEXT) {
            String v = c.p.get(t.equals("mobile1") ? "mobile" : t);
            if (v != null) k.f.put(t, v.trim());
        }
        k.temp = num(c, "temp", k.temp);
    }

    private List<Object> list(Collection<Card> ks, String asker, String host) {
        List<Object> out = new ArrayList<Object>();
        for (Card k : ks) out.add(cardMap(k, asker, host));
        return out;
    }

    private List<Card> folderCards(String custId) {
        List<Card> out = new ArrayList<Card>();
        for (Integer id : folder0(custId).keySet()) out.add(cards.get(id));
        return out;
    }

    // ---- customers

    private String getcode(Call c) {
        String mobile = str(c, "mobile");
        if (!mobile.matches("1\\d{10}")) throw new Bad("手机号码格式不正确");
        String[] sms = {String.format("%06d", random.nextInt(1000000)), UUID.randomUUID().toString()};
        smsCodes.put(mobile, sms);
        Map<String, Object> data = new LinkedHashMap<String, Object>();
        data.put("smscode", sms[0]);
        data.put("token", sms[1]);
        return ok("验证码已发送", data);
    }

    private void checkCode(Call c, String mobile) {
        String[] sms = smsCodes.get(mobile);
        if (sms == null || !sms[0].equalsIgnoreCase(str(c, "code")) || !sms[1].equals(str(c, "token")))
            throw new Bad("验证码不正确");
        str(c, "password");
        smsCodes.remove(mobile);
    }

    private String register(Call c) {
        String mobile = str(c, "mobile");
        if (byMobile(mobile) != null) throw new Bad("该手机号码已注册");
        checkCode(c, mobile);
        Cust u = new Cust();
        u.id = String.valueOf(++custSeq);
        u.mobile = mobile;
        u.password = str(c, "password");
        custs.put(u.id, u);
        return ok("注册成功", custMap(u, c.host));
    }

    private String forgetpwd(Call c) {
        String mobile = str(c, "mobile");
        Cust u = byMobile(mobile);
        if (u == null) throw new Bad("该手机号码未注册");
        checkCode(c, mobile);
        u.password = str(c, "password");
        return ok("密码已重置", custMap(u, c.host));
    }

    // ---- the folder

    private String relCards(Call c) {
        Cust u = cust(c);
        List<Card> ks = folderCards(u.id);
        int size = num(c, "size", ks.size());
        return ok("成功", list(ks.subList(0, Math.max(0, Math.min(size, ks.size()))), u.id, c.host));
    }

    private String countRelCard(Call c) { return ok("成功", folder0(cust(c).id).size()); }

    private String delRelCard(Call c) {
        Cust u = cust(c);
        if (folder0(u.id).remove(num(c, "cardId", -1)) == null) throw new Bad("名片夹中没有这张名片");
        return ok("删除成功", null);
    }

    private String search(Call c) {
        Cust u = cust(c);
        String key = str(c, "name").toLowerCase(Locale.ROOT);
        List<Card> hits = new ArrayList<Card>();
        for (Card k : folderCards(u.id))
            for (String t : new String[] {"name", "cname", "duty", "mobile1", "mobile2", "tel1", "tel2"})
                if (k.f.getOrDefault(t, "").toLowerCase(Locale.ROOT).contains(key)) { hits.add(k); break; }
        int start = Math.min(Math.max(0, num(c, "start", 0)), hits.size());
        int end = Math.min(hits.size(), start + Math.max(0, num(c, "size", hits.size())));
        return ok("成功", list(hits.subList(start, end), u.id, c.host));
    }

    private String cardInfo(Call c) {
        Cust u = cust(c);
        Card k = cardOf(c, "cardId");
        if (!k.custId.equals(u.id) && !folder0(u.id).containsKey(k.id)) throw new Bad("无权查看此名片");
        return ok("成功", cardMap(k, u.id, c.host));
    }

    private String clearSign(Call c) {
        Cust u = cust(c);
        Card k = cardOf(c, "cardId");
        if (!folder0(u.id).containsKey(k.id)) throw new Bad("名片夹中没有这张名片");
        folder0(u.id).put(k.id, 0);
        return ok("成功", null);
    }

    // ---- own cards

    private String update(Call c) {
        Cust u = cust(c);
        Card k = cardOf(c, "cardId");
        if (!k.custId.equals(u.id)) throw new Bad("无权修改此名片");
        String name = c.p.containsKey("name") ? c.p.get("name").trim() : k.f.getOrDefault("name", "");
        if (name.isEmpty() && k.photo == 0) throw new Bad("姓名不能为空");
        num(c, "temp", k.temp);
        setFields(k, c);
        String img = saveFile(c, "img1");
        if (img != null) {
            files.remove(k.img1);
            k.img1 = img;
        }
        k.modtime = System.currentTimeMillis();
        for (Map.Entry<String, LinkedHashMap<Integer, Integer>> e : folders.entrySet())
            if (!e.getKey().equals(u.id) && e.getValue().containsKey(k.id)) e.getValue().put(k.id, 1);
        return ok("修改成功", cardMap(k, u.id, c.host));
    }

    private String create(Call c) {
        Cust u = cust(c);
        if (c.p.get("name") == null || c.p.get("name").trim().isEmpty()) throw new Bad("姓名不能为空");
        Card k = newCard(u.id);
        k.own = true;
        setFields(k, c);
        String img = saveFile(c, "img1");
        k.img1 = img == null ? "" : img;
        return ok("添加成功", cardMap(k, u.id, c.host));
    }

    private String myCards(Call c) {
        Cust u = cust(c);
        List<Card> own = new ArrayList<Card>();
        for (Card k : cards.values()) if (k.own && k.custId.equals(u.id)) own.add(0, k);
        return ok("成功", list(own, u.id, c.host));
    }

    /** Deletes a card the customer owns (own cards, and photographed ones they filed). */
    private String delMyCard(Call c) {
        Cust u = cust(c);
        Card k = cardOf(c, "cardId");
        if (!k.custId.equals(u.id)) throw new Bad("无权删除此名片");
        cards.remove(k.id);
        for (LinkedHashMap<Integer, Integer> f : folders.values()) f.remove(k.id);
        radar.remove(k.id);
        for (Iterator<Ask> it = asks.iterator(); it.hasNext(); ) {
            Ask a = it.next();
            if (a.from == k.id || a.to == k.id) it.remove();
        }
        files.remove(k.img1);
        files.remove(k.img2);
        return ok("删除成功", null);
    }

    // ---- photographed cards

    /** The answer stays flat: the app cuts it at the first '}'. */
    private String maiCard(Call c) {
        Cust u = cust(c);
        int type = num(c, "type", 0);
        if (type != 1 && type != 2) throw new Bad("参数错误 type");
        if (c.files.get("img1") == null || c.files.get("img1").length == 0) throw new Bad("请上传名片照片");
        String img1 = saveFile(c, "img1"), img2 = saveFile(c, "img2");
        Card k = newCard(u.id);
        k.photo = type;
        k.own = type == 1;
        k.img1 = img1;
        k.img2 = img2 == null ? "" : img2;
        if (type == 2) folder0(u.id).put(k.id, 0);
        return ok("上传成功", k.uuid);
    }

    /** Every finished photo card of the type the customer sent; the app picks out the carduuids it waits for. */
    private String checkPhotos(Call c, int type) {
        Cust u = cust(c);
        List<Card> done = new ArrayList<Card>();
        for (Card k : cards.values()) if (k.photo == type && k.custId.equals(u.id)) done.add(k);
        return ok("成功", list(done, u.id, c.host));
    }

    // ---- exchange by QR code and radar

    private String sendAsk(Call c, String via) {
        Card mine = cardOf(c, "cardId"), target = cardOf(c, "targetCardId");
        if (mine.custId.equals(target.custId)) throw new Bad("不能与自己交换名片");
        for (Ask a : asks)
            if (a.from == mine.id && a.to == target.id && a.via.equals(via)) {
                a.shown = false;
                return ok("请求已发出", null);
            }
        Ask a = new Ask();
        a.from = mine.id;
        a.to = target.id;
        a.via = via;
        asks.add(a);
        return ok("请求已发出", null);
    }

    /** Hands out each waiting request to the target card's owner once. */
    private String getAsk(Call c, String via) {
        Card mine = cardOf(c, "cardId");
        for (Ask a : asks)
            if (!a.shown && a.via.equals(via) && cards.get(a.to).custId.equals(mine.custId)) {
                a.shown = true;
                return ok("成功", cardMap(cards.get(a.from), mine.custId, c.host));
            }
        return answer(1, "没有交换请求", null);
    }

    private String submit(Call c) {
        Card mine = cardOf(c, "cardId"), requester = cardOf(c, "targetCardId");
        String type = str(c, "type");
        if (!type.equals("sure") && !type.equals("cancel")) throw new Bad("参数错误 type");
        Ask found = null;
        for (Ask a : asks) if (a.from == requester.id && cards.get(a.to).custId.equals(mine.custId)) found = a;
        if (found == null) throw new Bad("没有这个交换请求");
        asks.remove(found);
        if (type.equals("sure")) {
            folder0(requester.custId).put(mine.id, 0);
            folder0(mine.custId).put(requester.id, 0);
        }
        Deque<Object[]> q = answers.get(requester.custId);
        if (q == null) answers.put(requester.custId, q = new ArrayDeque<Object[]>());
        q.add(new Object[] {type, mine.id});
        return ok(type.equals("sure") ? "已交换名片" : "已拒绝", null);
    }

    private String submitAnswer(Call c) {
        Cust u = cust(c);
        Deque<Object[]> q = answers.get(u.id);
        while (q != null && !q.isEmpty()) {
            Object[] a = q.poll();
            Card k = cards.get((Integer) a[1]);
            if (k == null) continue;
            Map<String, Object> data = new LinkedHashMap<String, Object>();
            data.put("result", a[0]);
            data.put("card", cardMap(k, u.id, c.host));
            return ok("成功", data);
        }
        return ok("暂无消息", null);
    }

    /** Cards of other customers that reported within the last 60 s and within 5 km. */
    private String radarReport(Call c) {
        Card mine = cardOf(c, "cardId");
        double lat, lng;
        try {
            lat = Double.parseDouble(str(c, "lat"));
            lng = Double.parseDouble(str(c, "lng"));
        } catch (NumberFormatException e) {
            throw new Bad("位置参数错误");
        }
        long now = System.currentTimeMillis();
        radar.put(mine.id, new double[] {lat, lng, now});
        List<Card> near = new ArrayList<Card>();
        for (Map.Entry<Integer, double[]> e : radar.entrySet()) {
            Card k = cards.get(e.getKey());
            double[] r = e.getValue();
            if (k != null && !k.custId.equals(mine.custId) && now - r[2] <= 60000 && km(lat, lng, r[0], r[1]) <= 5) near.add(k);
        }
        return ok("成功", list(near, mine.custId, c.host));
    }

    private static double km(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371 * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    private String radarExit(Call c) {
        radar.remove(cardOf(c, "cardId").id);
        return ok("已退出", null);
    }

    // ---- sending, feedback, about

    private String addRel(Call c) {
        Card k = cardOf(c, "cardId");
        Cust to = byMobile(str(c, "mobile"));
        if (to == null) throw new Bad("该手机号码未注册");
        if (!folder0(to.id).containsKey(k.id)) folder0(to.id).put(k.id, 0);
        return ok("已加入对方名片夹", null);
    }

    private String sendFeedback(Call c) {
        Cust u = cust(c);
        feedback.add(new String[] {u.id, str(c, "content")});
        return ok("感谢您的反馈", null);
    }

    private static String about() {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>关于</title></head><body>"
                + "<h2>关于</h2><p>拍照识别、交换和管理名片。</p><p>本页由替代服务器提供。</p></body></html>";
    }
}
