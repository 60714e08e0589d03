// Stand-in for strongSwan Android's LocalCertificateKeyStoreProvider
// (org.strongswan.android.security): a java.security.Provider with a fixed name, so repeated
// Security.addProvider calls add it once. It offers no services; nothing in the app asks for one.
package org.strongswan.android.security;

import java.security.Provider;

public class LocalCertificateKeyStoreProvider extends Provider {

    public LocalCertificateKeyStoreProvider() {
        super("LocalCertificateKeyStoreProvider", 1.0, "Local certificate key store (stand-in, no services)");
    }
}
