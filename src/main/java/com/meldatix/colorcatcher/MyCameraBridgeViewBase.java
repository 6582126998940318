/*
 * Base for a camera preview surface that keeps the camera connected only while three conditions
 * hold at once: its owner has enabled it, its surface exists, and it is visible. enableView,
 * disableView and the surface callbacks each update one flag and then call checkCurrentState. That
 * method connects or disconnects when the outcome changes and tells the listener. A subclass
 * supplies the camera through connectCamera and disconnectCamera, fills frameWidth and
 * frameHeight, and passes each frame to deliverAndDrawFrame. That method lets the listener return
 * a Mat and draws it centred on the surface through a reused bitmap.
 */
package com.meldatix.colorcatcher;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.opencv.android.Utils;
import org.opencv.core.Mat;

/**
 * A SurfaceView that connects a camera once it is enabled and its surface exists, hands every
 * frame to the listener and draws the Mat the listener returns.
 */
public abstract class MyCameraBridgeViewBase extends SurfaceView implements SurfaceHolder.Callback {

    /** Camera index for the first back-facing camera. */
    public static final int CAMERA_ID_BACK = 99;
    /** Camera index for the first front-facing camera. */
    public static final int CAMERA_ID_FRONT = 98;

    /**
     * One camera frame.
     */
    public interface CvCameraViewFrame {
        Mat rgba();
    }

    /**
     * May be null; then frames are drawn unchanged and events are dropped.
     */
    protected MyCvCameraViewListener listener;
    /**
     * Either one of the two facing values above or a plain camera id; the subclass resolves it.
     */
    protected int cameraIndex = CAMERA_ID_BACK;
    /**
     * A maximum of zero or below means no upper bound, because the subclass applies a maximum only
     * when it is above zero.
     */
    protected int maxWidth = -1;
    protected int maxHeight = -1;
    /**
     * The default -1 lets every size pass the minimum check, since no preview side is negative.
     */
    protected int minWidth = -1;
    protected int minHeight = -1;
    protected boolean rotateCamera;
    /**
     * Set by the subclass to the preview size actually in use, and reported to
     * onCameraViewStarted.
     */
    protected int frameWidth;
    protected int frameHeight;

    /**
     * These flags change only inside synchronized methods. connected is true from a successful
     * connectCamera until the matching disconnectCamera.
     */
    private boolean enabled;
    private boolean surfaceExists;
    private boolean connected;
    /**
     * Reused across frames as long as the drawn Mat keeps its size, and recycled on disconnect.
     */
    private Bitmap cacheBitmap;

    public MyCameraBridgeViewBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Registers the view for its own surface events, which drive the connection.
        getHolder().addCallback(this);
    }

    public void setCvCameraViewListener(MyCvCameraViewListener listener) {
        this.listener = listener;
    }

    public void setCameraIndex(int cameraIndex) {
        this.cameraIndex = cameraIndex;
    }

    public void setMaxFrameSize(int maxWidth, int maxHeight) {
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
    }

    public void setMinFrameSize(int minWidth, int minHeight) {
        this.minWidth = minWidth;
        this.minHeight = minHeight;
    }

    /**
     * With a rotated camera the frame's width and height are swapped against the view's.
     */
    public void setRotateCamera(boolean rotateCamera) {
        this.rotateCamera = rotateCamera;
    }

    public synchronized void enableView() {
        enabled = true;
        checkCurrentState();
    }

    public synchronized void disableView() {
        enabled = false;
        checkCurrentState();
    }

    /**
     * Creation alone does nothing; the surface counts as existing only from surfaceChanged on.
     */
    @Override
    public synchronized void surfaceCreated(SurfaceHolder holder) {
    }

    @Override
    public synchronized void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        surfaceExists = true;
        checkCurrentState();
    }

    @Override
    public synchronized void surfaceDestroyed(SurfaceHolder holder) {
        surfaceExists = false;
        checkCurrentState();
    }

    private void checkCurrentState() {
        // Visibility is read only when a check runs, and a check runs only on an enable, disable
        // or surface event.
        boolean shouldRun = enabled && surfaceExists && getVisibility() == VISIBLE;
        if (shouldRun && !connected) {
            // For a rotated camera the view's sides are swapped: a 1080x1920 portrait view asks
            // for at most 1920 wide and 1080 high.
            int width = rotateCamera ? getHeight() : getWidth();
            int height = rotateCamera ? getWidth() : getHeight();
            // If connecting fails, connected stays false and the listener gets no start event; the
            // next event tries again.
            if (connectCamera(width, height)) {
                connected = true;
                if (listener != null) listener.onCameraViewStarted(frameWidth, frameHeight);
            }
        } else if (!shouldRun && connected) {
            // The cached bitmap is recycled here, so a later connection builds a fresh one at its
            // own frame size.
            connected = false;
            disconnectCamera();
            if (cacheBitmap != null) {
                cacheBitmap.recycle();
                cacheBitmap = null;
            }
            if (listener != null) listener.onCameraViewStopped();
        }
    }

    /**
     * Hands the frame to the listener and draws the Mat it returns, when a canvas is there.
     */
    protected void deliverAndDrawFrame(CvCameraViewFrame frame) {
        Mat modified;
        try {
            // Without a listener, the frame's own RGBA Mat is drawn.
            modified = listener != null ? listener.onCameraFrame(frame) : frame.rgba();
        } catch (RuntimeException e) {
            // A RuntimeException from the listener is reported and only this frame is dropped.
            if (listener != null) listener.onExceptionDuringFrameProcessing("deliverAndDrawFrame", e.getMessage(), e);
            return;
        }
        // For a null or empty result the surface is not locked, so nothing new is drawn for this
        // frame.
        if (modified == null || modified.empty()) return;

        // The bitmap is recreated only when the Mat's size differs, for example 640x480 frames
        // after 1280x720 ones.
        if (cacheBitmap == null || cacheBitmap.getWidth() != modified.cols() || cacheBitmap.getHeight() != modified.rows()) {
            cacheBitmap = Bitmap.createBitmap(modified.cols(), modified.rows(), Bitmap.Config.ARGB_8888);
        }
        Utils.matToBitmap(modified, cacheBitmap);

        // lockCanvas returns null when the surface is not valid; the frame is then converted but
        // not drawn.
        Canvas canvas = getHolder().lockCanvas();
        if (canvas != null) {
            // Clearing matters because the bitmap can be smaller than the canvas. A 640x480 frame
            // on a 1080x1920 canvas is drawn at (220, 720), and the border around it must not keep
            // old content.
            canvas.drawColor(0, android.graphics.PorterDuff.Mode.CLEAR);
            canvas.drawBitmap(cacheBitmap, (canvas.getWidth() - cacheBitmap.getWidth()) / 2f,
                    (canvas.getHeight() - cacheBitmap.getHeight()) / 2f, null);
            getHolder().unlockCanvasAndPost(canvas);
        }
    }

    public abstract Camera.CameraInfo getCameraInfo();

    public abstract String getFlattenedCameraParameters();

    /**
     * Opens the camera with a preview size that fits the given size and the frame size limits.
     */
    protected abstract boolean connectCamera(int width, int height);

    /**
     * Reached only after a successful connectCamera, because checkCurrentState calls it only while
     * connected is true.
     */
    protected abstract void disconnectCamera();
}
