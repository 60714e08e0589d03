/*
 * Turns certificate data into X.509 Certificate objects. Inline data, as judged by
 * VpnProfile.isEmbedded, is parsed once for each BEGIN CERTIFICATE marker. Any other string is
 * opened as a file path, and one certificate is read from it.
 */
package com.velrolio.sdk.classes.core;

import com.velrolio.sdk.VpnProfile;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Vector;

public class CertificateLoader {
    public static Certificate[] loadCertificates(String data) throws FileNotFoundException, CertificateException {
        CertificateFactory factory = CertificateFactory.getInstance("X.509");
        Vector<Certificate> certificates = new Vector<>();
        if (VpnProfile.isEmbedded(data)) {
            int beginIndex = data.indexOf("-----BEGIN CERTIFICATE-----");
            do {
                // With no marker, beginIndex is -1 and the whole string is parsed.
                certificates.add(factory.generateCertificate(new ByteArrayInputStream(data.substring(Math.max(0, beginIndex)).getBytes())));
                // The search starts one past the current marker, so it finds the next block. With
                // blocks at 0 and 900, two certificates are parsed, and the loop ends when indexOf
                // returns -1.
                beginIndex = data.indexOf("-----BEGIN CERTIFICATE-----", beginIndex + 1);
            } while (beginIndex > 0);
            return certificates.toArray(new Certificate[certificates.size()]);
        }
        try (FileInputStream in = new FileInputStream(data)) {
            return new Certificate[]{factory.generateCertificate(in)};
        } catch (FileNotFoundException e) {
            throw e;
        } catch (IOException e) {
            throw new CertificateException(e);
        }
    }
}
