/*
 * Computes and checks the final check digit of 12-digit UPC-A and 13-digit EAN-13 codes.
 * isValidBarcode dispatches on length, and each validator recomputes the digit from the leading
 * digits and compares it with the last digit.
 */
package app.util;

public abstract class BarcodeChecksum  {

    //10-X mod 10
    public static int ean13CheckDigit(String s)
    {
        int weightedSum = 0;

        // Only the first 12 characters are read, weighted 1, 3, 1, … from the left. For
        // 400638133393 the sum is 89, giving a check digit of 1.
        for (int i = 0; i < 12; i++)
        {
            int digit = Character.digit(s.charAt(i), 10);
            // Multiply value by weight: odd positions => 3 even => 1
            int weight = (i % 2 == 0) ? 1 : 3;
            weightedSum += digit * weight;
        }

        // 10 - (sum mod 10)
        int checksum = 10 - (weightedSum % 10);

        // A sum that is already a multiple of 10 gives 10 here, which maps to 0.
        if (checksum == 10)
        {
            return 0;
        }

        return checksum;
    }

    public static int upcaCheckDigit(String s)
    {
        int weightedSum = 0;

        // Because i starts at 1, the first digit gets weight 3. For 03600029145 the sum is 58,
        // giving a check digit of 2.
        for (int i = 1; i <= 11; i++)
        {
            int digit = Character.digit(s.charAt(i - 1), 10);

            // Multiply value by weight: odd positions => 3 even => 1
            int weight = (i % 2 == 0) ? 1 : 3 ;

            weightedSum += digit * weight;
        }

        // 10 - (weightSum mod 10)
        int checksum = 10 - (weightedSum % 10);

        if (checksum == 10)
        {
            return 0;
        }

        return checksum;
    }

    public static boolean isValidBarcode(String s)
    {
        if (s.length() == 12)
        {
            return isValidUpcA(s);
        }

        if (s.length() == 13)
        {
            return isValidEan13(s);
        }

        return false;
    }

    public static boolean isValidEan13(String s)
    {
        if (s.length() != 13)
        {
            return false;
        }

        // A non-digit last character gives -1, which never equals a computed digit of 0–9.
        int checkDigit = Character.digit(s.charAt(12), 10);

        return ean13CheckDigit(s.substring(0, 12)) == checkDigit;
    }

    public static boolean isValidUpcA(String s)
    {
        if (s.length() != 12)
        {
            return false;
        }

        int checkDigit = Character.digit(s.charAt(11), 10);

        return upcaCheckDigit(s.substring(0, 11)) == checkDigit;
    }
}
