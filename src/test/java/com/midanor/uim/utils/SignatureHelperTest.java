/*
 * Exercises SignatureHelper end to end. A signed map passes verification with the right secret and
 * fails once the secret, a parameter or the Signature changes. The simple signature is repeatable,
 * failures are logged without the valid signature, and the string to sign and the HMAC are checked
 * against fixed values.
 */
package com.midanor.uim.utils;

import com.midanor.uim.utils.auth.ShaHmac256;

import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SignatureHelperTest {

    private static Map<String, String> params() {
        Map<String, String> params = new HashMap<>();
        params.put("user", "alice");
        // The space, '*' and '~' exercise the three replacements percentEncode makes after
        // URLEncoder.
        params.put("note", "a b*~");
        return params;
    }

    @Test
    void signedRequestVerifiesUntilChanged() {
        Map<String, String> params = params();
        // The method is lowercase here and GET when verifying; both are expected to pass, so
        // method case must not matter.
        Map<String, String> signed = SignatureHelper.signRequest("get", params, "id1", "secret1");

        // The caller's map must come back unchanged.
        assertEquals(params(), params);
        assertEquals("id1", signed.get("AccessKeyId"));
        assertEquals("HMAC-SHA256", signed.get("SignatureMethod"));
        assertEquals("1.0", signed.get("SignatureVersion"));
        assertNotNull(signed.get("SignatureNonce"));
        assertTrue(signed.get("Timestamp").matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\dZ"));
        // Two caller entries plus Timestamp, SignatureMethod, SignatureVersion, SignatureNonce,
        // AccessKeyId and Signature make 8, so no Format is added.
        assertEquals(8, signed.size());
        assertTrue(SignatureHelper.verifyRequest("GET", signed, "secret1"));

        assertFalse(SignatureHelper.verifyRequest("GET", signed, "secret2"));
        Map<String, String> changed = new HashMap<>(signed);
        changed.put("user", "bob");
        assertFalse(SignatureHelper.verifyRequest("GET", changed, "secret1"));
        changed = new HashMap<>(signed);
        changed.remove("Signature");
        assertFalse(SignatureHelper.verifyRequest("GET", changed, "secret1"));

        // A null key id or a null secret yields null rather than an exception.
        assertNull(SignatureHelper.signRequest("GET", params, null, "secret1"));
        assertNull(SignatureHelper.signRequest("GET", params, "id1", null));
    }

    @Test
    void simpleSignatureVerifies() {
        String signature = SignatureHelper.simpleSignRequest("get", params(), "secret1");

        assertEquals(signature, SignatureHelper.simpleSignRequest("GET", params(), "secret1"));
        assertTrue(SignatureHelper.verifySimpleSignRequest("GET", params(), "secret1", signature));
        assertFalse(SignatureHelper.verifySimpleSignRequest("GET", params(), "secret2", signature));
        assertNull(SignatureHelper.simpleSignRequest("GET", params(), null));
    }

    @Test
    void failedVerificationLogsNoValidSignature() {
        Map<String, String> signed = SignatureHelper.signRequest("GET", params(), "id1", "secret1");
        // put returns the replaced value, which is the valid signature; the log must not contain
        // it.
        String valid = signed.put("Signature", "wrong");
        String simple = SignatureHelper.simpleSignRequest("GET", params(), "secret1");
        StringWriter log = new StringWriter();
        // The appender collects everything this logger writes into the StringWriter.
        Logger.getLogger(SignatureHelper.class).addAppender(new WriterAppender(new SimpleLayout(), log));

        assertFalse(SignatureHelper.verifyRequest("GET", signed, "secret1"));
        assertFalse(SignatureHelper.verifySimpleSignRequest("GET", params(), "secret1", "wrong"));
        assertTrue(log.toString().contains("Failed to verify request"));
        assertFalse(log.toString().contains(valid));
        assertFalse(log.toString().contains(simple));
    }

    @Test
    void composesSortedEncodedStringAndSignsWithHmacSha256() throws Exception {
        // Keys sort note before user, and "a b*~" encodes to a%20b%2A~. The joined string is then
        // encoded again, so '%' becomes %25, '=' becomes %3D and '&' becomes %26, while "/"
        // becomes %2F.
        assertEquals("GET&%2F&note%3Da%2520b%252A~%26user%3Dalice",
                SignatureHelper.getComposer().composeStringToSign("GET", null, null, params(), null, null));
        // RFC 4231, test case 2
        assertEquals("W9zBRr9gdU5qBCQmCJV1x1oAPwidJzmDnexYuWTsOEM=",
                new ShaHmac256().signString("what do ya want for nothing?", "Jefe"));
    }
}
