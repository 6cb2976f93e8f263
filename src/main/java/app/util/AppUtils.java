/*
 * Static helpers with no shared state: base64-wrapped XOR string coding, HSV brightness tweaks,
 * accent stripping, date and timestamp text, DOM serialisation, screen orientation and network
 * checks, plus two callback interfaces. encodeXor and decodeXor are inverses. Both go through the
 * private base64 helpers and xorBytes, using the same key and the platform default charset.
 */
package app.util;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Display;
import android.view.WindowManager;

import app.movies.Country;

import java.io.StringWriter;
import java.text.DateFormat;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Pattern;

import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public abstract class AppUtils {

    private static byte[] base64Decode(String value)
    {
        try {
            return Base64.decode(value, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            // Malformed base64 surfaces as an unchecked RuntimeException that wraps the decoder's
            // IllegalArgumentException.
            throw new RuntimeException(e);
        }
    }

    private static String base64Encode(byte[] data)
    {
        String request = Base64.encodeToString(data, Base64.DEFAULT);
        // DEFAULT mode inserts line breaks into the output; removing all whitespace yields one
        // unbroken line.
        return request.replaceAll("\\s", "");
    }

    public static int darkenColor(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        // Only brightness changes; hue and saturation are kept. A value of 0.5 becomes 0.45.
        hsv[2] *= .9f;
        return Color.HSVToColor(hsv);
    }

    public static int lightenColor(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        // HSVToColor pins out-of-range values, so a brightness of 0.95 becomes 1.045 and is held
        // at 1.0.
        hsv[2] *= 1.1f;
        return Color.HSVToColor(hsv);
    }

    public static String stripDiacritics(String str) {
        if (TextUtils.isEmpty(str)) {
            return "";
        }

        // NFD splits each accented letter into a base letter plus combining marks, which the
        // pattern then removes, so "é" becomes "e".
        str = Normalizer.normalize(str, Normalizer.Form.NFD);
        Pattern pattern = Pattern.compile("\\p{InCombiningDiacriticalMarks}+");
        return pattern.matcher(str).replaceAll("");
    }

    public static String decodeXor(String encodedString, String key) {
        byte[] bytes = base64Decode(encodedString);
        // The key is reused cyclically by xorBytes, so it may be shorter than the data.
        byte[] keyBytes = key.getBytes();
        byte[] xorBytes = xorBytes(bytes, keyBytes);
        return new String(xorBytes);
    }

    public static String encodeXor(String text, String key) {
        byte[] xorBytes = xorBytes(text.getBytes(), key.getBytes());
        return base64Encode(xorBytes);
    }

    public static String currentTimestamp() {
        Calendar calendar = Calendar.getInstance();
        // Uses the device's default time zone with a fixed US-style month/day/year and 24-hour
        // layout.
        SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.US);
        return format.format(calendar.getTime());
    }

    public static String formatDate(Long timestamp)  {
        // Timestamps that MediaUtils rejects give an empty string; others print as a medium date
        // in the default locale and zone.
        if (!MediaUtils.instance.isValidTimeMillis(timestamp)) {
            return "";
        }
        Date date = new Date(timestamp);
        DateFormat format = DateFormat.getDateInstance(DateFormat.MEDIUM);
        return format.format(date);
    }

    public static String formatDateUtc(Long timestamp, Country country)  {
        if (!MediaUtils.instance.isValidTimeMillis(timestamp)) {
            return "";
        }

        Date date = new Date(timestamp);

        DateFormat format = DateFormat.getDateInstance(DateFormat.MEDIUM);
        // Formatting in UTC gives the UTC calendar day of the instant, whatever the device's own
        // zone.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    public static String formatShortDateTime(long timestamp) {
        // Differs from formatDateTime only in the unpadded minute ("h:m"), so 9:05 prints as
        // "9:5".
        SimpleDateFormat format = new SimpleDateFormat("M/d/yyyy h:m:ss a", Locale.US);

        // -1 and 0 are both mapped to a fixed 1/1/1753 midnight text instead of being formatted.
        if (timestamp == -1 || timestamp == 0) {
            return "1/1/1753 12:00:00 AM";
        } else {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(timestamp);
            return format.format(calendar.getTime());
        }
    }

    public static String formatDateTime(long timestamp) {
        SimpleDateFormat format = new SimpleDateFormat("M/d/yyyy h:mm:ss a", Locale.US);

        if (timestamp == -1 || timestamp == 0) {
            return "1/1/1753 12:00:00 AM";
        } else {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(timestamp);
            return format.format(calendar.getTime());
        }
    }

    /**
     * Any exception here, not only transformer errors, gives null.
     */
    public static String documentToString(Document doc) {
        try {
            return AppUtils.nodeToString(doc);
        } catch (Exception ImportedExceptionObject) {
            return null;
        }
    }

    public static String nodeToString(Node node) {
        try {
            Source source = new DOMSource(node);
            StringWriter stringWriter = new StringWriter();
            Result result = new StreamResult(stringWriter);
            // newTransformer() with no stylesheet is an identity transform, so it copies the node
            // to the writer as XML text.
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.transform(source, result);
            return stringWriter.toString();
        } catch (TransformerException ImportedExceptionObject) {
            return null;
        }
    }

    public static int getScreenOrientation(Context context) {
        // A null context is treated as portrait.
        if (context == null)
            return Configuration.ORIENTATION_PORTRAIT;
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
            Point point = new Point();
            Display display = wm.getDefaultDisplay();
            // getRealSize reports the full display including system bars; a square screen counts
            // as landscape.
            display.getRealSize(point);
            int screenWidth = point.x;
            int screenHeight = point.y;
            if (screenWidth >= screenHeight) {
                return Configuration.ORIENTATION_LANDSCAPE;
            } else {
                return Configuration.ORIENTATION_PORTRAIT;
            }
        } else {
            return Configuration.ORIENTATION_PORTRAIT;
        }
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (cm == null) {
            return false;
        }

        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // Returns true only when an active network exists and is both available and connected.
        return netInfo != null && netInfo.isAvailable() && netInfo.isConnected();
    }

    public interface Callback {
        void onDone();
    }

    public interface BoolCallback {
        void onResult(boolean result);
    }

    private static byte[] xorBytes(byte[] b1, byte[] b2) {
        byte[] result = new byte[b1.length];

        for (int i = 0; i < b1.length; i++) {
            // The result has b1's length, and key bytes repeat: with a 3-byte key, index 4 uses
            // key byte 1 (4 % 3).
            result[i] = (byte) (b1[i] ^ b2[i % b2.length]);
        }
        return result;
    }
}
