/*
 * Shows the measurement how-to screen, then runs a 60-second countdown that ends by opening the
 * camera screen. The Start button asks the base class for the camera permission. When
 * permissionGranted is called, a Timer begins ticking once per second, and each tick posts
 * updateCountdown to the main thread. A non-null timer field means a countdown is running, and the
 * back button and the swipe gesture use this to cancel it. The countdown sound is prepared in
 * onStart and released in onStop. Finishing its preparation enables Start.
 */
package de.ralteto.proscan.activities;

import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import de.ralteto.proscan.BaseActivity;
import de.ralteto.proscan.Extras;
import de.ralteto.proscan.History;
import de.ralteto.proscan.OnSwipeTouchListener;
import de.ralteto.proscan.PermissionListener;
import de.ralteto.proscan.R;
import de.ralteto.proscan.Util;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class IntroActivity extends BaseActivity implements MediaPlayer.OnPreparedListener, PermissionListener {

    private static final String TAG = "IntroActivity";

    private View rootView;

    private Timer timer;
    /**
     * Seconds still to show. updateCountdown decrements it before each display, so it is one above
     * the next number on screen.
     */
    private int countdown;
    TextView textCountdown;

    private Button buttonStart;
    private Button buttonBack;
    private ImageView imageBackground;
    private ImageView imageHowto;

    private OnSwipeTouchListener swipeDetector;

    /**
     * Integer.MIN_VALUE here means no aquarium was passed, and the heading then names a generic
     * water type.
     */
    private int aquariumId;

    private MediaPlayer player;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_intro);

        rootView = findViewById(android.R.id.content);

        if (!getIntent().hasExtra(Extras.MEASUREMENT_WATERTYPE)) return;

        textCountdown = findViewById(R.id.textCountdown);
        TextView textSelection = findViewById(R.id.textSelection);
        TextView textHeading = findViewById(R.id.textHeading);
        TextView textHowto1 = findViewById(R.id.textHowto1);
        TextView textHowto2 = findViewById(R.id.textHowto2);
        buttonBack = findViewById(R.id.buttonBack);
        buttonStart = findViewById(R.id.buttonStart);
        imageBackground = findViewById(R.id.imageBackground);
        imageHowto = findViewById(R.id.imageHowto);

        // The same MIN_VALUE default is used again in resetCountdownUI and showCameraActivity, so
        // all three read the extra in the same way.
        aquariumId = getIntent().getIntExtra(Extras.AQUARIUM_ID, Integer.MIN_VALUE);

        String selectionValue = null;
        if (aquariumId == Integer.MIN_VALUE) {
            String measurementWaterType = getIntent().getStringExtra(Extras.MEASUREMENT_WATERTYPE);
            // Only "aquarium" and "pond" get their own label. Any other water type falls back to
            // the generic select_water text.
            if (measurementWaterType.equals("aquarium")) {
                selectionValue = getResources().getString(R.string.select_aquarium);
            } else if (measurementWaterType.equals("pond")) {
                selectionValue = getResources().getString(R.string.select_pond);
            } else {
                selectionValue = getResources().getString(R.string.select_water);
            }
        }
        else {
            selectionValue = History.getInstance().getAquariumById(aquariumId).getName();
        }
        textSelection.setText(String.format(getResources().getString(R.string.your_selection), selectionValue));

        buttonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "onClick: buttonBack");
                // While a countdown runs, Back only cancels it and restores the idle screen. A
                // second press then leaves the activity.
                if (timer != null) {
                    resetCountdown(false);
                    resetCountdownUI();
                }
                else {
                    goBack();
                }
            }
        });
        buttonStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "onClick: buttonStart");
                checkPermission(android.Manifest.permission.CAMERA, REQUEST_CAMERA_PERMISSION, IntroActivity.this);
            }
        });
        // Tapping the heading shortens the countdown
        textHeading.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The next tick decrements this to 5 and shows it. That is still above 3, so the
                // countdown sound still starts at the usual point.
                countdown = 6;
            }
        });

        swipeDetector = new OnSwipeTouchListener(this) {
            @Override
            public void onSwipeRight() {
                Log.d(TAG, "onSwipeRight");
                // Unlike the back button, a right swipe always cancels any countdown and leaves in
                // one step.
                resetCountdown(false);
                resetCountdownUI();
                goBack();
            }
        };
        rootView.setOnTouchListener(swipeDetector);

        buttonBack.setTypeface(Util.getFontBlk(this));
        buttonStart.setTypeface(Util.getFontBlk(this));
        textCountdown.setTypeface(Util.getFontBlk(this));
        textSelection.setTypeface(Util.getFontBlk(this));
        textHeading.setTypeface(Util.getFontBlk(this));
        textHowto1.setTypeface(Util.getFontMd(this));
        textHowto2.setTypeface(Util.getFontMd(this));

        textHowto1.setText(Html.fromHtml(getResources().getString(R.string.howtoParagraph1)));
    }

    private void startTimerAndCamera() {
        // This guard keeps a second Start from running two timers that would both decrement the
        // same countdown.
        if (timer != null) return;

        timer = new Timer("CountdownTimer");
        // The first tick fires at once, with delay 0, and decrements 61 to 60. Sixty one-second
        // ticks later the value reaches 0 and the camera opens.
        countdown = 61;

        TimerTask myTimerTask = new TimerTask() {
            @Override
            public void run() {
                // TimerTask runs on the Timer's background thread. Views may only be changed on
                // the main looper, so each tick is handed over there.
                Handler handler = new Handler(getApplicationContext().getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        updateCountdown();
                    }
                });
            }
        };

        timer.scheduleAtFixedRate(myTimerTask, 0, 1000);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
        // Returning from the camera screen lands here, so the idle layout is restored even though
        // the countdown had already been reset.
        resetCountdownUI();
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d(TAG, "onStart");

        try {
            // The player is rebuilt on every onStart because onStop releases it. A failure to open
            // or configure the sound ends the screen with an error.
            AssetFileDescriptor descriptor = getAssets().openFd("shared/sounds/countdown.wav");

            MediaPlayer player = new MediaPlayer();
            player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            descriptor.close();
            player.setOnPreparedListener(this);
            // Preparation is asynchronous. onPrepared is called later, and until then the player
            // cannot be started.
            player.prepareAsync();
            this.player = player;
        }
        catch(IllegalArgumentException | IllegalStateException | IOException e) {
            showErrorAndGoBack(e.getMessage());
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d(TAG, "onStop");

        if (player != null) {
            // stop is only valid while playing. reset and release then free the native player, and
            // null stops updateCountdown and resetCountdown from touching it.
            if (player.isPlaying()) player.stop();
            player.reset();
            player.release();
            player = null;
        }
    }

    @Override
    protected void onDestroy() {
        // The countdown ends with the screen, so it never opens the camera for a destroyed one.
        if (timer != null) timer.cancel();
        super.onDestroy();
    }

    @Override
    protected void goBack() {
        finish();
        // The slide animations run in the opposite direction to those in showCameraActivity, so
        // leaving looks like the reverse of moving forward.
        overridePendingTransition(R.anim.pull_in_from_left, R.anim.push_out_to_right);
    }

    @Override
    public void onBackPressed() {
        goBack();
    }

    protected void showCameraActivity() {
        Intent intent = new Intent(getApplicationContext(), CameraActivity.class);
        // Both extras are forwarded unchanged. A missing aquarium id arrives at CameraActivity as
        // MIN_VALUE, the same as here.
        intent.putExtra(Extras.AQUARIUM_ID, getIntent().getIntExtra(Extras.AQUARIUM_ID, Integer.MIN_VALUE));
        intent.putExtra(Extras.MEASUREMENT_WATERTYPE, getIntent().getStringExtra(Extras.MEASUREMENT_WATERTYPE));
        startActivity(intent);
        overridePendingTransition(R.anim.pull_in_from_right, R.anim.push_out_to_left);
    }

    protected void updateCountdown() {
        countdown--;
        // Every tick above 0 reapplies the whole running-state layout. The calls repeat the same
        // values, so the first tick sets up the screen and later ticks change only the number.
        if (countdown > 0) {
            buttonBack.setText(getResources().getString(R.string.cancel));
            textCountdown.setText(String.format("%d", countdown));
            buttonStart.setVisibility(View.INVISIBLE);
            textCountdown.setVisibility(View.VISIBLE);
            imageBackground.setAlpha(0.5f);
            imageHowto.setImageDrawable(getResources().getDrawable(R.drawable.howto_dark));
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            // With ticks one second apart, the sound starts with three seconds left, e.g. 61 → 60
            // … → 3.
            if (countdown == 3) {
                if (this.player != null) this.player.start();
            }
        }
        else {
            // At 0 the timer is cancelled before the camera opens, so no further tick can fire
            // into this screen.
            resetCountdown(true);
            showCameraActivity();
        }
    }

    protected void resetCountdown(boolean isHandlingCorrectlyAndGoingToCameraActivity) {
        // Start stays disabled for one second after any reset, so a quick double tap cannot start
        // a new countdown right away.
        buttonStart.setEnabled(false);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        new Handler(getApplicationContext().getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                buttonStart.setEnabled(true);
            }
        }, 1000);
        if (timer != null) {
            timer.cancel();
            timer.purge();
        }
        timer = null;
        // When the countdown completes, the sound is left playing into the camera screen. When it
        // is cancelled, the sound is paused and rewound so the next run plays it from the start.
        if (!isHandlingCorrectlyAndGoingToCameraActivity) {
            if ((this.player != null) && this.player.isPlaying()) {
                this.player.pause();
                this.player.seekTo(0);
            }
        }
    }

    protected void resetCountdownUI() {
        buttonBack.setText(getResources().getString(R.string.back));
        buttonStart.setVisibility(View.VISIBLE);
        aquariumId = getIntent().getIntExtra(Extras.AQUARIUM_ID, Integer.MIN_VALUE);
        imageBackground.setAlpha(1.0f);
        imageHowto.setImageDrawable(getResources().getDrawable(R.drawable.howto));
        textCountdown.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        Log.d(TAG, "onPrepared(...)");

        buttonStart.setEnabled(true);
    }

    @Override
    public void permissionGranted() {
        startTimerAndCamera();
    }
}
