/*
 * Tests the scan path from IntroActivity's permission check and countdown to CameraActivity, and
 * from camera frames to a ResultActivity intent. cardFrame paints ResultTest's card colours into
 * an OpenCV image at the FIELDS positions and repacks it as an NV21 preview frame, which frame
 * hands to the camera's preview callback. The resulting intent is replayed through ResultTest's
 * page callbacks and must yield the same index calls as the painted colours. libraryCalls checks
 * the colour library's rotation, orientation, Color parsing and delta E directly.
 */
package de.ralteto.proscan;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.graphics.PixelFormat;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import com.meldatix.colorcatcher.Color;
import com.meldatix.colorcatcher.ColorCatcherLibAndroid;

import de.ralteto.proscan.activities.CameraActivity;
import de.ralteto.proscan.activities.IntroActivity;
import de.ralteto.proscan.activities.ResultActivity;
import de.ralteto.proscan.activities.SelectActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Quick scan: intro countdown, camera frames through the colour library, on to the result.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ResultTest.RecordingWebView.class)
public class ScanTest {
    /**
     * Thirteen field centres as fractions of width and height: two rows of six and one at the
     * bottom left. cardFrame paints field 12 white, fields 2, 7 and 10 gray, and the other nine
     * with the card colours in order.
     */
    private static final double[][] FIELDS = {{0.10, 0.35}, {0.26, 0.35}, {0.42, 0.35}, {0.58, 0.35}, {0.74, 0.35}, {0.90, 0.35},
            {0.10, 0.65}, {0.26, 0.65}, {0.42, 0.65}, {0.58, 0.65}, {0.74, 0.65}, {0.90, 0.65}, {0.10, 0.90}};

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        // Every media source reports a 500 ms length, so any MediaPlayer the screens create has a
        // known duration to play through.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
    }

    @Test
    public void introCountsDownAfterThePermissionAndOpensTheCamera() {
        SelectActivity select = Robolectric.buildActivity(SelectActivity.class).setup().get();
        select.findViewById(R.id.buttonPond).performClick();
        Intent introIntent = shadowOf(select).getNextStartedActivity();
        ActivityController<IntroActivity> controller = Robolectric.buildActivity(IntroActivity.class, introIntent).setup();
        IntroActivity intro = controller.get();
        ShadowLooper.idleMainLooper();
        assertTrue(((TextView) intro.findViewById(R.id.textSelection)).getText().toString().contains(intro.getString(R.string.select_pond)));

        intro.findViewById(R.id.buttonStart).performClick();
        // Without the permission, Start requests it; a denial must give the toast that asks the
        // user to enable it manually.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(intro).getNextStartedActivity().getAction());
        intro.onRequestPermissionsResult(BaseActivity.REQUEST_CAMERA_PERMISSION, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(intro.getString(R.string.toast_enable_permission_manually), ShadowToast.getTextOfLatestToast());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        intro.findViewById(R.id.buttonStart).performClick();
        TextView countdown = intro.findViewById(R.id.textCountdown);
        // Once granted, Start shows the countdown and back hides it; a second of looper time then
        // lets any pending countdown step drain before the next start.
        TestSupport.waitFor(() -> countdown.getVisibility() == View.VISIBLE);
        intro.findViewById(R.id.buttonBack).performClick();
        assertEquals(View.INVISIBLE, countdown.getVisibility());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        intro.findViewById(R.id.buttonStart).performClick();
        TestSupport.waitFor(() -> countdown.getVisibility() == View.VISIBLE);
        // A click on the heading during the countdown must lead to CameraActivity, passing on the
        // pond type and Integer.MIN_VALUE as aquarium id.
        intro.findViewById(R.id.textHeading).performClick();
        TestSupport.waitFor(() -> shadowOf(intro).peekNextStartedActivity() != null);
        Intent camera = shadowOf(intro).getNextStartedActivity();
        assertEquals(CameraActivity.class.getName(), camera.getComponent().getClassName());
        assertEquals("pond", camera.getStringExtra("de.ralteto.proscan.MEASUREMENT_WATER_TYPE"));
        assertEquals(Integer.MIN_VALUE, camera.getIntExtra("de.ralteto.proscan.AQUARIUM_ID", 0));

        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        intro.findViewById(R.id.buttonStart).performClick();
        TestSupport.waitFor(() -> countdown.getVisibility() == View.VISIBLE);
        intro.findViewById(R.id.textHeading).performClick();
        // Destroying the activity mid-countdown must cancel the start: 6.5 seconds of looper time
        // pass with no activity launched.
        controller.pause().stop().destroy();
        TestSupport.runFor(6500);
        assertNull(shadowOf(intro).peekNextStartedActivity());
    }

    /** Lab (D65) to 8-bit sRGB. */
    private static double[] labToRgb(double[] lab) {
        // Inverts the CIE Lab mapping: fy comes from L, fx and fz from a and b; inv undoes the
        // cube root, and X and Z are scaled by the D65 white point before the standard linear sRGB
        // matrix.
        double fy = (lab[0] + 16) / 116, fx = fy + lab[1] / 500, fz = fy - lab[2] / 200;
        double[] xyz = {0.95047 * inv(fx), inv(fy), 1.08883 * inv(fz)};
        double[] lin = {3.2406 * xyz[0] - 1.5372 * xyz[1] - 0.4986 * xyz[2],
                -0.9689 * xyz[0] + 1.8758 * xyz[1] + 0.0415 * xyz[2], 0.0557 * xyz[0] - 0.2040 * xyz[1] + 1.0570 * xyz[2]};
        double[] rgb = new double[3];
        for (int c = 0; c < 3; c++) {
            // sRGB gamma, then clamped to 0..1 and scaled; for example L 100 with a and b at 0
            // gives XYZ 0.95047, 1, 1.08883, linear values of about 1 and so 255 in each channel.
            double v = lin[c] <= 0.0031308 ? 12.92 * lin[c] : 1.055 * Math.pow(lin[c], 1 / 2.4) - 0.055;
            rgb[c] = Math.round(Math.max(0, Math.min(1, v)) * 255);
        }
        return rgb;
    }

    private static double inv(double t) {
        // Cubes t above the Lab threshold and uses the linear segment below it, the inverse of the
        // forward Lab function.
        return t * t * t > 0.008856 ? t * t * t : (t - 16.0 / 116) / 7.787;
    }

    /** A preview frame (NV21) of the card with ResultTest's segments, turned a half turn when asked. */
    private static byte[] cardFrame(int width, int height, boolean upsideDown) throws Exception {
        List<Color> colors = Util.doubleArrayToColorsList(ResultTest.cardColors("aquarium"));
        // A uniform gray of 110 covers everything outside the painted fields.
        Mat rgb = new Mat(height, width, CvType.CV_8UC3, new org.opencv.core.Scalar(110, 110, 110));
        int colour = 0;
        for (int field = 0; field < FIELDS.length; field++) {
            double[] fill;
            if (field == 12) fill = new double[]{255, 255, 255};
            else if (field == 2 || field == 7 || field == 10) fill = new double[]{180, 180, 180};
            else fill = labToRgb(colors.get(colour++).lab);
            // A half turn mirrors both coordinates about the centre, so the field layout lands
            // reversed on the frame.
            double x = upsideDown ? 1 - FIELDS[field][0] : FIELDS[field][0];
            double y = upsideDown ? 1 - FIELDS[field][1] : FIELDS[field][1];
            // Each field is a 16 by 16 square around its rounded pixel centre; at width 640, field
            // 0 has cx = round(0.10 × 639) = 64 and covers columns 56 to 71.
            int cx = (int) Math.round(x * (width - 1)), cy = (int) Math.round(y * (height - 1));
            rgb.submat(cy - 8, cy + 8, cx - 8, cx + 8).setTo(new org.opencv.core.Scalar(fill));
        }
        Mat i420 = new Mat();
        // I420 holds the full Y plane, then a quarter-size U plane, then a quarter-size V plane,
        // in a Mat of 1.5 times the height.
        org.opencv.imgproc.Imgproc.cvtColor(rgb, i420, org.opencv.imgproc.Imgproc.COLOR_RGB2YUV_I420);
        byte[] planar = new byte[width * height * 3 / 2];
        i420.get(0, 0, planar);
        byte[] nv21 = new byte[planar.length];
        // NV21 keeps Y unchanged but interleaves V before U, so each pair takes V from offset y+q
        // and U from offset y; at 640 by 480, y is 307200 and q is 76800.
        int y = width * height, q = y / 4;
        System.arraycopy(planar, 0, nv21, 0, y);
        for (int i = 0; i < q; i++) {
            nv21[y + 2 * i] = planar[y + q + i];
            nv21[y + 2 * i + 1] = planar[y + i];
        }
        return nv21;
    }

    private static void frame(View cameraView, boolean upsideDown) throws Exception {
        // Reads the view's private camera field by reflection, so the frame matches the preview
        // size the activity configured.
        java.lang.reflect.Field field = cameraView.getClass().getDeclaredField("camera");
        field.setAccessible(true);
        Camera camera = (Camera) field.get(cameraView);
        Camera.Size size = camera.getParameters().getPreviewSize();
        shadowOf(camera).invokePreviewCallback(cardFrame(size.width, size.height, upsideDown));
    }

    @Test
    public void cardFramesGoToTheResultAndAnUpsideDownCardIsTurnedFirst() throws Exception {
        // One back-facing camera with orientation 0 is registered so CameraActivity has a camera
        // to open.
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 0;
        ShadowCamera.addCameraInfo(0, info);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CameraActivity.class)
                .putExtra("de.ralteto.proscan.MEASUREMENT_WATER_TYPE", "aquarium");
        CameraActivity activity = Robolectric.buildActivity(CameraActivity.class, intent).setup().get();
        SurfaceView view = activity.findViewById(R.id.cameraView);
        // The fake holder does not create a surface itself, so surfaceCreated goes to each
        // registered callback, followed by a 640 by 480 surface change and five seconds of looper
        // time for the preview to start.
        for (SurfaceHolder.Callback callback : ((ShadowSurfaceView.FakeSurfaceHolder) view.getHolder()).getCallbacks()) {
            callback.surfaceCreated(view.getHolder());
        }
        ((ShadowSurfaceView.FakeSurfaceHolder) view.getHolder()).emitSurfaceChanged(PixelFormat.RGBA_8888, 640, 480);
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);

        // An upside-down frame must give the measurement error dialog and start no activity; its
        // positive button closes it before the next frame.
        frame(view, true);
        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.error_measurement), shadowOf(dialog).getTitle().toString());
        assertNull(shadowOf(activity).getNextStartedActivity());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        frame(view, false);
        // An upright frame must show the extracted chart, and after two more seconds
        // ResultActivity is started.
        TestSupport.waitFor(() -> activity.findViewById(R.id.extractedChart).getVisibility() == View.VISIBLE);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        TestSupport.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent result = shadowOf(activity).getNextStartedActivity();
        assertEquals(ResultActivity.class.getName(), result.getComponent().getClassName());
        assertEquals(27, result.getDoubleArrayExtra(ResultActivity.EXTRA_MEASUREMENT_COLOR_DATA).length);

        ResultTest.RecordingWebView.urls.clear();
        // Replaying the scanned intent must give the same index calls as cardColors, so the
        // colours read from the frame end up in the same segments as the painted ones.
        ResultActivity page = Robolectric.buildActivity(ResultActivity.class, result).setup().get();
        ResultTest.callPage(page, "windowLoadDone");
        ResultTest.callPage(page, "setupForWatertypeDone");
        List<String> urls = ResultTest.RecordingWebView.urls;
        List<String> expected = ResultTest.expectedIndexUrls("aquarium");
        assertEquals(expected, urls.subList(urls.size() - expected.size(), urls.size()));
    }

    @Test
    public void libraryCalls() {
        nu.pattern.OpenCV.loadLocally();
        Mat src = new Mat(2, 3, CvType.CV_8UC1);
        // The source is the 2 by 3 matrix with rows 1 2 3 and 4 5 6; 90 gives rows 4 1, 5 2 and 6
        // 3, while 270 and -90 both give rows 3 6, 2 5 and 1 4.
        src.put(0, 0, 1, 2, 3, 4, 5, 6);
        assertArrayEquals(new byte[]{4, 1, 5, 2, 6, 3}, rotated(src, 90));
        assertArrayEquals(new byte[]{6, 5, 4, 3, 2, 1}, rotated(src, 180));
        assertArrayEquals(new byte[]{3, 6, 2, 5, 1, 4}, rotated(src.clone(), 270));
        assertArrayEquals(new byte[]{3, 6, 2, 5, 1, 4}, rotated(src.clone(), -90));
        assertArrayEquals(new byte[]{1, 2, 3, 4, 5, 6}, rotated(src, 0));
        assertEquals(Configuration.ORIENTATION_PORTRAIT, ColorCatcherLibAndroid.getDeviceDefaultOrientation(RuntimeEnvironment.getApplication()));

        // The name joins the three parts after id, and the rgb and lab parts are read as three
        // numbers each.
        Color color = new Color("id:A:B:C;x:y;rgb: 10 20 30;lab: 50 -5 7");
        assertEquals("ABC", color.getName());
        assertArrayEquals(new double[]{10, 20, 30}, color.rgb, 0);
        assertArrayEquals(new double[]{50, -5, 7}, color.lab, 0);
        // For this pair the delta E equals the straight-line Lab distance, 5 from the offsets 3
        // and 4.
        assertEquals(5.0, Color.lab(0, 0, 0).computeDeltaE(Color.lab(3, 4, 0)), 1e-9);
    }

    private static byte[] rotated(Mat src, int degrees) {
        Mat dst = new Mat();
        ColorCatcherLibAndroid.rotate_90n(src, dst, degrees);
        // The matrix is single-channel 8-bit, so the element count equals the byte count.
        byte[] data = new byte[(int) dst.total()];
        dst.get(0, 0, data);
        return data;
    }
}
