/*
 * Static helpers shared across the app: reading assets and streams into strings, saving
 * Measurement objects to files with Java serialization and loading them back, a cached
 * supported-language code, lazily loaded typefaces, JPEG/Base64 conversion of bitmaps, packing
 * Color lab values into flat double arrays and back, a network check, list-view lookup and date
 * parsing. The only state is the three static caches (two typefaces and the language code). Each
 * is filled on first use and kept for the life of the process. The two color conversions are
 * inverses: one writes three doubles per color, the other reads them back in groups of three.
 */
package de.ralteto.proscan;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.meldatix.colorcatcher.Color;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Reader;
import java.io.StreamCorruptedException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class Util {
    /**
     * Each is filled on the first call to its getter and then shared by all later callers.
     */
    private static Typeface fontBlk = null, fontMd = null;
    /**
     * Holds the last resolved code, which is either a supported code or the fallback "en".
     */
    private static String languageCode = null;
    public static String passwordForJson(String password) {
        // Escapes each double quote with a backslash, so ab"c becomes ab\"c. Input without quotes
        // is returned unchanged, and no other character is altered.
        if (!password.contains("\"")) return password;
        return password.replace("\"", "\\\"");
    }

    public static String assetToString(Context context, String filename, @NonNull String charsetName) throws IOException {
        StringBuilder returnString = new StringBuilder();
        InputStream inputStream = context.getAssets().open(filename);
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, charsetName));
        String line;
        // readLine strips line terminators, so every line, including the last, is ended again with
        // a single \n. A file without a final newline gains one, and \r\n endings become \n.
        while (null != (line = reader.readLine())) {
            returnString.append(line).append("\n");
        }
        // Closing the reader also closes the underlying asset stream.
        reader.close();
        return returnString.toString();
    }

    public static void saveMeasurementToFile(Measurement measurement, File f) throws IOException {
        FileOutputStream fos = new FileOutputStream(f);
        // Uses standard Java serialization, so Measurement and every non-transient object it
        // references must be Serializable, or writeObject throws NotSerializableException.
        ObjectOutputStream oos = new ObjectOutputStream(fos);
        oos.writeObject(measurement);
        oos.close();
        fos.close();
    }

    @NonNull
    public static Measurement loadMeasurementFromFile(File f) throws StreamCorruptedException, IOException, ClassNotFoundException {
        FileInputStream fis = new FileInputStream(f);
        ObjectInputStream ois = new ObjectInputStream(fis);
        // Reads exactly one object and casts it. A file holding another class fails with
        // ClassCastException, and a file not written by ObjectOutputStream fails with
        // StreamCorruptedException when the stream is opened.
        Measurement measurement = (Measurement) ois.readObject();
        ois.close();
        fis.close();
        return measurement;
    }

    public static String getLanguageCode(Context context) {
        String testLanguageCode = context.getResources().getConfiguration().locale.getLanguage();
        // Recomputes only when the device language differs from the cached code. An unsupported
        // language caches "en", so a device set to sv rescans the list on every call, while a
        // device set to fr hits the cache after its first call.
        if (languageCode == null || !languageCode.equals(testLanguageCode)) {
            boolean found = false;
            String[] acceptedLanguageCodes = {"de", "en", "fr", "cs", "es", "it", "ja", "nl", "pl", "pt", "ru", "tr"};
            for (int i = 0; i < acceptedLanguageCodes.length; i++) {
                if (acceptedLanguageCodes[i].equals(testLanguageCode)) {
                    found = true;
                    break;
                }
            }
            languageCode = (!found) ? "en" : testLanguageCode;
        }
        return languageCode;
    }

    @NonNull
    public static Typeface getFontBlk(@NonNull Context context)
    {
        // Created from the app's assets on the first call and cached, so the context passed to
        // later calls is not used.
        if (fontBlk == null)
            fontBlk = Typeface.createFromAsset(context.getAssets(), "shared/fonts/JBLSansSemibold.otf");
        return fontBlk;
    }

    @NonNull
    public static Typeface getFontMd(@NonNull Context context)
    {
        if (fontMd == null)
            fontMd = Typeface.createFromAsset(context.getAssets(), "shared/fonts/JBLSans.otf");
        return fontMd;
    }

    public static String bitmapToBase64(@NonNull Bitmap bitmap) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // JPEG at quality 90 drops any alpha channel. NO_WRAP gives a single line without breaks,
        // which is the form base64ToBitmap decodes.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, baos);
        return Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP);
    }

    public static Bitmap base64ToBitmap(@NonNull String base64) {
        Bitmap bitmap = null;
        try {
            Log.d("Util", base64);
            // Strips a JPEG data URI prefix if present, leaving the bare Base64 payload;
            // replaceAll reads it as a regex, but it holds no special characters.
            String stringToBeDecoded = base64.replaceAll("data:image/jpeg;base64,", "");
            if (stringToBeDecoded != null && !stringToBeDecoded.isEmpty()) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPurgeable = true;
                byte[] decodedBytes = Base64.decode(stringToBeDecoded.getBytes(), Base64.NO_WRAP);
                // decodeByteArray returns null for bytes that are not an image. createScaledBitmap
                // then throws, the catch prints the exception, and null is returned.
                bitmap = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length, options);
                // The result is always 400x400, so non-square images are stretched.
                bitmap = Bitmap.createScaledBitmap(bitmap, 400, 400, true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Reads 2048-char chunks until read reports the end of the stream. The stream is not closed
     * here, so the caller keeps ownership of it.
     */
    public static String inputStreamToString(FileInputStream fis, String charset) throws IOException {
        Reader reader = new InputStreamReader(fis, charset);
        StringBuilder builder = new StringBuilder();
        char[] buffer = new char[2048];
        int read = reader.read(buffer);
        while (read > 0) {
            builder.append(buffer, 0, read);
            read = reader.read(buffer);
        }
        return builder.toString();
    }

    @NonNull
    public static double[] colorsListToDoubleArray(@NonNull List<Color> colors) {
        // Flattens to three doubles per color, in order: two colors give [c0.lab[0], c0.lab[1],
        // c0.lab[2], c1.lab[0], c1.lab[1], c1.lab[2]].
        double[] result = new double[colors.size() * 3];
        for (int colorIndex = 0; colorIndex < colors.size(); colorIndex++) {
            for (int componentIndex = 0; componentIndex < 3; componentIndex++) {
                result[colorIndex * 3 + componentIndex] = colors.get(colorIndex).lab[componentIndex];
            }
        }
        return result;
    }

    @NonNull
    public static ArrayList<Color> doubleArrayToColorsList(@NonNull double[] colorDoubles) {
        ArrayList<Color> colors = new ArrayList<>();
        // Reads the array in groups of three, and an empty array gives an empty list. A length
        // that is not a multiple of three throws ArrayIndexOutOfBoundsException on the last,
        // partial group.
        for (int colorIndex = 0; colorIndex < colorDoubles.length; colorIndex = colorIndex + 3) {
            colors.add(Color.lab(colorDoubles[colorIndex], colorDoubles[colorIndex + 1], colorDoubles[colorIndex + 2]));
        }
        return colors;
    }

    @NonNull
    public static String extractCharactersFromString(@NonNull String aString, @NonNull String regexToExtract) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < aString.length(); i++) {
            String currentCharacter = String.valueOf(aString.charAt(i));
            // The regex is matched against each one-character string on its own, so it must
            // describe a single character: [0-9] applied to a1b2 gives 12.
            if (currentCharacter.matches(regexToExtract)) {
                builder.append(currentCharacter);
            }
        }
        return builder.toString();
    }

    public static boolean isNetworkAvailable(@NonNull Context context) {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no active network, and that counts as
        // unavailable.
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    public static String getAquariumWebviewUrl(@NonNull Context context, int aquariumID) {
        // Locale.US keeps the id in ASCII digits whatever the device locale. The string resource
        // must contain a matching integer format specifier.
        return String.format(Locale.US, context.getResources().getString(R.string.webview_link), aquariumID);
    }

    public static View getViewByPosition(int pos, @NonNull ListView listView) {
        final int firstListItemPosition = listView.getFirstVisiblePosition();
        final int lastListItemPosition = firstListItemPosition + listView.getChildCount() - 1;

        // A position outside the visible range has no child view, so the adapter builds a fresh
        // view without a recycled one, and that view is not attached to the list. For a first
        // visible position of 10 with 5 children, 10..14 are visible, and position 12 returns
        // child index 2.
        if (pos < firstListItemPosition || pos > lastListItemPosition ) {
            return listView.getAdapter().getView(pos, null, listView);
        } else {
            final int childIndex = pos - firstListItemPosition;
            return listView.getChildAt(childIndex);
        }
    }

    @Nullable
    public static Date stringToDate(@NonNull String dateAsString) throws ParseException {
        // Parses with the device's default locale and time zone; HH is the 0-23 hour field.
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date result = null;
        try {
            // On a parse failure the exception is only logged, and null is returned.
            result = f.parse(dateAsString);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return result;
    }
    /**
     * Same as stringToDate but date-only: gives midnight of that day in the default time zone, or
     * null if the text does not parse.
     */
    public static Date stringWithoutTimeToDate(@NonNull String dateAsString) throws ParseException {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
        Date result = null;
        try {
            result = f.parse(dateAsString);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return result;
    }
}
