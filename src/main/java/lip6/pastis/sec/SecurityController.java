/*
 * Holds one node's keys. A fresh 256-bit EC key pair is made at construction. Inode ids hash its
 * public key with random salt, and SHA256withECDSA signatures are made with the private key and
 * checked against any given public key. Counters track signs and checks.
 */
package lip6.pastis.sec;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;

import lip6.pastis.block.BlockId;

/**
 * Holds the key pair of this node: gives new inodes their ids, signs the inodes it stores and
 * checks the signatures of those it reads.
 */
public class SecurityController {

  private static final String ALGORITHM = "SHA256withECDSA";

  private final KeyPair keys;
  private final SecureRandom random = new SecureRandom();
  private int signed;
  private int checked;

  public SecurityController () {
    try {
      KeyPairGenerator kpg = KeyPairGenerator.getInstance("EC");
      // Each instance gets a new key pair, so its signatures verify only against its own public
      // key.
      kpg.initialize(256, random);
      this.keys = kpg.generateKeyPair();
    } catch (GeneralSecurityException e) {
      throw new RuntimeException(e);
    }
  }

  public PublicKey getPublicKey () { return keys.getPublic(); }

  /** A new inode id: the hash of the public key and fresh random bytes */
  public BlockId newInodeId () {
    byte[] salt = new byte[20];
    random.nextBytes(salt);
    // Hashing in the public key ties each id to this node's key, and the 20 random bytes make a
    // repeated id practically impossible.
    return BlockId.hash(keys.getPublic().getEncoded(), salt);
  }

  /** Signs data with the private key */
  public byte[] sign (byte[] data) {
    try {
      // A new Signature object per call means calls share no signing state.
      Signature s = Signature.getInstance(ALGORITHM);
      s.initSign(keys.getPrivate(), random);
      s.update(data);
      signed++;
      return s.sign();
    } catch (GeneralSecurityException e) {
      throw new RuntimeException(e);
    }
  }

  /** Whether signature is the signature of data by the owner of key */
  public boolean check (byte[] data, byte[] signature, PublicKey key) {
    checked++;
    try {
      Signature s = Signature.getInstance(ALGORITHM);
      s.initVerify(key);
      s.update(data);
      return s.verify(signature);
    } catch (GeneralSecurityException e) {
      // Malformed keys or signatures count as a failed check rather than an exception.
      return false;
    }
  }

  public void printStats (int level) {
    System.out.println(" ".repeat(2 * level) + "SecurityController: signed=" + signed + ", checked=" + checked);
  }

  public void resetStats () {
    signed = 0;
    checked = 0;
  }
}
