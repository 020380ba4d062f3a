/*
 * Fetches a key string and decrypts DES data with it. getKey downloads a Base64 body and decodes
 * it to text, returning the sentinel ERROR! if the URL cannot be read. DecodeDES turns a key
 * string into a DES key and decrypts a byte array with it.
 */
package com.DorriRio.modmanger;

import android.util.Base64;
import android.util.Base64InputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class Decode {
	private static final String ALGORITHM_DES = "DES/CBC/PKCS5Padding";
	static String CIPHER = "DES";

	public static String getKey() {
		String tkey = "ERROR!";
		try {
			URL url = new URL("http://www.modserver.example:8080/jianr/privatekey.rc4");
			InputStream in = url.openStream();
			if (in != null) {
				Base64InputStream base64in = new Base64InputStream(in, Base64.DEFAULT);
				byte[] tmp = new Decode().readAllData(base64in);
				tkey = new String(tmp);
				base64in.close();
			} else {
				tkey = "ERROR!";
			}
			in.close();
		} catch (MalformedURLException e) {

		} catch (IOException e) {

		}
		return tkey;
	}

	/**
	 * DESKeySpec uses the first 8 bytes of the key's default-charset encoding and rejects shorter
	 * keys. The cipher is obtained by the name in CIPHER, and any of the listed crypto failures
	 * returns an empty array rather than throwing.
	 */
	protected static byte[] DecodeDES(byte[] data, String pKey) {
		byte[] rawkey = new byte[0];
		try {

			SecureRandom random = new SecureRandom();
			DESKeySpec dks = new DESKeySpec(pKey.getBytes());
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
			SecretKey key = keyFactory.generateSecret(dks);
			Cipher cipher = Cipher.getInstance(CIPHER);
			cipher.init(Cipher.DECRYPT_MODE, key, random);
			rawkey= cipher.doFinal(data);
		}
		catch (BadPaddingException | IllegalBlockSizeException | InvalidKeyException | NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeySpecException e){

		}
		return rawkey;
	}
	/**
	 * Reads the stream to its end in 1 KB chunks and closes it before returning all bytes.
	 */
	byte[] readAllData(InputStream in) throws IOException {
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		int len = -1;
		byte[] tmp = new byte[1024];
		while ((len = in.read(tmp)) != -1) {
			bo.write(tmp, 0, len);
		}
		tmp = bo.toByteArray();
		in.close();
		bo.close();
		return tmp;
	}
}
