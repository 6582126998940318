/*
 * Drives the aquarium list screen against an ApiServer with one user account, with the app's
 * History singleton holding the local copies. A negative aquarium id means the aquarium exists
 * only locally until the server assigns a positive one. Helpers open the screen and wait for a
 * settled list, build local copies that changed since their last sync, press dialog buttons, and
 * count exact request lines. The tests cover the sorted list, button states from selection,
 * adding, editing and removing, the intro screen, a full two-way sync, and how failed requests and
 * a rejected login end the sync.
 */
package de.ralteto.proscan;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonObject;

import de.ralteto.proscan.activities.AddAquariumDialogFragment;
import de.ralteto.proscan.activities.IntroActivity;
import de.ralteto.proscan.activities.MyAquariumsActivity;
import de.ralteto.proscan.activities.PreSelectActivity;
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
import org.robolectric.shadows.ShadowToast;

import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * My aquariums against the stand-in server: the list, add, edit, remove, continue and the sync.
 */
@RunWith(RobolectricTestRunner.class)
public class AquariumsTest {
    /**
     * The same user owns the server account and the local aquariums, so the two can be matched.
     */
    private static final String USER = "fish@example.com";
    private ApiServer server;

    @Before
    public void setUp() throws Exception {
        // Each test gets its own server with this account, and tearDown stops it.
        server = TestSupport.loggedIn(USER, "secret");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static ListView list(MyAquariumsActivity activity) {
        return activity.findViewById(R.id.listViewAquariums);
    }

    /** Opens the screen, waits until the sync has shown the rows and taps the first one. */
    private MyAquariumsActivity openSynced(int rows) {
        MyAquariumsActivity activity = Robolectric.buildActivity(MyAquariumsActivity.class).setup().get();
        // Both conditions matter. The row count shows the sync delivered the rows, and no showing
        // dialog means the sync's dialog has closed before the tap.
        TestSupport.waitFor(() -> list(activity).getCount() == rows
                && ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
        shadowOf(list(activity)).performItemClick(0);
        return activity;
    }

    /** A local copy of a server aquarium, synced an hour ago and changed locally since. */
    private History.Aquarium changedLocally(int id, String name) {
        History.Aquarium aquarium = TestSupport.localAquarium(USER, id, name, "aquarium");
        // An hour-old sync date, a newer update date and the upload flag together make the copy
        // count as changed since the last sync.
        aquarium.setSyncDate(new Date(System.currentTimeMillis() - 3600000));
        aquarium.setUpdateDate(new Date());
        aquarium.setToBeUploadedBecauseOfChange(true);
        // Saved, so the sync started by the screen sees the change.
        History.getInstance().saveHistory();
        return aquarium;
    }

    private static void click(int which) {
        // Presses a button of the newest alert dialog, then runs the main looper so its handler
        // and anything it posts finish.
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    private long count(String request) {
        // Exact match: "PUT /proscan/aquarium/7" counts only requests for id 7, not for id 70.
        return server.requests.stream().filter(request::equals).count();
    }

    @Test
    public void openingSyncsTheServersAquariumsIntoTheSortedList() {
        server.addAquarium(USER, "Reef", "aquarium");
        int garden = server.addAquarium(USER, "Garden", "pond");
        MyAquariumsActivity activity = openSynced(2);
        // The list is sorted by name, so Garden comes before Reef even though it was added second.
        assertEquals("Garden", ((History.Aquarium) list(activity).getAdapter().getItem(0)).getName());
        assertEquals("pond", History.getInstance().getAquariumById(garden).getType());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void selectingEnablesContinueAndHistoryOnlyWithMeasurements() throws Exception {
        // No network: the screen works from local data, and no request may be sent, as checked
        // below.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        // Both aquariums exist only locally; only Garden gets a measurement.
        History.Aquarium garden = TestSupport.localAquarium(USER, -2, "Garden", "pond");
        TestSupport.localAquarium(USER, -1, "Reef", "aquarium");
        History.getInstance().addMeasurement(TestSupport.measurement(garden, 0, 1700000000000L));
        ActivityController<MyAquariumsActivity> controller = Robolectric.buildActivity(MyAquariumsActivity.class).setup();
        MyAquariumsActivity activity = controller.get();
        ListView list = list(activity);
        assertFalse(activity.findViewById(R.id.buttonContinue).isEnabled());
        assertFalse(activity.findViewById(R.id.buttonHistory).isEnabled());

        // Row 0 is Garden, which has a measurement, so history is enabled as well as continue.
        shadowOf(list).performItemClick(0);
        assertTrue(activity.findViewById(R.id.buttonContinue).isEnabled());
        assertTrue(activity.findViewById(R.id.buttonHistory).isEnabled());
        // Reef has no measurement, so only continue stays enabled.
        shadowOf(list).performItemClick(1);
        assertTrue(activity.findViewById(R.id.buttonContinue).isEnabled());
        assertFalse(activity.findViewById(R.id.buttonHistory).isEnabled());
        assertTrue(server.requests.isEmpty());

        // Recreating the activity keeps the last selection, Reef.
        controller.recreate();
        assertEquals("Reef", controller.get().getSelectedAquarium().getName());
    }

    @Test
    public void addNeedsANameRefusesATakenOneAndCreatesTheAquariumOnTheServer() {
        server.addAquarium(USER, "Garden", "pond");
        MyAquariumsActivity activity = openSynced(1);
        activity.findViewById(R.id.buttonAddAquarium).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText name = dialog.findViewById(R.id.aquarium_name);

        // An empty name leaves the dialog open.
        click(AlertDialog.BUTTON_POSITIVE);
        assertTrue(dialog.isShowing());
        // A name already in use shows a toast and also leaves the dialog open.
        name.setText("Garden");
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals(activity.getString(R.string.dialog_aquarium_already_exists_text), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());

        AddAquariumDialogFragment fragment = (AddAquariumDialogFragment) activity.getFragmentManager()
                .findFragmentByTag(AddAquariumDialogFragment.class.getCanonicalName());
        // Feeds a camera result straight to the fragment: a 160x120 picture ends up as a 120x120
        // square.
        fragment.onActivityResult(1, android.app.Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888)));
        Bitmap picture = ((BitmapDrawable) ((ImageView) dialog.findViewById(R.id.aquarium_picture)).getDrawable()).getBitmap();
        assertEquals(120, picture.getWidth());
        assertEquals(120, picture.getHeight());

        // Type position 2 reaches the server as type water.
        name.setText("Reef");
        ((Spinner) dialog.findViewById(R.id.aquarium_type)).setSelection(2);
        click(AlertDialog.BUTTON_POSITIVE);
        History.Aquarium reef = History.getInstance().getAquariumByName(USER, "Reef");
        // Creation is asynchronous; the wait ends once the server-assigned id is positive and the
        // dialog has closed.
        TestSupport.waitFor(() -> reef.getId() > 0 && !dialog.isShowing());
        JsonObject stored = server.aquarium(USER, reef.getId());
        // The server stores the name under comment.
        assertEquals("Reef", stored.get("comment").getAsString());
        assertEquals("water", stored.get("type").getAsString());
        // The picture is uploaded as a JPEG data URI.
        assertTrue(stored.get("image").getAsString().startsWith("data:image/jpeg;base64,"));
        assertTrue(activity.findViewById(R.id.buttonContinue).isEnabled());

        // A second add without a picture must send no image field at all.
        activity.findViewById(R.id.buttonAddAquarium).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog withoutPhoto = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) withoutPhoto.findViewById(R.id.aquarium_name)).setText("Tank");
        click(AlertDialog.BUTTON_POSITIVE);
        History.Aquarium tank = History.getInstance().getAquariumByName(USER, "Tank");
        TestSupport.waitFor(() -> tank.getId() > 0 && !withoutPhoto.isShowing());
        assertNull(tank.getPicture());
        assertFalse(server.aquarium(USER, tank.getId()).has("image"));
    }

