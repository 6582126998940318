/*
 * Robolectric tests of saving a scanned result into an aquarium's history, the history screen and
 * opening a past measurement from it. Each test logs in against a fresh ApiServer in setUp and
 * stops it in tearDown. The aquarium helper registers one aquarium on the server and on the device
 * under the same id, with server-side measurements at whole-day offsets from T. The history helper
 * then opens HistoryActivity for that id. Because the server load runs in the background, tests
 * wait for a visible result before asserting on merged data.
 */
package de.ralteto.proscan;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.JsonObject;

import de.ralteto.proscan.activities.HistoryActivity;
import de.ralteto.proscan.activities.MyAquariumsActivity;
import de.ralteto.proscan.activities.PlotFragment;
import de.ralteto.proscan.activities.ResultActivity;
import de.ralteto.proscan.server.ApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Saving a scanned result to an aquarium, the history screen and opening a past measurement.
 */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {
    private static final String USER = "fish@example.com";
    /**
     * Base time in milliseconds. Every measurement in these tests is placed at T plus a whole
     * number of days, so expected button labels and dates can be computed from the day offset
     * alone.
     */
    private static final long T = 1700000000000L;
    /**
     * 24 * 60 * 60 * 1000 milliseconds. For example, day 6 lands at T + 518400000.
     */
    private static final long DAY = 86400000L;
    /**
     * Replaced in every setUp, so no server-side aquarium or measurement carries over between
     * tests.
     */
    private ApiServer server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.loggedIn(USER, "secret");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** An aquarium on the server and on the device, with measurements on the server at the days given. */
    private History.Aquarium aquarium(String type, int... serverDays) throws Exception {
        // The id returned by server.addAquarium is reused for the local aquarium, which is what
        // lets server and device measurements merge. The name "Reef" is checked later against the
        // history header.
        History.Aquarium aquarium = TestSupport.localAquarium(USER, server.addAquarium(USER, "Reef", type), "Reef", type);
        // With no days given, the server holds no measurements for the aquarium.
        for (int day : serverDays) {
            // day * DAY is evaluated as a long because DAY is a long, so large offsets do not
            // overflow an int. The arguments other than the time are the same for every call, so
            // all measurements carry equal bar values.
            server.addMeasurement(USER, aquarium.getId(), TestSupport.measurement(aquarium, 0, T + day * DAY).getJsonForCreate());
        }
        return aquarium;
    }

    /**
     * setup() runs the activity through create, start and resume, so the server load has already
     * been started when this returns.
     */
    private static HistoryActivity history(History.Aquarium aquarium) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HistoryActivity.class)
                .putExtra(HistoryActivity.EXTRA_AQUARIUM_ID, aquarium.getId());
        return Robolectric.buildActivity(HistoryActivity.class, intent).setup().get();
    }

    /**
     * Expected text of a last-measurement button: the position, five spaces, then the date in
     * "dd.M. / HH.mm". This uses the default locale and time zone, so it must format exactly as
     * the activity does or the equality checks fail.
     */
    private static String label(int number, long timestamp) {
        return String.format("%d     ", number) + new SimpleDateFormat("dd.M. / HH.mm").format(new Date(timestamp));
    }

    private static String text(HistoryActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void savingAScannedResultKeepsItUploadsItAndShowsTheHistory() throws Exception {
        // No server measurements, so the one found afterwards can only come from the save below.
        History.Aquarium aquarium = aquarium("aquarium");
        Intent scan = ResultTest.newResult("aquarium").putExtra("de.ralteto.proscan.AQUARIUM_ID", aquarium.getId());
        ResultActivity result = Robolectric.buildActivity(ResultActivity.class, scan).setup().get();
        // Leaving a freshly scanned result asks whether to save it. Test 179 shows a loaded result
        // leaves without asking.
        result.findViewById(R.id.buttonBack).performClick();
        assertEquals(result.getString(R.string.dialog_save_measurement_history_title),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The saved and uploaded checks below assume the save has finished by the time the
        // activity is finishing.
        TestSupport.waitFor(result::isFinishing);

        List<History.Measurement> saved = History.getInstance().getMeasurements(aquarium.getId());
        assertEquals(1, saved.size());
        List<JsonObject> uploaded = server.measurements(USER, aquarium.getId());
        // The local copy takes the id the server assigned to the upload, so both sides refer to
        // the same record.
        assertEquals(uploaded.get(0).get("id").getAsInt(), saved.get(0).getId());
        assertEquals(7, saved.get(0).getBarResultValues().size());
        // Nitrate is uploaded under "no3" as a number, and its proportion under "no3_proportion"
        // as a string.
        assertEquals(saved.get(0).getBarResultValues().get("nitrate"), uploaded.get(0).get("no3").getAsDouble(), 0);
        assertEquals(saved.get(0).getBarResultProportions().get("nitrate"), uploaded.get(0).get("no3_proportion").getAsString());

        Intent back = shadowOf(result).getNextStartedActivity();
        assertTrue(back.getBooleanExtra(MyAquariumsActivity.EXTRA_SHOW_HISTORY_IMMEDIATELY, false));
        // A separate MyAquariumsActivity must first show the aquarium in its list and have it
        // selected. Only then is the back intent delivered through newIntent and expected to open
        // the history.
        ActivityController<MyAquariumsActivity> controller = Robolectric.buildActivity(MyAquariumsActivity.class).setup();
        ListView list = controller.get().findViewById(R.id.listViewAquariums);
        TestSupport.waitFor(() -> list.getCount() == 1);
        shadowOf(list).performItemClick(0);
        controller.newIntent(back);
        Intent shown = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(HistoryActivity.class.getName(), shown.getComponent().getClassName());
        assertEquals(aquarium.getId(), shown.getIntExtra(HistoryActivity.EXTRA_AQUARIUM_ID, 0));
    }

    @Test
    public void historyMergesTheFiveLatestWithTheServerAndPlotsEveryBar() throws Exception {
        // Server days 1 to 5 plus a local day 6 make six measurements in total, one more than the
        // screen shows.
        History.Aquarium aquarium = aquarium("aquarium", 1, 2, 3, 4, 5);
        History.getInstance().addMeasurement(TestSupport.measurement(aquarium, 0, T + 6 * DAY));
        HistoryActivity activity = history(aquarium);
        // Waiting on the fifth button ensures the merge with the server has run. The newest (day
        // 6) is last and the oldest shown (day 2) is first, so day 1 is dropped.
        TestSupport.waitFor(() -> text(activity, R.id.lastMeasurementButton5).equals(label(5, T + 6 * DAY)));
        assertEquals(label(1, T + 2 * DAY), text(activity, R.id.lastMeasurementButton1));
        // The local store is also cut to the five shown, not just the display.
        assertEquals(5, History.getInstance().getMeasurements(aquarium.getId()).size());
        assertEquals("Reef", text(activity, R.id.textViewHistoryAquariumName));

        ViewPager pager = activity.findViewById(R.id.plotViewPager);
        FragmentPagerAdapter adapter = (FragmentPagerAdapter) pager.getAdapter();
        // One page per bar: seven for the "aquarium" type. The pond test gets six.
        assertEquals(7, adapter.getCount());
        Bundle nitrate = adapter.getItem(0).getArguments();
        // The first page is nitrate, and its background is looked up by the name
        // "scale_aquarium_nitrate" among the drawables.
        assertEquals(activity.getResources().getIdentifier("scale_aquarium_nitrate", "drawable", activity.getPackageName()),
                nitrate.getInt(PlotFragment.ARG_PLOT_BACKGROUND_RESOURCE_ID));
        double[] values = nitrate.getDoubleArray(PlotFragment.ARG_PLOT_VALUES);
        // One plotted value per shown measurement. They are all equal because every measurement
        // was built with the same arguments.
        assertEquals(5, values.length);
        assertArrayEquals(new double[]{values[0], values[0], values[0], values[0], values[0]}, values, 0);
        // A plotted value lies within half a segment of the scale: between 0.5 and the segment
        // count plus 0.5.
        assertTrue(values[0] >= 0.5 && values[0] <= nitrate.getInt(PlotFragment.ARG_NUMBER_OF_BAR_SEGMENTS) + 0.5);

        activity.findViewById(R.id.tabButton3).performClick();
        // Idling lets the pager apply the selection before the current item and tab background are
        // checked.
        ShadowLooper.idleMainLooper();
        // Tab buttons are numbered from 1 while pager items start at 0, so tabButton3 selects item
        // 2.
        assertEquals(2, pager.getCurrentItem());
        assertEquals(R.drawable.history_selected_tab, shadowOf(activity.findViewById(R.id.tabButton3).getBackground()).getCreatedFromResId());
        activity.findViewById(R.id.plotViewPagerRightButton).performClick();
        assertEquals(3, pager.getCurrentItem());
        activity.findViewById(R.id.plotViewPagerLeftButton).performClick();
        activity.findViewById(R.id.plotViewPagerLeftButton).performClick();
        // From item 3, two left presses step back one page each, to item 1.
        assertEquals(1, pager.getCurrentItem());
    }

    @Test
    public void pondsHaveNoCo2TabAndAServerFailureKeepsTheLocalValues() throws Exception {
        History.Aquarium pond = aquarium("pond", 1);
        History.getInstance().addMeasurement(TestSupport.measurement(pond, 0, T + 6 * DAY));
        // Any GET under the aquarium path fails with status 500, so only the device's own
        // measurement remains.
        server.failWith("GET", "/proscan/aquarium/", 500);
        HistoryActivity activity = history(pond);
        // Waiting for the measurements request and then idling the main looper lets the failure
        // handling finish before the screen is inspected.
        TestSupport.waitFor(() -> server.requests.contains("GET /proscan/aquarium/" + pond.getId() + "/measurements"));
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, activity.findViewById(R.id.tabButton7).getVisibility());
        assertEquals(6, ((ViewPager) activity.findViewById(R.id.plotViewPager)).getAdapter().getCount());
        // Only the local day-6 measurement is shown, in the first slot, and the next slot stays
        // disabled.
        assertEquals(label(1, T + 6 * DAY), text(activity, R.id.lastMeasurementButton1));
        assertFalse(activity.findViewById(R.id.lastMeasurementButton2).isEnabled());
    }

    @Test
    public void leavingWhileTheServerLoadRunsReleasesItsDialog() throws Exception {
        History.Aquarium aquarium = aquarium("aquarium", 1);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HistoryActivity.class)
                .putExtra(HistoryActivity.EXTRA_AQUARIUM_ID, aquarium.getId());
        // The stand-in answers no request while the test holds it.
        synchronized (server) {
            // With the server held, the load cannot complete, so the loading dialog is still open
            // when setup returns.
            ActivityController<HistoryActivity> controller = Robolectric.buildActivity(HistoryActivity.class, intent).setup();
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
            // Destroying the activity mid-load must dismiss the dialog rather than leave it
            // showing.
            controller.pause().stop().destroy();
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        }
    }

    @Test
    public void tappingAMeasurementOpensItAsALoadedResult() throws Exception {
        History.Aquarium aquarium = aquarium("aquarium", 1);
        HistoryActivity activity = history(aquarium);
        // The first button is enabled only once the day-1 server measurement has been loaded into
        // it.
        TestSupport.waitFor(() -> activity.findViewById(R.id.lastMeasurementButton1).isEnabled());
        activity.findViewById(R.id.lastMeasurementButton1).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Clearing earlier alert dialogs makes the null check at the end see only dialogs raised
        // by the result screen.
        ShadowAlertDialog.reset();
        ResultActivity result = Robolectric.buildActivity(ResultActivity.class, intent).setup().get();
        // The result screen shows the full date in the app's language, not the device default. T +
        // DAY is the single server measurement.
        String date = new SimpleDateFormat("dd. MMMM yyyy - HH.mm", new java.util.Locale(Util.getLanguageCode(result))).format(new Date(T + DAY));
        assertEquals(date, ((TextView) result.findViewById(R.id.textDate)).getText().toString());

        result.findViewById(R.id.buttonBack).performClick();
        assertTrue(result.isFinishing());
        // A measurement opened from the history is already saved, so leaving it finishes directly
        // with no save question.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void theWebButtonOpensTheAquariumsPageOnceItIsOnTheServer() throws Exception {
        History.Aquarium aquarium = aquarium("aquarium");
        HistoryActivity activity = history(aquarium);
        activity.findViewById(R.id.lastMeasurementButtonWeb).performClick();
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        // The page address is the webview_link string formatted with the aquarium's server id.
        assertEquals(activity.getString(R.string.webview_link, aquarium.getId()), page.getDataString());

        // An aquarium with id -1 exists only on the device, so the web button is disabled.
        HistoryActivity local = history(TestSupport.localAquarium(USER, -1, "Tank", "aquarium"));
        assertFalse(local.findViewById(R.id.lastMeasurementButtonWeb).isEnabled());
    }
}
