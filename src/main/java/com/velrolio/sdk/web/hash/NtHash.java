/*
 * Derives the password hash used in link tokens. The password's UTF-16LE bytes are MD4-hashed into
 * uppercase hex, and that hex string is SHA-1-hashed into lowercase hex.
 */
package com.velrolio.sdk.web.hash;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class NtHash {
	/**
	 * Used only as a template: ntHash clones it on each call, so calls share no digest state.
	 */
	private static final MessageDigest md4Digest = new Md4Digest();
	
	public static String hashPassword(String password) {
	  try {
		return sha1Hex(ntHash(password));
	  } catch (UnsupportedEncodingException e) {
		Log.e("NTHASH", "Unable to get little endian");
	  } catch (NoSuchAlgorithmException e) {
		Log.e("SHA1","Unable to get SHA1 Function");
	  }
	  // Reached when sha1Hex lacks its encoding or SHA-1; ntHash handles its own failures by
	  // returning "", which is then hashed like any other string.
	  return "";
	}
	
	public static String ntHash(String password) {
		try {
			byte[] bpass = password.getBytes("UTF-16LE");
			return toHex(((MessageDigest)md4Digest.clone()).digest(bpass)).toUpperCase();
		} catch (CloneNotSupportedException e) {
			Log.e("MD4","Unable to compute MD4 hash");
		} catch (UnsupportedEncodingException e) {
			Log.e("NTHASH", "Unable to get little endian");
		}
		return "";
	}
	
	public static String sha1Hex(String text) throws NoSuchAlgorithmException, UnsupportedEncodingException {
	    MessageDigest md = MessageDigest.getInstance("SHA-1");
	    // Hex digits are single-byte in iso-8859-1, so text.length() equals the byte count.
	    md.update(text.getBytes("iso-8859-1"), 0, text.length());
	    byte[] sha1hash = md.digest();
	    return toHex(sha1hash);
	}
	
	private static String toHex(byte[] bytes) {
	    StringBuilder buf = new StringBuilder();
	    for (byte b: bytes) {
    		// The high nibble comes first, then the low one; adding 48 maps 0-9 to '0'-'9', and
    		// adding 87 maps 10-15 to 'a'-'f'.
    		for (int i=0, nibble=(b >>> 4) & 0xf; i<2; i++, nibble = b & 0xf){
		        if (nibble >= 0 && nibble <= 9){
		        	nibble += 48;
		        }else{
		        	nibble += 87;
		        }
    		    buf.append((char)nibble);
	    	}
	    }
	    return buf.toString();
	}
}
