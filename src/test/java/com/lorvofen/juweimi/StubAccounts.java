package com.lorvofen.juweimi;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubserver.BackendServer;

/**
 * Test helper: registers accounts on the running backend replacement over its HTTP API, as the
 * app's registration does (SMS code, then register_user).
 */
final class StubAccounts {

    // the settings the app and the server read point everything at the local machine
    static final String HOST = "127.0.0.1";

    private static long telephone = 13900000000L + System.nanoTime() % 10000000;

    private StubAccounts() {
    }

    /** Registers a new account; returns {uid, token}. */
    static String[] register(BackendServer server) throws Exception {
        String tel = String.valueOf(telephone++);
        post(server, "/v1/sms/send_reg_code", "telephone=" + tel);
        String reply = post(server, "/v1/user/register_user", "telephone=" + tel + "&vcode="
                + BackendServer.smsCode(tel) + "&password=secret&nickname=" + URLEncoder.encode("用户 " + tel, "UTF-8"));
        Matcher uid = Pattern.compile("\"uid\":(\\d+)").matcher(reply);
        Matcher token = Pattern.compile("\"token\":\"([^\"]+)\"").matcher(reply);
        assertTrue(reply, uid.find() && token.find());
        return new String[]{uid.group(1), token.group(1)};
    }

    private static String post(BackendServer server, String path, String form) throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL("http://" + HOST + ":" + server.getHttpPort() + path).openConnection();
        http.setDoOutput(true);
        http.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        OutputStream out = http.getOutputStream();
        out.write(form.getBytes("UTF-8"));
        out.close();
        InputStream in = http.getInputStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            bytes.write(buf, 0, n);
        }
        in.close();
        return bytes.toString("UTF-8");
    }
}
