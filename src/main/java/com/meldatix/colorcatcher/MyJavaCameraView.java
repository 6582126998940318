/*
 * Runs the android.hardware.Camera preview. connectCamera resolves the index to a camera id, opens
 * that camera, picks an NV21 preview size within the limits, and starts the preview with this view
 * as its frame callback. Each preview buffer is wrapped in a single-channel Mat, converted to RGBA
 * and passed to the base class for drawing. The camera handle is held from a successful connect
 * until disconnectCamera releases it.
 */
package com.meldatix.colorcatcher;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.util.AttributeSet;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

import java.util.List;

/**
 * The camera view on android.hardware.Camera: NV21 preview frames become RGBA Mats.
 */
public class MyJavaCameraView extends MyCameraBridgeViewBase implements Camera.PreviewCallback {

    private Camera camera;
    private Camera.CameraInfo cameraInfo;

    public MyJavaCameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected boolean connectCamera(int width, int height) {
        try {
            // findCameraId throws when no camera faces the wanted way; the catch below turns that
            // into a listener report and a false result.
            int id = findCameraId();
            cameraInfo = new Camera.CameraInfo();
            Camera.getCameraInfo(id, cameraInfo);
            camera = Camera.open(id);

            Camera.Parameters params = camera.getParameters();
            params.setPreviewFormat(ImageFormat.NV21);
            // When no supported size fits, the camera keeps its own default preview size.
            Camera.Size size = chooseFrameSize(params.getSupportedPreviewSizes(), width, height);
            if (size != null) {
                params.setPreviewSize(size.width, size.height);
            }
            camera.setParameters(params);

            // The size is read back from the camera rather than taken from the choice. This makes
            // frameWidth and frameHeight match the buffers onPreviewFrame receives, also when no
            // size was chosen.
            Camera.Size previewSize = camera.getParameters().getPreviewSize();
            frameWidth = previewSize.width;
            frameHeight = previewSize.height;

            // The frame sizes are already set here, before the callback is registered and the
            // preview starts.
            camera.setPreviewCallback(this);
            camera.setPreviewDisplay(getHolder());
            camera.startPreview();
            return true;
        } catch (Exception e) {
            // A camera opened before the failure is released, so a later attempt can open it
            // again.
            if (camera != null) {
                camera.release();
                camera = null;
            }
            if (listener != null) listener.onExceptionDuringCameraInitialization("connectCamera", e.getMessage(), e);
            return false;
        }
    }

    private int findCameraId() {
        // Any value other than the two facing values is taken as a camera id as it stands.
        if (cameraIndex != CAMERA_ID_BACK && cameraIndex != CAMERA_ID_FRONT) return cameraIndex;
        int facing = cameraIndex == CAMERA_ID_BACK ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
        Camera.CameraInfo info = new Camera.CameraInfo();
        // The first camera facing the wanted way wins. With cameras 0 back, 1 front and 2 back,
        // the back value gives 0.
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) return i;
        }
        throw new RuntimeException("No camera with index " + cameraIndex);
    }

    /**
     * The largest supported size within the view's size (when it has one) and the maximum, and
     * not below the minimum.
     */
    private Camera.Size chooseFrameSize(List<Camera.Size> sizes, int width, int height) {
        // A limit of zero or less means no bound, and the view's size, when known, narrows the
        // bound further. For example, a maximum of 1280x720 with a 1080x1920 view gives bounds of
        // 1080 wide and 720 high.
        int maxW = maxWidth > 0 ? maxWidth : Integer.MAX_VALUE;
        int maxH = maxHeight > 0 ? maxHeight : Integer.MAX_VALUE;
        if (width > 0) maxW = Math.min(maxW, width);
        if (height > 0) maxH = Math.min(maxH, height);
        Camera.Size best = null;
        if (sizes == null) return null;
        for (Camera.Size s : sizes) {
            // Among the fitting sizes the one with the most pixels wins; on a tie the earlier one
            // stays, because the comparison is strict.
            if (s.width <= maxW && s.height <= maxH && s.width >= minWidth && s.height >= minHeight
                    && (best == null || s.width * s.height > best.width * best.height)) {
                best = s;
            }
        }
        return best;
    }

    @Override
    protected void disconnectCamera() {
        if (camera != null) {
            // The preview is stopped and the callback removed before release, so no further frames
            // reach onPreviewFrame through this camera.
            camera.stopPreview();
            camera.setPreviewCallback(null);
            camera.release();
            camera = null;
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // NV21 holds a full-size luma plane followed by chroma at a quarter of the size, so the
        // buffer has 1.5 times the rows. A 640x480 frame needs a Mat of 720 rows by 640 columns,
        // which is 460800 bytes.
        Mat yuv = new Mat(frameHeight + frameHeight / 2, frameWidth, CvType.CV_8UC1);
        yuv.put(0, 0, data);
        final Mat rgba = new Mat();
        // The 4 requests four output channels, giving an RGBA Mat of the frame's size.
        Imgproc.cvtColor(yuv, rgba, Imgproc.COLOR_YUV2RGBA_NV21, 4);
        yuv.release();
        // The lambda implements the frame interface's single method and hands the converted Mat to
        // the base class.
        deliverAndDrawFrame(() -> rgba);
    }

    @Override
    public Camera.CameraInfo getCameraInfo() {
        return cameraInfo;
    }

    @Override
    public String getFlattenedCameraParameters() {
        return camera != null ? camera.getParameters().flatten() : null;
    }
}
