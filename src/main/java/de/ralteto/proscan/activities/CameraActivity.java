/*
 * Runs a camera screen that scans a test card through the ColorCatcher library and passes the
 * measured colors to the result screen. onCreate connects the library to the camera view, with
 * this activity as its listener, and loads the card reference. onResume prepares the shutter sound
 * and starts detection, and onPause stops both. The library calls preprocessMeasurements, which
 * checks orientation and drops three probe patches, and then processingDone, which either animates
 * the extracted chart or asks the user to turn the card. The end of the zoom animation and
 * processingDone meet on a latch before ResultActivity starts.
 */
package de.ralteto.proscan.activities;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.meldatix.colorcatcher.Color;
import com.meldatix.colorcatcher.ColorCatcherLibAndroid;
import com.meldatix.colorcatcher.ColorCatcherLibAndroidListener;
import com.meldatix.colorcatcher.MyJavaCameraView;

import de.ralteto.proscan.BaseActivity;
import de.ralteto.proscan.Extras;
import de.ralteto.proscan.OnSwipeTouchListener;
import de.ralteto.proscan.R;
import de.ralteto.proscan.Util;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

public class CameraActivity extends BaseActivity implements ColorCatcherLibAndroidListener, Animation.AnimationListener {

	private static final String TAG = "CameraActivity";
	/**
	 * Preference key recording that camera parameters have already been gathered once;
	 * onCameraViewStarted reads and sets it.
	 */
	private static final String PREF_SENT_CAMERA_OPENED_EXCEPTION = "sent_camera_opened_exception";
	/**
	 * Passed to startWithDelayedDetection each time the activity resumes.
	 */
	private static final int DETECTION_DELAY = 5;

