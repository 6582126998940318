package de.ralteto.proscan;

import android.app.AlertDialog;
import android.os.Looper;

import de.ralteto.proscan.activities.PreSelectActivity;
import de.ralteto.proscan.server.ApiServer;

import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.Hashtable;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test helpers: the stand-in server the app is pointed at, fresh singletons for every test, and a
 * bounded wait that keeps the main looper running.
 */
public final class TestSupport {

    private TestSupport() {
    }

    /** Starts the stand-in server and points the app at it. */
    public static ApiServer startServer() throws Exception {
        ApiServer server = new ApiServer();
        System.setProperty("proscan.api.base", server.base());
        return server;
    }

    /** Fresh singletons, the server started and the account on it logged in on the device. */
    public static ApiServer loggedIn(String user, String password) throws Exception {
        resetSingletons();
        ApiServer server = startServer();
        server.addAccount(user, password, true);
        Settings.getInstance().saveAccountName(user);
        Settings.getInstance().saveAccountPassword(password);
        return server;
    }

    /** The app keeps its singletons in static fields, which outlive a Robolectric test. */
    public static void resetSingletons() throws Exception {
        for (Class<?> type : new Class<?>[]{Settings.class, JBLAccountAPI.class, JBLAnnouncementAPI.class,
                JBLAquariumAPI.class, JBLMeasurementAPI.class, History.class}) {
            set(type, "instance", null);
        }
        set(Installation.class, "id", null);
        PreSelectActivity.announcements = null;
    }

    /** An aquarium of the account stored on the device, with the given id. */
    public static History.Aquarium localAquarium(String user, int id, String name, String type) {
        History.Aquarium aquarium = new History.Aquarium(user, id);
        aquarium.setName(name);
        aquarium.setType(type);
        History.getInstance().addAquarium(aquarium);
        History.getInstance().saveHistory();
        return aquarium;
    }

    /** A measurement of the card colours of ResultTest for the aquarium, at the given time. */
    public static History.Measurement measurement(History.Aquarium aquarium, int id, long timestamp) throws Exception {
        History.Measurement measurement = new History.Measurement();
        measurement.setId(id);
        measurement.setAquariumId(aquarium.getId());
        measurement.setAppVersion("1.0");
        measurement.setTimestamp(timestamp);
        measurement.setMeasuredColorsFromColorObjects(Util.doubleArrayToColorsList(ResultTest.cardColors(aquarium.getType())));
        measurement.setBarResultValues(new Hashtable<>());
        measurement.setBarResultProportions(new Hashtable<>());
        return measurement;
    }

    private static void set(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** The message of the latest alert dialog, or null when none was shown. */
    public static String latestAlertMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }

    /** Keeps the main looper running for the given time, e.g. for any further request to start. */
    public static void runFor(long millis) {
        long end = System.currentTimeMillis() + millis;
        waitFor(() -> System.currentTimeMillis() > end);
    }

    /** Runs the main looper until the condition holds, for 10 seconds at most. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            assertTrue("condition not reached in time", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
