/*
 * Robolectric tests of app start: the splash timer, the privacy policy dialog, the extras menu on
 * the start screen, and leaving that screen by back or by swipe. setUp resets the app's singletons
 * and removes the "proscan.api.base" system property before each test. The openExtras and choose
 * helpers open the extras popup and fire its item listener directly, so menu items can be chosen
 * without touch handling.
 */
package de.ralteto.proscan;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import de.ralteto.proscan.activities.ImprintActivity;
import de.ralteto.proscan.activities.LoginActivity;
import de.ralteto.proscan.activities.PreSelectActivity;
import de.ralteto.proscan.activities.SplashActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;

import java.lang.reflect.Method;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Launch, privacy policy, extras menu and leaving the start screen.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Before
    public void setUp() throws Exception {
        // Also reset again mid-test at 322 to simulate a restart while keeping what was persisted.
        TestSupport.resetSingletons();
        System.clearProperty("proscan.api.base");
    }

    @Test
    public void splashTagsCrashReportsAndOpensPreSelectAfterFourSeconds() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Crash reports are tagged with the installation id as soon as the splash is set up.
        assertEquals(Installation.id(splash), FirebaseCrashlytics.getInstance().getUserId());

        // At 3900 ms nothing has started. The next 100 ms reach exactly 4000 ms, when
        // PreSelectActivity starts and the splash finishes.
        ShadowLooper.idleMainLooper(3900, TimeUnit.MILLISECONDS);
        assertNull(shadowOf(splash).getNextStartedActivity());
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertEquals(PreSelectActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void splashPausedBeforeFourSecondsOpensNothing() {
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        // Pausing at 2 s cancels the pending start. Idling a further 5 s, well past the 4 s mark,
        // still starts nothing.
        controller.pause();
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
    }

    @Test
    public void privacyPolicyNeedsTheCheckboxAndIsShownOnlyUntilAccepted() {
        // The start screen shows the policy dialog on this first start, with OK disabled until the
        // checkbox is ticked.
        Robolectric.buildActivity(PreSelectActivity.class).setup();
        PrivacyPolicyDialog dialog = (PrivacyPolicyDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        Button ok = dialog.findViewById(R.id.dialog_ok_button);
        assertFalse(ok.isEnabled());

        // Tapping the description text ticks the box as well. The two taps after it untick and
        // then re-tick the box itself, showing OK follows the box state.
        dialog.findViewById(R.id.dialog_checkbox_description).performClick();
        assertTrue(ok.isEnabled());
        dialog.findViewById(R.id.dialog_checkbox).performClick();
        assertFalse(ok.isEnabled());
        dialog.findViewById(R.id.dialog_checkbox).performClick();
        ok.performClick();
        assertFalse(dialog.isShowing());

        // A second start screen after acceptance adds no dialog to the shown count.
        int shown = ShadowDialog.getShownDialogs().size();
        Robolectric.buildActivity(PreSelectActivity.class).setup();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    private static PopupMenu openExtras(Activity activity) {
        activity.findViewById(R.id.textExtras).performClick();
        return ShadowPopupMenu.getLatestPopupMenu();
    }

    private static void choose(PopupMenu menu, int itemId) {
        // Calls the popup's click listener with the item found by id, as a tap on that item would.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(itemId));
    }

    @Test
    public void extrasShowTheSameShortIdAfterARestart() throws Exception {
        PreSelectActivity activity = Robolectric.buildActivity(PreSelectActivity.class).setup().get();
        choose(openExtras(activity), R.id.menuItem_showUUID);
        String message = TestSupport.latestAlertMessage();
        // The first eight characters of the message are the start of the installation id.
        String id = message.substring(0, 8);
        assertEquals(Installation.id(activity).substring(0, 8), id);

        TestSupport.resetSingletons();
        choose(openExtras(activity), R.id.menuItem_showUUID);
        // After the singletons are reset, the same short id is shown again, followed by a blank
        // line. The id therefore survives the reset.
        assertTrue(TestSupport.latestAlertMessage().startsWith(id + "\n\n"));
    }

    @Test
    public void extrasOpenTheImprintWithTheAppVersion() throws Exception {
        PreSelectActivity activity = Robolectric.buildActivity(PreSelectActivity.class).setup().get();
        choose(openExtras(activity), R.id.menuItem_imprint);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        ImprintActivity imprint = Robolectric.buildActivity(ImprintActivity.class, intent).setup().get();
        WebView webView = imprint.findViewById(R.id.webView);
        // The English imprint page is loaded from the app's assets.
        assertEquals("file:///android_asset/shared/imprint/imprint_en.html", shadowOf(webView).getLastLoadedUrl());

        Object bridge = shadowOf(webView).getJavascriptInterface("Android");
        // windowLoadDone is reached by reflection and made accessible, because it is called from
        // the page's script through the "Android" interface, not from Java.
        Method windowLoadDone = bridge.getClass().getDeclaredMethod("windowLoadDone");
        windowLoadDone.setAccessible(true);
        windowLoadDone.invoke(bridge);
        ShadowLooper.idleMainLooper();
        // Once the page reports it has loaded and the main looper runs, the app version is passed
        // to the page by a javascript: URL.
        assertEquals("javascript:setAppVersion('1.0');", shadowOf(webView).getLastLoadedUrl());
        // A German imprint page is packaged too. open throws if it is missing.
        assertNotNull(RuntimeEnvironment.getApplication().getAssets().open("shared/imprint/imprint_de.html"));
    }

    @Test
    public void extrasOpenTheProfile() {
        PreSelectActivity activity = Robolectric.buildActivity(PreSelectActivity.class).setup().get();
        choose(openExtras(activity), R.id.menuItem_profile);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
        // The default given here is true, so the check passes only if the extra is present and
        // false: the login screen stays open after logging in.
        assertFalse(intent.getBooleanExtra(LoginActivity.EXTRA_FINISH_ON_LOGIN, true));
    }

    @Test
    public void backAndASwipeToTheRightLeave() {
        PreSelectActivity activity = Robolectric.buildActivity(PreSelectActivity.class).setup().get();
        // Back finishes the start screen.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());

        activity = Robolectric.buildActivity(PreSelectActivity.class).setup().get();
        View root = activity.findViewById(android.R.id.content);
        long t = SystemClock.uptimeMillis();
        // A drag from x=10 to x=300 at constant y within 40 ms counts as a swipe to the right and
        // finishes the screen.
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 400, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 100, 400, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 300, 400, 0));
        assertTrue(activity.isFinishing());
    }
}
