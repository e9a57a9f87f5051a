/*
 * Scrambles bytes by adding a repeating key byte to each data byte, and restores them by
 * subtracting the same key bytes. Also holds helpers that turn bytes into lowercase two-digit hex
 * and back. Instances keep one key for their methods, while the static methods take the key on
 * each call. Output of myEncrypt is made into text with toHex and read back with hex2Byte before
 * myDecrypt.
 */
package com.lormerio.android.shared;

import java.io.ByteArrayOutputStream;

/** Klasse til kryptering og dekryptering. */
public class Crypto {

	private static boolean doTrace = false;
	
	private byte[] privateKey = "unknown".getBytes();
	
	/**
	 * A null key keeps the built-in default key.
	 */
	public Crypto(byte[] privateKey) {
		if(privateKey!=null) {
			this.privateKey = privateKey;
		}
	}
	
	/** Kryptering. Hver byte l\u00e6gges sammen med n\u00f8glens tilsvarende byte. */
	public static byte[] myEncrypt(byte[] data, byte[] key) throws Exception {
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		
		int ll = data.length;
		int kll = key.length;
		// The key repeats, so with a 3-byte key the data byte at index 4 uses key[1]. write keeps
		// only the low 8 bits, so 100 + 50 = 150 is stored as -106.
		for(int i = 0; i < ll; i++) {
			if(doTrace) {
				System.out.println("encoding byte " + i + " >" + data[i] + "< key>" + key[i%kll] + "< res>" + (byte)(data[i]+key[i%kll]) + "<");
			}
			baos.write(data[i] + key[i%kll]);
		}
	
		baos.close();
		
		return baos.toByteArray();
	}
	
	/** Kryptering med egen n\u00f8gle. */
	public byte[] myEncrypt(byte[] data) throws Exception {
		return myEncrypt(data, privateKey);
	}
	
	/** Kryptering af utf-8 streng med egen n\u00f8gle. */
	public byte[] myEncrypt(String data) throws Exception {
		return myEncrypt(data.getBytes("utf-8"), privateKey);
	}

	/** Dekryptering. N\u00f8glens tilsvarende byte tr\u00e6kkes fra hver byte. */
	public static byte[] myDecrypt(byte[] data, byte[] key) throws Exception {
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		
		int ll = data.length;
		int kll = key.length;
		// Subtraction wraps the same way: -106 - 50 = -156 keeps the low bits 100, so the original
		// byte comes back when the same key is used.
		for(int i = 0; i < ll; i++) {
			if(doTrace) {
				System.out.println("decoding byte " + i + " >" + data[i] + "< key>" + key[i%kll] + "< res>" + (data[i]-key[i%kll]) + "<");
			}
			baos.write(data[i] - key[i%kll]);
		}
	
		baos.close();
		
		return baos.toByteArray();
	}
	
	/** Dekryptering med egen n\u00f8gle. */
	public byte[] myDecrypt(byte[] data) throws Exception {
		return myDecrypt(data, privateKey);
	}
	
	/** Dekryptering af utf-8 streng med egen n\u00f8gle. */
	public byte[] myDecrypt(String data) throws Exception {
		return myDecrypt(data.getBytes("utf-8"), privateKey);
	}
	
	/** Omregn byte array til hex-string. */
	public static String toHex(byte[] b) {
		return toHex(b,0,b.length);
	}

	/** Omregn byte til hex-string. */
	public static String toHex(byte b) {
		StringBuilder sb;
		sb = new StringBuilder();
		// Bytes are signed, so negative values are lifted into 0..255 first, and -1 becomes 255,
		// written "ff". Values below 16 get a leading zero, so 10 becomes "0a".
		int h = b;
		if(h < 0) {
			h += 256;
		}
		if(h >= 16) {
			sb.append(Integer.toHexString(h).toLowerCase());
		} else {
			sb.append("0").append(Integer.toHexString(h).toLowerCase());
		}
		return sb.toString();
	}

	/** Omregn byte array til hex-string. */
	public static String toHex(byte[] b, int offset, int len) {
		StringBuilder sb;
		sb = new StringBuilder();
		for(int i=offset;i<(offset+len);i++) {
			int h = b[i];
			if(h < 0) {
				h += 256;
			}
			if(h >= 16) {
				sb.append(Integer.toHexString(h).toLowerCase());
			} else {
				sb.append("0").append(Integer.toHexString(h).toLowerCase());
			}
		}
		return sb.toString();
	}
	
    /** Omregn streng til hex-string. */
    public static String toHex(String str) {
    	// Uses the platform default charset, unlike myEncrypt(String), which uses UTF-8.
    	return toHex(str.getBytes());
    }

    /** Convert hex string to byte[]. */
    public static byte[] hex2Byte(String hex) throws Exception {

		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		int ll = hex.length();
		
		// Two hex digits make one byte, so odd lengths are refused, and a non-hex pair makes
		// parseInt throw. For example, "0aff" yields the bytes 10 and -1.
		if(ll%2!=0) {
			throw new Exception("Ugyldigt hex input.");
		}
		
		int i=0;
		int j=2;
		while(i < ll) {
		    int pp = Integer.parseInt(hex.substring(i, j),16);
		    bos.write(pp);
			i+=2;
			j+=2;
		}
		
		return bos.toByteArray();
    }

    /** Convert hex to string. */
    public static String hex2String(String hex) throws Exception {

		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		int ll = hex.length();
		
		if(ll%2!=0) {
			throw new Exception("Invalid hex input.");
		}
		
		int i=0;
		int j=2;
		while(i < ll) {
		    int pp = Integer.parseInt(hex.substring(i, j),16);
		    bos.write(pp);
			i+=2;
			j+=2;
		}
		
		// The decoded bytes become text in the platform default charset; the overload below takes
		// the charset by name.
		return bos.toString();
    }

    /** Convert hex to string using a specific charset. */
    public static String hex2String(String hex, String charsetName) throws Exception {

		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		int ll = hex.length();
		
		if(ll%2!=0) {
			throw new Exception("Invalid hex input.");
		}
		
		int i=0;
		int j=2;
		while(i < ll) {
		    int pp = Integer.parseInt(hex.substring(i, j),16);
		    bos.write(pp);
			i+=2;
			j+=2;
		}
		
		return bos.toString(charsetName);
    }
}
