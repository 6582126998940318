/*
 * Exercises the start screen's announcements against an ApiServer holding two announcements, ids 3
 * and 5. After the privacy policy is accepted, the list opens by itself with the newest first and
 * links turned into spans. Unread entries are green and read ones gray. The highest id shown is
 * stored, so a fresh start screen only shows the news button, and the list reopens when it is
 * tapped. Without a network, no request is made and neither the list nor a dialog appears.
 */
package de.ralteto.proscan;

import android.app.Fragment;
import android.content.Context;
import android.net.ConnectivityManager;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

import de.ralteto.proscan.activities.PreSelectActivity;
import de.ralteto.proscan.server.ApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Announcements fetched from the stand-in server on the start screen.
 */
@RunWith(RobolectricTestRunner.class)
public class AnnouncementTest {
    /**
     * Tag under which the start screen adds the announcement list; list() finds the fragment by
     * it.
     */
    private static final String TAG = "fragment_edit_name";
    private ApiServer server;

    @Before
    public void setUp() throws Exception {
        // Resets singletons before each test, so state kept by an earlier test starts over.
        TestSupport.resetSingletons();
        server = TestSupport.startServer();
        // Id 3 has texts in two languages and no link; id 5 has only English text plus a link.
        server.addAnnouncement(3, Map.of("en", "Older news", "de", "Alte Nachricht"), null, null);
        server.addAnnouncement(5, Map.of("en", "New strips"), "Read more", "https://www.vendor.example/news");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static Fragment list(PreSelectActivity activity) {
        return activity.getFragmentManager().findFragmentByTag(TAG);
    }

    @Test
    public void afterThePolicyTheNewestAnnouncementsOpenOnceMarkedAndInOrder() {
        PreSelectActivity activity = Robolectric.buildActivity(PreSelectActivity.class).setup().get();
        // Nothing is fetched while the privacy policy is still open.
        assertTrue(server.requests.isEmpty());
        PrivacyPolicyDialog policy = (PrivacyPolicyDialog) ShadowDialog.getLatestDialog();
        // The checkbox is ticked before OK is pressed, in the order a user would follow.
        policy.findViewById(R.id.dialog_checkbox).performClick();
        policy.findViewById(R.id.dialog_ok_button).performClick();

        // The fetch is asynchronous, so the test waits until the fragment exists and has a view.
        TestSupport.waitFor(() -> list(activity) != null && list(activity).getView() != null);
        View view = list(activity).getView();
        TextView first = view.findViewById(R.id.announcement0Text);
        // Newest first: id 5 fills the first slot and id 3 the second, and the third slot is gone
        // because only two exist.
        assertTrue(first.getText().toString().startsWith("New strips"));
        URLSpan[] links = ((Spanned) first.getText()).getSpans(0, first.length(), URLSpan.class);
        // The link text becomes a URLSpan that carries the announcement's URL.
        assertEquals("https://www.vendor.example/news", links[0].getURL());
        assertTrue(((TextView) view.findViewById(R.id.announcement1Text)).getText().toString().startsWith("Older news"));
        assertEquals(View.GONE, view.findViewById(R.id.announcement2).getVisibility());
        // An unread entry shows on the green background.
        assertEquals(R.drawable.greenbutton, shadowOf(view.findViewById(R.id.announcement1).getBackground()).getCreatedFromResId());
        // The highest id shown, 5, is stored as the last one read.
        assertEquals(5, JBLAnnouncementAPI.getInstance().getLastReadNotificationId());

        // A new start screen finds nothing newer than 5, so it shows the news button but does not
        // open the list.
        PreSelectActivity next = Robolectric.buildActivity(PreSelectActivity.class).setup().get();
        TestSupport.waitFor(() -> next.findViewById(R.id.textNews).getVisibility() == View.VISIBLE);
        assertNull(list(next));

        // Tapping the news button opens the list again; idling the looper runs the fragment
        // transaction.
        next.findViewById(R.id.textNews).performClick();
        ShadowLooper.idleMainLooper();
        View reopened = list(next).getView();
        // Id 5 has been read by now, so it shows on the gray background.
        assertEquals(R.drawable.graybutton, shadowOf(reopened.findViewById(R.id.announcement0).getBackground()).getCreatedFromResId());
        // Back removes the fragment again.
        reopened.findViewById(R.id.buttonBack).performClick();
        ShadowLooper.idleMainLooper();
        assertNull(list(next));
    }

    @Test
    public void withoutANetworkNothingIsFetched() {
        // The policy is stored as accepted, so the missing network is the only thing that can hold
        // back a fetch.
        RuntimeEnvironment.getApplication().getSharedPreferences("PrivacyPolicy", 0).edit().putBoolean("Policy", true).commit();
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is how the connectivity check sees no connection.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        PreSelectActivity activity = Robolectric.buildActivity(PreSelectActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        assertTrue(server.requests.isEmpty());
        assertNull(list(activity));
        assertNull(ShadowDialog.getLatestDialog());
    }
}
