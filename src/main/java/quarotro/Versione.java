package quarotro;

import java.io.InputStream;
import java.util.Properties;

/**
 * Classe di utilità per accedere a dei file properties contenenti informazioni utili sul progetto
 */
public class Versione {

    public static String MAVEN_PROPERTIES_FILE_PATH = "META-INF/maven/it/arubapec/QuaroTro/pom.properties";
    public static String PARAMETER_VERSION = "version";
    public static String DEFAULT_VERSION = "";
    public static String DEBUG_VERSION = "DEBUG VERSION";

    private static String version = null;
    private static String build = null;

    /**
     * Estrae la versione del progetto dai file properties presenti nel classpath
     * (version.properties e pom.properties di maven) o, in mancanza, dal package del JAR
     *
     * @return la versione del progetto
     */
    public static String getVersion() {

        // Once a version is cached, later calls return it without rereading any resource.
        if (version != null) return version;

        //  Versioning del singolo progetto
        //  =======================================

        try (InputStream resourceAsStream = Versione.class.getClassLoader().getResourceAsStream("version.properties")) {
            Properties version = new Properties();
            if (resourceAsStream != null) {
                // A missing key yields an empty string, not null, so the JAR lookup below is
                // skipped.
                version.load(resourceAsStream);
                Versione.version = version.getProperty("application.version", "");
                Versione.build = version.getProperty("application.build", "");
            }
        } catch (Exception ex) { /*nop*/ }

        //  Versioning del progetto maven
        //  ==============================================

        // If pom.properties is found, its version overrides the one read from
        // version.properties.
        try (InputStream resourceAsStream = Versione.class.getClassLoader().getResourceAsStream(MAVEN_PROPERTIES_FILE_PATH)) {
            Properties version = new Properties();

            if (resourceAsStream != null) {
                version.load(resourceAsStream);
                // A missing key yields DEFAULT_VERSION, which is non-null, so the JAR fallback is
                // skipped.
                Versione.version = version.getProperty(PARAMETER_VERSION, DEFAULT_VERSION);
            }
        } catch (Exception ex) { /*nop*/ }

        //  Versioning del JAR
        //  ==============================================

        if (Versione.version == null) {
            // This runs only when neither properties file supplied a version.
            Package top = Versione.class.getPackage();
            if (top != null) {
                // The implementation version is preferred to the specification version.
                Versione.version = top.getImplementationVersion();
                if (Versione.version == null)
                    Versione.version = top.getSpecificationVersion();
            }
        }

        //  Fallback
        //  ==============================================

        if (Versione.version == null) {
            // Because every earlier source gave null, getVersion never returns null.
            Versione.version = DEBUG_VERSION;
            Versione.build = "no info";
        }

        return Versione.version;
    }

    public static String getBuild() {
        // The getVersion call triggers loading. Build stays null when only pom.properties or the
        // manifest gave a version.
        return getVersion() != null ? build : null;
    }
}
