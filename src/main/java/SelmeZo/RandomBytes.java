package SelmeZo;

import java.security.SecureRandom;

/**
 * 
 * The RandomBytes class use the java.security.SecureRandom class which produces a cryptographically strong random number generator
 */
public class RandomBytes {
  /**
   * Random number generator
   */
  SecureRandom r;

  /**
   * Create a new RandomBytes instance
   */
  public RandomBytes() {
    // Any creation failure becomes an unchecked exception, so an instance always has a generator.
    try {
      r = SecureRandomFactory.create(null);
    } catch (Exception e) {
      throw new RuntimeException("Failed to initialize random number generator.");
    }
  }

  /**
   * Get random bytes
   * 
   * @param b : Generated random number will store in b
   */
  public void fill(byte[] b) {
    // Overwrites every element of b.
    r.nextBytes(b);
  }
}
