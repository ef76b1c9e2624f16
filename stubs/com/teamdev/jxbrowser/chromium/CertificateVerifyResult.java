// Stand-in for the embedded browser library (older API): the results of a certificate check.
package com.teamdev.jxbrowser.chromium;

public enum CertificateVerifyResult {
    OK,
    DEFAULT
}
