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
    public static Certificate[] loadCertificates(String str) throws FileNotFoundException, CertificateException {
        CertificateFactory instance = CertificateFactory.getInstance("X.509");
        Vector vector = new Vector();
        // Embedded text may hold several PEM blocks. Each block is parsed from its BEGIN marker to
        // the end of the string, and the factory takes only the first certificate it meets.
        if (VpnProfile.isEmbedded(str)) {
            int indexOf = str.indexOf("-----BEGIN CERTIFICATE-----");
            do {
                // With no marker, indexOf is -1 and the whole string is parsed.
                vector.add(instance.generateCertificate(new ByteArrayInputStream(str.substring(Math.max(0, indexOf)).getBytes())));
                indexOf = str.indexOf("-----BEGIN CERTIFICATE-----", indexOf + 1);
            } while (indexOf > 0);
            return (Certificate[]) vector.toArray(new Certificate[vector.size()]);
        }
        // Otherwise the string is a file path, and only the first certificate in the file is
        // returned.
        try (FileInputStream in = new FileInputStream(str)) {
            return new Certificate[]{instance.generateCertificate(in)};
        } catch (FileNotFoundException e) {
            throw e;
        } catch (IOException e) {
            throw new CertificateException(e);
        }
    }
}
