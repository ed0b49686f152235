package quarotro;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class PassPharseUtils {

    /**
     * PBKDF2 with HMAC-SHA512. PBEKeySpec takes dkLen in bits, so 256 gives a 32-byte key.
     */
    public static byte[] deriveKeyV2(String passphrase, byte[] salt, int iterCount, int dkLen) throws NoSuchAlgorithmException, InvalidKeyException, InvalidKeySpecException {
        PBEKeySpec pbeKeySpec = new PBEKeySpec(passphrase.toCharArray(), salt, iterCount, dkLen);
        SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA512");
        return secretKeyFactory.generateSecret(pbeKeySpec).getEncoded();
    }

    /**
     * PBKDF2 with HMAC-SHA1, where the input bytes are the HMAC key and dkLen is in bytes.
     */
    public static byte[] deriveKey(byte[] input, byte[] salt, int iterationCount, int dkLen) throws NoSuchAlgorithmException, InvalidKeyException {
        SecretKeySpec keyspec = new SecretKeySpec(input, "HmacSHA1");
        Mac prf = Mac.getInstance("HmacSHA1");
        prf.init(keyspec);

        // Note: hLen, dkLen, l, r, F, T and U below relate to the
        // PBKDF2 key derivation function as defined in the spec.

        int hLen = prf.getMacLength(); // 20 for SHA1
        // l counts the blocks computed. Example: dkLen 32 and hLen 20 give l = 32, so T is 640
        // bytes and r = 32 - 31*20 = -588.
        int l = Math.max(dkLen, hLen);
        int r = dkLen - (l - 1) * hLen;
        byte T[] = new byte[l * hLen];
        int ti_offset = 0;
        for (int i = 1; i <= l; i++) {
            F(T, ti_offset, prf, salt, iterationCount, i);
            ti_offset += hLen;
        }
        if (r < hLen) {
            // Incomplete last block
            byte DK[] = new byte[dkLen];
            // Only the first dkLen bytes are returned, e.g. 32 of the 640 computed.
            System.arraycopy(T, 0, DK, 0, dkLen);
            return DK;
        }
        return T;
    }

    /**
     * Computes one PBKDF2 block: applies the PRF "c" times and xors the
     * intermediate results together.
     */
    private static void F(byte[] dest, int offset, Mac prf, byte[] S, int c, int blockIndex) {
        final int hLen = prf.getMacLength();
        byte U_r[] = new byte[hLen];
        // U0 = S || INT (i);
        byte U_i[] = new byte[S.length + 4];
        System.arraycopy(S, 0, U_i, 0, S.length);
        INT(U_i, S.length, blockIndex);
        // U_r starts at zero, so after c rounds it holds U1 ^ ... ^ Uc. A c of zero or less leaves
        // the block all zeros.
        for (int i = 0; i < c; i++) {
            // The first round MACs S || INT(i); each later round MACs the previous output.
            U_i = prf.doFinal(U_i);
            for (int x = 0; x < U_r.length; x++) {
                U_r[x] ^= U_i[x];
            }
        }
        System.arraycopy(U_r, 0, dest, offset, hLen);
    }

    /**
     * Writes the block index as a 4-byte big-endian integer.
     */
    private static void INT(byte dest[], int offset, int i) {
        // The byte cast keeps the low 8 bits of each quotient. Example: i = 300 gives 00 00 01 2C.
        dest[offset + 0] = (byte) (i / (256 * 256 * 256));
        dest[offset + 1] = (byte) (i / (256 * 256));
        dest[offset + 2] = (byte) (i / (256));
        dest[offset + 3] = (byte) (i);

    }

    /**
     * Utility static methods only.
     */
    private PassPharseUtils() {
    }
}
