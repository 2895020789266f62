package SelmeZo;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

/**
 * Creates SecureRandom generators.
 */
public class SecureRandomFactory {
  /**
   * The named algorithm, or the platform default generator when algorithm is null.
   */
  public static SecureRandom create(String algorithm) throws NoSuchAlgorithmException {
    return algorithm == null ? new SecureRandom() : SecureRandom.getInstance(algorithm);
  }
}
