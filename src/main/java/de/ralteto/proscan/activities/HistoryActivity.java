/*
 * Shows the history of one aquarium as one pager plot per parameter, plus buttons for its five
 * latest measurements. onCreate first fills the screen from the local History, then requests the
 * remote list from JBLMeasurementAPI, whose callbacks run on the computation scheduler. A
 * non-empty remote list is merged with the local one by id, cut down to the five newest, imported
 * into History and redrawn on the UI thread through initializeFragments. An empty list or an error
 * redraws from local data instead. The progress dialog shown during the sync is dismissed on each
 * of these paths and in onDestroy.
 */
package de.ralteto.proscan.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.Gson;

import de.ralteto.proscan.Extras;
import de.ralteto.proscan.History;
import de.ralteto.proscan.History.Aquarium;
import de.ralteto.proscan.History.Measurement;
import de.ralteto.proscan.JBLMeasurementAPI;
import de.ralteto.proscan.R;
import de.ralteto.proscan.Util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import rx.Subscription;
import rx.schedulers.Schedulers;

public class HistoryActivity extends FragmentActivity {

	private static final String TAG = "HistoryActivity";

	/**
	 * Intent key for the aquarium id; a missing id is read as Integer.MIN_VALUE.
	 */
	public static final String EXTRA_AQUARIUM_ID = "de.ralteto.proscan.HistoryActivity.AQUARIUM_ID";

