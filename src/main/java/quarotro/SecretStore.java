/*
 * Keeps a 32-byte user key sealed under a password and uses it to encrypt and decrypt strings. A
 * store's byte form is a 32-byte random IV, then the user key sealed with AES-GCM under a
 * PBKDF2-HMAC-SHA512 key salted with a diversifier string. initStore builds it and loadstore opens
 * it, falling back to an older AES format and rewriting file-backed stores in GCM form. Crypt and
 * Decrypt use the loaded userKey, while the static ByPassword methods derive a key from a password
 * and salt with no store. Failures are mostly logged and returned as null, empty or false.
 */
package quarotro;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bouncycastle.crypto.PBEParametersGenerator;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.generators.PKCS5S2ParametersGenerator;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.modes.GCMBlockCipher;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.AEADParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.util.Arrays;
import org.bouncycastle.util.encoders.Base64;

public class SecretStore {

    /**
     * The AES key for Crypt and Decrypt; it is null until loadstore or a subclass constructor
     * assigns it.
     */
    protected byte[] userKey = null;
    /**
     * Legacy CBC keys derived in decryptPasswordCbc, keyed by password and salt joined into one
     * string, so repeat calls skip the derivation; entries are never removed.
     */
    private static HashMap<String, KeyParameter> keyCache = new HashMap();
    private static Logger logger = Logger.getLogger(SecretStore.class.getName());

    protected SecretStore() {

    }

    /**
     * Overwrites file with a fresh store for password p and the default diversifier; any failure,
     * including a null store from initStore(p), is logged and gives false.
     */
    public static boolean initStore(String file, String p) {
        try (FileOutputStream fos = new FileOutputStream(file)) {
            fos.write(initStore(p));
            fos.flush();
            return true;

        } catch (Exception ex) {
            logger.log(Level.WARNING, ex.getMessage());
        }
        return false;
    }

    //application store password: setting quarotro.application.password, the built-in value by default
    static String applicationPassword() {
        return System.getProperty("quarotro.application.password", "lrYVgBrJuzbJCaqVamCt");
    }

    public static boolean initApplicationStore(String file) {
        return initStore(file, applicationPassword());
    }

    public static byte[] initApplicationStore() {
        return initStore(applicationPassword());
    }

    public static byte[] initStore(byte[] p, String diversifier) {
        return initStore(new String(p), null, diversifier);
    }

    public static byte[] initStore(String p) {
        return initStore(p, null, "ContosoMail");
    }

    /**
     * Seals ukey, or a new random 32-byte key when it is null, so passing an existing key rewraps
     * it. A 32-byte key yields 32 IV bytes, 32 ciphertext bytes and a 16-byte tag, 80 bytes in
     * all, which fits the 200-byte read in loadstore. Any failure, such as a null diversifier, is
     * logged and returns null.
     */
    protected static byte[] initStore(String p, byte[] ukey, String diversifier) {
        try {

            // PBEKeySpec takes the length in bits, so 256 gives a 32-byte AES-256 key; the same
            // password with another diversifier derives a different key.
            byte[] key = PassPharseUtils.deriveKeyV2(p, diversifier.getBytes(), 10000, 256);
            if (ukey == null) {
                ukey = randomBytes(32);
            }
            byte[] iv = randomBytes(32);
            GCMBlockCipher c = newGcmCipher(true, key, iv, null);

            byte[] buf = new byte[c.getOutputSize(ukey.length)];
            int len = c.processBytes(ukey, 0, ukey.length, buf, 0);
            len += c.doFinal(buf, len);

            //encode
            return Arrays.concatenate(iv, Arrays.copyOf(buf, len));

        } catch (Exception ex) {
            logger.log(Level.WARNING, ex.getMessage());

        }
        return null;
    }

    public static boolean newPasswordStore(String file, String password, String oldstore) {
        return newPasswordStore(file, password, oldstore, "ContosoMail");
    }

