package com.midanor.uim.utils.auth;

import com.midanor.uim.utils.http.FormatType;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.TreeMap;
import java.util.UUID;

/**
 * Composes the string to sign of an RPC style request from its sorted query parameters;
 * SignatureHelper's default composer.
 */
public class RpcSignatureComposer implements ISignatureComposer {
    private static final String SEPARATOR = "&";
    private static final ISignatureComposer composer = new RpcSignatureComposer();

    private RpcSignatureComposer() {
    }

    public static ISignatureComposer getComposer() {
        return composer;
    }

    /**
     * Returns a new map with the caller's parameters plus Timestamp, SignatureMethod,
     * SignatureVersion, SignatureNonce, AccessKeyId and, when format is not null, Format.
     */
    @Override
    public Map<String, String> refreshSignParameters(Map<String, String> parameters, ISigner signer, String accessKeyId, FormatType format) {
        Map<String, String> signParameters = new HashMap<>(parameters);
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        df.setTimeZone(new SimpleTimeZone(0, "GMT"));
        signParameters.put("Timestamp", df.format(new Date()));
        signParameters.put("SignatureMethod", signer.getSignerName());
        signParameters.put("SignatureVersion", signer.getSignerVersion());
        signParameters.put("SignatureNonce", UUID.randomUUID().toString());
        signParameters.put("AccessKeyId", accessKeyId);
        if (null != format) {
            signParameters.put("Format", format.name());
        }
        return signParameters;
    }

    /**
     * Returns method + "&" + encode("/") + "&" + encode(the query parameters sorted by key and
     * written key=value, joined with "&"). uriPattern, body parameters and headers are not used.
     */
    @Override
    public String composeStringToSign(String method, String uriPattern, ISigner signer, Map<String, String> queryParameters,
                                      Map<String, String> bodyParameters, Map<String, String> headers) {
        List<String> pairs = new ArrayList<>();
        for (Map.Entry<String, String> entry : new TreeMap<>(queryParameters).entrySet()) {
            pairs.add(percentEncode(entry.getKey()) + "=" + percentEncode(entry.getValue()));
        }
        return method + SEPARATOR + percentEncode("/") + SEPARATOR + percentEncode(String.join(SEPARATOR, pairs));
    }

    /**
     * RFC 3986 percent-encoding of the UTF-8 bytes of value.
     */
    private static String percentEncode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e.toString());
        }
    }
}
