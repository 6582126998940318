package de.ralteto.proscan.activities;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import de.ralteto.proscan.BaseActivity;
import de.ralteto.proscan.Extras;
import de.ralteto.proscan.History;
import de.ralteto.proscan.History.Aquarium;
import de.ralteto.proscan.JBLAccountAPI;
import de.ralteto.proscan.JBLAquariumAPI;
import de.ralteto.proscan.OnSwipeTouchListener;
import de.ralteto.proscan.R;
import de.ralteto.proscan.Settings;
import de.ralteto.proscan.Util;
import de.ralteto.proscan.models.RemoteDataAquariumResponse;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Activity that shows the list of all aquariums for the logged in account.
 */
public class MyAquariumsActivity extends BaseActivity implements AddAquariumDialogFragment.AddAquariumDialogListener {
    private static final String TAG = "MyAquariumsActivity";

    /**
     * Start-Intent Parameter that tells the activity to start the history view immediately.
     */
    public static final String EXTRA_SHOW_HISTORY_IMMEDIATELY = "SHOW_HISTORY_IMMEDIATELY";
    private static final String EXTRA_CURRENTLY_SELECTED_ROW = "CURRENTLY_SELECTED_ROW";

    private ImageButton buttonHistory;
    private ListView listViewAquariums;
    private MyAquariumsListAdapter aquariumsAdapter;
    private Button buttonContinue;
    private Button buttonAquariumRemove;
    private int currentlySelectedRow = -1;
    private View previouslySelectedRowInList;
    private View rootView;

    private OnSwipeTouchListener swipeDetector;
    /**
     * Set once per activity instance and reused by every UpdateAllSyncDatesTask run.
     */
    private final Date currentSyncDate = new Date();
    /**
     * Filled from server responses. True means the server returned the id, false means it was
     * removed locally.
     */
    private Map<Integer, Boolean> remoteAquariumExistsById = new ConcurrentHashMap<>();
    private ProgressDialog syncProgressDialog;