    /**
     * oldstore is the Base64 user key that exportKey returns, not the sealed store, so text
     * already produced by Crypt still decrypts under the new password. A bad Base64 string, or a
     * null store from initStore, makes a step throw and gives false.
     */
    public static boolean newPasswordStore(String file, String password, String oldstore, String diversifier) {
        try {
            byte[] newstore = initStore(password, Base64.decode(oldstore), diversifier);
            try (FileOutputStream fos = new FileOutputStream(file)) {
                fos.write(newstore);
                fos.flush();
            }
            return true;
        } catch (Exception ex) {
            logger.log(Level.WARNING, ex.getMessage());
        }
        return false;
    }

    /**
     * getOutputSize is only an upper bound, so the result is trimmed to len; when decrypting,
     * doFinal checks the GCM tag and throws on a wrong key or altered data.
     */
    private static byte[] processGcm(GCMBlockCipher c, byte[] input) throws Exception {
        byte[] buf = new byte[c.getOutputSize(input.length)];
        int len = c.processBytes(input, 0, input.length, buf, 0);
        len += c.doFinal(buf, len);

        byte[] output = new byte[len];
        System.arraycopy(buf, 0, output, 0, len);

        return output;
    }

    private static byte[] processCbc(PaddedBufferedBlockCipher c, byte[] input) throws Exception {
        byte[] buf = new byte[c.getOutputSize(input.length)];
        int len = c.processBytes(input, 0, input.length, buf, 0);
        len += c.doFinal(buf, len);

        byte[] output = new byte[len];
        System.arraycopy(buf, 0, output, 0, len);

        return output;
    }

    /**
     * Uses a 128-bit tag; aad, when not null, is authenticated but not encrypted, so decryption
     * must pass the same aad.
     */
    private static GCMBlockCipher newGcmCipher(boolean enc, byte[] key, byte[] iv, byte[] aad) {
        GCMBlockCipher c = new GCMBlockCipher(new AESEngine());
        c.init(enc, new AEADParameters(new KeyParameter(key), 128, iv, aad));
        return c;
    }

    /**
     * Tries the GCM format, then the legacy one; if both fail, the IOException from the legacy
     * attempt reaches the caller. A legacy store read from a FileInputStream is closed and
     * rewritten in GCM form with the same user key, so later loads take the first path.
     */
    protected void loadstore(InputStream is, String password,String diversifier) throws IOException {
        // The whole store must arrive in one read of at most 200 bytes; len is the count read, or
        // -1 for an empty stream.
        byte[] data = new byte[200];
        int len = is.read(data);
        try {
            //try to decrypt it with the new gcm method
            userKey = decryptStoreGcm(data, len, password,diversifier);
        } catch (Exception ex) {
            //try to decrypt it with the old legacy method
            userKey = decryptStoreLegacy(data, len, password,diversifier);

            if (is instanceof FileInputStream) {
                try {
                    is.close();
                    //re-store key in GCM format
                    Field field = FileInputStream.class.getDeclaredField("path");
                    // path is a private field of FileInputStream, so setAccessible is needed; if
                    // the runtime refuses this or the write fails, the error is only logged and
                    // the loaded key is still kept.
                    field.setAccessible(true);
                    String path = (String) field.get(is);
                    try (FileOutputStream fos = new FileOutputStream(path)) {
                        fos.write(initStore(password, userKey, diversifier));
                    }
                } catch (Exception ex2) {
                    logger.log(Level.WARNING, "Unable to update store format " + ex.getMessage());
                }
            }

        }

    }

