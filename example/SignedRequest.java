/*
 * Signs key=value arguments with a fixed test key and serves a loopback HTTP endpoint that parses
 * the query and checks the signature. It then calls that endpoint twice: once with the signed map
 * as it is, and once after swapping SignatureNonce for a new value. The handler and the client
 * share only ACCESS_KEY_SECRET. The first call is expected to answer 200 and the second 403.
 */
import com.midanor.uim.utils.SecretInfoFilter;
import com.midanor.uim.utils.SignatureHelper;
import com.midanor.uim.utils.http.HttpClientUtils;
import com.midanor.uim.utils.http.HttpResult;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Signs the parameters given as arguments (key=value each), sends them to a server on 127.0.0.1 that
 * verifies them, then sends them again with one signed value changed. Run from the README.
 */
public class SignedRequest {
    private static final String ACCESS_KEY_ID = "example-id";
    private static final String ACCESS_KEY_SECRET = "example-secret";

    public static void main(String[] args) throws Exception {
        // Port 0 lets the system pick a free port, which is read back below to build the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            Map<String, String> received = new HashMap<>();
            for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
                // Limit 2 keeps any '=' inside a value, so "a=b=c" gives key a and value b=c.
                String[] keyValue = pair.split("=", 2);
                received.put(URLDecoder.decode(keyValue[0], "UTF-8"), URLDecoder.decode(keyValue[1], "UTF-8"));
            }
            boolean verified = SignatureHelper.verifyRequest("GET", received, ACCESS_KEY_SECRET);
            byte[] body = (verified ? "verified" : "rejected").getBytes("UTF-8");
            // A 403 status makes HttpResult report failure, so print shows errMsg instead of data.
            exchange.sendResponseHeaders(verified ? 200 : 403, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";

        Map<String, String> params = new HashMap<>();
        for (String arg : args) {
            String[] keyValue = arg.split("=", 2);
            params.put(keyValue[0], keyValue[1]);
        }
        Map<String, String> signed = SignatureHelper.signRequest("GET", params, ACCESS_KEY_ID, ACCESS_KEY_SECRET);
        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, String> entry : signed.entrySet()) {
            // Values go in unencoded because this string is only printed; the request itself is
            // built from the map.
            query.append(query.length() == 0 ? "" : "&").append(entry.getKey()).append("=").append(entry.getValue());
        }
        System.out.println("Signed query: " + SecretInfoFilter.filterUriParams(query.toString()));
        print("Signed request", HttpClientUtils.doGet(url, signed));

        // The nonce is one of the signed parameters, so the server's recomputed signature no
        // longer matches.
        signed.put("SignatureNonce", UUID.randomUUID().toString());
        print("Request with a changed SignatureNonce", HttpClientUtils.doGet(url, signed));
        server.stop(0);
    }

    private static void print(String label, HttpResult<String> result) {
        System.out.printf("%s: code=%d, success=%b, %s%n", label, result.getCode(), result.isSuccess(),
                result.isSuccess() ? "data=" + result.getData() : "errMsg=" + result.getErrMsg());
    }
}
