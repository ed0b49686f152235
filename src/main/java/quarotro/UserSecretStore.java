/*
 * Opens a per-user key file under the .store folder of the home directory, creating it on first
 * use, with a passphrase built from machine and account details. Where Windows DPAPI is supported,
 * the file holds a DPAPI-protected random 32-byte key. Elsewhere it holds a SecretStore byte form
 * that is opened through loadstore.
 */
package quarotro;

import com.sun.jna.Platform;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.security.NoSuchAlgorithmException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bouncycastle.util.io.Streams;

import com.github.windpapi4j.InitializationFailedException;
import com.github.windpapi4j.WinAPICallFailedException;
import com.github.windpapi4j.WinDPAPI;

public class UserSecretStore extends SecretStore {

  private final static Logger logger = Logger.getLogger(SecretStore.class.getName());

  public UserSecretStore() throws IOException {
    this(null);
  }

  public UserSecretStore(String user) throws IOException {

    String dir = System.getProperty("user.home") + File.separator + ".store";
    String file = dir + File.separator + "key_" + (user == null ? "default" : user);
    // The passphrase built next joins the file path, user name, host name and processor count, so
    // a change in any of them makes the existing file unreadable.
    File f = new File(file);
    //passphrase
    String passphrase = file + System.getProperty("user.name") + InetAddress.getLocalHost().getHostName() + Runtime.getRuntime().availableProcessors();

    if (!f.exists()) {
      f.getParentFile().mkdirs();

      if (!createStoreFile(file, passphrase)) {
        throw new IOException("Unable to create Store");
      }

      // Limits the new file to its owner; on macOS and Linux chmod 600 is also run, without
      // waiting for it to finish.
      f.setReadable(true, true);
      f.setWritable(true, true);
      f.setExecutable(false);
      if (Platform.isMac() || Platform.isLinux()) {
        Runtime.getRuntime().exec(new String[] {"chmod", "600", f.getAbsolutePath()});
      }
    }

    try (FileInputStream fis = new FileInputStream(f)) {
      if (WinDPAPI.isPlatformSupported()) {
        byte[] storeData = Streams.readAll(fis);
        WinDPAPI winDPAPI = WinDPAPI.newInstance(WinDPAPI.CryptProtectFlag.CRYPTPROTECT_UI_FORBIDDEN);
        // The passphrase plus the fixed salt string is DPAPI's extra entropy and must match what
        // createStoreFile used.
        userKey = winDPAPI.unprotectData(storeData, (passphrase + "UserSalt320913721380921").getBytes());
      } else {
        loadstore(fis, passphrase, "UserSalt320913721380921");
      }
    } catch (InitializationFailedException | WinAPICallFailedException ex) {
      // Only DPAPI errors are wrapped here; IOExceptions from loadstore pass through unchanged.
      logger.log(Level.SEVERE, ex.getMessage(), ex);
      throw new IOException("Errore Caricamento Store", ex);
    }
  }

  /**
   * The non-DPAPI branch seals a random key with initStore under the same diversifier the
   * constructor passes to loadstore; any failure is logged and gives false.
   */
  private static boolean createStoreFile(String file, String passphrase) {
    try (FileOutputStream fos = new FileOutputStream(file)) {
      byte[] data;
      if (WinDPAPI.isPlatformSupported()) {
        byte[] ukey = randomBytes(32);
        WinDPAPI winDPAPI = WinDPAPI.newInstance(WinDPAPI.CryptProtectFlag.CRYPTPROTECT_UI_FORBIDDEN);
        data = winDPAPI.protectData(ukey, (passphrase + "UserSalt320913721380921").getBytes());
      } else {
        data = initStore(passphrase.getBytes(), "UserSalt320913721380921");
      }
      fos.write(data);
      fos.flush();
      return true;
    } catch (IOException | InitializationFailedException | WinAPICallFailedException | NoSuchAlgorithmException ex) {
      logger.log(Level.SEVERE, ex.getMessage(), ex);
      return false;
    }
  }

}
