/*
 * Gives one shared object that digests, encrypts and decrypts strings through Jasypt. getInstance
 * creates it lazily on first call, and every method is synchronized, so calls on the shared
 * encryptor and digester run one at a time.
 */
package biz.raldanix.util;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jasypt.digest.StandardStringDigester;
import org.jasypt.encryption.pbe.StandardPBEStringEncryptor;

public class Crypto {
  
  protected static Log logger = LogFactory.getLog(Crypto.class);

  public static final String MD5_DIGEST = "MD5";
  public static final String SHA1_DIGEST = "SHA-1";
  public static final String SHA256_DIGEST = "SHA-256";
  public static final String SHA384_DIGEST = "SHA-384";
  public static final String SHA512_DIGEST = "SHA-512";

  private static final String ALGORITHM = "SHA-1";
  
  private static final String MO_KLE = "ENCRYPTION_PASSWORD_PLACEHOLDER";
  
  private static Crypto instance;
  
  private StandardPBEStringEncryptor stringEncryptor;
  
  private StandardStringDigester stringDigester; 

  private Crypto() {
    stringEncryptor = new StandardPBEStringEncryptor();
    // Both helpers use the security provider named BC, which must be registered for their first
    // use to succeed.
    stringEncryptor.setProviderName("BC");
    stringEncryptor.setAlgorithm("PBEWITHSHA256AND128BITAES-CBC-BC");
    // The key is derived from the MO_KLE constant, so decrypt only reverses text encrypted with
    // the same password and algorithm.
    stringEncryptor.setPassword(MO_KLE);

    stringDigester = new StandardStringDigester();
    stringDigester.setProviderName("BC");
    stringDigester.setAlgorithm(ALGORITHM);
  }

  /**
   * Jasypt salts digests randomly by default, so the same input yields a different digest on each
   * call.
   */
  public synchronized String digest(String s) throws Exception {
    return stringDigester.digest(s);
  }

  public synchronized String encrypt(String s) throws Exception {
    return stringEncryptor.encrypt(s);
  }

  public synchronized String decrypt(String s) throws Exception {
    return stringEncryptor.decrypt(s);
  }
  
  public static synchronized Crypto getInstance() {
    if (instance==null) instance = new Crypto();
    return instance;
  }
  
}
