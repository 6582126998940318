// Stand-in for the vendor's native colour library (libColorCatcherLibAndroid-lib.so with the
// opencv_java3 it loads): a Robolectric shadow of the native methods of ColorCatcherLibAndroid
// that the app calls, computed from the frame with the served OpenCV.
package com.meldatix.colorcatcher;

import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the card layout (one line "x y" per field, as fractions of the frame: the test fields,
 * then the white field), samples those places in each frame and hands the colours on.
 */
@Implements(ColorCatcherLibAndroid.class)
public class ShadowColorCatcherLibAndroid {

    static {
        nu.pattern.OpenCV.loadLocally();
    }

    private static final int SAMPLE_RADIUS = 3;

    @RealObject
    private ColorCatcherLibAndroid real;

    private boolean converterConfigured;
    private final List<double[]> places = new ArrayList<>();
    private volatile ArrayList<Color> measuredColors = new ArrayList<>();
    private volatile Color white = new Color();
    private volatile boolean upright;
    private final Mat chart = new Mat();

    @Implementation
    protected void nativeConfigureColorConverter(int illuminationValue, int whitepointValue) {
        converterConfigured = true;
    }

    @Implementation
    protected boolean isColorConverterConfigured() {
        return converterConfigured;
    }

    @Implementation
    protected void setReferenceString(String referenceString) {
        places.clear();
        for (String line : referenceString.split("\n")) {
            if (line.trim().isEmpty()) continue;
            String[] xy = line.trim().split("\\s+");
            places.add(new double[]{Double.parseDouble(xy[0]), Double.parseDouble(xy[1])});
        }
    }

    @Implementation
    protected void processFrame(long matAddress) {
        Mat bgr = new Mat(matAddress);
        List<Color> fields = new ArrayList<>();
        for (int i = 0; i < places.size() - 1; i++) {
            fields.add(sample(bgr, places.get(i)[0], places.get(i)[1]));
        }
        double[] whitePlace = places.get(places.size() - 1);
        white = sample(bgr, whitePlace[0], whitePlace[1]);
        upright = white.lab[0] > sample(bgr, 1 - whitePlace[0], 1 - whitePlace[1]).lab[0];
        synchronized (chart) {
            Imgproc.cvtColor(bgr, chart, Imgproc.COLOR_BGR2RGBA);
        }
        forget(bgr);
        measuredColors = new ArrayList<>(real.callDelegatePreprocessMeasurements(fields));
        real.callDelegateCaptureSuccess();
        real.callDelegateProcessingDone();
    }

    @Implementation
    protected void getExtractedChartMat(long matAddress) {
        synchronized (chart) {
            Mat target = new Mat(matAddress);
            chart.copyTo(target);
            forget(target);
        }
    }

    @Implementation
    protected ArrayList<Color> getMeasuredColors() {
        return new ArrayList<>(measuredColors);
    }

    @Implementation
    protected Color getWhite() {
        return white;
    }

    @Implementation
    protected boolean isChartUpright() {
        return upright;
    }

    @Implementation
    protected void setBrightnessEqualizationEnabled(boolean enabled) {
    }

    @Implementation
    protected void setHomogeneityCheckingEnabled(boolean enabled) {
    }

    /**
     * A Mat made from an address wraps a native Mat that its owner frees: the wrapper lets go of
     * it, so that its finalizer frees nothing.
     */
    private static void forget(Mat wrapper) {
        try {
            Field nativeObj = Mat.class.getField("nativeObj");
            nativeObj.setAccessible(true);
            nativeObj.setLong(wrapper, 0L);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The mean colour around a place, as rgb and as Lab under D65. */
    private static Color sample(Mat bgr, double fx, double fy) {
        int cx = (int) Math.round(fx * (bgr.cols() - 1));
        int cy = (int) Math.round(fy * (bgr.rows() - 1));
        double[] sum = new double[3];
        int n = 0;
        for (int y = Math.max(0, cy - SAMPLE_RADIUS); y <= Math.min(bgr.rows() - 1, cy + SAMPLE_RADIUS); y++) {
            for (int x = Math.max(0, cx - SAMPLE_RADIUS); x <= Math.min(bgr.cols() - 1, cx + SAMPLE_RADIUS); x++) {
                double[] px = bgr.get(y, x);
                for (int c = 0; c < 3; c++) sum[c] += px[2 - c];
                n++;
            }
        }
        Color color = new Color();
        for (int c = 0; c < 3; c++) color.rgb[c] = sum[c] / n;
        color.lab = rgbToLab(color.rgb);
        return color;
    }

    static double[] rgbToLab(double[] rgb) {
        double[] lin = new double[3];
        for (int c = 0; c < 3; c++) {
            double v = rgb[c] / 255.0;
            lin[c] = v <= 0.04045 ? v / 12.92 : Math.pow((v + 0.055) / 1.055, 2.4);
        }
        double x = (0.4124 * lin[0] + 0.3576 * lin[1] + 0.1805 * lin[2]) / 0.95047;
        double y = 0.2126 * lin[0] + 0.7152 * lin[1] + 0.0722 * lin[2];
        double z = (0.0193 * lin[0] + 0.1192 * lin[1] + 0.9505 * lin[2]) / 1.08883;
        double fx = f(x), fy = f(y), fz = f(z);
        return new double[]{116 * fy - 16, 500 * (fx - fy), 200 * (fy - fz)};
    }

    private static double f(double t) {
        return t > 0.008856 ? Math.cbrt(t) : 7.787 * t + 16.0 / 116;
    }
}
