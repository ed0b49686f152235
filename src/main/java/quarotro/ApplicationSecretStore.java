/*
 * Loads a store from a stream using the application-wide password.
 */
package quarotro;

import java.io.IOException;
import java.io.InputStream;

public class ApplicationSecretStore extends SecretStore {
    public ApplicationSecretStore(InputStream is) throws IOException{
        super(is,applicationPassword());
    }
}