    @Test
    public void longPressEditsTheNameButNotTheType() {
        int id = server.addAquarium(USER, "Garden", "pond");
        MyAquariumsActivity activity = openSynced(1);
        ListView list = list(activity);
        // A long press on row 0 opens the edit dialog for that aquarium.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        Spinner type = dialog.findViewById(R.id.aquarium_type);
        // Position 1 matches the stored type pond, and the spinner is disabled so the type cannot
        // change.
        assertEquals(1, type.getSelectedItemPosition());
        assertFalse(type.isEnabled());

        ((EditText) dialog.findViewById(R.id.aquarium_name)).setText("Koi pond");
        click(AlertDialog.BUTTON_POSITIVE);
        History.Aquarium aquarium = History.getInstance().getAquariumById(id);
        assertEquals("Koi pond", aquarium.getName());
        // The upload flag clears once the server has accepted the new name.
        TestSupport.waitFor(() -> !aquarium.isToBeUploadedBecauseOfChange() && !dialog.isShowing());
        assertEquals("Koi pond", server.aquarium(USER, id).get("comment").getAsString());
        // The update still carries the original type, pond.
        assertEquals("pond", server.aquarium(USER, id).get("type").getAsString());
    }

    @Test
    public void removeAsksThenForgetsTheAquariumForGoodAndOpensTheDeleteLink() {
        int id = server.addAquarium(USER, "Garden", "pond");
        MyAquariumsActivity activity = openSynced(1);
        activity.findViewById(R.id.buttonRemoveAquarium).performClick();
        // Confirms the removal question.
        click(AlertDialog.BUTTON_POSITIVE);
        assertNull(History.getInstance().getAquariumById(id));
        // The id is also recorded as deleted, so a later sync does not bring the aquarium back.
        assertTrue(History.getInstance().isAquariumDeleted(id));
        assertEquals(0, list(activity).getCount());
        assertFalse(activity.findViewById(R.id.buttonContinue).isEnabled());
        // Removal also opens the app's delete link with ACTION_VIEW.
        Intent link = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals(activity.getString(R.string.delete_link), link.getDataString());

        // Counting requests from here lets the wait below tell that a new sync has run.
        int requests = server.requests.size();
        MyAquariumsActivity again = Robolectric.buildActivity(MyAquariumsActivity.class).setup().get();
        TestSupport.waitFor(() -> server.requests.size() > requests && !ShadowDialog.getLatestDialog().isShowing());
        // Even after a fresh sync the list stays empty.
        assertEquals(0, list(again).getCount());
    }

