package com.meldatix.colorcatcher;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.Surface;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;

import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

/**
 * Bridges the camera view and the native ColorCatcher code. Each frame is rotated for display.
 * While detection is not paused and no frame is in flight, a BGR copy is analysed on a worker
 * thread. Delegate callbacks that return nothing are posted to the main looper.
 */
public class ColorCatcherLibAndroid implements MyCvCameraViewListener {
    private static final String TAG = "ColorCatcherLibAndroid";

    // Whitepoint and illumination for Lab<->RGB conversions
    public enum Whitepoint {
        /**
         * The int values, not the ordinals, are what the native converter receives; changing them
         * changes which setting it selects.
         */
        D50(0), D55(1), D65_2(2), D65_10(3), D75(4);

        private final int value;

        Whitepoint(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * As with Whitepoint, getValue is what native code receives.
     */
    public enum Illumination {
        D50(0), D65(1);

        private final int value;

        Illumination(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    // ColorCatcher-specific fields
    // Frame copy handed to processFrame().
    private Mat imageRgbaClone;
    // Set in pauseDetection() / resumeDetection()
    private volatile boolean paused = false;
    // Set in the constructor and in onCameraViewStarted()
    private Camera.CameraInfo cameraInfo;
    // Application stuff
    private Context context;
    private MyJavaCameraView cameraView;
    private ColorCatcherLibAndroidListener delegate;

    // Variables related to device orientation and camera info
    private int naturalDisplayOrientation;
    private int necessaryRotation;
    private Camera.CameraInfo backCameraInfo;
    private Camera.CameraInfo frontCameraInfo;
    private boolean hasFrontCamera = false;
    private boolean hasBackCamera = false;

    // User-defined settings
    private int cameraViewBackgroundColor = 0;
    private int cameraIndex = -1;

    // Frame rotated in onCameraFrame and owned by the ColorCatcherLibAndroid library.
    private Mat previousImageRotated;

    /**
     * True from the moment a frame is handed to the worker until the worker has released
     * imageRgbaClone. Frames arriving meanwhile are shown but not analysed.
     */
    private volatile boolean processing = false;

    private Handler delayedDetectionHandler;

    private Thread processingThread;

    private Bitmap extractedChart;

    /**
     * ColorCatcherLibAndroid constructor.
     *
     * @param context    Application context.
     * @param cameraView An instance of the MyJavaCameraView (provided by this library) class.
     *                   This class takes care of the video grabbing.
     * @param delegate   Must implement the ColorCatcherLibAndroidListener interface.
     */
    public ColorCatcherLibAndroid(Context context, MyJavaCameraView cameraView, ColorCatcherLibAndroidListener delegate) {

        this.context = context;
        this.cameraView = cameraView;
        this.delegate = delegate;

        // Load OpenCV and the native ColorCatcher library
        try {
            System.loadLibrary("opencv_java3");
            System.loadLibrary("ColorCatcherLibAndroid-lib");
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
            // Rethrown after logging, so no instance exists without the native libraries.
            throw e;
        }

        imageRgbaClone = new Mat();

        // Get camera info
        if (Build.VERSION.SDK_INT > 8) {
            // Keeps the first front and first back camera found and stops once both are known.
            // Camera.getNumberOfCameras needs API level 9, hence the version check.
            for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
                Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
                Camera.getCameraInfo(i, cameraInfo);
                if (frontCameraInfo == null && cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    hasFrontCamera = true;
                    frontCameraInfo = cameraInfo;
                } else if (backCameraInfo == null && cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    hasBackCamera = true;
                    backCameraInfo = cameraInfo;
                }
                if (null != frontCameraInfo && null != backCameraInfo) {
                    break;
                }
            }
        } else {
            hasBackCamera = true;
        }

        // Prefer the back camera over the front camera if cameraIndex has not yet been set.
        if (cameraIndex == -1) {
            if (hasBackCamera) {
                cameraIndex = MyCameraBridgeViewBase.CAMERA_ID_BACK;
                this.cameraInfo = backCameraInfo;
            } else if (hasFrontCamera) {
                cameraIndex = MyCameraBridgeViewBase.CAMERA_ID_FRONT;
                this.cameraInfo = frontCameraInfo;
            }
        } else if (cameraIndex == MyCameraBridgeViewBase.CAMERA_ID_BACK) {
            this.cameraInfo = backCameraInfo;
        } else if (cameraIndex == MyCameraBridgeViewBase.CAMERA_ID_FRONT) {
            this.cameraInfo = frontCameraInfo;
        }

        // Compute the necessary rotation for this configuration.
        naturalDisplayOrientation = getDeviceDefaultOrientation(context);
        // Portrait-natural devices use the sensor orientation as is; landscape-natural ones add a
        // quarter turn. Example: a sensor at 90 on a landscape-natural device gives 180, and one
        // at 270 gives 360, which rotate_90n treats as a plain copy.
        necessaryRotation = 0;
        if (naturalDisplayOrientation == Configuration.ORIENTATION_PORTRAIT) {
            necessaryRotation = this.cameraInfo.orientation;
        } else if (naturalDisplayOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            necessaryRotation = this.cameraInfo.orientation + 90;
        }

        // Set camera view properties.
        this.cameraView.setCameraIndex(cameraIndex);
        this.cameraView.setMaxFrameSize(1280, 960); // TODO: flexible resolutions for this
        this.cameraView.setMinFrameSize(320, 320);
        // Only quarter turns swap frame width and height, so only those enable the rotated view.
        this.cameraView.setRotateCamera(Math.abs(necessaryRotation) == 90 || Math.abs(necessaryRotation) == 270);
        this.cameraView.setCvCameraViewListener(this);
    }

    /**
     * Check if the device has a front camera.
     *
     * @return true if a front camera is present.
     */
    public boolean hasFrontCamera() {
        return hasFrontCamera;
    }

    /**
     * Check if the device has a back camera.
     *
     * @return true if a back camera is present.
     */
    public boolean hasBackCamera() {
        return hasBackCamera;
    }

    @Override
    public void onCameraViewStarted(int width, int height) {
        Log.i(TAG, "onCameraViewStarted");
        // Replaces the info found at construction with that of the camera the view actually
        // opened.
        this.cameraInfo = cameraView.getCameraInfo();
        delegate.onCameraViewStarted(width, height);
    }

    @Override
    public void onCameraViewStopped() {
        Log.i(TAG, "onCameraViewStopped");
        // Releases the last frame handed to the view, which onCameraFrame would otherwise free
        // only with the next frame.
        if (previousImageRotated != null) {
            previousImageRotated.release();
            previousImageRotated = null;
        }
        delegate.onCameraViewStopped();
    }

    @Override
    public void onExceptionDuringFrameProcessing(final String from, final String message, final Throwable throwable) {
        delegate.onExceptionDuringFrameProcessing(from, message, throwable);
    }

    @Override
    public void onExceptionDuringCameraInitialization(final String from, final String message, final Throwable throwable) {
        delegate.onExceptionDuringCameraInitialization(from, message, throwable);
    }

    @Override
    public Mat onCameraFrame(MyCameraBridgeViewBase.CvCameraViewFrame frame) {

        // The frame returned last time is released only now, after the view has had it.
        if (previousImageRotated != null) {
            previousImageRotated.release();
            previousImageRotated = null;
        }

        final boolean flip = cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT; // TODO: check if this is indeed necessary
        Mat rot = frame.rgba();

        // A rotated frame replaces the original, which is released. Front-camera frames are
        // mirrored horizontally for display only when a rotation happens.
        if (necessaryRotation != 0) {
            Mat aux = new Mat();
            Log.d(TAG, String.format("Rotating image by %d degrees...", necessaryRotation));
            rotate_90n(rot, aux, necessaryRotation);
            rot.release();
            if (flip) {
                Core.flip(aux, aux, 1); // Horizontal flip
            }
            rot = aux;
        }

        // Let C++ analyse this frame
        if (!paused) {
            // Only one frame is analysed at a time; imageRgbaClone is written only while no worker
            // holds it.
            if (!processing) {
                processing = true;

                // TODO: check whether RGBA is necessary

                if (flip) {
                    final Mat flipped = new Mat();
                    Core.flip(rot, flipped, 0);
                    Imgproc.cvtColor(flipped, imageRgbaClone, Imgproc.COLOR_RGBA2BGR);
                    flipped.release();
                } else {
                    Imgproc.cvtColor(rot, imageRgbaClone, Imgproc.COLOR_RGBA2BGR);
                }

                // The worker releases the shared copy before clearing processing, so no new frame
                // writes into it while native code may still read it.
                processingThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        processFrame(imageRgbaClone.getNativeObjAddr());
                        imageRgbaClone.release();
                        processing = false;
                    }
                });
                processingThread.start();
            } else {
                Log.d(TAG, "Skipping frame, because a previous frame is still being processed.");
            }
        }

