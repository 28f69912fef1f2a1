// Stands in for the account server the app's own screens use: LogInActivity posts to
// https://www.login-host.example/mysmartfit/user/login.do, RegisterActivity to
// https://api.register-service.example/mysmartfit/user/register.do and FindWordActivity to
// https://www.fitness-server.example/app/user/retrieve.do. Each is a form post of userEmail and
// userpwd (the password as TextTools.encryption makes it, kept as an opaque string) answered with
// {"msgCode":N}. Users are kept in memory.
package com.valmetix.life.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsExchange;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class AccountServer {
    public static final int OK = 1, NO_SUCH_USER = 1012, WRONG_PASSWORD = 1013, ALREADY_REGISTERED = 1015;

    private final Map<String, String> users = new HashMap<>();
    /** Whether the last request came over TLS. */
    public volatile boolean lastOverTls;

    /** Adds or replaces a user; the password as the app sends it (TextTools.encryption of the typed one). */
    public synchronized void addUser(String email, String password) {
        users.put(email, password);
    }

    /** The stored password of a user, null when there is none. */
    public synchronized String password(String email) {
        return users.get(email);
    }

    void handle(HttpExchange ex) throws IOException {
        lastOverTls = ex instanceof HttpsExchange;
        String path = ex.getRequestURI().getPath();
        if (!"POST".equals(ex.getRequestMethod())) {
            HostServers.reply(ex, 405, "text/plain", new byte[0]);
            return;
        }
        Map<String, String> f = HostServers.form(HostServers.body(ex));
        String email = f.get("userEmail"), pwd = f.get("userpwd");
        int code;
        switch (path) {
            case "/mysmartfit/user/login.do":
                code = login(email, pwd);
                break;
            case "/mysmartfit/user/register.do":
                code = register(email, pwd);
                break;
            case "/app/user/retrieve.do":
                code = retrieve(email, pwd);
                break;
            default:
                HostServers.reply(ex, 404, "text/plain", new byte[0]);
                return;
        }
        HostServers.json(ex, "{\"msgCode\":" + code + "}");
    }

    private synchronized int login(String email, String pwd) {
        String known = users.get(email);
        return known == null ? NO_SUCH_USER : known.equals(pwd) ? OK : WRONG_PASSWORD;
    }

    private synchronized int register(String email, String pwd) {
        if (users.containsKey(email)) return ALREADY_REGISTERED;
        users.put(email, pwd);
        return OK;
    }

    // "Find password": sets the new password of a known user.
    private synchronized int retrieve(String email, String pwd) {
        if (!users.containsKey(email)) return NO_SUCH_USER;
        users.put(email, pwd);
        return OK;
    }
}
