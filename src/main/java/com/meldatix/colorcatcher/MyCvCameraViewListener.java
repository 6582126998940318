package com.meldatix.colorcatcher;

import org.opencv.core.Mat;

/**
 * Receives the camera view's events: start and stop, every frame, and failures.
 */
public interface MyCvCameraViewListener {

    void onCameraViewStarted(int width, int height);

    void onCameraViewStopped();

    /**
     * Returns the Mat that the view draws on its surface.
     */
    Mat onCameraFrame(MyCameraBridgeViewBase.CvCameraViewFrame frame);

    void onExceptionDuringFrameProcessing(String from, String message, Throwable throwable);

    void onExceptionDuringCameraInitialization(String from, String message, Throwable throwable);
}