        // previousImageRotated owns the returned frame and is released with the next frame.
        previousImageRotated = rot;
        return rot;
    }

    /**
     * C++ implementation of the ColorCatcher algorithm, which detects and analyses the color chart
     * in the given frame.
     *
     * @param matAddress Mat address.
     */
    protected native void processFrame(long matAddress);

    /**
     * Configures the ColorConverter used by the C++ ColorCatcher algorithm.
     *
     * @param illumination Illumination type (D50 / D65).
     * @param whitepoint   Whitepoint (D50 / D55 / D65_2 / D65_10 / D75)
     */
    public void configureColorConverter(Illumination illumination, Whitepoint whitepoint) {
        nativeConfigureColorConverter(illumination.getValue(), whitepoint.getValue());
    }

    protected native void nativeConfigureColorConverter(int illuminationValue, int whitepointValue);

    protected native boolean isColorConverterConfigured();

    /**
     * Rotates a matrix in 90 degree steps.
     *
     * @param src Input matrix.
     * @param dst Output matrix.
     * @param n90 90 degrees steps.
     */
    public static void rotate_90n(Mat src, Mat dst, int n90) {
        // dst starts at src's size; in the transposing cases flip reallocates it to the swapped
        // size.
        dst.create(src.rows(), src.cols(), src.type());
        // Transpose plus flip: 90 or -270 turns clockwise, 270 or -90 counterclockwise, and 180 or
        // -180 flips both axes. 0 and 360 copy. For 270 and -90 src is released, so callers must
        // not use it afterwards. Any other value leaves dst allocated but with unset contents.
        switch (n90) {
            case 270:
            case -90:
                Mat transposed = src.t();
                Core.flip(transposed, dst, 0);
                transposed.release();
                src.release();
                break;
            case 90:
            case -270:
                Mat aux = src.t();
                Core.flip(aux, dst, 1);
                aux.release();
                break;
            case 180:
            case -180:
                Core.flip(src, dst, -1);
                break;
            case 360:
            case 0:
                // Skips the copy when src and dst already share data, so an in-place call does
                // nothing.
                if (src.dataAddr() != dst.dataAddr()) {
                    src.copyTo(dst);
                }
                break;
        }
    }

