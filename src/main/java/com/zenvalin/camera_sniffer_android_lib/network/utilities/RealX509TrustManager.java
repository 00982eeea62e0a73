package com.zenvalin.camera_sniffer_android_lib.network.utilities;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashSet;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Combines the platform's default trust managers. With strict false, which is the only value set
 * here, a chain is accepted as soon as one manager accepts it. Otherwise the last rejection is
 * rethrown.
 */
public class RealX509TrustManager implements X509TrustManager {

    private ArrayList<X509TrustManager> trustManagers = new ArrayList<X509TrustManager>();
    private boolean strict = false;

    public RealX509TrustManager() throws KeyStoreException, NoSuchAlgorithmException {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null KeyStore makes the factory use the system's default trusted certificates.
        tmf.init((KeyStore) null);
        addTrustManagers(tmf.getTrustManagers());
    }

    /**
     * Managers that are not X509TrustManager are skipped. The order in which managers are added is
     * the order in which they are tried.
     */
    public void addTrustManagers(TrustManager[] tms) {
        for (TrustManager tm : tms) {
            if (tm instanceof X509TrustManager) {
                trustManagers.add((X509TrustManager) tm);
            }
        }
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        CertificateException exception = null;
        for (X509TrustManager tm : trustManagers) {
            try {
                tm.checkClientTrusted(chain, authType);
                // Unless strict, one accepting manager is enough
                if(!strict)
                    return;
            } catch (CertificateException e) {
                exception = e;

                if(strict)
                    throw e;
            }
        }
        if (exception != null) {
            throw exception;
        }
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        CertificateException exception = null;
        for (X509TrustManager tm : trustManagers) {
            try {
                tm.checkServerTrusted(chain, authType);
                // Unless strict, one accepting manager is enough
                if(!strict)
                    return;
            } catch (CertificateException e) {
                if(strict)
                    throw e;

                exception = e;
            }
        }
        if (exception != null) {
            throw exception;
        }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        // The set merges issuers repeated across managers, and the resulting array order is
        // unspecified.
        HashSet<X509Certificate> set = new HashSet<>();
        for (X509TrustManager tm : trustManagers) {
            for (X509Certificate cert : tm.getAcceptedIssuers()) {
                set.add(cert);
            }
        }
        return set.toArray(new X509Certificate[set.size()]);
    }

}
