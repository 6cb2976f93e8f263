/*
 * Returns the MD5 digest of a string's default-charset bytes as hex pairs joined by dashes, or
 * null if the runtime has no MD5.
 */
package app.util;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public abstract class Md5Hex {

    public static String md5Hex(final String str)
    {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] hash = digest.digest(str.getBytes());
            final BigInteger bigInt = new BigInteger(1, hash);
            String md5 = bigInt.toString(16);
            // BigInteger drops leading zero digits, so the string is padded back to 32.
            while (md5.length() < 32) {
                md5 = "0" + md5;
            }

            // upper-case hex bytes separated by dashes
            StringBuilder md5Hex = new StringBuilder(md5.toUpperCase());
            // Inserting from the right keeps the smaller offsets valid: positions 30, 28 … 2 give
            // 16 pairs with 15 dashes.
            for (int i = 30; i > 0; i -= 2)
            {
                md5Hex.insert(i, '-');
            }
            return md5Hex.toString();
        } catch (NoSuchAlgorithmException ex) {
            return null;
        }
    }
}
