/*
 * Static helpers for AES encryption and decryption, in CBC mode when an IV is given and otherwise
 * ECB, and for HMAC-SHA1 digests returned as Base64 text. Invalid sizes and any provider or crypto
 * exception produce null instead of an exception.
 */
package com.dravira.common;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.kobjects.base64.Base64;

public final class CryptoUtils
	{
		private CryptoUtils() {}
		
		/**
		 *  Encrypt the given data with AES, in CBC mode when an IV is given, otherwise in ECB mode.
		 *  @param keygen AES key of 16, 24 or 32 bytes.
		 */
		public static byte[] aesEncrypt(byte[] data, byte[] keygen, byte[]iv)
			{
				// Keys must be 16, 24 or 32 bytes and the IV exactly 16, the AES block size;
				// otherwise null is returned before any cipher is created.
				if (keygen == null || (keygen.length != 16 && keygen.length != 24 && keygen.length != 32)) return null;
				if (iv != null && iv.length != 16) return null;
				
				try
					{
						String algorithm;
						Cipher cipher;
						
						if (iv != null)
							{
								algorithm = "AES/CBC/PKCS7Padding";
								// The key bytes are used as given, and the spec's algorithm is the
								// full transformation string.
								SecretKeySpec secretKeySpec = new SecretKeySpec(keygen, algorithm);
								cipher = Cipher.getInstance(algorithm);
								cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, new IvParameterSpec(iv));
							}
						else
							{
								algorithm = "AES/ECB/PKCS7Padding";
								SecretKeySpec secretKeySpec = new SecretKeySpec(keygen, algorithm);
								cipher = Cipher.getInstance(algorithm);
								cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec);
							}
						// Padding rounds the output up to the next multiple of 16: 20 bytes of
						// data give 32, and 16 bytes also give 32 because a full padding block is
						// added.
						byte[] encrypted = cipher.doFinal(data);
						return encrypted;
					} catch (Exception e) {}
				return null;
			}
		
		public static byte[] aesDecrypt(byte[] encrypted, byte[] keygen, byte[] iv)
			{
				if (keygen == null || (keygen.length != 16 && keygen.length != 24 && keygen.length != 32)) return null;
				if (iv != null && iv.length != 16) return null;
				
				try
					{
						String algorithm;
						Cipher cipher;
						
						if (iv != null)
							{
								algorithm = "AES/CBC/PKCS7Padding";
								SecretKeySpec secretKeySpec = new SecretKeySpec(keygen, algorithm);
								cipher = Cipher.getInstance(algorithm);
								cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, new IvParameterSpec(iv));
							}
						else
							{
								algorithm = "AES/ECB/PKCS7Padding";
								SecretKeySpec secretKeySpec = new SecretKeySpec(keygen, algorithm);
								cipher = Cipher.getInstance(algorithm);
								cipher.init(Cipher.DECRYPT_MODE, secretKeySpec);
							}
						// A wrong key, IV or corrupt input usually throws a padding error here,
						// which is caught and returned as null.
						byte[] decrypted = cipher.doFinal(encrypted);
						return decrypted;
					} catch (Exception e) {}
				return null;
			}
		
		static public final String hmacSha1Digest(String raw, String key)
			{
				// getBytes uses the platform default charset for both the text and the key.
				return hmacSha1Digest(raw.getBytes(), key.getBytes());
			}
		
		public static final String hmacSha1Digest(byte[] raw, byte[] key)
			{
				try
					{
						Mac mac = Mac.getInstance("HmacSHA1");
						mac.init(new SecretKeySpec(key, "HmacSHA1"));
						byte[] rawHmac = mac.doFinal(raw);
						// The 20-byte SHA-1 MAC encodes to 28 Base64 characters.
						return new String(Base64.encode(rawHmac));
					} catch (Exception e) {}
				return null;
			}
	}