    /**
     * Returns the default orientation of the device.
     *
     * @param context Application context.
     * @return either Configuration.ORIENTATION_LANDSCAPE or Configuration.ORIENTATION_PORTRAIT
     */
    public static int getDeviceDefaultOrientation(Context context) {

        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        Configuration config = context.getResources().getConfiguration();

        int rotation = windowManager.getDefaultDisplay().getRotation();

        // The natural orientation is landscape when the display is unrotated or upside down yet
        // landscape, or turned a quarter yet portrait. For example, a device reporting rotation 90
        // while in portrait is landscape-natural.
        return (((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) &&
                config.orientation == Configuration.ORIENTATION_LANDSCAPE)
                ||
                ((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) &&
                        config.orientation == Configuration.ORIENTATION_PORTRAIT))
                ? Configuration.ORIENTATION_LANDSCAPE : Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * Starts camera capture.
     */
    public void start() {
        if (!isColorConverterConfigured()) {
            throw new RuntimeException("The ColorConverter is not configured. Please call the configureColorConverter method before calling start.");
        }

        // Cancels a pending delayed resume but leaves the paused flag as it is.
        abortDelayedDetectionHandler();

        cameraView.enableView();
    }

    /**
     * Starts the camera capture with the ColorCatcher algorithm temporarily disabled. The algorithm is
     * enabled again after "delay" seconds.
     *
     * @param delayInSeconds Delay of activation of the ColorCatcher algorithm.
     */
    public void startWithDelayedDetection(int delayInSeconds) {
        // Pausing first keeps the first frames after enableView from being analysed. The delayed
        // resume is posted after start, since start cancels pending ones.
        pauseDetection();
        start();
        resumeDetectionAfter(delayInSeconds);
    }

    /**
     * Stops the camera capture.
     */
    public void stop() {
        abortDelayedDetectionHandler();
        cameraView.disableView();
    }

    /**
     * Pause the ColorCatcher detection algorithm.
     */
    public void pauseDetection() {
        // A manual pause also cancels any scheduled resume.
        paused = true;
        abortDelayedDetectionHandler();
    }

    /**
     * Resumes the ColorCatcher detection algorithm.
     */
    public void resumeDetection() {
        this.paused = false;
        // Cancels any scheduled resume, which would now be redundant.
        abortDelayedDetectionHandler();
    }

    /**
     * Resumes the ColorCatcher detection algorithm after a delay.
     *
     * @param delayInSeconds Delay of activation of the ColorCatcher algorithm.
     */
    public void resumeDetectionAfter(int delayInSeconds) {
        abortDelayedDetectionHandler();
        // Each call creates a fresh handler on the main looper; only the latest one is tracked and
        // cancelled. A delay of 3 posts after 3000 ms.
        delayedDetectionHandler = new Handler(context.getMainLooper());
        delayedDetectionHandler.postDelayed
                (
                        new Runnable() {
                            @Override
                            public void run() {
                                Log.d(TAG, "Starting detection...");
                                resumeDetection();
                            }
                        },
                        delayInSeconds * 1000
                );
    }

    /**
     * Set the camera to use. This has to be called before the start() method.
     *
     * @param cameraIndex Camera index. The back camera is used by default.
     */
    public void setCameraIndex(int cameraIndex) {
        this.cameraIndex = cameraIndex;
        cameraView.setCameraIndex(cameraIndex);
        // The rotation follows the chosen camera, as computed in the constructor.
        Camera.CameraInfo info = (cameraIndex == MyCameraBridgeViewBase.CAMERA_ID_BACK) ? backCameraInfo
                : (cameraIndex == MyCameraBridgeViewBase.CAMERA_ID_FRONT) ? frontCameraInfo : null;
        if (info != null) {
            this.cameraInfo = info;
            if (naturalDisplayOrientation == Configuration.ORIENTATION_PORTRAIT) {
                necessaryRotation = this.cameraInfo.orientation;
            } else if (naturalDisplayOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                necessaryRotation = this.cameraInfo.orientation + 90;
            }
            this.cameraView.setRotateCamera(Math.abs(necessaryRotation) == 90 || Math.abs(necessaryRotation) == 270);
        }
    }

    /**
     * Set the background color.
     *
     * @param color Integer RGB(A) color value.
     */
    public void setCameraViewBackgroundColor(int color) {
        cameraViewBackgroundColor = color;
        cameraView.setBackgroundColor(color);
    }

    /**
     * Returns the index of the camera to use.
     *
     * @return The index of the camera.
     */
    public int getCameraIndex() {
        return cameraIndex;
    }

    /**
     * Returns the flattened parameters of the camera used by the camera view.
     *
     * @return String representing the supported features of the hardware camera.
     */
    public String getFlattenedCameraParameters() {
        return cameraView.getFlattenedCameraParameters();
    }

    /**
     * Returns the aligned image of the chart (before applying the color corrections).
     *
     * @return Bitmap instance, or null if no chart has been extracted.
     */
    public Bitmap getExtractedChart() {
        // Native code fills the Mat. An empty result yields null; otherwise the result is an
        // ARGB_8888 bitmap of cols by rows pixels.
        final Mat extractedChartMat = new Mat();
        getExtractedChartMat(extractedChartMat.getNativeObjAddr());
        Bitmap bitmap = null;
        if (!extractedChartMat.empty()) {
            bitmap = Bitmap.createBitmap(extractedChartMat.cols(), extractedChartMat.rows(), Bitmap.Config.ARGB_8888);
            Utils.matToBitmap(extractedChartMat, bitmap);
        }
        extractedChartMat.release();
        return bitmap;
    }

    protected native void getExtractedChartMat(long matAddress);

    /**
     * Returns a list containing the similar database values of every patch compared to the
     * measured colors of the extracted chart.
     *
     * @return List containing the similar values.
     */
    public native List<Color> getSimilarDBColors();

    /**
     * Returns a list containing the similar database values compared to the
     * entered Lab values.
     *
     * @param L Lab L value.
     * @param a Lab a value.
     * @param b Lab b value.
     * @return List containing the similar colors.
     */
    public native List<Color> getSimilarDBColorsToLab(double L, double a, double b);

    /**
     * Returns the measured colors as Lab values.
     *
     * @return List of Lab Color instances.
     */
    public native ArrayList<Color> getMeasuredColors();

    /**
     * Returns the measured color of a sample as Lab value.
     *
     * @return Measured Lab color.
     */
    public native Color getMeasuredColor();

    /**
     * Returns the measured WHITE value.
     *
     * @return Measured WHITE color.
     */
    public native Color getWhite();

    /**
     * Checks whether the color chart is upright (not upside down).
     *
     * @return True if the color chart is upright (not upside down)
     */
    public native boolean isChartUpright();

    /**
     * Loads the color database.
     *
     * @param databaseNamesPath  Names strings of the color database.
     * @param databaseValuesPath Values strings of the color database.
     */
    public native void loadColorDatabase(String databaseNamesPath, String databaseValuesPath);

    /**
     * Paints the last results into the given Mat.
     *
     * @param matAddress Mat address.
     */
    public native void paintLastResults(long matAddress);

    /**
     * Sets a temporary directory to dump images.
     *
     * @param directoryPath Absolute path to a temporary dir.
     */
    public native void setTemporaryDirectory(String directoryPath);

    /**
     * Enables or disables brightness equalization.
     *
     * @param brightnessEqualizationEnabled Specifies whether brightness equalization is enabled.
     */
    public native void setBrightnessEqualizationEnabled(boolean brightnessEqualizationEnabled);

    /**
     * Enables or disables homogeneity checking of the results.
     *
     * @param homogeneityCheckingEnabled Specifies whether homogeneity checking is enabled.
     */
    public native void setHomogeneityCheckingEnabled(boolean homogeneityCheckingEnabled);

    /**
     * Sets a different color reference.
     *
     * @param referenceString Reference values.
     */
    public native void setReferenceString(String referenceString);

    protected void callDelegateCaptureSuccess() {
        Log.d(TAG, "callDelegateCaptureSuccess");
        // Call the function from the GUI thread.
        new Handler(context.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                delegate.captureSuccess();
            }
        });
    }

    /**
     * Runs on the caller's thread and blocks it until the delegate returns the list to use.
     */
    protected List<Color> callDelegatePreprocessMeasurements(List<Color> measurements) {
        Log.d(TAG, "callDelegatePreprocessMeasurements");
        // Don't call the function from the GUI thread since return values are expected.
        return delegate.preprocessMeasurements(measurements);
    }

    protected void callDelegateProcessingDone() {
        Log.d(TAG, "callDelegateProcessingDone");

        // Detection is paused on the calling thread before processingDone is posted, so no new
        // frame is analysed until the client resumes.
        pauseDetection();

        // Call the function from the GUI thread.
        new Handler(context.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                delegate.processingDone();
            }
        });
    }

    protected void abortDelayedDetectionHandler() {
        if (delayedDetectionHandler != null) {
            // Removes every pending callback of this handler, then drops it, so later calls do
            // nothing until a new delay is scheduled.
            delayedDetectionHandler.removeCallbacksAndMessages(null);
            delayedDetectionHandler = null;
        }
    }
}
