// Stand-in for the embedded browser library (older API): a server certificate.
package com.teamdev.jxbrowser.chromium;

import java.security.cert.X509Certificate;

public interface Certificate {

    X509Certificate getX509Certificate();
}
