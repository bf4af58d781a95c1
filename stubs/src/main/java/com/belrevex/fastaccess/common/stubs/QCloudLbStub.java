// Stand-in for Tencent Cloud's load balancer API (v2), which can't be had here; not the real service.
package com.belrevex.fastaccess.common.stubs;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.belrevex.fastaccess.common.hutil.CodecUtil;
import com.belrevex.fastaccess.common.hutil.tencentcloud.QUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One balancer whose backends (QCloudInstance fields, a JSON array) are read from a file and kept
 * in memory. Answers DescribeLoadBalancerBackends, DeregisterInstancesFromLoadBalancer,
 * RegisterInstancesWithLoadBalancer and DescribeLoadBalancersTaskResult; every task is done at once.
 * Usage: QCloudLbStub port secretKey backends.json
 */
public class QCloudLbStub {
    private final String secretKey;
    // every instance of the file, and those registered now, by unInstanceId
    private final Map<String, JSONObject> known = new HashMap<String, JSONObject>();
    private final Map<String, JSONObject> backends = new LinkedHashMap<String, JSONObject>();
    private final Map<String, Integer> tasks = new HashMap<String, Integer>();

    public QCloudLbStub(String secretKey, String backendsJson) {
        this.secretKey = secretKey;
        for (Object o : JSON.parseArray(backendsJson)) {
            JSONObject backend = (JSONObject) o;
            known.put(backend.getString("unInstanceId"), backend);
            backends.put(backend.getString("unInstanceId"), backend);
        }
    }

    public static HttpServer start(int port, String secretKey, String backendsFile) throws IOException {
        QCloudLbStub stub = new QCloudLbStub(secretKey,
                new String(Files.readAllBytes(Paths.get(backendsFile)), StandardCharsets.UTF_8));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", stub::handle);
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), args[1], args[2]);
        System.out.println("load balancer API stand-in on http://127.0.0.1:" + server.getAddress().getPort() + "/v2/index.php");
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = ForwardServiceStub.decodeForm(exchange.getRequestURI().getRawQuery());
        String signature = params.remove("Signature");
        String source = "GET" + exchange.getRequestHeaders().getFirst("Host") + exchange.getRequestURI().getPath()
                + "?" + QUtil.toQueryString(params);
        JSONObject reply;
        if (signature == null || !signature.equals(CodecUtil.hmacSha1Base64(source, secretKey))) {
            reply = error(4100, "signature does not match");
        } else {
            reply = answer(params.get("Action"), params);
        }
        ForwardServiceStub.answer(exchange, reply);
    }

    private JSONObject answer(String action, Map<String, String> params) {
        JSONObject reply = error(0, "");
        if ("DescribeLoadBalancerBackends".equals(action)) {
            reply.put("totalCount", backends.size());
            reply.put("backendSet", new ArrayList<JSONObject>(backends.values()));
        } else if ("DeregisterInstancesFromLoadBalancer".equals(action)
                || "RegisterInstancesWithLoadBalancer".equals(action)) {
            boolean register = action.startsWith("Register");
            for (int n = 1; params.containsKey("backends." + n + ".instanceId"); n++) {
                String id = params.get("backends." + n + ".instanceId");
                if (!(register ? known : backends).containsKey(id)) {
                    return error(5000, "unknown instance " + id);
                }
            }
            for (int n = 1; params.containsKey("backends." + n + ".instanceId"); n++) {
                String id = params.get("backends." + n + ".instanceId");
                if (register) {
                    JSONObject backend = known.get(id);
                    backend.put("weight", Integer.valueOf(params.get("backends." + n + ".weight")));
                    backends.put(id, backend);
                } else {
                    backends.remove(id);
                }
            }
            // Each task is stored with status 0 when it is made, so
            // DescribeLoadBalancersTaskResult here always reports it finished. Tencent Cloud runs
            // these tasks in the background and can report one as still running when it is polled.
            String requestId = String.valueOf(tasks.size() + 1);
            tasks.put(requestId, 0);
            reply.put("requestId", Integer.valueOf(requestId));
        } else if ("DescribeLoadBalancersTaskResult".equals(action)) {
            Integer status = tasks.get(params.get("requestId"));
            if (status == null) {
                return error(5000, "unknown requestId " + params.get("requestId"));
            }
            JSONObject data = new JSONObject();
            data.put("status", status);
            reply.put("data", data);
        } else {
            return error(4000, "unknown action " + action);
        }
        return reply;
    }

    private static JSONObject error(int code, String message) {
        JSONObject reply = new JSONObject();
        reply.put("code", code);
        reply.put("message", message);
        return reply;
    }
}