    /**
     * Reads the initStore layout: bytes 0 to 31 are the IV, and bytes 32 to len are the ciphertext
     * and tag. An 80-byte store sends 48 bytes to the cipher and yields the 32-byte key. Any
     * failure, including a tag mismatch from a wrong password, becomes IOException, which callers
     * take as a sign of the legacy format.
     */
    private static byte[] decryptStoreGcm(byte[] data, int len, String password, String diversifier) throws IOException {
        try {
            byte[] ukser = new byte[32];
            byte[] key = PassPharseUtils.deriveKeyV2(password, diversifier.getBytes(), 10000, 256);
            GCMBlockCipher c = newGcmCipher(false, key, Arrays.copyOfRange(data, 0, 32), null);
            c.processBytes(Arrays.copyOfRange(data, 32, len), 0, len - 32, ukser, 0);
            len = 32;
            len += c.doFinal(ukser, len);
            return ukser;
        } catch (Exception ex) {
            logger.log(Level.WARNING, ex.getMessage());
            throw new IOException("Invalid Store", ex);
        }

    }

    /**
     * Legacy format: the key comes from PassPharseUtils.deriveKey with 1024 iterations and length
     * 32, and AES runs block by block with PKCS7 padding and no IV.
     */
    private static byte[] decryptStoreLegacy(byte[] data, int len, String password, String diversifier) throws IOException {
        try {
            byte[] ukser = new byte[32];
            byte[] key = PassPharseUtils.deriveKey(password.getBytes(), diversifier.getBytes(), 1024, 32);
            PaddedBufferedBlockCipher c = new PaddedBufferedBlockCipher(new AESEngine());
            c.init(false, new KeyParameter(key));
            c.processBytes(data, 0, len, ukser, 0);
            len = 32;
            len += c.doFinal(ukser, len);
            return ukser;
        } catch (Exception ex) {
            logger.log(Level.WARNING, ex.getMessage());
            throw new IOException("Invalid Store", ex);
        }
    }

    public SecretStore(InputStream is, String password, String diversifier) throws IOException {
        loadstore(is, password,diversifier);

    }

    public SecretStore(InputStream is, String password) throws IOException {
        loadstore(is, password, "ContosoMail");
    }

