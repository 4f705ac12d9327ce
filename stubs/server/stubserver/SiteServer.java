/*
 * Stand-in server for the sites the app talks to and that can't be had here: statuses.su and the
 * mobile pages of Одноклассники (m.ok.ru), ВКонтакте (m.vk.com), Мой мир (m.my.mail.ru) and
 * Facebook (m.facebook.com). One HTTP server on 127.0.0.1:80, and the same over HTTPS on
 * 127.0.0.1:443, picks the site by the Host header; the app's host names reach it through the
 * hosts file stubs/hosts (-Djdk.net.hosts.file). Passwords are taken over HTTPS only, and a login
 * form sends to the scheme its page came by. The HTTPS certificate is made at start by the JDK's
 * keytool for those names, and this JVM is told to trust it.
 * Its pages hold just what the app selects and cuts. State: statuses from statuses.txt plus those
 * added through the app, the site's categories from categories.txt, the accounts from
 * accounts.txt, logged-in sessions (cookie "sid") and each account's current status, which its
 * network's page shows and this server prints.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class SiteServer {
    static final int PER_PAGE = 5;
    static final int SEARCH_PAGE = 40;
    static final Charset CP1251 = Charset.forName("windows-1251");
    static final Charset UTF8 = Charset.forName("UTF-8");
    static final String[] DIGITS = {"111101101101111", "010110010010111", "111001111100111", "111001111001111",
            "101101111001001", "111100111001111", "111100111101111", "111001010010010", "111101111101111",
            "111101111001111"};

    static class Status {
        final int id;
        final String slug;
        final String text;

        Status(int id, String slug, String text) {
            this.id = id;
            this.slug = slug;
            this.text = text;
        }
    }

    static final List<Status> statuses = new ArrayList<Status>();
    static final Map<String, String> categories = new HashMap<String, String>(); // site id -> slug
    static final Map<String, String> accounts = new HashMap<String, String>(); // "host user" -> password
    static final Map<String, String> sessions = new ConcurrentHashMap<String, String>(); // sid -> user
    static final Map<String, String> captchas = new ConcurrentHashMap<String, String>(); // sid -> code
    static final Map<String, String> networkStatus = new ConcurrentHashMap<String, String>(); // "host user" -> status
    static volatile String lastCaptcha;
    private static HttpServer server;

    /** Starts the server once per JVM. */
    public static synchronized void start() throws Exception {
        if (server != null) return;
        File dir = new File(System.getProperty("stubs.dir", "stubs/server"));
        for (String line : Files.readAllLines(new File(dir, "statuses.txt").toPath(), UTF8)) {
            String[] f = line.split("\t");
            if (f.length == 3) statuses.add(new Status(Integer.parseInt(f[0]), f[1], f[2]));
        }
        for (String line : Files.readAllLines(new File(dir, "categories.txt").toPath(), UTF8)) {
            String[] f = line.split(" ");
            if (f.length == 2) categories.put(f[0], f[1]);
        }
        for (String line : Files.readAllLines(new File(dir, "accounts.txt").toPath(), UTF8)) {
            String[] f = line.split(" ");
            if (f.length == 3) accounts.put(f[0] + " " + f[1], f[2]);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        server.createContext("/", SiteServer::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls()));
        https.createContext("/", SiteServer::handle);
        https.setExecutor(Executors.newCachedThreadPool());
        https.start();
        System.out.println("[stub server] 127.0.0.1:80 and 443");
    }

    /** A new self-signed certificate for the sites' names, which this JVM's clients trust. */
    static SSLContext tls() throws Exception {
        char[] pass = "stubpass".toCharArray();
        File store = File.createTempFile("stub-tls", ".p12");
        store.delete();
        store.deleteOnExit();
        // One self-signed keytool certificate, valid for two days, serves every host name here,
        // while the real networks present certificates issued by public authorities.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-keystore", store.getPath(), "-storetype", "PKCS12", "-storepass", new String(pass), "-alias", "stub",
                "-keyalg", "RSA", "-validity", "2", "-dname", "CN=statuses.su",
                "-ext", "SAN=dns:statuses.su,dns:m.ok.ru,dns:m.vk.com,dns:m.my.mail.ru,dns:m.facebook.com")
                .inheritIO().start();
        if (keytool.waitFor() != 0) throw new IOException("keytool failed");
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store)) {
            keys.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, pass);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        System.setProperty("javax.net.ssl.trustStore", store.getPath());
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        System.setProperty("javax.net.ssl.trustStorePassword", new String(pass));
        return context;
    }

    /** The last captcha code given out (what a user reads off the picture). */
    public static String lastCaptcha() {
        return lastCaptcha;
    }

    /** The current status of a network's account, null when none was set. */
    public static String status(String host, String user) {
        return networkStatus.get(host + " " + user);
    }

    static class Request {
        String host;
        String scheme;
        String path;
        String sid;
        boolean newSid;
        final Map<String, String> form = new HashMap<String, String>();

        String get(String name) {
            String value = form.get(name);
            return value == null ? "" : value;
        }

        String user() {
            return sessions.get(sid);
        }
    }

    static void handle(HttpExchange ex) throws IOException {
        Request r = new Request();
        r.host = ex.getRequestHeaders().getFirst("Host").replaceAll(":.*", "").toLowerCase(Locale.ROOT);
        r.scheme = ex instanceof HttpsExchange ? "https" : "http";
        r.path = ex.getRequestURI().getPath();
        Charset cs = r.host.equals("statuses.su") ? CP1251 : UTF8;
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        Charset formCs = type != null && type.contains("charset=") ? Charset.forName(type.replaceAll(".*charset=", "")) : cs;
        parseForm(ex.getRequestURI().getRawQuery(), formCs, r.form);
        parseForm(new String(readAll(ex.getRequestBody()), "ISO-8859-1"), formCs, r.form);
        String cookie = ex.getRequestHeaders().getFirst("Cookie");
        r.sid = cookie != null && cookie.contains("sid=") ? cookie.replaceAll(".*sid=([^;]*).*", "$1") : null;
        if (r.sid == null) {
            r.sid = UUID.randomUUID().toString();
            r.newSid = true;
        }
        int code = 200;
        String contentType = "text/html";
        byte[] body;
        try {
            Object answer;
            if (r.host.equals("statuses.su")) answer = site(r);
            else if (r.host.equals("m.ok.ru")) answer = ok(r);
            else if (r.host.equals("m.vk.com")) answer = vk(r);
            else if (r.host.equals("m.my.mail.ru")) answer = moimir(r);
            else if (r.host.equals("m.facebook.com")) answer = facebook(r);
            else answer = null;
            if (answer instanceof byte[]) {
                body = (byte[]) answer;
                contentType = "image/png";
            } else if (answer == null) {
                code = 404;
                body = page("Страница не найдена").getBytes(cs);
            } else {
                body = page((String) answer).getBytes(cs);
            }
        } catch (Exception e) {
            e.printStackTrace();
            code = 500;
            body = page(String.valueOf(e)).getBytes(cs);
        }
        ex.getResponseHeaders().set("Content-Type", contentType + (contentType.startsWith("text") ? "; charset=" + cs.name() : ""));
        if (r.newSid) ex.getResponseHeaders().add("Set-Cookie", "sid=" + r.sid + "; Path=/");
        ex.sendResponseHeaders(code, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    static void parseForm(String data, Charset cs, Map<String, String> form) throws IOException {
        if (data == null || data.isEmpty()) return;
        for (String pair : data.split("&")) {
            String[] kv = pair.split("=", 2);
            form.put(URLDecoder.decode(kv[0], cs.name()), kv.length > 1 ? URLDecoder.decode(kv[1], cs.name()) : "");
        }
    }

    static String page(String body) {
        return "<html><head><title>page</title></head><body>" + body + "</body></html>";
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** Logs the account in when its password is right and came over HTTPS; the account's key, or null. */
    static String login(Request r, String user, String pass) {
        String key = r.host + " " + user;
        if (r.scheme.equals("https") && !pass.isEmpty() && pass.equals(accounts.get(key))) {
            sessions.put(r.sid, user);
            return key;
        }
        return null;
    }

    static String setStatus(Request r, String text) {
        networkStatus.put(r.host + " " + r.user(), text);
        System.out.println("[" + r.host + "] status of " + r.user() + ": " + text);
        return "Статус сохранен." + current(r);
    }

    static String current(Request r) {
        String status = r.user() == null ? null : status(r.host, r.user());
        return "<div class=\"status\">" + (status == null ? "" : esc(status)) + "</div>";
    }

    // ---- statuses.su ----

    static Object site(Request r) throws IOException {
        if (r.path.equals("/engine/modules/antibot.php")) return captcha(r);
        if (r.path.equals("/addnews.html")) return addNews(r);
        if (r.path.equals("/engine/ajax/find_news.php")) return similar(r);
        if (r.get("do").equals("search")) return search(r);
        if (r.get("login").equals("submit")) login(r, r.get("login_name"), r.get("login_password"));
        if (r.path.equals("/")) return loginBlock(r) + list("lastnews", 1);
        String[] parts = r.path.split("/");
        if (parts.length == 2) return list(parts[1], 1);
        if (parts.length == 4 && parts[2].equals("page")) return list(parts[1], Integer.parseInt(parts[3]));
        return null;
    }

    static String loginBlock(Request r) {
        return r.user() == null ? "<div class=\"loginn\"><a href=\"/index.php?do=register\">Регистрация</a></div>"
                : "<div class=\"loginn\"><a href=\"/user/" + esc(r.user()) + "/\">Мой профиль</a></div>";
    }

    static String story(Status s) {
        return "<table class=\"story\"><tr><td class=\"category\"><a href=\"http://statuses.su/" + s.slug + "/\">" + s.slug
                + "</a></td></tr><tr><td><div id=\"news-id-" + s.id + "\">" + esc(s.text) + "</div></td></tr></table>\n";
    }

    /** A category's page, or the newest statuses of all categories for "lastnews". */
    static String list(String slug, int page) {
        List<Status> found = new ArrayList<Status>();
        synchronized (statuses) {
            for (Status s : statuses) {
                if (slug.equals("lastnews")) found.add(0, s);
                else if (s.slug.equals(slug)) found.add(s);
            }
        }
        if (!slug.equals("lastnews") && !categories.containsValue(slug)) return null;
        int pages = Math.max(1, (found.size() + PER_PAGE - 1) / PER_PAGE);
        if (page < 1 || page > pages) return null;
        StringBuilder html = new StringBuilder();
        for (Status s : found.subList((page - 1) * PER_PAGE, Math.min(found.size(), page * PER_PAGE))) html.append(story(s));
        if (pages > 1) {
            String link = "<a href=\"/" + slug + "/page/%d/\">%s</a>";
            html.append("<div class=\"navigation\">");
            html.append(page > 1 ? String.format(link, page - 1, "Назад") : "<span>Назад</span>");
            for (int i = 1; i <= pages; i++) html.append(i == page ? "<span>" + i + "</span>" : String.format(link, i, i));
            html.append(page < pages ? String.format(link, page + 1, "Далее") : "<span>Далее</span>");
            html.append("</div>");
        }
        return html.toString();
    }

    static String search(Request r) {
        String story = r.get("story").toLowerCase(Locale.ROOT);
        int from = Math.max(1, Integer.parseInt(r.get("result_from").isEmpty() ? "1" : r.get("result_from")));
        List<Status> found = new ArrayList<Status>();
        synchronized (statuses) {
            for (Status s : statuses) if (!story.isEmpty() && s.text.toLowerCase(Locale.ROOT).contains(story)) found.add(s);
        }
        if (found.isEmpty() || from > found.size()) return "<div>К сожалению, поиск по сайту не дал никаких результатов.</div>";
        int to = Math.min(found.size(), from - 1 + SEARCH_PAGE);
        StringBuilder html = new StringBuilder("<span class=\"sresult\">По Вашему запросу найдено " + found.size()
                + " ответов (Результаты запроса " + from + " - " + to + ") :</span>\n");
        for (Status s : found.subList(from - 1, to)) html.append(story(s));
        if (found.size() > SEARCH_PAGE) {
            html.append("<div class=\"navigation\">");
            if (from > 1) html.append("<a href=\"#\"><img alt=\"Назад\"></a>");
            if (to < found.size()) html.append("<a href=\"#\"><img alt=\"Вперед\"></a>");
            html.append("</div>");
        }
        return html.toString();
    }

    /** A PNG of a new four-digit code kept for this session. */
    static byte[] captcha(Request r) throws IOException {
        String code = String.format("%04d", new Random().nextInt(10000));
        captchas.put(r.sid, code);
        lastCaptcha = code;
        BufferedImage image = new BufferedImage(120, 50, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 120; x++) for (int y = 0; y < 50; y++) image.setRGB(x, y, 0xFFFFFF);
        for (int i = 0; i < 4; i++) {
            String glyph = DIGITS[code.charAt(i) - '0'];
            for (int cell = 0; cell < 15; cell++) {
                if (glyph.charAt(cell) != '1') continue;
                for (int dx = 0; dx < 6; dx++) for (int dy = 0; dy < 6; dy++) {
                    image.setRGB(12 + i * 26 + cell % 3 * 6 + dx, 10 + cell / 3 * 6 + dy, 0x1A237E);
                }
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    static String addNews(Request r) {
        String answer;
        String slug = categories.get(r.get("catlist[]"));
        if (r.user() == null) {
            answer = "Вы не авторизованы на сайте";
        } else if (!r.get("sec_code").equals(captchas.remove(r.sid))) {
            answer = "Введен неверный код безопасности";
        } else if (slug == null || r.get("title").trim().isEmpty()) {
            answer = "Не заполнены обязательные поля";
        } else {
            synchronized (statuses) {
                int id = 0;
                for (Status s : statuses) id = Math.max(id, s.id);
                statuses.add(new Status(id + 1, slug, r.get("short_story").trim()));
            }
            System.out.println("[statuses.su] " + r.user() + " added to " + slug + ": " + r.get("short_story"));
            return "<table><tr><td class=\"news\">Статус успешно добавлен на сайт. <a href=\"/addnews.html\">Добавить еще</a></td></tr></table>";
        }
        return "<table><tr><td class=\"news\">" + answer + " <a href=\"javascript:history.go(-1)\">Вернуться назад</a></td></tr></table>";
    }

    /** Statuses sharing a word of four or more letters with the title. */
    static String similar(Request r) {
        StringBuilder html = new StringBuilder();
        synchronized (statuses) {
            for (Status s : statuses) {
                String text = " " + s.text.toLowerCase(Locale.ROOT).replaceAll("[^\\p{L}0-9]+", " ") + " ";
                for (String word : r.get("title").toLowerCase(Locale.ROOT).split("[^\\p{L}0-9]+")) {
                    if (word.length() >= 4 && text.contains(" " + word + " ")) {
                        html.append("<a href=\"http://statuses.su/").append(s.slug).append("/\">").append(esc(s.text)).append("</a><br>");
                        break;
                    }
                }
            }
        }
        return html.length() == 0 ? "Похожих новостей не найдено." : html.toString();
    }

    // ---- the networks ----

    static String ok(Request r) {
        if (r.path.equals("/dk") && r.get("st.cmd").equals("login")) login(r, r.get("fr.login"), r.get("fr.password"));
        if (r.user() == null) {
            return "<form action=\"" + r.scheme + "://m.ok.ru/dk?st.cmd=login\" method=\"post\"><input name=\"fr.login\">"
                    + "<input name=\"fr.password\" type=\"password\"><input type=\"hidden\" name=\"fr.posted\" value=\"set\"></form>";
        }
        if (r.path.equals("/dk") && r.get("cmd").equals("UserStatus")) return setStatus(r, r.get("fr.status"));
        return "<form action=\"/dk?st.cmd=userMain&amp;cmd=UserStatus\" method=\"post\"><input type=\"hidden\" name=\"fr.posted\" value=\"set\">"
                + "<input name=\"fr.status\"><input type=\"submit\" name=\"button_submit\" value=\"+\"></form>" + current(r);
    }

    static String vk(Request r) {
        if (r.path.equals("/login") && r.get("act").equals("login")) login(r, r.get("email"), r.get("pass"));
        if (r.user() == null) {
            return "<form action=\"" + r.scheme + "://m.vk.com/login?act=login\" method=\"post\"><input name=\"email\">"
                    + "<input name=\"pass\" type=\"password\"></form>";
        }
        if (r.path.equals("/edit_status") && r.get("act").equals("save")) return setStatus(r, r.get("message"));
        if (r.path.equals("/edit_status")) {
            return "<div class=\"pp_edit_status\"><form action=\"/edit_status?act=save\" method=\"post\">"
                    + "<textarea name=\"message\"></textarea></form></div>";
        }
        return "<a href=\"/edit_status\">Изменить статус</a>" + current(r);
    }

    static String moimir(Request r) {
        if (r.path.equals("/cgi-bin/auth")) login(r, r.get("Login") + "@" + r.get("Domain"), r.get("Password"));
        if (r.user() == null) {
            return "<form action=\"" + r.scheme + "://m.my.mail.ru/cgi-bin/auth\" method=\"post\"><input name=\"Login\">"
                    + "<input name=\"Domain\"><input name=\"Password\" type=\"password\"></form>";
        }
        String login = r.user().substring(0, r.user().indexOf('@'));
        if (r.path.equals("/mail/" + login + "/ajax") && r.get("mna").equals(r.sid)) return setStatus(r, r.get("arg_text"));
        if (r.path.equals("/my/publish")) {
            StringBuilder form = new StringBuilder("<form action=\"/mail/" + esc(login) + "/ajax\" method=\"post\">");
            String[][] fields = {{"ajax_call", "1"}, {"func_name", "publish"}, {"mna", r.sid}, {"mnb", "1"}, {"encoding", "utf-8"},
                    {"arg_audio", ""}, {"arg_photo", ""}, {"arg_func_name", "status"}, {"arg_sticky", "0"}, {"no_js", "1"}, {"back", "/my/"}};
            for (String[] f : fields) form.append("<input type=\"hidden\" name=\"").append(f[0]).append("\" value=\"").append(f[1]).append("\">");
            return form.append("<textarea name=\"arg_text\"></textarea></form>").toString();
        }
        return current(r);
    }

    static String facebook(Request r) {
        if (r.path.equals("/login.php")) login(r, r.get("email"), r.get("pass"));
        if (r.user() == null) {
            return "<form action=\"" + r.scheme + "://m.facebook.com/login.php\" method=\"post\"><input name=\"email\">"
                    + "<input name=\"pass\" type=\"password\"></form>";
        }
        if (r.path.equals("/composer/mbasic/") && r.get("fb_dtsg").equals(r.sid)) return setStatus(r, r.get("status"));
        return "<form id=\"composer_form\" action=\"/composer/mbasic/?av=1\" method=\"post\">"
                + "<input type=\"hidden\" name=\"fb_dtsg\" value=\"" + r.sid + "\"><input type=\"hidden\" name=\"charset_test\" value=\"€\">"
                + "<input type=\"hidden\" name=\"privacy\" value=\"friends\"><input type=\"hidden\" name=\"csid\" value=\"1\">"
                + "<textarea name=\"status\"></textarea></form>" + current(r);
    }
}
