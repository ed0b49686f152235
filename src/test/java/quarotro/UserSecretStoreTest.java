/*
 * Runs UserSecretStore with user.home pointed at a temporary folder, restored after each test, so
 * the key file it creates lands there instead of the real home directory.
 */
package quarotro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UserSecretStoreTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private String home;

    @Before
    public void pointHome() {
        home = System.getProperty("user.home");
        System.setProperty("user.home", tmp.getRoot().getPath());
    }

    @After
    public void restoreHome() {
        System.setProperty("user.home", home);
    }

    @Test
    public void keyFileUnderHomeIsPerUser() throws Exception {
        String crypted = new UserSecretStore().Crypt("utente");
        // The default store keeps its key at .store/key_default under home, and a fresh default
        // store reads the same key back.
        assertTrue(new File(tmp.getRoot(), ".store" + File.separator + "key_default").isFile());
        assertEquals("utente", new UserSecretStore().Decrypt(crypted));
        // A store built with another name uses a different key, so decrypting gives an empty
        // string.
        assertEquals("", new UserSecretStore("other").Decrypt(crypted));
    }
}
