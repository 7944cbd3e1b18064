/*
 * Checks that secret values in query strings and JSON text become six asterisks while everything
 * else stays unchanged.
 */
package com.midanor.uim.utils;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class SecretInfoFilterTest {

    @Test
    void filterUriParamsMasksSecretValues() {
        assertEquals("a=1&password=******&b=2", SecretInfoFilter.filterUriParams("a=1&password=abc&b=2"));
        // A secret inside a percent-encoded value is found too, and it is masked up to the encoded
        // '&' (%26).
        assertEquals("cb=x%3Fsecret%3D******%26b%3D2", SecretInfoFilter.filterUriParams("cb=x%3Fsecret%3Dabc%26b%3D2"));
        // Key matching ignores case.
        assertEquals("Password=******&a=1", SecretInfoFilter.filterUriParams("Password=X&a=1"));
        assertEquals("a=1&b=2", SecretInfoFilter.filterUriParams("a=1&b=2"));
    }

    @Test
    void filterJsonPropsMasksScalarValues() {
        // Only scalar values are masked, and their quotes go with them; object and array values
        // stay as they are.
        assertEquals("{\"name\":\"n\",\"password\":******,\"secretObj\":{\"a\":1},\"secrets\":[1]}",
                SecretInfoFilter.filterJsonProps("{\"name\":\"n\",\"password\":\"p\",\"secretObj\":{\"a\":1},\"secrets\":[1]}"));
        assertEquals("{\n\"name\":\"n\",\n\"password\":******\n}",
                SecretInfoFilter.filterJsonProps("{\n\"name\":\"n\",\n\"password\":\"p\"\n}"));
    }
}
