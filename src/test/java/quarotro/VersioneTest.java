/*
 * Checks that Versione reports the version given as the project.version system property and a
 * non-empty build string.
 */
package quarotro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class VersioneTest {

    @Test
    public void reportsBuiltVersion() {
        assertEquals(System.getProperty("project.version"), Versione.getVersion());
        assertTrue(!Versione.getBuild().isEmpty());
    }
}
