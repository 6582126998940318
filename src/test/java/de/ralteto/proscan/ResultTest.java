/*
 * Runs the result screen under Robolectric and checks it through the URLs its WebView loads.
 * cardColors builds a fixed set of card colours from the result-colour config, and newResult wraps
 * them in a ResultActivity intent. callPage then plays the page's callbacks through the WebView's
 * "Android" bridge, and the recorded script calls are compared with expectedIndexUrls. Other tests
 * cover the details toggle, sharing a picture, and the keep dialog on back that decides whether
 * SelectActivity can reopen the last measurement. setUp clears singletons and the static URL list
 * before each test.
 */
package de.ralteto.proscan;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.meldatix.colorcatcher.Color;

import de.ralteto.proscan.activities.ResultActivity;
import de.ralteto.proscan.activities.SelectActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The result screen: bars from the card colours, details, sharing and the last measurement.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ResultTest.RecordingWebView.class)
public class ResultTest {

    /** Keeps every URL a WebView loads, in order. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * Static, so every shadowed WebView and every test in the JVM share one list; setUp and
         * the per-type loop clear it so earlier loads cannot shift the indexes the tests read.
         */
        static final List<String> urls = new ArrayList<>();

        @Implementation
        @Override
        protected void loadUrl(String url) {
            // Records first and then delegates, so the base shadow still tracks the last URL that
            // getLastLoadedUrl returns in the details test.
            urls.add(url);
            super.loadUrl(url);
        }
    }

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        RecordingWebView.urls.clear();
    }

    @After
    public void tearDown() {
        // newResultsSendTheBarsTheirSegments switches the default locale to Arabic, so it is set
        // back here; otherwise later tests in the same JVM would format numbers under it.
        Locale.setDefault(Locale.US);
    }

    /** Colours of the segments: nitrate 3, nitrite 2, GH fields white, white, black, black, pH 3, KH 3, chlorine 4. */
    static double[] cardColors(String type) throws Exception {
        // Loads the colour JSON for the water type and parses it into bars; bar 2 is the one whose
        // switch colours fill the four GH segments.
        List<BarConfig> bars = ResultConfig.parseResultColorsJson(
                ResultConfig.loadResultColorsJson(RuntimeEnvironment.getApplication(), type, false, null));
        // Switch 0 fills the last two GH segments and switch 1 the first two, giving the white,
        // white, black, black order above.
        Color black = bars.get(2).switches.get(0);
        Color white = bars.get(2).switches.get(1);
        // Nine colours in total: one regular colour each from bars 0, 1, 3, 4 and 5, plus the four
        // switch colours, flattened into the double array form ResultActivity reads.
        return Util.colorsListToDoubleArray(Arrays.asList(bars.get(0).regular_colors.get(3), bars.get(1).regular_colors.get(2),
                white, white, black, black, bars.get(3).regular_colors.get(3), bars.get(4).regular_colors.get(3), bars.get(5).regular_colors.get(4)));
    }

    static Intent newResult(String type) throws Exception {
        // The timestamp is a fixed value so the reopen test can compare it exactly with the date
        // read back from LastMeasurementStore.
        return new Intent(RuntimeEnvironment.getApplication(), ResultActivity.class)
                .putExtra("de.ralteto.proscan.AQUARIUM_ID", Integer.MIN_VALUE)
                .putExtra("de.ralteto.proscan.MEASUREMENT_WATER_TYPE", type)
                .putExtra(ResultActivity.EXTRA_MEASUREMENT_COLOR_DATA, cardColors(type))
                .putExtra(ResultActivity.EXTRA_MEASUREMENT_TIMESTAMP, 1700000000000L);
    }

    static void callPage(ResultActivity activity, String method) throws Exception {
        // Fetches the object registered under "Android", finds the named no-argument method by
        // reflection and invokes it as the page script would; idling the looper afterwards lets
        // any work that the callback posts run before the caller asserts.
        Object bridge = shadowOf((WebView) activity.findViewById(R.id.webView)).getJavascriptInterface("Android");
        Method m = bridge.getClass().getDeclaredMethod(method);
        m.setAccessible(true);
        m.invoke(bridge);
        ShadowLooper.idleMainLooper();
    }

    /** The setResultIndex calls for the segments of cardColors, after the code's shifts. */
    static List<String> expectedIndexUrls(String type) {
        // These indexes are not the card positions: for example nitrate's colour 3 is expected as
        // index 4 and nitrite's colour 2 as index 1, with hardness at 2 for the four GH fields.
        // Order matters, because callers compare them as the tail of the URL list.
        List<String> expected = new ArrayList<>(Arrays.asList("javascript:setResultIndex('nitrate', 4);",
                "javascript:setResultIndex('nitrite', 1);", "javascript:setResultIndex('hardness', 2);",
                "javascript:setResultIndex('ph', 3);", "javascript:setResultIndex('alkalinity', 3);",
                "javascript:setResultIndex('chlorine', 2);"));
        // Only pond leaves out the trailing co2 call; aquarium and water expect index 3 as the
        // final entry.
        if (!type.equals("pond")) expected.add("javascript:setResultIndex('co2', 3);");
        return expected;
    }

    @Test
    public void newResultsSendTheBarsTheirSegments() throws Exception {
        // A default locale with its own digits must not change the script calls.
        Locale.setDefault(new Locale("ar"));
        for (String type : new String[]{"aquarium", "pond", "water"}) {
            RecordingWebView.urls.clear();
            ResultActivity activity = Robolectric.buildActivity(ResultActivity.class, newResult(type)).setup().get();
            // The details page asset must be the first load; script calls come only after the page
            // reports windowLoadDone.
            assertEquals("file:///android_asset/shared/result_webview/details.html", RecordingWebView.urls.get(0));
            callPage(activity, "windowLoadDone");
            List<String> urls = RecordingWebView.urls;
            // Each global only has to be assigned somewhere in the recorded calls, in any order.
            for (String global : new String[]{"jbl_products", "jbl_result_colors", "jbl_details", "jbl_strings"}) {
                assertTrue(global, urls.stream().anyMatch(u -> u.startsWith("javascript:" + global + " = ")));
            }
            // setupForWatertype must be the last call, so nothing else is sent until the page
            // answers with setupForWatertypeDone.
            assertEquals("javascript:setupForWatertype('" + type + "');", urls.get(urls.size() - 1));

            callPage(activity, "setupForWatertypeDone");
            List<String> expected = expectedIndexUrls(type);
            // Only the tail is compared, so the calls before it may vary, but the count and order
            // of the index calls must match exactly.
            assertEquals(expected, urls.subList(urls.size() - expected.size(), urls.size()));
            // The details button is hidden for the water type only.
            assertEquals(type.equals("water") ? View.INVISIBLE : View.VISIBLE, activity.findViewById(R.id.buttonDetails).getVisibility());
        }
    }

    @Test
    public void detailsSwitchTheHeadingAndBackLeavesThemFirst() throws Exception {
        ResultActivity activity = Robolectric.buildActivity(ResultActivity.class, newResult("aquarium")).setup().get();
        TextView heading = activity.findViewById(R.id.textHeading);
        activity.findViewById(R.id.buttonDetails).performClick();
        assertEquals("javascript:showDetails();", shadowOf((WebView) activity.findViewById(R.id.webView)).getLastLoadedUrl());
        assertEquals(activity.getString(R.string.details), heading.getText().toString());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.buttonShare).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.buttonDetails).getVisibility());

        // Back while details are open only closes them: the heading returns to the overview, share
        // reappears, the activity keeps running and no keep dialog is shown.
        activity.onBackPressed();
        assertEquals("javascript:hideDetails();", shadowOf((WebView) activity.findViewById(R.id.webView)).getLastLoadedUrl());
        assertEquals(activity.getString(R.string.overview), heading.getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.buttonShare).getVisibility());
        assertFalse(activity.isFinishing());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void shareWritesAPictureAndOffersIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Write permission is granted before the screen is built so that the share click can write
        // the picture.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ResultActivity activity = Robolectric.buildActivity(ResultActivity.class, newResult("aquarium")).setup().get();
        activity.findViewById(R.id.buttonShare).performClick();

        File picture = new File(app.getExternalCacheDir(), "jblproscan.png");
        assertTrue(picture.length() > 0);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the send intent, and its stream URI must carry the app's provider
        // authority.
        Uri uri = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("de.ralteto.proscan.provider", uri.getAuthority());
    }

    @Test
    public void lastMeasurementIsKeptOnYesAndReopenedFromSelect() throws Exception {
        ResultActivity result = Robolectric.buildActivity(ResultActivity.class, newResult("pond")).setup().get();
        result.onBackPressed();
        // The negative answer finishes the screen without storing anything, so the next
        // SelectActivity shows a gray button that starts nothing.
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(result.isFinishing());
        assertFalse(new LastMeasurementStore(result).hasLastMeasurement());

        SelectActivity select = Robolectric.buildActivity(SelectActivity.class).setup().get();
        assertEquals(R.drawable.graybutton, shadowOf(select.findViewById(R.id.buttonLastMeasurement).getBackground()).getCreatedFromResId());
        select.findViewById(R.id.buttonLastMeasurement).performClick();
        assertNull(shadowOf(select).getNextStartedActivity());

        result = Robolectric.buildActivity(ResultActivity.class, newResult("pond")).setup().get();
        result.onBackPressed();
        // The positive answer stores the measurement, and SelectActivity then turns the button
        // green and reopens it with the loaded flag, type and the same colours.
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(new LastMeasurementStore(result).hasLastMeasurement());

        select = Robolectric.buildActivity(SelectActivity.class).setup().get();
        assertEquals(R.drawable.greenbutton, shadowOf(select.findViewById(R.id.buttonLastMeasurement).getBackground()).getCreatedFromResId());
        select.findViewById(R.id.buttonLastMeasurement).performClick();
        Intent loaded = shadowOf(select).getNextStartedActivity();
        assertTrue(loaded.getBooleanExtra(ResultActivity.EXTRA_MEASUREMENT_IS_LOADED, false));
        assertEquals("pond", loaded.getStringExtra("de.ralteto.proscan.MEASUREMENT_WATER_TYPE"));
        assertTrue(Arrays.equals(cardColors("pond"), loaded.getDoubleArrayExtra(ResultActivity.EXTRA_MEASUREMENT_COLOR_DATA)));

        // Dialogs are counted first so the check after back can show that a loaded measurement
        // finishes without asking again.
        int dialogs = ShadowAlertDialog.getShownDialogs().size();
        ResultActivity reopened = Robolectric.buildActivity(ResultActivity.class, loaded).setup().get();
        assertEquals(loaded.getLongExtra(ResultActivity.EXTRA_MEASUREMENT_TIMESTAMP, 0),
                new LastMeasurementStore(result).loadLastMeasurement().date.getTime());
        reopened.onBackPressed();
        assertTrue(reopened.isFinishing());
        assertEquals(dialogs, ShadowAlertDialog.getShownDialogs().size());
    }

    @Test
    public void aDamagedLastMeasurementGivesTheErrorToast() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Overwrites lastMeasurement.dat in the files directory with bytes that are not a stored
        // measurement; the click must then show the error toast and start nothing.
        try (FileOutputStream out = new FileOutputStream(new File(app.getFilesDir(), "lastMeasurement.dat"))) {
            out.write("damaged".getBytes());
        }
        SelectActivity select = Robolectric.buildActivity(SelectActivity.class).setup().get();
        select.findViewById(R.id.buttonLastMeasurement).performClick();
        assertEquals(app.getString(R.string.error), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(select).getNextStartedActivity());
    }
}
