/*
 * Contract for refreshing sign parameters and composing the canonical string to sign.
 * SignatureHelper calls refreshSignParameters only from signRequest.
 */
package com.midanor.uim.utils.auth;

import com.midanor.uim.utils.http.FormatType;

import java.util.Map;

public interface ISignatureComposer {
    Map<String, String> refreshSignParameters(Map<String, String> parameters, ISigner signer, String accessKeyId, FormatType format);

    String composeStringToSign(String method, String uriPattern, ISigner signer, Map<String, String> queryParameters,
                               Map<String, String> bodyParameters, Map<String, String> headers);
}
