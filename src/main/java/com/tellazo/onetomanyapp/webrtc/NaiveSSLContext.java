/*
 * Builds an SSLContext for the named protocol. It is initialised with null key managers and a null
 * random source, so the provider defaults apply, and with a single X509TrustManager whose check
 * methods return without throwing and which lists no accepted issuers.
 */
package com.tellazo.onetomanyapp.webrtc;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * An SSLContext that trusts every server certificate (WebRtcClient.getFactory(true)).
 */
public class NaiveSSLContext {
    public static SSLContext getInstance(String protocol) throws NoSuchAlgorithmException {
        SSLContext context = SSLContext.getInstance(protocol);
        try {
            context.init(null, new TrustManager[]{new X509TrustManager() {
                public void checkClientTrusted(X509Certificate[] chain, String authType) {
                }

                public void checkServerTrusted(X509Certificate[] chain, String authType) {
                }

                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }
            }}, null);
        } catch (KeyManagementException e) {
            // A failed init is rethrown unchecked, so callers only have to handle
            // NoSuchAlgorithmException, which is thrown for an unknown protocol name.
            throw new IllegalStateException(e);
        }
        return context;
    }
}
