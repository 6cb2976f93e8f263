/*
 * Stand-in for the XBMC remote library (org.xbmc.*, not served by any registry): only the members
 * the app calls.
 */
package org.xbmc.android.util;

public class WakeOnLan {
    /** "01:23:45:67:89:ab" or "01-23-45-67-89-ab" to its six bytes; anything else throws. */
    public static byte[] getMacBytes(String macStr) throws IllegalArgumentException {
        String[] hex = macStr.split("(\\:|\\-)");
        if (hex.length != 6) {
            throw new IllegalArgumentException("Invalid MAC address.");
        }
        byte[] bytes = new byte[6];
        try {
            for (int i = 0; i < 6; i++) {
                bytes[i] = (byte) Integer.parseInt(hex[i], 16);
                if (hex[i].length() != 2) {
                    throw new NumberFormatException(hex[i]);
                }
            }
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Invalid hex digit in MAC address.");
        }
        return bytes;
    }
}