    /**
     * Stamps every aquarium of the account with a sync date taken from currentSyncDate, which is
     * fixed when the activity object is created. The stamp is not the time the sync finishes.
     * Afterwards it selects the first row and closes the sync progress dialog.
     */
    private class UpdateAllSyncDatesTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            long nowInMs = currentSyncDate.getTime();
            // 1000 * 60 * 5 = 300000 ms. An activity created at 12:00:00 stores 11:55:00 as the
            // sync date.
            nowInMs -= 1000 * 60 * 5; // 5 minutes in past
            Date dateToSet = new Date(nowInMs);
            History.getInstance().updateAllSyncDates(Settings.getInstance().getAccountName(), dateToSet);
            History.getInstance().saveHistory();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            aquariumsAdapter.notifyDataSetChanged();
            // Selects the first row once syncing is done. An empty list is absorbed by
            // setAquariumSelected.
            setAquariumSelected(0);
            dismissSyncProgressDialog();
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_my_aquariums);

        rootView = findViewById(android.R.id.content);

        // Touches the History singleton first, so a load failure ends the screen before any view
        // is wired up.
        try {
            History.getInstance();
        }
        catch (Exception ex) {
            ex.printStackTrace();
            showErrorAndGoBack("Could not load history.");
            return;
        }

        TextView textViewHeader = this.findViewById(R.id.textViewHeader);
        TextView textViewInstructions = this.findViewById(R.id.textViewInstructions);
        Button buttonAddAquarium = this.findViewById(R.id.buttonAddAquarium);
        buttonAquariumRemove = this.findViewById(R.id.buttonRemoveAquarium);
        Button buttonBack = this.findViewById(R.id.buttonBack);
        buttonContinue = this.findViewById(R.id.buttonContinue);
        buttonHistory = this.findViewById(R.id.buttonHistory);

        listViewAquariums = this.findViewById(R.id.listViewAquariums);

        // Initialize adapter and bind data
        aquariumsAdapter = new MyAquariumsListAdapter(this);

        // Make items long-clickable.
        listViewAquariums.setLongClickable(true);

        // Attach adapter to listview.
        listViewAquariums.setAdapter(aquariumsAdapter);

        final MyAquariumsActivity act = this;

        listViewAquariums.setOnItemClickListener((parent, view, position, id) -> act.setAquariumSelected(position));

        listViewAquariums.setOnItemLongClickListener((parent,view,position,id) -> {
            Log.d(TAG, "itemLongClick");

            // Selects the pressed row before opening the dialog, with true, versus false for the
            // add button.
            act.setAquariumSelected(position);// select item in list too
            DialogFragment dialog = AddAquariumDialogFragment.newInstance(true);
            dialog.show(act.getFragmentManager(), AddAquariumDialogFragment.class.getCanonicalName());
            return true;
        });

        buttonAddAquarium.setOnClickListener(v -> {
            DialogFragment dialog = AddAquariumDialogFragment.newInstance(false);
            dialog.show(act.getFragmentManager(), AddAquariumDialogFragment.class.getCanonicalName());
        });

        buttonAquariumRemove.setOnClickListener(v -> {
            // Does nothing unless a row is selected.
            if (currentlySelectedRow != -1) {
                AlertDialog.Builder b = new AlertDialog.Builder(act);
                b
                        .setMessage(act.getResources().getString(R.string.dialog_confirm_aquarium_removal_text))
                        .setTitle(act.getResources().getString(R.string.dialog_confirm_aquarium_removal_title))
                        .setCancelable(false)
                        .setPositiveButton(act.getResources().getString(R.string.yes),
                                (dialog, id1) -> {
                            // Order matters: the row highlight is reset first. The aquarium is
                            // then deleted, removed and saved locally before the list is refreshed
                            // and the selection cleared. Only after that is the delete link opened
                            // in an external viewer.
                            if (previouslySelectedRowInList != null) {
                                previouslySelectedRowInList.setBackgroundResource(R.drawable.greenbutton);
                            }
                            Aquarium a = (Aquarium) aquariumsAdapter.getItem(currentlySelectedRow);
                            if (a != null) {
                                History.getInstance().deleteAquarium(a.getId());
                                History.getInstance().removeAquarium(a);
                                History.getInstance().saveHistory();

                                aquariumsAdapter.notifyDataSetChanged();
                                act.onAquariumSelected(-1);

                                String url = act.getResources().getString(R.string.delete_link);
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse(url));
                                startActivity(intent);
                            }
                        })
                        .setNegativeButton(act.getResources().getString(R.string.no), null);
                AlertDialog alert = b.create();
                alert.show();
            }
        });

        buttonBack.setOnClickListener(v -> act.goBack());

        buttonContinue.setOnClickListener(v -> {
            if (currentlySelectedRow != -1) {
                Aquarium a = (Aquarium) aquariumsAdapter.getItem(currentlySelectedRow);
                if (a != null) {
                    Intent intent = new Intent(act, IntroActivity.class);
                    intent.putExtra(Extras.AQUARIUM_ID, a.getId());
                    intent.putExtra(Extras.MEASUREMENT_WATERTYPE, a.getType());
                    startActivity(intent);
                    overridePendingTransition(R.anim.pull_in_from_right, R.anim.push_out_to_left);
                }
            }
        });

        buttonHistory.setOnClickListener(view -> {
            if (currentlySelectedRow != -1) {
                Aquarium a = (Aquarium) aquariumsAdapter.getItem(currentlySelectedRow);
                if (a != null) {
                    showHistory(a.getId());
                }
            }
        });

        // initialize swipe to go back
        swipeDetector = new OnSwipeTouchListener(this) {
            public void onSwipeRight() {
                Log.d(TAG, "onSwipeRight");
                goBack();
            }
        };

        rootView.setOnTouchListener(swipeDetector);

        // adjust fonts
        textViewHeader.setTypeface(Util.getFontBlk(this));
        textViewInstructions.setTypeface(Util.getFontMd(this));
        buttonBack.setTypeface(Util.getFontBlk(this));
        buttonContinue.setTypeface(Util.getFontBlk(this));
        buttonAddAquarium.setTypeface(Util.getFontBlk(this));
        buttonAquariumRemove.setTypeface(Util.getFontBlk(this));

        logAllAquariumsAndMeasurements();

        // Syncs only on a fresh start with network, not when the activity is recreated from saved
        // state. Upload and download are started together. The dialog is closed by
        // UpdateAllSyncDatesTask, by a failed load, by a deletion failure or by onPause.
        if (savedInstanceState == null && Util.isNetworkAvailable(this)) {
            showSyncProgressDialog();
            // Uploads all measurements/aquariums to the server that still need to be synced
            syncAllDataThatHasNotBeenSyncedYet();
            retrieveRemoteAquariums();
        } else {
            Log.d(TAG, "Skipping syncAllDataThatHasNotBeenSyncedYet, because no network connection is available!");
        }

        // Restores the selection after recreation. -1 means nothing was selected.
        if (savedInstanceState != null) {
            currentlySelectedRow = savedInstanceState.getInt(EXTRA_CURRENTLY_SELECTED_ROW);

            if (currentlySelectedRow != -1) {
                setAquariumSelected(currentlySelectedRow);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(EXTRA_CURRENTLY_SELECTED_ROW, currentlySelectedRow);
    }

    @Override
    protected void onPause() {
        // Dismissing here keeps the dialog from outliving the paused activity. Any exception is
        // logged and ignored so that super.onPause still runs.
        try {
            dismissSyncProgressDialog();
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onPause();
    }

    /**
     * Reuses one non-cancelable dialog, so only dismissSyncProgressDialog can close it. Both
     * methods post to the UI thread and can be called from background threads.
     */
    public void showSyncProgressDialog() {
        final MyAquariumsActivity act = this;
        runOnUiThread(() -> {
            if (syncProgressDialog == null) {
                syncProgressDialog = new ProgressDialog(act);
                syncProgressDialog.setMessage(act.getResources().getString(R.string.loading));
                syncProgressDialog.setCancelable(false);
            }
            syncProgressDialog.show();
        });
    }

    public void dismissSyncProgressDialog() {
        runOnUiThread(() -> {
            // Safe to call when no dialog was ever created or it is already hidden.
            if (syncProgressDialog != null && syncProgressDialog.isShowing()) {
                syncProgressDialog.dismiss();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Recomputes the history button on every resume, because screens started from here may
        // have added measurements.
        if (currentlySelectedRow != -1) {
            Aquarium a = (Aquarium) aquariumsAdapter.getItem(currentlySelectedRow);
            if (a != null) {
                // Is there any history for the selected aquarium?
                if (remoteAquariumExists(a.getId()) ||
                        History.getInstance().getFiveMostRecentMeasurementsForAquariumSortedByDateAscending(a).isEmpty() == false) {
                    setHistoryButtonEnabled(true);
                }
                else {
                    setHistoryButtonEnabled(false);
                }
            } else {
                setHistoryButtonEnabled(false);
            }
        }
        else {
            setHistoryButtonEnabled(false);
        }
    }

    /**
     * Shows the history of the selected aquarium immediately if the intent asks for it.
     * @param intent the new intent
     */
    @Override
    protected void onNewIntent(Intent intent) {
        Log.d(TAG, "onNewIntent");
        super.onNewIntent(intent);
        // Shows history only for the current selection. Without one, the request is only logged.
        boolean showHistoryImmediately = intent.getBooleanExtra(EXTRA_SHOW_HISTORY_IMMEDIATELY, false);
        if (showHistoryImmediately) {
            if (currentlySelectedRow != -1) {
                Aquarium a = (Aquarium) aquariumsAdapter.getItem(currentlySelectedRow);
                if (a != null) {
                    showHistory(a.getId());
                }
            } else {
                Log.w(TAG, "Can't show history immediately, because no aquarium is selected");
            }
        }
    }

    @Override
    public void onAddAquariumDialogPositiveClick(DialogFragment dialog) {
        aquariumsAdapter.notifyDataSetChanged();
        // Continue becomes usable as soon as the account has at least one aquarium.
        if (History.getInstance().getAquariums(JBLAccountAPI.getInstance().getAccountUsername()).size() > 0) {
            buttonContinue.setEnabled(true);
            buttonContinue.setBackgroundResource(R.drawable.greenbutton);
        }
    }

    @Override
    public void onAddAquariumDialogForceLogoutDueToInvalidLoginData() {
        dismissSyncProgressDialog();
        forceLogoutDueToInvalidLoginData();
    }

    /**
     * @return The Aquarium object that is currently selected by clicking/tapping it.
     */
    public Aquarium getSelectedAquarium() {
        Aquarium a = null;
        if (currentlySelectedRow != -1) {
            a = (Aquarium) aquariumsAdapter.getItem(currentlySelectedRow);
        }
        return a;
    }

    /**
     * Each call starts a new task and therefore a new stamp and save.
     */
    public synchronized void updateAllSyncDates() {
        new UpdateAllSyncDatesTask().execute();
    }

    /**
     * Starts the HistoryActivity for the given aquarium.
     * @param aquariumId id of the aquarium whose history is shown
     */
    protected void showHistory(int aquariumId) {
        Intent intent = new Intent(this, HistoryActivity.class);
        intent.putExtra(HistoryActivity.EXTRA_AQUARIUM_ID, aquariumId);
        startActivity(intent);
        overridePendingTransition(R.anim.pull_in_from_right, R.anim.push_out_to_left);
    }

    /**
     * Negative positions are ignored. The old row's highlight is reset before the new row is
     * looked up. If the row has no view, the exception is swallowed and the selection state is
     * left unchanged.
     */
    protected void setAquariumSelected(int position) {
        if (position < 0) {
            return;
        }

        // reset the background of the previously selected row
        if (previouslySelectedRowInList != null) {
            previouslySelectedRowInList.setBackgroundResource(R.drawable.greenbutton);
        }

        try {
            View currentListRow = Util.getViewByPosition(position, listViewAquariums);
            currentListRow.setBackgroundResource(R.drawable.lightgreenbutton);

            aquariumsAdapter.setSelectedPosition(position);
            aquariumsAdapter.notifyDataSetChanged();

            previouslySelectedRowInList = currentListRow;

            onAquariumSelected(position);
        } catch (Exception ex) {
            // item is not displayed!
        }
    }

    /**
     * -1 clears the selection and grays out continue, remove and history. The history button needs
     * either server data for the aquarium or at least one local measurement.
     */
    protected void onAquariumSelected(int position) {
        currentlySelectedRow = position;

        boolean historyButtonShouldBeEnabled = false;

        if (currentlySelectedRow != -1 && (History.getInstance().getAquariums(JBLAccountAPI.getInstance().getAccountUsername()).size() > 0)) {
            Aquarium a = (Aquarium) aquariumsAdapter.getItem(currentlySelectedRow);
            if (a != null) {
                buttonContinue.setBackgroundResource(R.drawable.greenbutton);
                buttonContinue.setEnabled(true);
                buttonAquariumRemove.setBackgroundResource(R.drawable.greenbutton);

                // Is there any history for the selected aquarium?
                historyButtonShouldBeEnabled = remoteAquariumExists(a.getId()) ||
                                                !History.getInstance().getFiveMostRecentMeasurementsForAquariumSortedByDateAscending(a).isEmpty();
            } else {
                buttonContinue.setBackgroundResource(R.drawable.graybutton);
                buttonContinue.setEnabled(false);
                buttonAquariumRemove.setBackgroundResource(R.drawable.graybutton);
            }
        } else {
            buttonContinue.setBackgroundResource(R.drawable.graybutton);
            buttonContinue.setEnabled(false);
            buttonAquariumRemove.setBackgroundResource(R.drawable.graybutton);
        }

        setHistoryButtonEnabled(historyButtonShouldBeEnabled);
    }

    private void setHistoryButtonEnabled(boolean enabled) {
        if (enabled) {
            buttonHistory.setEnabled(true);
            buttonHistory.setBackgroundResource(R.drawable.greenbutton);
        }
        else {
            buttonHistory.setEnabled(false);
            buttonHistory.setBackgroundResource(R.drawable.graybutton);
        }
    }

    /**
     * Loads the remote aquariums and deletes local aquariums whose ids the server no longer
     * returns. The remaining remote aquariums then go through processAquariums, and each result
     * reaches didRetrieveAquarium on the main thread. The comparison work runs on the computation
     * scheduler.
     */
    private void retrieveRemoteAquariums() {
        Log.d(TAG, "retrieving remote aquariums...");
        final MyAquariumsActivity activity = this;
        JBLAquariumAPI.getInstance().loadAquariums()
                .observeOn(Schedulers.computation())
                .flatMap(remoteDataAquariumResponses -> {
                    List<History.Aquarium> localAquariums = History.getInstance().getAquariums(Settings.getInstance().getAccountName());

                    List<Integer> remoteAquariumIds = new ArrayList<>(remoteDataAquariumResponses.size());
                    for(RemoteDataAquariumResponse a : remoteDataAquariumResponses) {
                        remoteAquariumExistsById.put(a.getId(), true);
                        remoteAquariumIds.add(a.getId());
                    }

                    List<Integer> localAquariumIds = new ArrayList<>(localAquariums.size());
                    for(Aquarium a : localAquariums) {
                        // Negative ids were never on the server, so the server cannot have dropped them.
                        if (a.getId() >= 0) localAquariumIds.add(a.getId());
                    }

                    // Only delete the ids which are in the local list but not in the remote list
                    localAquariumIds.removeAll(remoteAquariumIds);
                    activity.deleteRemovedAquariums(localAquariumIds);

                    // Passes the unchanged remote list on, so processAquariums sees every remote
                    // aquarium.
                    return Observable.just(remoteDataAquariumResponses);
                })
                .flatMap(a -> JBLAquariumAPI.getInstance().processAquariums(a))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::didRetrieveAquarium,
                        e -> {
                            dismissSyncProgressDialog();
                            Log.d(TAG, e.getLocalizedMessage());
                        });
    }

    /**
     * Ids never seen in a remote response count as not existing. This includes every id when the
     * activity started offline, since the map is only filled by retrieveRemoteAquariums.
     */
    private boolean remoteAquariumExists(int aquariumId) {
        if (remoteAquariumExistsById.containsKey(aquariumId)) {
            return remoteAquariumExistsById.get(aquariumId);
        }
        return false;
    }

    /**
     * Deletes aquariums on the device which are contained inside aquariumIds
     * @param aquariumIds contains a list of ids of aquariums which should be deleted on the device.
     */
    private void deleteRemovedAquariums(List<Integer> aquariumIds) {
        Log.d(TAG, "Starting local deletion of aquariums...");
        // An empty list still runs updateAllSyncDates, because that task is what dismisses the
        // progress dialog.
        if (aquariumIds.isEmpty()) {
            Log.d(TAG, "No aquariums to be deleted");
            updateAllSyncDates();
            return;
        }

        for (int i = 0; i < aquariumIds.size(); i++) {
            try {
                // A new Aquarium built from the account name and id is what gets passed to
                // removeAquarium.
                Aquarium a = new Aquarium(JBLAccountAPI.getInstance().getAccountUsername(), aquariumIds.get(i));
                // Marks the id as not remote, so the history button no longer counts it as having
                // server history.
                remoteAquariumExistsById.put(a.getId(), false);
                boolean result = History.getInstance().removeAquarium(a);

                if (result) {
                    Log.d(TAG, "Success while deleting aquarium id = " + a.getId());
                } else {
                    Log.d(TAG, "Error while deleting aquarium id = " + a.getId());
                }
            }
            catch (Exception ex) {
                runOnUiThread(() -> Toast.makeText(getApplicationContext(), getResources().getString(R.string.dialog_sync_failed_title), Toast.LENGTH_SHORT).show());
                Log.d(TAG, "Exception while deleting aquarium");
                ex.printStackTrace();
                dismissSyncProgressDialog();
            }
        }
        History.getInstance().saveHistory();
        updateAllSyncDates();
    }

    protected void didRetrieveAquarium(Aquarium aquarium) {
        Log.d(TAG, "retrieved aquarium with id = " + aquarium.getId());
        Log.d(TAG, "Adding aquarium");

        // Negative ids and nameless entries are not stored, but the list is still refreshed.
        if (aquarium.getId() < 0 || aquarium.getName() == null || aquarium.getName().isEmpty()) {
            // don't add local aquarium
            aquariumsAdapter.notifyDataSetChanged();
            return;
        }

        // Looked up by id, not by name. An existing local entry takes the retrieved name and picture
        // in place, so it keeps its measurements; only unknown aquariums are added.
        if (History.getInstance().getAquariumById(aquarium.getId()) != null) {
            History.getInstance().updateAquariumTo(aquarium.getId(), aquarium);
        } else {
            History.getInstance().addAquarium(aquarium);
        }
        aquariumsAdapter.notifyDataSetChanged();
    }

    /**
     * Uploads at most one pending item per pass and returns as soon as it has started a request.
     * The TAG_SYNC_NOT_YET_UPLOADED_DATA callbacks below start the next pass after a success, so
     * the chain ends when a pass finds nothing left or a request fails. Within each aquarium the
     * order is: create it if its id is negative, else update it if flagged, else create its first
     * measurement with a negative id. An aquarium is therefore on the server before any of its
     * measurements are sent.
     */
    private void syncAllDataThatHasNotBeenSyncedYet() {
        Log.d(TAG, "Now executing syncAllDataThatHasNotBeenSyncedYet()...");

        // Each aquarium and measurement of this device is checked for whether it needs to be synced to the server.
        // Only one request is started at a time; once it has finished, the server callback calls this method again
        // until everything is in sync.

        for (Aquarium a : History.getInstance().getAquariums(Settings.getInstance().getAccountName())) {
            Log.d(TAG, String.format("Checking if aquarium with ID '%d' (name: '%s') needs to be updated on server...",
                    a.getId(), a.getName()));

            if (a.getId() < 0) {
                Log.d(TAG, String.format("The aquarium with ID '%d' needs to be created on server (negative ID)...",
                        a.getId()));

                // This object was created locally on this device and needs to be created on the server now
                createAquariumOnServer(a, TAG_SYNC_NOT_YET_UPLOADED_DATA);
                return;
            }

            if (a.isToBeUploadedBecauseOfChange()) {
                Log.d(TAG, String.format("The aquarium with ID '%d' needs to be updated on server (upload flag is set)...",
                        a.getId()));
                // An existing aquarium has changed locally and this change needs to be updated on the server now
                updateAquariumOnServer(a, TAG_SYNC_NOT_YET_UPLOADED_DATA);
                return;
            }

            for (History.Measurement m : History.getInstance().getMeasurements(a.getId())) {
                Log.d(TAG, String.format("Checking if measurement with ID '%d' and belonging to aquarium '%d' needs to be updated on server...",
                        m.getId(), a.getId()));

                if (m.getId() < 0) {
                    Log.d(TAG, String.format("The measurement with ID '%d' and belonging to aquarium '%d' needs to be created on server (negative ID)...",
                            m.getId(), a.getId()));
                    // This measurement is new and needs to be created on the server
                    createMeasurementOnServer(m, TAG_SYNC_NOT_YET_UPLOADED_DATA);
                    return;
                }
            }
        }

        Log.d(TAG, "Finished executing syncAllDataThatHasNotBeenSyncedYet(). All data is up-to-date on the server.");

        logAllAquariumsAndMeasurements();
    }

    /**
     * TAG_SYNC_NOT_YET_UPLOADED_DATA marks requests started by the sync pass, and only those
     * continue the chain. A failed measurement upload ends the chain for this run.
     */
    @Override
    protected void didCreateMeasurementOnServer(boolean success, Throwable exception, int callbackArgTag) {
        Log.d(TAG, String.format("didCreateMeasurementOnServer: success=%s, tag=%d, exception=%s", success, callbackArgTag, exception));
        if (callbackArgTag == TAG_SYNC_NOT_YET_UPLOADED_DATA) {
            if (success) {
                syncAllDataThatHasNotBeenSyncedYet();
            }
        }
    }

    /**
     * Starts the next sync pass once the creation succeeded; a failure ends the chain for this run.
     */
    @Override
    protected void didCreateAquariumOnServer(boolean success, Throwable exception, int callbackArgTag) {
        Log.d(TAG, String.format("didCreateAquariumOnServer: success=%s, tag=%d, exception=%s", success, callbackArgTag, exception));
        if (callbackArgTag == TAG_SYNC_NOT_YET_UPLOADED_DATA && success) {
            syncAllDataThatHasNotBeenSyncedYet();
        }
    }

    /**
     * Starts the next sync pass once the update succeeded; a failure ends the chain for this run.
     */
    @Override
    protected void didUpdateAquariumOnServer(boolean success, Throwable exception, int callbackArgTag) {
        Log.d(TAG, String.format("didUpdateAquariumOnServer: success=%s, tag=%d, exception=%s", success, callbackArgTag, exception));
        if (callbackArgTag == TAG_SYNC_NOT_YET_UPLOADED_DATA && success) {
            syncAllDataThatHasNotBeenSyncedYet();
        }
    }

    private void logAllAquariumsAndMeasurements() {
        // Output the complete configuration
        Log.v(TAG, "This account has the following aquariums and measurements:");
        for (History.Aquarium a : History.getInstance().getAquariums(JBLAccountAPI.getInstance().getAccountUsername())) {
            Log.v(TAG, String.format("Aquarium '%d' (name: '%s') with the following measurements:", a.getId(), a.getName()));

            for (History.Measurement m : History.getInstance().getMeasurements(a.getId())) {
                Date date = new Date(m.getTimestamp());
                Log.v(TAG, String.format("Measurement '%d' with timestamp = %d (%s)", m.getId(), m.getTimestamp(), date.toGMTString()));
            }
        }
    }
}