    public SecretStore(String file, String password) throws IOException {
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
            loadstore(fis, password, "ContosoMail");

        } catch (IOException ex) {
            logger.log(Level.WARNING, ex.getMessage());
            throw new IOException("Invalid Store", ex);
        } finally {
            try {
                fis.close();
            } catch (Exception ex) {
                logger.log(Level.WARNING, ex.getMessage());
            }
        }
    }

    public static String exportKey(String file, String password) throws Exception {
        return exportKey(file, password, "ContosoMail");
    }

    /**
     * Decrypts the key as loadstore does, GCM then legacy, but never rewrites the file, and
     * returns it in Base64, the form newPasswordStore takes; all failures are caught and logged,
     * returning null.
     */
    public static String exportKey(String file, String password, String diversifier) throws Exception {
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
            byte[] data = new byte[200];
            int len = fis.read(data);
            byte[] userKey = null;
            try {
                userKey = decryptStoreGcm(data, len, password, diversifier);
            } catch (Exception ex) { //assume can't be decrypted because is legacy store
                userKey = decryptStoreLegacy(data, len, password, diversifier);
            }
            return Base64.toBase64String(userKey);
        } catch (Exception ex) {
            logger.log(Level.WARNING, ex.getMessage());
        } finally {
            try {
                fis.close();
            } catch (Exception ex) {
                logger.log(Level.WARNING, ex.getMessage());
            }
        }
        return null;
    }

    /**
     * Returns Base64 of a fresh 32-byte IV, the ciphertext and the 16-byte tag; 3 input bytes give
     * 32 + 3 + 16 = 51 bytes, or 68 characters. Text is encoded with the platform default charset,
     * as Decrypt decodes it, and null input or any failure gives an empty string.
     */
    public String Crypt(String input) {
        String out = "";
        try {
            if (input == null) {
                return out;
            }

            byte[] iv = randomBytes(32);
            GCMBlockCipher c = newGcmCipher(true, userKey, iv, null);

            byte[] buf = new byte[c.getOutputSize(input.getBytes().length)];
            int len = c.processBytes(input.getBytes(), 0, input.getBytes().length, buf, 0);
            len += c.doFinal(buf, len);

            //encode
            return Base64.toBase64String(Arrays.concatenate(iv, Arrays.copyOf(buf, len)));

        } catch (Exception ex) {
            logger.log(Level.WARNING, ex.getMessage());
        }
        return "";
    }

    static byte[] randomBytes(int len) throws NoSuchAlgorithmException {
        SecureRandom r = SecureRandom.getInstance("SHA1PRNG");
        byte[] iv = new byte[32];
        r.nextBytes(iv);
        return iv;
    }

    public String Decrypt(String input) {
        return Decrypt(input, true);
    }

    /**
     * An empty GCM result, whether from a failure or from an empty plaintext, sends the input to
     * the legacy CBC path; if that also fails the result is empty.
     */
    public String Decrypt(String input, boolean logerrors) {

        //try gcm standard
        String out = decryptGcm(input, logerrors);

        if (out.isEmpty()) //try legacy cbc aes format
        {
            out = decryptCbc(input, logerrors);
        }
        return out;
    }

    /**
     * Expects the Crypt layout; data under 32 bytes, a wrong key or a bad tag makes a step throw
     * and gives an empty string.
     */
    private String decryptGcm(String input, boolean logerrors) {
        try {
            if (input == null) {
                return "";
            }

            byte[] data = Base64.decode(input);

            //decode
            byte[] iv = new byte[32];
            System.arraycopy(data, 0, iv, 0, 32);
            byte[] toDecrypt = new byte[data.length - 32];
            System.arraycopy(data, 32, toDecrypt, 0, toDecrypt.length);
            GCMBlockCipher c = newGcmCipher(false, userKey, iv, null);
            data = processGcm(c, toDecrypt);
            return new String(data);
        } catch (Exception ex) {
            if (logerrors) {
                logger.log(Level.WARNING, ex.getMessage());
            }
        }
        return "";
    }

    //legacy cbc mode
    private String decryptCbc(String input, boolean logerrors) {
        try {
            if (input == null) {
                return "";
            }

            // Legacy layout: a 16-byte IV, then AES-CBC ciphertext with PKCS7 padding under the
            // same userKey.
            byte[] data = Base64.decode(input);

            //decode
            byte[] iv = new byte[16];
            System.arraycopy(data, 0, iv, 0, 16);
            byte[] toDecrypt = new byte[data.length - 16];
            System.arraycopy(data, 16, toDecrypt, 0, toDecrypt.length);
            PaddedBufferedBlockCipher c = new PaddedBufferedBlockCipher(new CBCBlockCipher(new AESEngine()));
            c.init(false, new ParametersWithIV(new KeyParameter(userKey), iv));
            data = processCbc(c, toDecrypt);
            return new String(data);
        } catch (Exception ex) {
            if (logerrors) {
                logger.log(Level.WARNING, ex.getMessage());
            }
        }
        return "";
    }

    /**
     * Base64-decodes input, decrypts it with password and salt, and decodes the bytes with the
     * platform default charset; any failure gives an empty string.
     */
    public static String DecryptByPassword(String password, String iv, String input) {

        String out = "";
        try {
            byte[] decryptedResult = DecryptByPassword(password, iv, Base64.decode(input));
            if (decryptedResult != null) {
                out = new String(decryptedResult);
            }

        } catch (Exception ex) {
            logger.log(Level.WARNING, ex.getMessage());
            out = "";
        }

        return out;
    }

    public static byte[] DecryptByPassword(String password, String iv, byte[] data) {
        byte[] out = decryptPasswordGcm(password, iv, data);
        if (out == null) //try legacy cbc aes format
        {
            out = decryptPasswordCbc(password, iv, data);
        }
        return out;

    }

    /**
     * Mirrors CryptByPassword: salt is iv or an empty string, the key takes 1000
     * PBKDF2-HMAC-SHA512 iterations, and password plus salt is the AAD. A different password or
     * salt therefore fails the tag check and gives null, as does null data.
     */
    private static byte[] decryptPasswordGcm(String password, String iv, byte[] data) {
        byte[] out = null;
        try {
            String salt = iv;
            if (iv == null) {
                salt = "";
            }

            if (data != null) {
                byte[] key = PassPharseUtils.deriveKeyV2(password, salt.getBytes(), 1000, 256);
                //decode
                byte[] ciphertextIV = new byte[32];
                System.arraycopy(data, 0, ciphertextIV, 0, 32);
                byte[] toDecrypt = new byte[data.length - 32];
                System.arraycopy(data, 32, toDecrypt, 0, toDecrypt.length);
                GCMBlockCipher c = newGcmCipher(false, key, ciphertextIV, (password + salt).getBytes());
                out = processGcm(c, toDecrypt);

            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, ex.getMessage());
            out = null;
        }

        return out;
    }

    private static byte[] decryptPasswordCbc(String password, String iv, byte[] data) {
        byte[] out = null;
        try {
            String salt = iv;

            // Unlike the GCM path, a null iv is not replaced, so derivation throws and the method
            // returns null.
            KeyParameter key = keyCache.get(password + salt);
            if (key == null) {
                PBEParametersGenerator generator = new PKCS5S2ParametersGenerator();
                generator.init(PBEParametersGenerator.PKCS5PasswordToUTF8Bytes(password.toCharArray()), salt.getBytes(), 1000);
                // PKCS5S2ParametersGenerator is PBKDF2 with HMAC-SHA1 by default; 128 bits gives a
                // 16-byte AES-128 key, unlike the 32-byte GCM keys.
                key = (KeyParameter) generator.generateDerivedParameters(128);
                keyCache.put(password + salt, key);

            }
            if (data != null) {
                //decode
                byte[] ciphertextIV = new byte[16];
                System.arraycopy(data, 0, ciphertextIV, 0, 16);
                byte[] toDecrypt = new byte[data.length - 16];
                System.arraycopy(data, 16, toDecrypt, 0, toDecrypt.length);
                PaddedBufferedBlockCipher c = new PaddedBufferedBlockCipher(new CBCBlockCipher(new AESEngine()));
                c.init(false, new ParametersWithIV(key, ciphertextIV));
                out = processCbc(c, toDecrypt);
            }

        } catch (Exception ex) {
            logger.log(Level.WARNING, ex.getMessage());
            out = null;
        }
        return out;
    }

    /**
     * Output is a random 32-byte IV, then the ciphertext and the 16-byte tag, so 10 data bytes
     * give 58 bytes. The iv argument is the PBKDF2 salt and part of the AAD, not the cipher IV,
     * and null counts as an empty string. Null data or any failure gives null.
     */
    public static byte[] CryptByPassword(String password, String iv, byte[] data) {
        byte[] out = null;
        try {
            String salt = iv;
            if (iv == null) {
                salt = "";
            }
            if (data != null) {
                byte[] key = PassPharseUtils.deriveKeyV2(password, salt.getBytes(), 1000, 256);
                //encrypt
                byte[] ciphertextIV = randomBytes(32);
                GCMBlockCipher c = newGcmCipher(true, key, ciphertextIV, (password + salt).getBytes());
                byte[] buf = processGcm(c, data);
                out = new byte[ciphertextIV.length + buf.length];
                System.arraycopy(ciphertextIV, 0, out, 0, ciphertextIV.length);
                System.arraycopy(buf, 0, out, ciphertextIV.length, buf.length);
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, ex.getMessage());
            out = null;
        }
        return out;

    }

    public static String CryptByPassword(String password, String iv, String input) {
        String out = "";
        try {

            byte[] decryptedResult = CryptByPassword(password, iv, input.getBytes());
            if (decryptedResult != null) {
                out = new String(Base64.encode(decryptedResult));
            }

        } catch (Exception ex) {
            logger.log(Level.WARNING, ex.getMessage());
            out = "";
        }
        return out;
    }

}
