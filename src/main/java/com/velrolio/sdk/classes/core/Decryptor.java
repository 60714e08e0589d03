/*
 * Static decrypt entry point that, as written, returns a zero-length byte array.
 */
package com.velrolio.sdk.classes.core;

import java.security.InvalidKeyException;

public class Decryptor {
    public static byte[] decrypt(byte[] source, int key) throws InvalidKeyException {
        return new byte[0];
    }
}
