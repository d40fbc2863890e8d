/*
 * Converts between byte arrays and spaced upper-case hex text, and checks whether an intent has an
 * activity to handle it. The two hex methods are inverses, so text written by one reads back
 * through the other.
 */
package ibox.pro.sdk.external.hardware.reader;

import android.content.Context;
import android.content.Intent;

public class Utils {
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    /**
     * Upper-case hex pairs separated by spaces, with a trailing space. Example: {0x01, 0xAB}
     * gives "01 AB ".
     */
    public static String byteArrayToHexString(byte[] data) {
        StringBuilder result = new StringBuilder();
        if (data != null) {
            for (byte b : data) {
                // Masking after the shift drops the sign extension: 0xAB is -85, shifting gives
                // -6, and & 0x0F leaves 0xA.
                result.append(HEX[(b >> 4) & 0x0F]).append(HEX[b & 0x0F]).append(' ');
            }
        }
        return result.toString();
    }

    /**
     * Reads hex digits in either case; whitespace between them is skipped, so the output of
     * byteArrayToHexString reads back.
     */
    public static byte[] hexStringToByteArray(String hex) {
        String digits = hex.replaceAll("\\s", "");
        // With an odd digit count the last digit is never read, and a null string throws in
        // replaceAll.
        byte[] result = new byte[digits.length() / 2];
        for (int i = 0; i < result.length; i++) {
            result[i] = (byte) Integer.parseInt(digits.substring(2 * i, 2 * i + 2), 16);
        }
        return result;
    }

    /**
     * True when an activity resolves the intent.
     */
    public static boolean isAccessible(Context context, Intent intent) {
        return intent.resolveActivity(context.getPackageManager()) != null;
    }
}