    @Test
    public void continueOpensTheIntroForTheAquarium() {
        int id = server.addAquarium(USER, "Garden", "pond");
        MyAquariumsActivity activity = openSynced(1);
        activity.findViewById(R.id.buttonContinue).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(IntroActivity.class.getName(), intent.getComponent().getClassName());
        // The aquarium id travels in this extra; 0 would mean the extra is missing.
        assertEquals(id, intent.getIntExtra("de.ralteto.proscan.AQUARIUM_ID", 0));
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class, intent).setup().get();
        // The intro puts the selected aquarium's name into its selection text.
        assertEquals(intro.getString(R.string.your_selection, "Garden"), ((TextView) intro.findViewById(R.id.textSelection)).getText().toString());
    }

    @Test
    public void syncCreatesUpdatesUploadsImportsAndDrops() throws Exception {
        // Five cases at once. Tank is local only and must be created, along with its measurement.
        // Reef was renamed locally and must be updated. Gone is local but unknown to the server
        // and must be dropped. Garden is only on the server and must be imported. Koi pond has an
        // old local name and no local change, and carries a new measurement to upload.
        History.Aquarium tank = TestSupport.localAquarium(USER, -1, "Tank", "aquarium");
        History.getInstance().addMeasurement(TestSupport.measurement(tank, 0, 1700000000000L));
        int reef = server.addAquarium(USER, "Reef", "aquarium");
        History.Aquarium localReef = changedLocally(reef, "Reef renamed");
        TestSupport.localAquarium(USER, 4242, "Gone", "aquarium");
        int garden = server.addAquarium(USER, "Garden", "pond");
        int koi = server.addAquarium(USER, "Koi pond", "pond");
        History.Aquarium localKoi = TestSupport.localAquarium(USER, koi, "Koi", "pond");
        localKoi.setSyncDate(new Date(System.currentTimeMillis() - 3600000));
        History.getInstance().addMeasurement(TestSupport.measurement(localKoi, -1, 1700000000000L));

        // Four rows, Tank, Reef, Garden and Koi pond, because Gone is dropped.
        MyAquariumsActivity activity = openSynced(4);
        // The sync keeps running after the rows appear, so the test also waits for Tank's id and
        // measurement, the Reef upload and the Koi rename.
        TestSupport.waitFor(() -> tank.getId() > 0 && !server.measurements(USER, tank.getId()).isEmpty()
                && !localReef.isToBeUploadedBecauseOfChange() && "Koi pond".equals(History.getInstance().getAquariumById(koi).getName()));
        assertEquals("Tank", server.aquarium(USER, tank.getId()).get("comment").getAsString());
        assertEquals("Reef renamed", server.aquarium(USER, reef).get("comment").getAsString());
        assertNull(History.getInstance().getAquariumById(4242));
        assertEquals("Garden", History.getInstance().getAquariumById(garden).getName());
        // Tank's measurement is kept under its new server id.
        assertEquals(1, History.getInstance().getMeasurements(tank.getId()).size());
        assertEquals(1, server.measurements(USER, koi).size());
        assertEquals(1, History.getInstance().getMeasurements(koi).size());
        // A successful update moves Reef's sync date forward.
        assertTrue(localReef.getSyncDate().after(new Date(System.currentTimeMillis() - 3600000)));
        List<String> posts = server.requests.stream().filter(r -> r.startsWith("POST")).toList();
        // Sorting makes the check independent of request order. Exactly one creation, for Tank,
        // and one measurement upload each for Koi pond and Tank are posted.
        assertEquals(List.of("POST /proscan/aquarium", "POST /proscan/aquarium/" + koi + "/measurement",
                "POST /proscan/aquarium/" + tank.getId() + "/measurement"), posts.stream().sorted().toList());
        TestSupport.waitFor(() -> ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
        TestSupport.resetSingletons();
        // Koi pond must not be marked deleted, also after the singletons are reset.
        assertFalse(History.getInstance().isAquariumDeleted(koi));
    }

    @Test
    public void aFailedUpdateAsksToRepeatOrIgnore() throws Exception {
        int reef = server.addAquarium(USER, "Reef", "aquarium");
        History.Aquarium localReef = changedLocally(reef, "Reef renamed");
        // PUTs under the aquarium path fail with 500, so the Reef update fails.
        server.failWith("PUT", "/proscan/aquarium/", 500);
        MyAquariumsActivity activity = Robolectric.buildActivity(MyAquariumsActivity.class).setup().get();
        String message = activity.getString(R.string.dialog_measurement_sync_failed);
        TestSupport.waitFor(() -> message.equals(TestSupport.latestAlertMessage()));
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();

        // Repeat sends the PUT a second time, which fails again and brings up a new dialog.
        click(AlertDialog.BUTTON_POSITIVE);
        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != first);
        AlertDialog second = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(2, count("PUT /proscan/aquarium/" + reef));
        // Ignore stops the retries. Half a second later there are still two PUTs and no new
        // dialog, the change stays pending, and the server keeps the old name.
        click(AlertDialog.BUTTON_NEGATIVE);
        TestSupport.runFor(500);
        assertEquals(2, count("PUT /proscan/aquarium/" + reef));
        assertEquals(second, ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(localReef.isToBeUploadedBecauseOfChange());
        assertEquals("Reef", server.aquarium(USER, reef).get("comment").getAsString());

        // With the failures cleared, a new screen's sync uploads the pending change.
        server.clearFailures();
        Robolectric.buildActivity(MyAquariumsActivity.class).setup();
        TestSupport.waitFor(() -> !localReef.isToBeUploadedBecauseOfChange());
        assertEquals("Reef renamed", server.aquarium(USER, reef).get("comment").getAsString());
    }

    @Test
    public void aFailedCreationAndAFailedLoadEndTheSyncAndItsDialog() {
        History.Aquarium tank = TestSupport.localAquarium(USER, -1, "Tank", "aquarium");
        // Both the creation and the list load fail.
        server.failWith("POST", "/proscan/aquarium", 500);
        server.failWith("GET", "/proscan/aquariums", 500);
        openSynced(1);
        TestSupport.runFor(500);
        // One creation attempt with no retry. Tank keeps its negative id, and no dialog is left
        // showing.
        assertEquals(1, count("POST /proscan/aquarium"));
        assertTrue(tank.getId() < 0);
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
    }

    @Test
    public void aRejectedLoginDuringSyncForcesTheLogout() {
        int reef = server.addAquarium(USER, "Reef", "aquarium");
        changedLocally(reef, "Reef renamed");
        // Changing the password on the server makes the stored login fail.
        server.account(USER).password = "changed";
        MyAquariumsActivity activity = Robolectric.buildActivity(MyAquariumsActivity.class).setup().get();
        String message = activity.getString(R.string.sync_error_incorrect_login_data);
        TestSupport.waitFor(() -> message.equals(TestSupport.latestAlertMessage()));
        // Only one PUT: the rejected login stops the sync instead of moving on.
        assertEquals(1, server.requests.stream().filter(r -> r.startsWith("PUT")).count());

        // Confirming logs out: the account name is cleared, the screen finishes and the start
        // screen is launched.
        click(AlertDialog.BUTTON_POSITIVE);
        assertNull(Settings.getInstance().getAccountName());
        assertTrue(activity.isFinishing());
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(PreSelectActivity.class.getName(), intent.getComponent().getClassName());
        assertNotNull(intent);
    }
}
