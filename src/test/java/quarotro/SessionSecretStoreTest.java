/*
 * Checks that SessionSecretStore crypts only under a passphrase registered by initStore; an
 * unregistered passphrase yields an empty string instead of ciphertext.
 */
package quarotro;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SessionSecretStoreTest {

    @Test
    public void cryptsUnderInitialisedPassphraseOnly() {
        SessionSecretStore.initStore("sessione");
        assertEquals("dato", SessionSecretStore.Decrypt(SessionSecretStore.Crypt("dato", "sessione"), "sessione"));
        assertEquals("", SessionSecretStore.Crypt("dato", "mai iniziata"));
    }
}
