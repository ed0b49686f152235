import java.io.File;
import java.io.IOException;

import quarotro.SecretStore;

/**
 * Esempio: crea lo store se manca, lo apre e cifra/decifra ogni testo.
 * Uso: java -cp "target/classes:target/dependency/*" example/Example.java STOREFILE PASSWORD TEXT...
 */
public class Example {
    public static void main(String[] args) {
        // Needs at least STOREFILE and PASSWORD; any further arguments are texts.
        String file = args[0], password = args[1];
        // An existing file is opened as is, so a wrong password fails below with IOException.
        if (!new File(file).exists()) {
            SecretStore.initStore(file, password);
        }
        try {
            SecretStore store = new SecretStore(file, password);
            // Texts start at the third argument; with none, nothing is printed.
            for (int i = 2; i < args.length; i++) {
                String crypted = store.Crypt(args[i]);
                System.out.println(args[i] + " -> " + crypted + " -> " + store.Decrypt(crypted));
            }
        } catch (IOException ex) {
            System.err.println(ex.getMessage());
            System.exit(1);
        }
    }
}
