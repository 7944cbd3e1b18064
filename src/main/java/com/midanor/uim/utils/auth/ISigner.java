/*
 * Signing algorithm contract; SignatureHelper passes the composed string and the secret with "&"
 * appended.
 */
package com.midanor.uim.utils.auth;

import java.security.InvalidKeyException;

public interface ISigner {
    String getSignerName();

    String getSignerVersion();

    String signString(String stringToSign, String accessKeySecret) throws InvalidKeyException,  IllegalStateException;
}
