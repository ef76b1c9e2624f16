// Stand-in for the embedded browser library (older API): keeps the certificate verifier (no connection is made here).
package com.teamdev.jxbrowser.chromium;

public final class NetworkService {

    private final String browser;
    private volatile CertificateVerifier verifier;

    NetworkService(String browser) {
        this.browser = browser;
    }

    public void setCertificateVerifier(CertificateVerifier verifier) {
        this.verifier = verifier;
        Browser.LOG.info("{}: certificate verifier set", browser);
    }
}
