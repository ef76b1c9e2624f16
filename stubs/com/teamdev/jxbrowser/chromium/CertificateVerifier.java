// Stand-in for the embedded browser library (older API): decides on a server certificate.
package com.teamdev.jxbrowser.chromium;

public interface CertificateVerifier {

    CertificateVerifyResult verify(CertificateVerifyParams params);
}