	private ColorCatcherLibAndroid ccLib;
	ImageView imageViewExtractedChart;
	private View rootView;
	private OnSwipeTouchListener swipeDetector;
	private static final int MY_PERMISSIONS_REQUEST_CAMERA = 0;
	/**
	 * Set by preprocessMeasurements and read by processingDone for the same capture.
	 */
	private boolean teststripeUpsideDown;
	private MediaPlayer player;
	/**
	 * Starts true and becomes false only at the end of onResume, so processingDone ignores library
	 * callbacks that arrive before the first resume or after onPause.
	 */
	private boolean paused = true;
	/**
	 * Has a count of one and is created once per activity instance. The first accepted
	 * processingDone counts it down, and the thread started in onAnimationEnd waits on it. Once it
	 * reaches zero it stays there, so later waits return at once.
	 */
	private CountDownLatch processingDoneLatch;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_camera);
		
		rootView = findViewById(android.R.id.content);

		// request access to camera, unless an explanation should be shown first
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
				&& !ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.CAMERA)) {

			// Request permissions
			ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.CAMERA},
					MY_PERMISSIONS_REQUEST_CAMERA);
		}
		
		// Any RuntimeException from setup ends the screen with its message. The return skips the
		// rest of onCreate, so the views, swipe handling and latch stay unset.
		try {
			setupColorCatcherLib();
		} catch (Exception e) {

			String errorTitle = "ColorLibrary or camera could not be initialized. Error: %s";
			showErrorAndGoBack(String.format(errorTitle, e.getMessage()));
			return;
		}
		
		Button buttonBack = findViewById(R.id.buttonBack);
		imageViewExtractedChart = findViewById(R.id.extractedChart);

		buttonBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d(TAG, "onClick: buttonBack");
				goBack();
			}
		});
		
		// A right swipe anywhere on the content view leaves the screen, the same as the back
		// button.
		swipeDetector = new OnSwipeTouchListener(this) {
			@Override
			public void onSwipeRight() {
				Log.d(TAG, "onSwipeRight");
				goBack();
			}
		};
		
		rootView.setOnTouchListener(swipeDetector);
		
		
		// set fonts
		buttonBack.setTypeface(Util.getFontBlk(this));

		processingDoneLatch = new CountDownLatch(1);
	}

	@Override
	protected void onPause() {
		Log.d(TAG, "onPause()");
		super.onPause();
		// Set before stopping, so a processingDone that arrives during or after the stop is
		// ignored.
		paused = true;
		if (ccLib != null) {
			ccLib.stop();
		}
		if (player != null) {
			if (player.isPlaying()){
				player.stop();
			}
			// The player is freed here and rebuilt on the next onResume.
			player.reset();
			player.release();
			player = null;
		}
	}

	@Override
	protected void onResume() {
		Log.d(TAG, "onResume()");
		super.onResume();

		try {
			// The asset descriptor is closed once setDataSource has taken its offset and length.
			// prepare then loads the sound synchronously.
			AssetFileDescriptor descriptor = this.getAssets().openFd("shared/sounds/shuttersound.wav");
			MediaPlayer p = new MediaPlayer();
			p.setAudioStreamType(AudioManager.STREAM_RING);
			p.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
			descriptor.close();
			p.prepare();
			player = p;
		} catch (IllegalArgumentException | IllegalStateException | IOException e) {
			// If the sound fails to load, player stays null and an error is shown, but execution
			// continues and the camera is still started below.
			showErrorAndGoBack("Konnte Shutter-Sound nicht laden: " + e.getMessage());
		}

		// ccLib is null when the reference string could not be loaded, and in that case no
		// detection is started.
		if (ccLib != null) {
			Log.d(TAG, "Enabling camera...");
			ccLib.startWithDelayedDetection(DETECTION_DELAY);
		}
		// Hides any chart left visible from an earlier capture, so the preview is not covered.
		if (imageViewExtractedChart != null) {
			imageViewExtractedChart.clearAnimation();
			imageViewExtractedChart.setVisibility(View.INVISIBLE);
		}
		paused = false;
	}
	
	/**
	 * Returns at once when a library instance already exists, so repeated calls do not build a
	 * second one.
	 */
	protected void setupColorCatcherLib() throws RuntimeException{
		if(ccLib != null) return;
		
		MyJavaCameraView cv = findViewById(R.id.cameraView);
		try {
			
			// create new ColorCatcher library instance
			ccLib = new ColorCatcherLibAndroid(this,cv,this);
			ccLib.setBrightnessEqualizationEnabled(false);
			ccLib.setHomogeneityCheckingEnabled(true);
			ccLib.setCameraViewBackgroundColor(getResources().getColor(R.color.background));
			ccLib.configureColorConverter(ColorCatcherLibAndroid.Illumination.D65, ColorCatcherLibAndroid.Whitepoint.D65_2);
			
		} catch (UnsatisfiedLinkError e) {
			// A native-link failure is printed and swallowed, so onCreate carries on. ccLib stays
			// null only if the constructor itself threw.
			e.printStackTrace();
			return;
		}

		try {
			// load test stripe reference from assets folder
			String referencePath = "shared/reference_JBLCard.txt";
			String referenceString = Util.assetToString(this,referencePath,"UTF-8");
			
			ccLib.setReferenceString(referenceString);
			
		} catch (Exception e) {
			// Any failure while reading or applying the reference clears ccLib, which stops
			// onResume from starting detection.
			ccLib = null;
		}
		
	}
	
	@Override
	public void onBackPressed() {
		goBack();
	}

	@Override
	public void captureSuccess() {
		Log.i(TAG, "captureSuccess");
	}
	
	/**
	 * Expects at least eleven entries. Patches 2, 7 and 10 lie between reference lines and serve
	 * only as an orientation probe.
	 */
	@Override
	public List<Color> preprocessMeasurements(List<Color> unknowns) {
		Log.i(TAG, "preprocessMeasurements");

		boolean firstMeasurementBlack = false;
		boolean secondMeasurementBlack = false;
		boolean thirdMeasurementBlack = false;
		Color white = ccLib.getWhite();
		// When the library's white has a red channel of exactly zero, all three of its channels
		// are set to 255 in place.
		if (white.rgb[0] == 0.0){
			white.rgb[0] = 255;
			white.rgb[1] = 255;
			white.rgb[2] = 255;
		}

		Color betweenLines0_4 = unknowns.get(2);
		Color betweenLines0_3 = unknowns.get(7);
		Color betweenLines0_2 = unknowns.get(10);

		// Betrag der drei farbwerte durch drei gleich mittelwert
		double rgbAverage = (betweenLines0_4.rgb[0] + betweenLines0_4.rgb[1] + betweenLines0_4.rgb[2])/3.0;
		double rgbAverage2 = (betweenLines0_3.rgb[0] + betweenLines0_3.rgb[1] + betweenLines0_3.rgb[2])/3.0;
		double rgbAverage3 = (betweenLines0_2.rgb[0] + betweenLines0_2.rgb[1] + betweenLines0_2.rgb[2])/3.0;

		// mittlere Abweichung der Farbwerte vom Mittelwert
		double absrgbAverage = (Math.abs(betweenLines0_4.rgb[0]-rgbAverage) + Math.abs(betweenLines0_4.rgb[1]-rgbAverage) + Math.abs(betweenLines0_4.rgb[2]-rgbAverage))/3.0;
		double absrgbAverage2 = (Math.abs(betweenLines0_3.rgb[0]-rgbAverage2) + Math.abs(betweenLines0_3.rgb[1]-rgbAverage2) + Math.abs(betweenLines0_3.rgb[2]-rgbAverage2))/3.0;
		double absrgbAverage3 = (Math.abs(betweenLines0_2.rgb[0]-rgbAverage3) + Math.abs(betweenLines0_2.rgb[1]-rgbAverage3) + Math.abs(betweenLines0_2.rgb[2]-rgbAverage3))/3.0;

		// A patch counts as colored when its channels stray from their mean by more than 20 on
		// average. For example, (100,140,180) has mean 140 and deviation (40+0+40)/3 ≈ 26.7, so it
		// is flagged, while (100,130,160) gives exactly 20 and is not.
		if (absrgbAverage > 20){
			firstMeasurementBlack = true;
		}
		if (absrgbAverage2 > 20){
			secondMeasurementBlack = true;
		}
		if (absrgbAverage3 > 20){
			thirdMeasurementBlack = true;
		}
		// A single colored probe is enough to mark the stripe as upside down.
		if(firstMeasurementBlack|| secondMeasurementBlack|| thirdMeasurementBlack)
			teststripeUpsideDown = true;
		else
			teststripeUpsideDown = false;

		Log.d(TAG, "teststripeUpsideDown: " + (teststripeUpsideDown ? "true" : "false"));

		// Removed from the highest index down, so each removal leaves the lower indices in place.
		// The library gets the list back without the three probes.
		unknowns.remove(10);
		unknowns.remove(7);
		unknowns.remove(2);

		return unknowns;
	}

	@Override
	public void processingDone() {
		if (paused) {
			// results arriving after onPause are ignored
			Log.d(TAG, "Ignoring call to processingDone, because activity is paused");
			return;
		}
		Log.i(TAG, "processingDone");
		
		// Counted down before the orientation check, so the latch opens on the first accepted call
		// even if the chart is then rejected.
		processingDoneLatch.countDown();
		
		// The capture is accepted only when this activity's probe test and the library's own
		// upright check both pass.
		if (!teststripeUpsideDown && ccLib.isChartUpright()){
			// Detection stops before the shutter sound and the chart animation. The result screen
			// is opened later, from onAnimationEnd.
			ccLib.stop();
			
			player.start();
			Bitmap chartImg = ccLib.getExtractedChart();
			// Without an extracted chart no animation runs, so onAnimationEnd is never triggered
			// and the result screen is not opened from here.
			if (chartImg != null){
				imageViewExtractedChart.setVisibility(View.VISIBLE);
				imageViewExtractedChart.setImageBitmap(chartImg);
				
				// start zoom animation
				imageViewExtractedChart.bringToFront();
				Animation zoomAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.zoom_in);
				zoomAnim.setAnimationListener(this);
				imageViewExtractedChart.startAnimation(zoomAnim);
			}
	
		} else {
			// Pressing OK resumes detection; the library is not stopped in this branch.
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					ccLib.resumeDetection();
				}
			};

			showOkDialogWithClickableLink(Html.fromHtml(getResources().getString(R.string.error_orientation)), getResources().getString(R.string.error_measurement),listener);

		}
		
	}


	@Override
	public void onExceptionDuringCameraInitialization(String message, String errorMessage, Throwable cause) {
		
	}

	@Override
	public void onExceptionDuringFrameProcessing(String message, String errorMessage, Throwable cause) {
		
	}

	@Override
	public void onCameraViewStarted(int width, int height) {
		// The flag persists across launches, so the parameters are gathered only on the first
		// camera start for this install. commit writes the flag synchronously.
		SharedPreferences settings = getSharedPreferences("de.ralteto.proscan", MODE_PRIVATE);
		boolean sent = settings.getBoolean(PREF_SENT_CAMERA_OPENED_EXCEPTION, false);
		// prevent sending multiple exceptions
		if (!sent){
			sendCameraOpenedException();
			settings.edit().putBoolean(PREF_SENT_CAMERA_OPENED_EXCEPTION, true).commit();
		}
	}
	
	protected void sendCameraOpenedException(){
		Map<String,String> customProperties = new HashMap<String, String>();
		// Semicolons in the flattened parameter string are turned into line breaks, and a null
		// string is stored as a null value.
		String params = ccLib.getFlattenedCameraParameters();
		if (params != null){
			customProperties.put("cameraParameters", params.replace(";", "\n") );
		} else {
			customProperties.put("cameraParameters", null);
		}
	}

	@Override
	public void onCameraViewStopped() {
		
	}

	protected void showResultActivity() {
		Intent myIntent = new Intent(this, ResultActivity.class);
		// Integer.MIN_VALUE is passed on when the launching intent carried no aquarium id.
		myIntent.putExtra(Extras.AQUARIUM_ID, getIntent().getIntExtra(Extras.AQUARIUM_ID, Integer.MIN_VALUE));
		myIntent.putExtra(Extras.MEASUREMENT_WATERTYPE, getIntent().getStringExtra(Extras.MEASUREMENT_WATERTYPE));
		// The measured colors are sent as a flat double array. The timestamp is the moment the
		// result screen is opened, in epoch milliseconds.
		myIntent.putExtra(ResultActivity.EXTRA_MEASUREMENT_COLOR_DATA, Util.colorsListToDoubleArray(ccLib.getMeasuredColors()));
		long timestamp = new Date().getTime();
		myIntent.putExtra(ResultActivity.EXTRA_MEASUREMENT_TIMESTAMP, timestamp);
		
		startActivity(myIntent);
		overridePendingTransition(R.anim.pull_in_from_right, R.anim.push_out_to_left);
	}
	
	@Override
	public void onAnimationEnd(Animation animation) {
		Log.d(TAG, "onAnimationEnd");
		
		// await blocks, so it runs on a separate thread, and only the switch to the result screen
		// is posted back to the UI thread.
		new Thread() {
			@Override
			public void run() {
				// wait until processingDone has been called
				try {
					// An interrupt is swallowed, and the result screen opens anyway.
					processingDoneLatch.await();
				} catch (InterruptedException e) {
				}

				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						showResultActivity();
					}
				});
			}
		}.start();
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
		
	}

	@Override
	public void onAnimationStart(Animation animation) {
		
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
									@NonNull String[] permissions, @NonNull int[] grantResults) {
		switch (requestCode) {
			case MY_PERMISSIONS_REQUEST_CAMERA: {
				if (grantResults.length > 0) {
										
				}
			}
		}
	}

}
