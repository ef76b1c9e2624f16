// Stand-in for the embedded browser library: a server certificate.
package com.teamdev.jxbrowser.net.tls;

import java.security.cert.X509Certificate;
import java.util.Optional;

public interface Certificate {

    Optional<X509Certificate> toX509Certificate();
}
