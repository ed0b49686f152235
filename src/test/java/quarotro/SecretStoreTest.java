/*
 * Exercises SecretStore end to end on files in a per-test temporary folder. It covers creating and
 * opening a password store, rejecting a wrong password, moving the key under a new password,
 * application stores, password-only crypting and reading older formats. Each test writes a store
 * file first, by initStore, initApplicationStore or raw legacy bytes, and only then opens it with
 * a constructor.
 */
package quarotro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.util.Arrays;
import org.bouncycastle.util.encoders.Base64;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SecretStoreTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Resolves a name inside the JUnit temporary folder, which is removed after each test, so no
     * two tests share a store file.
     */
    private String file(String name) {
        return new File(tmp.getRoot(), name).getPath();
    }

    @Test
    public void storeFileCryptsAndRefusesWrongPassword() throws Exception {
        String file = file("store");
        assertTrue(SecretStore.initStore(file, "password"));
        SecretStore store = new SecretStore(file, "password");
        for (String text : new String[] {"primo segreto", "àè secondo"}) {
            String crypted = store.Crypt(text);
            // The ciphertext must not contain the plaintext as it stands, and the second text
            // checks that non-ASCII characters survive the round trip.
            assertTrue(!crypted.contains(text));
            assertEquals(text, store.Decrypt(crypted));
        }
        // Opening the same file with a different password must throw IOException rather than
        // return a store.
        try {
            new SecretStore(file, "sbagliata");
            fail();
        } catch (IOException expected) {
        }
    }

    @Test
    public void exportedKeyMakesStoreUnderNewPassword() throws Exception {
        String file = file("old"), newFile = file("new");
        SecretStore.initStore(file, "vecchia");
        String crypted = new SecretStore(file, "vecchia").Crypt("testo");
        // exportKey hands out the store's raw key, so a store rebuilt from it under a new password
        // must decrypt text crypted under the old one.
        assertTrue(SecretStore.newPasswordStore(newFile, "nuova", SecretStore.exportKey(file, "vecchia")));
        assertEquals("testo", new SecretStore(newFile, "nuova").Decrypt(crypted));
    }

    @Test
    public void applicationStoreFromFileAndBytes() throws Exception {
        String file = file("app");
        assertTrue(SecretStore.initApplicationStore(file));
        SecretStore fromFile = new ApplicationSecretStore(new FileInputStream(file));
        // Without a file argument initApplicationStore returns the store bytes, which load just
        // like the file.
        SecretStore fromBytes = new ApplicationSecretStore(new ByteArrayInputStream(SecretStore.initApplicationStore()));
        assertEquals("app", fromFile.Decrypt(fromFile.Crypt("app")));
        assertEquals("app", fromBytes.Decrypt(fromBytes.Crypt("app")));

        // With this property set, the application store file must open both as an ordinary store
        // under that password and as an application store; the finally block clears it so later
        // tests see the default.
        System.setProperty("quarotro.application.password", "impostata");
        try {
            assertTrue(SecretStore.initApplicationStore(file));
            new SecretStore(file, "impostata");
            new ApplicationSecretStore(new FileInputStream(file));
        } finally {
            System.clearProperty("quarotro.application.password");
        }
    }

    @Test
    public void cryptByPassword() {
        String crypted = SecretStore.CryptByPassword("password", "sale", "segreto");
        assertEquals("segreto", SecretStore.DecryptByPassword("password", "sale", crypted));
        // A wrong password gives an empty string here, not an exception.
        assertEquals("", SecretStore.DecryptByPassword("sbagliata", "sale", crypted));
    }

    @Test
    public void olderFormatsAreRead() throws Exception {
        // store nel formato precedente: chiave di 32 byte in AES/ECB/PKCS7, 48 byte
        byte[] userKey = SecretStore.randomBytes(32);
        // The old store key is PBKDF2 with the fixed salt shown, 1024 iterations and 32 bytes; ECB
        // with padding turns the 32-byte key into 48 bytes, two blocks plus one full padding
        // block.
        byte[] key = PassPharseUtils.deriveKey("password".getBytes(), "ContosoMail".getBytes(), 1024, 32);
        Cipher ecb = Cipher.getInstance("AES/ECB/PKCS5Padding");
        ecb.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
        File file = tmp.newFile("legacy");
        Files.write(file.toPath(), ecb.doFinal(userKey));
        assertEquals(48, file.length());

        // Opening a legacy store rewrites it into the current layout, growing it from 48 to 80
        // bytes; the second open and the export check that the rewritten file loads and still
        // holds the original random key.
        SecretStore store = new SecretStore(file.getPath(), "password");
        assertEquals(80, file.length());
        new SecretStore(file.getPath(), "password");
        assertEquals(Base64.toBase64String(userKey), SecretStore.exportKey(file.getPath(), "password"));

        // testo nel formato precedente: IV di 16 byte e AES/CBC con la chiave dello store
        assertEquals("vecchio testo", store.Decrypt(legacyCbc(userKey, "vecchio testo")));

        // testo per password nel formato precedente: AES-128/CBC con PBKDF2-HMAC-SHA1, 1000 giri
        PBEKeySpec spec = new PBEKeySpec("password".toCharArray(), "sale".getBytes(), 1000, 128);
        byte[] passwordKey = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
        assertEquals("vecchio testo", SecretStore.DecryptByPassword("password", "sale", legacyCbc(passwordKey, "vecchio testo")));
    }

    /**
     * Builds old-format ciphertext: a 16-byte IV cut from 32 random bytes, followed by the AES/CBC
     * output, all Base64 encoded.
     */
    private static String legacyCbc(byte[] key, String text) throws Exception {
        byte[] iv = Arrays.copyOf(SecretStore.randomBytes(32), 16);
        Cipher cbc = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cbc.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return Base64.toBase64String(Arrays.concatenate(iv, cbc.doFinal(text.getBytes())));
    }
}
