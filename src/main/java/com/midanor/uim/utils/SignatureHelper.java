/*
 * Signs and verifies request parameter maps using a composer and a signer held in static fields.
 * These default to RpcSignatureComposer and ShaHmac256, and the setters replace them for every
 * later call. Each path builds the string to sign from the upper-cased method and the parameters,
 * passing null for the URI pattern, body and headers, then signs it with the secret followed by
 * "&". signRequest lets the composer refresh the parameters and appends a "Signature" entry, which
 * verifyRequest removes from a copy before recomputing. All messages are logged after
 * filterUriParams masks secret values.
 */
package com.midanor.uim.utils;

import com.midanor.uim.utils.auth.ISignatureComposer;
import com.midanor.uim.utils.auth.ISigner;
import com.midanor.uim.utils.auth.RpcSignatureComposer;
import com.midanor.uim.utils.auth.ShaHmac256;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Level;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 处理http请求计算签名的方法封装
 */
public class SignatureHelper {
    private final static Logger logger = LoggerFactory.getLogger(SignatureHelper.class);
    private static ISignatureComposer composer = RpcSignatureComposer.getComposer();
    private static ISigner signer = new ShaHmac256();

    public static ISignatureComposer getComposer() {
        return composer;
    }

    public static void setComposer(ISignatureComposer composer) {
        SignatureHelper.composer = composer;
    }

    public static ISigner getSigner() {
        return signer;
    }

    public static void setSigner(ISigner signer) {
        SignatureHelper.signer = signer;
    }

    /**
     * Signs the parameters exactly as given, with no refreshed sign parameters. Returns null when
     * the secret is null, or when any step throws, including a null method.
     */
    public static String simpleSignRequest(String method, Map<String, String> parameters, String accessKeySecret) {
        if (null == accessKeySecret) {
            outputLog(Level.INFO, "Filed to sign request because accessKeyId or accessKeySecret is null");
            return null;
        }

        String signature = null;
        try {
            String strToSign = composer.composeStringToSign(method.toUpperCase(), null, signer, parameters, null, null);
            // The signing key is always the secret with "&" appended, and every verify method must
            // use the same suffix for signatures to match.
            signature = signer.signString(strToSign, accessKeySecret + "&");
            outputLog(Level.DEBUG, String.format("Sign request successfully, strToSign = %s, signature = %s", strToSign, signature));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return signature;
    }

    /**
     * Recomputes the signature the same way as simpleSignRequest and compares it with the given
     * one. Returns false on a mismatch, on a null signature or when any step throws.
     */
    public static boolean verifySimpleSignRequest(String method, Map<String, String> parameters, String accessKeySecret, String signature) {
        boolean isSuccess = false;
        try {
            String strToSign = composer.composeStringToSign(method.toUpperCase(), null, signer, parameters, null, null);
            String calcSignature = signer.signString(strToSign, accessKeySecret + "&");
            isSuccess = calcSignature.equals(signature);
            if (!isSuccess) {
                outputLog(Level.INFO, String.format("Failed to verify request, strToSign = %s, originalSignature = %s", strToSign, signature));
            } else {
                outputLog(Level.DEBUG, String.format("Verify request successfully, strToSign = %s, signature = %s", strToSign, signature));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isSuccess;
    }

    /**
     * Returns null if either credential is null. If refreshSignParameters throws, the result is
     * null. If a later step throws, the refreshed map is returned without a Signature entry.
     */
    public static Map<String, String> signRequest(String method, Map<String, String> parameters, String accessKeyId, String accessKeySecret) {
        if (null == accessKeyId || null == accessKeySecret) {
            outputLog(Level.INFO, "Filed to sign request because accessKeyId or accessKeySecret is null");
            return null;
        }
        Map<String, String> signParameters = null;
        try {
            signParameters = composer.refreshSignParameters(parameters, signer, accessKeyId, null);
            String strToSign = composer.composeStringToSign(method.toUpperCase(), null, signer, signParameters, null, null);
            String signature = signer.signString(strToSign, accessKeySecret + "&");
            // Signature is added only after signing, so it never becomes part of its own string to
            // sign.
            signParameters.put("Signature", signature);
            outputLog(Level.DEBUG, String.format("Sign request successfully, strToSign = %s, signature = %s", strToSign, signature));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return signParameters;
    }

    public static boolean verifyRequest(String method, Map<String, String> parameters, String accessKeySecret) {
        // Copying keeps the caller's map intact while Signature is removed, which reproduces the
        // map that signRequest signed. A null map throws here, before the try block.
        Map<String, String> parameterMap = new HashMap<>(parameters);
        String originalSignature = parameterMap.remove("Signature");
        if (originalSignature == null) {
            outputLog(Level.INFO, "Filed to verify request because Signature is null");
            return false;
        }
        boolean isSuccess = false;
        try {
            String strToSign = composer.composeStringToSign(method.toUpperCase(), null, signer, parameterMap, null, null);
            String signature = signer.signString(strToSign, accessKeySecret + "&");
            isSuccess = signature.equals(originalSignature);
            if (!isSuccess) {
                outputLog(Level.INFO, String.format("Failed to verify request, strToSign = %s, originalSignature = %s", strToSign, originalSignature));
            } else {
                outputLog(Level.DEBUG, String.format("Verify request successfully, strToSign = %s, signature = %s", strToSign, signature));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isSuccess;
    }

    /**
     * The log4j Level only selects which slf4j method to call. Levels other than DEBUG, INFO, WARN
     * and ERROR are silently dropped, as are levels not enabled on the logger.
     */
    private static void outputLog(Level level, String message) {
        if (level.equals(Level.DEBUG) && logger.isDebugEnabled()) {
            logger.debug(SecretInfoFilter.filterUriParams(message));
        } else if (level.equals(Level.INFO) && logger.isInfoEnabled()) {
            logger.info(SecretInfoFilter.filterUriParams(message));
        } else if (level.equals(Level.WARN) && logger.isWarnEnabled()) {
            logger.warn(SecretInfoFilter.filterUriParams(message));
        } else if (level.equals(Level.ERROR) && logger.isErrorEnabled()) {
            logger.error(SecretInfoFilter.filterUriParams(message));
        }
    }
}
