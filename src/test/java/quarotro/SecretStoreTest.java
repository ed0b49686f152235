package quarotro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SecretStoreTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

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
            assertTrue(!crypted.contains(text));
            assertEquals(text, store.Decrypt(crypted));
        }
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
        assertTrue(SecretStore.newPasswordStore(newFile, "nuova", SecretStore.exportKey(file, "vecchia")));
        assertEquals("testo", new SecretStore(newFile, "nuova").Decrypt(crypted));
    }

    @Test
    public void applicationStoreFromFileAndBytes() throws Exception {
        String file = file("app");
        assertTrue(SecretStore.initApplicationStore(file));
        SecretStore fromFile = new ApplicationSecretStore(new FileInputStream(file));
        SecretStore fromBytes = new ApplicationSecretStore(new ByteArrayInputStream(SecretStore.initApplicationStore()));
        assertEquals("app", fromFile.Decrypt(fromFile.Crypt("app")));
        assertEquals("app", fromBytes.Decrypt(fromBytes.Crypt("app")));
    }

    @Test
    public void cryptByPassword() {
        String crypted = SecretStore.CryptByPassword("password", "sale", "segreto");
        assertEquals("segreto", SecretStore.DecryptByPassword("password", "sale", crypted));
        assertEquals("", SecretStore.DecryptByPassword("sbagliata", "sale", crypted));
    }
}
