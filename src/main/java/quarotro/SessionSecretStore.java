/*
 * Holds in-memory stores keyed by passphrase, each with a random user key that is never written
 * out, and routes Crypt and Decrypt to the matching store.
 */
package quarotro;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SessionSecretStore {
     private static Logger logger=Logger.getLogger(SessionSecretStore.class.getName());
     /**
      * The passphrase is both the map key and the store's diversifier.
      */
     private static HashMap<String,SecretStore> stores=new HashMap();
     
     public static void initStore(String passphrase)
     {
         try {
             String userKey=UUID.randomUUID().toString();
             // A random UUID string is the store password; the sealed bytes are reopened at once,
             // so only the in-memory key is used.
             byte[] store=SecretStore.initStore(userKey,null,passphrase);
             ByteArrayInputStream bais=new ByteArrayInputStream(store);
             SecretStore secstore=new SecretStore(bais,userKey,passphrase);
             // The first store for a passphrase wins, so ciphertexts made earlier stay
             // decryptable.
             if (stores.get(passphrase)==null)
             stores.put(passphrase, secstore);
         } catch (Exception ex) {
             logger.log(Level.WARNING, ex.getMessage());
         } 
         
         
     }
     public static String Crypt(String data,String passphrase)
     {
         String out="";
          try {
              if (data==null)
                  return out;
              
              SecretStore store=stores.get(passphrase);
              // No store for the passphrase gives an empty string, as null data does.
              if (store!=null)
                  out=store.Crypt(data);   
              
         } catch (Exception ex) {
             logger.log(Level.WARNING, ex.getMessage());
             out="";
         } 
         return out;
         
     }
     public static String Decrypt(String data,String passphrase)
     {
         String out="";
          try {
              
              if (data==null)
                  return out;
              
              SecretStore store=stores.get(passphrase);
              if (store!=null)
                  out=store.Decrypt(data);   
              
         } catch (Exception ex) {
             logger.log(Level.WARNING, ex.getMessage());
             out="";
         } 
         return out;
         
     }
}
