// Stand-in for the embedded browser library (older API): the certificate to verify.
package com.teamdev.jxbrowser.chromium;

public interface CertificateVerifyParams {

    Certificate getCertificate();
}
