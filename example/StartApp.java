/*
 * Boots the app under Robolectric and prints what a user would see. An ApiServer with one account
 * is started, and its base address is handed to the app through a system property. The manifest's
 * launch activity is then built, and the main looper is advanced one simulated second at a time
 * for five seconds. After each step, any activity the current one started is launched in turn, so
 * a chain of screens is followed one by one. Each launched screen, and a dialog still showing at
 * the end, is printed as its visible texts.
 */
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import de.ralteto.proscan.server.ApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in its host, Robolectric: the launcher activity from the manifest, then the
 * clock runs on and every screen reached is printed with its visible texts. The app is pointed
 * at the stand-in server.
 * Run it with: mvn -q test -Pstart
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        ApiServer server = new ApiServer();
        server.addAccount("demo@example.com", "demo", false);
        // Set before the launch activity is built, so the address is already in place when that
        // activity runs.
        System.setProperty("proscan.api.base", server.base());

        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity activity = launch(intent);
        // getNextStartedActivity takes one started intent off the queue per call, so at most one
        // new screen is followed per simulated second.
        for (int second = 0; second < 5; second++) {
            ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) activity = launch(next);
        }
        // Only the latest dialog is looked at, and it is printed only if it is still showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) print("  dialog", dialog.getWindow().getDecorView());
        server.stop();
    }

    private Activity launch(Intent intent) {
        try {
            // The activity class comes from the intent's component name. setup() drives the
            // activity through create, start, resume and visible, so its layout exists when its
            // decor view is printed.
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            print(type.getSimpleName(), activity.getWindow().getDecorView());
            return activity;
        } catch (ClassNotFoundException e) {
            // A component name that does not resolve to a class is rethrown unchecked, which ends
            // the run.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Output shape: a screen named Main whose visible texts are Hello and Next prints as [screen]
     * Main: | Hello | Next.
     */
    private static void print(String screen, View root) {
        StringBuilder texts = new StringBuilder();
        collect(root, texts);
        System.out.println("[screen] " + screen + ":" + texts);
    }

    private static void collect(View view, StringBuilder texts) {
        // A hidden or gone view cuts off its whole subtree, because a child of an invisible parent
        // is not visible even if its own flag says VISIBLE.
        if (view.getVisibility() != View.VISIBLE) return;
        // Buttons and edit fields are TextView subclasses, so their labels and input are collected
        // too; empty texts are skipped.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append(" | ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            // Depth first in child order, so texts appear in layout order.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }
}
