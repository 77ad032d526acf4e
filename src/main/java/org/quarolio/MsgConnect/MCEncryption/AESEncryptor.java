package org.quarolio.MsgConnect.MCEncryption;

import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES on one 16-byte block, with keys of 16, 24 or 32 bytes. The expanded key is the JDK's key
 * object; each call takes a cipher of its own, so keys may be shared between threads.
 */
public class AESEncryptor {

  public static Object expandKeyForEncryption(byte[] key) throws InvalidKeyException {
    return expandKey(key);
  }

  public static Object expandKeyForDecryption(byte[] key) throws InvalidKeyException {
    return expandKey(key);
  }

  private static Object expandKey(byte[] key) throws InvalidKeyException {
    if (key == null || (key.length != 16 && key.length != 24 && key.length != 32))
      throw new InvalidKeyException();
    return new SecretKeySpec(key, "AES");
  }

  public static void Encrypt(byte[] in, Object key, byte[] out) {
    cipher(Cipher.ENCRYPT_MODE, in, key, out);
  }

  public static void Decrypt(byte[] in, Object key, byte[] out) {
    cipher(Cipher.DECRYPT_MODE, in, key, out);
  }

  private static void cipher(int mode, byte[] in, Object key, byte[] out) {
    try {
      Cipher c = Cipher.getInstance("AES/ECB/NoPadding");
      c.init(mode, (SecretKeySpec) key);
      c.doFinal(in, 0, 16, out, 0);
    }
    catch (GeneralSecurityException e) {
      throw new IllegalStateException(e);
    }
  }
}
