/*
 * Runs the water-type selection screen. The aquarium, pond and water buttons open IntroActivity
 * with a matching water-type string. The last-measurement button reads the saved measurement from
 * LastMeasurementStore and opens ResultActivity with it. The back button, the system back key and
 * a right swipe all finish the screen with a slide-to-the-right animation. onResume colours the
 * last-measurement button green or gray depending on whether a saved measurement exists; the
 * button stays clickable either way.
 */
package de.ralteto.proscan.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import de.ralteto.proscan.BaseActivity;
import de.ralteto.proscan.Extras;
import de.ralteto.proscan.LastMeasurementStore;
import de.ralteto.proscan.Measurement;
import de.ralteto.proscan.OnSwipeTouchListener;
import de.ralteto.proscan.R;
import de.ralteto.proscan.Util;

public class SelectActivity extends BaseActivity {

    private static final String TAG = "SelectActivity";
    /**
     * Kept as a field rather than a local because onResume restyles it each time the screen
     * returns to the foreground, after onCreate has run.
     */
    private Button buttonLastMeasurement;
    private static final int REQUEST_LOGIN = 1;

    private OnSwipeTouchListener swipeDetector;
    private View rootView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Show main screen
        setContentView(R.layout.activity_select);

        // The swipe listener is attached to this content root so that a swipe anywhere on the
        // screen is detected.
        rootView = findViewById(android.R.id.content);

        // Find views by ids
        TextView headingTextView = findViewById(R.id.textHeading);
        Button buttonAquarium = findViewById(R.id.buttonAquarium);
        Button buttonPond = findViewById(R.id.buttonPond);
        Button buttonWater = findViewById(R.id.buttonWater);
        buttonLastMeasurement = findViewById(R.id.buttonLastMeasurement);
        Button buttonBack = findViewById(R.id.buttonBack);

        // Define event handler
        View.OnClickListener buttonOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cast assumes this listener is only set on Buttons; the button text is used
                // only in the log line below.
                Button b = (Button) v;
                // Maps each button id to the water-type string that IntroActivity receives. An id
                // not listed only reaches the log call.
                switch (v.getId()) {
                    case R.id.buttonAquarium:
                        showIntroActivity("aquarium");
                        break;
                    case R.id.buttonPond:
                        showIntroActivity("pond");
                        break;
                    case R.id.buttonWater:
                        showIntroActivity("water");
                        break;
                }

                Log.d(TAG, "ButtonOnClickListener.onClick (" + b.getText().toString() + ")");
            }
        };

        // Assign event handler to buttons
        buttonAquarium.setOnClickListener(buttonOnClickListener);
        buttonPond.setOnClickListener(buttonOnClickListener);
        buttonWater.setOnClickListener(buttonOnClickListener);

        // The application context is captured as a final local so the anonymous click listener
        // below can show its Toast.
        final Context context = getApplicationContext();

        buttonLastMeasurement.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A new store is created on every click, so the check reads the current saved
                // state instead of the state seen in the last onResume.
                LastMeasurementStore store = new LastMeasurementStore(SelectActivity.this);
                // With no saved measurement the click does nothing and gives no feedback; the gray
                // background set in onResume is the only hint.
                if (store.hasLastMeasurement()) {
                    Measurement m = store.loadLastMeasurement();

                    // loadLastMeasurement can return null even after hasLastMeasurement reported
                    // one, so a generic error toast is shown instead of opening the result screen.
                    if (m != null) {
                        showResultActivityWithLoadedMeasurement(m);
                    } else {
                        Toast.makeText(context, R.string.error, Toast.LENGTH_SHORT).show();

                        // TODO: Log error "Couldn't load last measurement")
                    }
                }
            }
        });

        buttonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
                overridePendingTransition(
                        R.anim.pull_in_from_left,
                        R.anim.push_out_to_right);
            }
        });

        // Only a right swipe is handled; it calls goBack, the same path the system back key takes.
        swipeDetector = new OnSwipeTouchListener(this){
            public void onSwipeRight(){
                Log.d(TAG, "onSwipeRight");
                goBack();
            }
        };

        rootView.setOnTouchListener(swipeDetector);

        // Set fonts
        headingTextView.setTypeface(Util.getFontMd(this));
        buttonAquarium.setTypeface(Util.getFontBlk(this));
        buttonPond.setTypeface(Util.getFontBlk(this));
        buttonWater.setTypeface(Util.getFontBlk(this));
        buttonLastMeasurement.setTypeface(Util.getFontBlk(this));
        buttonBack.setTypeface(Util.getFontBlk(this));
    }

    @Override
    protected void onResume() {
        super.onResume();

        Log.d(TAG, "onResume");

        // Checked again on every resume, so a measurement saved while another screen was open
        // turns the button green on return.
        LastMeasurementStore store = new LastMeasurementStore(this);

        // Enable option to show the last measurement
        if (store.hasLastMeasurement()) {
            Log.d(TAG, "Last measurement available: YES");
            buttonLastMeasurement.setBackgroundResource(R.drawable.greenbutton);
        } else {
            Log.d(TAG, "Last measurement available: NO");
            buttonLastMeasurement.setBackgroundResource(R.drawable.graybutton);
        }

    }

    /**
     * waterType is "aquarium", "pond" or "water" as chosen in the click listener; it travels under
     * Extras.MEASUREMENT_WATERTYPE.
     */
    protected void showIntroActivity(String waterType) {
        Intent intent = new Intent(this, IntroActivity.class);
        intent.putExtra(Extras.MEASUREMENT_WATERTYPE, waterType);
        startActivity(intent);
        overridePendingTransition(
                R.anim.pull_in_from_right,
                R.anim.push_out_to_left
        );
    }

    /**
     * Packs a stored measurement into extras: the colours are flattened by
     * Util.colorsListToDoubleArray, the date becomes epoch milliseconds, and the loaded flag is
     * always true.
     */
    protected void showResultActivityWithLoadedMeasurement(Measurement m) {
        Intent intent = new Intent(getApplicationContext(), ResultActivity.class);

        intent.putExtra(
                ResultActivity.EXTRA_MEASUREMENT_COLOR_DATA,
                Util.colorsListToDoubleArray(m.measuredColors));

        intent.putExtra(
                Extras.MEASUREMENT_WATERTYPE,
                m.waterType);

        intent.putExtra(
                ResultActivity.EXTRA_MEASUREMENT_TIMESTAMP,
                m.date.getTime());

        intent.putExtra(
                ResultActivity.EXTRA_MEASUREMENT_IS_LOADED,
                true);

        startActivity(intent);

        overridePendingTransition(
                R.anim.pull_in_from_right,
                R.anim.push_out_to_left
        );
    }

    /**
     * Finishes with the reverse slide animation, the opposite of the one used when moving forward.
     */
    @Override
    protected void goBack(){
        finish();
        overridePendingTransition(
                R.anim.pull_in_from_left,
                R.anim.push_out_to_right
        );
    }
    /**
     * Sends the system back key through goBack so it plays the same slide animation as the swipe.
     */
    @Override
    public void onBackPressed(){
        goBack();
    }
}
