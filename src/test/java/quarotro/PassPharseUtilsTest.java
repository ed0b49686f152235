/*
 * Checks that PassPharseUtils.deriveKey gives the same bytes as the JDK's PBKDF2WithHmacSHA1 for
 * the same password, salt and iteration count.
 */
package quarotro;

import static org.junit.Assert.assertArrayEquals;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.junit.Test;

public class PassPharseUtilsTest {

    @Test
    public void deriveKeyIsPbkdf2HmacSha1() throws Exception {
        PBEKeySpec spec = new PBEKeySpec("password".toCharArray(), "sale".getBytes(), 1024, 256);
        byte[] expected = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
        // The JDK spec takes its length in bits (256) while deriveKey takes bytes (32), so both
        // ask for the same 32-byte key.
        assertArrayEquals(expected, PassPharseUtils.deriveKey("password".getBytes(), "sale".getBytes(), 1024, 32));
    }
}
