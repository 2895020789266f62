package SelmeZo;

/**
 * Cryptographic algorithms
 */
public class SshAlgorithms {
  /**
   * Get the block size for the cipher.
   * 
   * @param Cipher The cipher.
   * @return The block size.
   * @throws SdkException
   */
  public static int cipherBlockSize(String Cipher) throws SdkException {
    // Names must match exactly, case included. An unknown name throws SdkException 1005.
    int BlockSize;

    if (Cipher.equals("aes256-cbc") || Cipher.equals("aes256-ctr") || Cipher.equals("aes192-cbc") || Cipher.equals("aes192-ctr") || Cipher.equals("aes128-cbc") || Cipher.equals("aes128-ctr")) {
      BlockSize = 16;
    } else if (Cipher.equals("3des-cbc") || Cipher.equals("3des-ctr")) {
      BlockSize = 8;
    } else if (Cipher.equals("cast128-cbc")) {
      BlockSize = 8;
    } else if (Cipher.equals("blowfish-cbc")) {
      BlockSize = 8;
    } else if (Cipher.equals("arcfour") || Cipher.equals("arcfour128") || Cipher.equals("arcfour256")) {
      // The arcfour stream ciphers have no block size, so 0 is returned.
      BlockSize = 0;
    } else if (Cipher.equals("aes128-gcm@openssh.com") || Cipher.equals("aes256-gcm@openssh.com")) {
      BlockSize = 16;
    } else if (Cipher.equals("chacha20-poly1305@openssh.com")) {
      BlockSize = 8;
    } else {
      throw new SdkException(1005, "Cipher algorithm \"" + Cipher + "\" not supported.");
    }
    return BlockSize;
  }

  /**
   * Get the key size for the cipher.
   * 
   * @param Cipher The cipher.
   * @return The key size.
   * @throws SdkException
   */
  public static int cipherKeySize(String Cipher) throws SdkException {
    // Sizes are in bytes, e.g. aes256 gives 32 bytes (256 bits). chacha20-poly1305 takes 64.
    int KeySize;

    if (Cipher.equals("aes256-cbc") || Cipher.equals("aes256-ctr") || Cipher.equals("aes256-gcm@openssh.com")) {
      KeySize = 32;
    } else if (Cipher.equals("aes192-cbc") || Cipher.equals("aes192-ctr")) {
      KeySize = 24;
    } else if (Cipher.equals("aes128-cbc") || Cipher.equals("aes128-ctr") || Cipher.equals("aes128-gcm@openssh.com")) {
      KeySize = 16;
    } else if (Cipher.equals("3des-cbc") || Cipher.equals("3des-ctr")) {
      KeySize = 24;
    } else if (Cipher.equals("cast128-cbc")) {
      KeySize = 16;
    } else if (Cipher.equals("blowfish-cbc")) {
      KeySize = 16;
    } else if (Cipher.equals("arcfour") || Cipher.equals("arcfour128")) {
      KeySize = 16;
    } else if (Cipher.equals("arcfour256")) {
      KeySize = 32;
    } else if (Cipher.equals("chacha20-poly1305@openssh.com")) {
      KeySize = 64;
    } else {
      throw new SdkException(1005, "Cipher algorithm \"" + Cipher + "\" not supported.");
    }
    return KeySize;
  }

  /**
   * Get length of MAC for the algorithm.
   * 
   * @param algo The MAC algorithm.
   * @return The length of MAC.
   * @throws SdkException
   */
  public static int macLength(String algo, boolean etm) throws SdkException {
    int MacLength;

    if (algo.startsWith("hmac-sha1")) {
      // ETM mode sends the full 20-byte SHA1 tag as well.
      MacLength = 20;
    } else if (algo.startsWith("hmac-md5")) {
      MacLength = 16;
    } else if (algo.startsWith("hmac-sha2-256")) {
      MacLength = 32;
    } else if (algo.startsWith("hmac-sha2-512")) {
      MacLength = 64;
    } else if (algo.startsWith("hmac-ripemd160")) {
      MacLength = 20;
    } else if (algo.startsWith("umac-")) {
      MacLength = 16;
    } else {
      throw new SdkException(1005, "HMAC algorithm \"" + algo + "\" not supported.");
    }
    return MacLength;
  }
}
