// Stand-in for the HTTP forwarding service, which can't be had here; not the real service.
package com.belrevex.fastaccess.common.stubs;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.belrevex.fastaccess.common.hutil.HttpService;
import com.belrevex.fastaccess.common.returnvalue.exception.HException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

/**
 * Reads the form that HttpServiceV4 posts (url, params, headers, http, get, body), makes that call
 * with HttpService and answers {"code":"SUCCESS","value":body}, or the HTTP code of HUtilReturnCode
 * when its own call fails. Usage: ForwardServiceStub port
 */
public class ForwardServiceStub {
    private static final TypeReference<Map<String, String>> MAP = new TypeReference<Map<String, String>>() {
    };

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", ForwardServiceStub::forward);
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]));
        System.out.println("forwarding stand-in on http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    public static void forward(HttpExchange exchange) throws IOException {
        Map<String, String> form = decodeForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        JSONObject reply = new JSONObject();
        try {
            reply.put("value", call(form));
            reply.put("code", "SUCCESS");
        } catch (HException e) {
            reply.put("code", e.getCode());
            reply.put("message", e.getMessage());
        }
        answer(exchange, reply);
    }

    /**
     * key=value&... with URL-encoded values, sorted by key; a null text gives an empty map.
     */
    static Map<String, String> decodeForm(String raw) throws IOException {
        Map<String, String> form = new TreeMap<String, String>();
        for (String pair : (raw == null ? "" : raw).split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) {
                form.put(pair.substring(0, i), URLDecoder.decode(pair.substring(i + 1), "utf-8"));
            }
        }
        return form;
    }

    static void answer(HttpExchange exchange, JSONObject reply) throws IOException {
        byte[] bytes = reply.toJSONString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private static String call(Map<String, String> form) {
        HttpService http = new HttpService();
        String url = form.get("url");
        Map<String, String> headers = JSON.parseObject(form.get("headers"), MAP);
        boolean https = "false".equals(form.get("http"));
        if ("true".equals(form.get("body"))) {
            String body = form.get("params");
            return https ? http.doHttpsPost(url, body, headers) : http.doPost(url, body, headers);
        }
        Map<String, String> params = JSON.parseObject(form.get("params"), MAP);
        if ("true".equals(form.get("get"))) {
            return https ? http.doHttpsGet(url, params, headers) : http.doGet(url, params, headers);
        }
        return https ? http.doHttpsPost(url, params, headers) : http.doPost(url, params, headers);
    }
}