	private ViewPager plotViewPager;
	/**
	 * Tab buttons in pager order, so a tab's index in this list is the page it selects.
	 */
	List<Button> tabButtons;
	private List<Measurement> measurements;
	private int aquariumId;
	private Aquarium aquarium;
	private ProgressDialog syncProgressDialog;
	/**
	 * Filled by the remote subscription and replaced with an empty list after each merge.
	 */
	private List<Measurement> remoteMeasurements;
	/**
	 * The five most recent local measurements, oldest first. Read once in onCreate and used as the
	 * local half of the merge.
	 */
	private List<Measurement> localMeasurements;
	private Subscription remoteMeasurementsSubscription;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate");
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_history);

		aquariumId = getIntent().getIntExtra(EXTRA_AQUARIUM_ID,Integer.MIN_VALUE);

		// Without an aquarium id the layout stays empty: no views are wired up and no sync starts.
		if (aquariumId == Integer.MIN_VALUE){
			return;
		}

		aquarium = getHistory().getAquariumById(aquariumId);

		this.remoteMeasurements = new ArrayList<>();
		this.localMeasurements = getHistory().getFiveMostRecentMeasurementsForAquariumSortedByDateAscending(aquarium);
		this.initializeFragmentsWithLocalValues();
		// Runs after the local draw, so the screen is usable while the remote request is pending.
		this.retrieveRemoteMeasurementList();
	}

	/**
	 * Reads History afresh each time and posts the drawing to the UI thread, because the error and
	 * empty paths call this from the computation scheduler.
	 */
	private void initializeFragmentsWithLocalValues(){
		List<Measurement> localMeasurements = getHistory().getFiveMostRecentMeasurementsForAquariumSortedByDateAscending(aquarium);
		runOnUiThread(() -> initializeFragments(localMeasurements));
	}

	/**
	 * Can run more than once, first for local data and again after a sync. Each run replaces the
	 * tab list, the click listeners and the pager adapter.
	 */
	private void initializeFragments(List<Measurement> measurements){
		this.measurements = measurements;
		TextView header = findViewById(R.id.textViewHistoryHeader);
		TextView aquariumName = findViewById(R.id.textViewHistoryAquariumName);
		Button backButton = findViewById(R.id.buttonBack);
		plotViewPager = findViewById(R.id.plotViewPager);
		Button tabButton1 = findViewById(R.id.tabButton1);
		Button tabButton2 = findViewById(R.id.tabButton2);
		Button tabButton3 = findViewById(R.id.tabButton3);
		Button tabButton4 = findViewById(R.id.tabButton4);
		Button tabButton5 = findViewById(R.id.tabButton5);
		Button tabButton6 = findViewById(R.id.tabButton6);
		Button tabButton7 = findViewById(R.id.tabButton7);

		tabButtons = new ArrayList<>();
		tabButtons.add(tabButton1);
		tabButtons.add(tabButton2);
		tabButtons.add(tabButton3);
		tabButtons.add(tabButton4);
		tabButtons.add(tabButton5);
		tabButtons.add(tabButton6);

		// Ponds get six tabs: the seventh is hidden and left out of tabButtons, so page
		// highlighting and tab clicks cover only six.
		if (!aquarium.getType().equals("pond"))
			tabButtons.add(tabButton7);
		else
			tabButton7.setVisibility(View.GONE);


		Button lastMeasurementButton1 = findViewById(R.id.lastMeasurementButton1);
		Button lastMeasurementButton2 = findViewById(R.id.lastMeasurementButton2);
		Button lastMeasurementButton3 = findViewById(R.id.lastMeasurementButton3);
		Button lastMeasurementButton4 = findViewById(R.id.lastMeasurementButton4);
		Button lastMeasurementButton5 = findViewById(R.id.lastMeasurementButton5);

		List<Button> lastMeasurementButtons = new ArrayList<>();
		lastMeasurementButtons.add(lastMeasurementButton1);
		lastMeasurementButtons.add(lastMeasurementButton2);
		lastMeasurementButtons.add(lastMeasurementButton3);
		lastMeasurementButtons.add(lastMeasurementButton4);
		lastMeasurementButtons.add(lastMeasurementButton5);

		Button lastMeasurementButtonWeb = findViewById(R.id.lastMeasurementButtonWeb);

		ImageButton plotViewPagerLeftButton = findViewById(R.id.plotViewPagerLeftButton);
		ImageButton plotViewPagerRightButton = findViewById(R.id.plotViewPagerRightButton);

		// Set Callback functions
		backButton.setOnClickListener(v -> {
            finish();
            overridePendingTransition(R.anim.pull_in_from_left,
                    R.anim.push_out_to_right);
        });
		// The web button is set up only for non-negative ids; otherwise it keeps whatever state
		// the layout gives it.
		if (aquariumId >= 0){
			lastMeasurementButtonWeb.setEnabled(true);
			lastMeasurementButtonWeb.setBackgroundResource(R.drawable.greenbutton);
			lastMeasurementButtonWeb.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String uri = Util.getAquariumWebviewUrl(HistoryActivity.this, aquarium.getId());

					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
					startActivity(i);
				}
			});
		}
		aquariumName.setText(aquarium.getName());

		// Set fonts
		header.setTypeface(Util.getFontBlk(this));
		aquariumName.setTypeface(Util.getFontMd(this));

		for (Button button : lastMeasurementButtons) {
			button.setTypeface(Util.getFontBlk(this));
		}
		for (Button button : tabButtons) {
			button.setTypeface(Util.getFontMd(this));
		}
		backButton.setTypeface(Util.getFontBlk(this));
		lastMeasurementButtonWeb.setTypeface(Util.getFontBlk(this));

		PlotFragmentAdapter adapter = new PlotFragmentAdapter(getSupportFragmentManager(),this,aquarium,this.measurements);
		plotViewPager.setAdapter(adapter);
		plotViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				// Highlights only the tab whose index equals the selected page and resets every
				// other tab.
				for (int i = 0; i < tabButtons.size(); i++) {
					if (i == position){
						tabButtons.get(i).setBackgroundResource(R.drawable.history_selected_tab);
					} else {
						tabButtons.get(i).setBackgroundResource(R.drawable.history_unselected_tab);
					}
				}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
				// empty
			}

			@Override
			public void onPageScrollStateChanged(int state) {
				// empty
			}

		});

		// set tab button texts to formatted string for subscripts and superscripts
		tabButton1.setText(Html.fromHtml(getResources().getString(R.string.history_tab_no3)));
		tabButton2.setText(Html.fromHtml(getResources().getString(R.string.history_tab_no2)));
		tabButton6.setText(Html.fromHtml(getResources().getString(R.string.history_tab_cl2)));
		// The seventh tab's text is set even when the tab is hidden for ponds.
		tabButton7.setText(Html.fromHtml(getResources().getString(R.string.history_tab_co2)));

		for (Button b : tabButtons) {
			b.setOnClickListener(v -> {
                // The tab's position in tabButtons decides which page it opens.
                int index = tabButtons.indexOf(b);
                plotViewPager.setCurrentItem(index,true);
            });
		}

		plotViewPagerLeftButton.setOnClickListener(v -> {
            int currentItem = plotViewPager.getCurrentItem();
            // Clamped at the first page, so pressing left on page 0 stays on page 0.
            plotViewPager.setCurrentItem(Math.max(0,currentItem-1),true);
        });

		plotViewPagerRightButton.setOnClickListener(v -> {
            int currentItem = plotViewPager.getCurrentItem();
            // Clamped at the adapter's last page; with 7 pages, pressing right on page 6 stays on
            // page 6.
            plotViewPager.setCurrentItem(Math.min(adapter.getCount()-1,currentItem+1),true);
        });

		// There are five fixed slots. The first measurements.size() slots show a measurement, and
		// the rest become disabled gray placeholders.
		for (int i = 0; i < lastMeasurementButtons.size(); i++){
			Button button = lastMeasurementButtons.get(i);
			if (i<measurements.size()){

				final Measurement measurement = measurements.get(i);
				final int measurementNumber = i;
				// Each label is the slot number counting from 1, five spaces, then day.month. /
				// hour.minute, with day and hour zero-padded and the month not.
				SimpleDateFormat sdf = new SimpleDateFormat("dd.M. / HH.mm");

				button.setText(String.format("%d     ", i+1) + sdf.format(new Date(measurement.getTimestamp())));
				button.setBackgroundResource(R.drawable.greenbutton);
				button.setEnabled(true);
				// Clearing first drops any listener left from an earlier run before the new one is
				// attached.
				button.setOnClickListener(null);
				button.setOnClickListener(v -> {

                    // ResultActivity receives the loaded flag, the aquarium id, the slot index and
                    // the measurement serialized to JSON with Gson.
                    Intent myIntent = new Intent(this, ResultActivity.class);
                    myIntent.putExtra(ResultActivity.EXTRA_MEASUREMENT_IS_LOADED, true);
                    myIntent.putExtra(Extras.AQUARIUM_ID, aquarium.getId());
                    myIntent.putExtra(Extras.AQUARIUM_MEASUREMENT_NUMBER, measurementNumber);
                    myIntent.putExtra(Extras.CURRENT_MEASUREMENT, new Gson().toJson(measurement));

                    startActivity(myIntent);

                    overridePendingTransition(R.anim.pull_in_from_right,
                            R.anim.push_out_to_left);
                });
			} else {
				button.setText(String.format("      --.--. / --.--",i+1));
				button.setBackgroundResource(R.drawable.graybutton);
				button.setEnabled(false);
			}
		}
	}

	public void showSyncProgressDialog(){
		// The dialog is created on first use and made non-cancelable, so the user cannot dismiss
		// it while the sync runs.
		if (this.syncProgressDialog == null) {

			this.syncProgressDialog = new ProgressDialog(this);
			this.syncProgressDialog.setCancelable(false);
		}
		// Skips showing the dialog again when it is already visible.
		if (!this.syncProgressDialog.isShowing()) {
			this.syncProgressDialog.show();
		}
	}

	public void dismissSyncProgressDialog(){
		// Posted to the UI thread because the sync callbacks run on the computation scheduler.
		runOnUiThread(() -> {
            if (syncProgressDialog != null && syncProgressDialog.isShowing()) {
                syncProgressDialog.dismiss();
            }
        });
	}

	protected History getHistory(){
		return History.getInstance();
	}

	private void retrieveRemoteMeasurementList(){
		showSyncProgressDialog();
		Log.d(TAG,"retrieving remote measurement list...");
		// observeOn moves both callbacks onto the computation scheduler, so they reach views only
		// through runOnUiThread.
		remoteMeasurementsSubscription = JBLMeasurementAPI.getInstance()
				.loadMeasurements(aquarium.getId())
				.observeOn(Schedulers.computation())
				.subscribe(
						list -> {
							remoteMeasurements.addAll(list);
							didReceiveAllRemoteMeasurements();
						},
						exception -> {
							dismissSyncProgressDialog();
							initializeFragmentsWithLocalValues();
						}
				);
	}

	@Override
	protected void onDestroy(){
		// The remote load and its dialog end with the screen, so no callback reaches it afterwards.
		if (remoteMeasurementsSubscription != null) remoteMeasurementsSubscription.unsubscribe();
		dismissSyncProgressDialog();
		super.onDestroy();
	}

	private void didReceiveAllRemoteMeasurements(){
		if(this.remoteMeasurements.isEmpty()){
			// this aquarium has no measurements on the remote server
			Log.d(TAG,"cancelling didReceiveAllRemoteMeasurements because remoteMeasurements is null or empty");
			dismissSyncProgressDialog();
			initializeFragmentsWithLocalValues();
			return;
		}
		//join lists
		SortedSet<Measurement> set = new TreeSet<Measurement>(new Comparator<Measurement>() {
			@Override
			public int compare(final Measurement object1, final Measurement object2) {
				return Double.compare(object1.getId(), object2.getId());
			}
		});
		set.addAll(this.localMeasurements);
		set.addAll(this.remoteMeasurements);

		// Cleared so that a later delivery is not merged with this batch.
		this.remoteMeasurements = new ArrayList<>();

		List<Measurement> mergedMeasurements = new ArrayList<>(set);
		// Sorted newest first, so the first five are the most recent. Eight merged measurements,
		// for example, keep the five latest, which are then put back in ascending order for
		// display.
		Collections.sort(mergedMeasurements, Collections.reverseOrder(new MeasurementTimestampComparator()));
		// keep last 5
		if (mergedMeasurements.size() > 5)
			mergedMeasurements = mergedMeasurements.subList(0, 5);

		Collections.sort(mergedMeasurements,new MeasurementTimestampComparator());

		Log.d(TAG,"Merged measurments:");
		didMergeMeasurements(mergedMeasurements);
	}

	/**
	 * Imports each merged measurement that History does not yet have, saves once, then redraws on
	 * the UI thread. A null list falls back to local data.
	 */
	private void didMergeMeasurements(List<Measurement> measurements){
		if (measurements != null){
			for (Measurement measurement: measurements) {
				History.getInstance().importMeasurementIfUnknown(measurement);
			}
			History.getInstance().saveHistory();
			runOnUiThread(() -> initializeFragments(measurements));
			dismissSyncProgressDialog();
		} else {
			dismissSyncProgressDialog();
			initializeFragmentsWithLocalValues();
		}
	}
}
