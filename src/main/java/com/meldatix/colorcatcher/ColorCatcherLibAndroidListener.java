package com.meldatix.colorcatcher;

import java.util.List;

/**
 * captureSuccess and processingDone are posted to the main looper. preprocessMeasurements runs on
 * the calling thread and blocks it until it returns the list to use.
 */
public interface ColorCatcherLibAndroidListener {

	/**
	 * Called on the GUI thread after a successful capture.
	 */
	void captureSuccess();

	/**
	 * Called on the GUI thread after processing is done. Detection is paused at this point.
	 */
	void processingDone();
	
	/**
	 * Handler to perform additional preprocessing on received Lab measurements before passing them back to ColorCatcher.
	 * 
	 * @param preprocessMeasurements Measurements to preprocess.
	 * @return Preprocessing result.
	 */
	List<Color> preprocessMeasurements(List<Color> preprocessMeasurements);

	/**
	 * Called when the camera view starts.
	 *
	 * @param width -  the width of the frames that will be delivered
	 * @param height - the height of the frames that will be delivered
	 */
	void onCameraViewStarted(int width, int height);

	/**
	 * Called when the camera view stops itself.
	 */
	void onCameraViewStopped();

	/**
	 * Called when a runtime exception occurs during frame processing.
	 *
	 * @param from Context info.
	 * @param message Exception details.
	 * @param exception Exception.
	 */
	void onExceptionDuringFrameProcessing(String from, String message, Throwable exception);

	/**
	 * Called when a runtime exception occurs during camera initialization.
	 *
	 * @param from Context info.
	 * @param message Exception details.
	 * @param exception Exception.
	 */
	void onExceptionDuringCameraInitialization(String from, String message, Throwable exception);
}
