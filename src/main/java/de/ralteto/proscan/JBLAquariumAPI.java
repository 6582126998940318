package de.ralteto.proscan;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import de.ralteto.proscan.models.RemoteDataAquariumResponse;
import de.ralteto.proscan.models.SingleRemoteAquariumResponse;
import de.ralteto.proscan.models.wrappers.RemoteAquariumWrapperResponse;
import de.ralteto.proscan.models.wrappers.RemoteWrapperAquarium;
import de.ralteto.proscan.reactivex.PropagateOriginalThrowableRetryFunc;

import java.util.Date;
import java.util.List;
import java.util.Locale;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Singleton for the remote aquarium endpoints and for merging remote aquariums into the local
 * History.
 */
public class JBLAquariumAPI {
    private static final String TAG = "JBLAquariumAPI";

    private Context context;

    private static JBLAquariumAPI instance = null;


    public static JBLAquariumAPI getInstance() {
        if (instance == null)
            instance = new JBLAquariumAPI(JBLApp.getContext());
        instance.context = JBLApp.getContext();
        return instance;
    }

    private JBLAquariumAPI(Context context) {
        this.context = context;
    }

    /**
     * Emits one fully loaded aquarium for each remote entry that needs importing. That means
     * entries unknown locally, or entries changed remotely since the last sync with no local
     * change since then. Aquariums changed on both sides are skipped, so the local version is
     * kept.
     */
    public Observable<History.Aquarium> processAquariums(
            final List<RemoteDataAquariumResponse> remoteDataAquariums)
    {
        // defer reads the local aquarium list at subscription time, not when the observable is
        // built.
        return Observable.defer(() -> {
            History.Aquarium[] localAquariums =
                    History.getInstance().getAquariums(Settings.getInstance().getAccountName())
                            .toArray(new History.Aquarium[]{});

            return Observable.from(remoteDataAquariums)
                    .filter(remoteAquarium -> {
                        Log.d(TAG, "Got remote aquarium with id = " + remoteAquarium.getId());

                        // Checked before anything else, so a locally deleted aquarium is never
                        // imported again, even when the remote copy is newer.
                        if (History.getInstance().isAquariumDeleted(remoteAquarium.getId()))
                            return false; // aquarium was locally deleted, filter out remote

                        boolean foundLocalAquarium = false;
                        int localIndex = -1;
                        // Linear search by id. If several local aquariums share an id, the first
                        // one is compared.
                        for(int i = 0; i < localAquariums.length; i++) {
                            if (localAquariums[i].getId() == remoteAquarium.getId()) {
                                foundLocalAquarium = true;
                                localIndex = i;
                                break;
                            }
                        }
                        if (!foundLocalAquarium)
                            return true; // new remote aquarium that needs to be imported, for sure

                        // see if we can find a local aquarium with the same id.
                        // if there's one, see if the update dates do match.
                        // if there's no match, remote and local aquarium are basically
                        // no longer interoperating.  in that case we will import the new aquarium
                        // from remote.

                        History.Aquarium localAquarium = localAquariums[localIndex];

                        Date remoteAquariumUpdate = remoteAquarium.getUpdateDate();
                        Date lastSyncDate = localAquarium.getSyncDate();

                        // Import only if remote changed after the last sync and local did not
                        // (local update date <= sync date). Example: sync at 10:00 and remote
                        // updated at 11:00. A local update at 9:00 imports the remote copy, while
                        // a local update at 10:30 keeps the local copy. All three dates must be
                        // non-null, or this throws and errors the stream.
                        if (remoteAquariumUpdate.after(lastSyncDate) &&
                                (localAquarium.getUpdateDate().before(lastSyncDate)
                                        || localAquarium.getUpdateDate().equals(lastSyncDate))) {

                            Log.d(TAG, "remote aquarium that was changed and needs"
                                    + " to be imported: id = " + remoteAquarium.getId());
                            Log.d(TAG, "remote update date = " + remoteAquarium.getUpdateDate());
                            Log.d(TAG, "syncDate = " + lastSyncDate);
                            Log.d(TAG, "local update date = " + localAquarium.getUpdateDate());
                            return true;
                        }
                        return false;
                    })
                    .flatMap(remoteAquarium -> {
                        // for each one taken through the filter, load the aquarium.
                        return loadAquarium(remoteAquarium.getId());
                    });
        });
    }

    /**
     * Call to retrieve only a list of aquariums that are associated with the currently
     * configured account. This will not retrieve detailed aquarium settings. You'll have
     * to call loadAquarium() to retrieve that information.
     * @return Observable to emit a list of all aquariums associated with current account
     */
    public Observable<List<RemoteDataAquariumResponse>> loadAquariums() {
        // Authenticated. The date pattern is needed for the update dates compared in
        // processAquariums().
        final String url = "https://api2.ralteto.de/proscan/aquariums";

        return new JBLHttpClient(context).get(url, true)
                .flatMap(r -> {
                    Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
                    RemoteAquariumWrapperResponse aquariumList =
                            gson.fromJson(r, RemoteAquariumWrapperResponse.class);
                    return Observable.just(aquariumList.getDataAquariumResponse());
                });
    }

    /**
     * Load all the information of an individual aquarium record containing all the user configured
     * data. Call this for each of the aquarium records retrieved by loadAquariums().
     * @param aquariumId ID of aquarium to be requested from remote API.
     * @return Observable that emits an Aquarium object.
     */
    public Observable<History.Aquarium> loadAquarium(final int aquariumId) {
        /*
         * Authenticated GET (with credentials)
         * /proscan/aquarium/{id}
         */

        String accName = JBLAccountAPI.getInstance().getAccountUsername();
        // The account name is read when this method is called, not when the response arrives. The
        // aquarium is bound to that account.
        String url = "https://api2.ralteto.de/proscan/aquarium/" + aquariumId;

        return new JBLHttpClient(context).get(url, true)
                .flatMap(r -> {
                    // Plain Gson without a date pattern. The log below states that dates are not
                    // taken from this response.
                    Gson gson = new Gson();
                    RemoteWrapperAquarium wrapper = gson.fromJson(r, RemoteWrapperAquarium.class);
                    return Observable.just(wrapper.getData());
                })
                .flatMap(resp -> {
                    Log.d("loadAquarium", "Warning: GetAquariumTask is currently ignoring" +
                            " length, width, height, ground_height, distance_surface and dates!");
                    // An aquarium is emitted even if the response has no comment. It then carries
                    // only account and id, and every other field keeps its default.
                    History.Aquarium aquarium = new History.Aquarium(accName, resp.getId());

                    // A non-null comment is the only check that the response holds aquarium data.
                    if (resp.getComment() != null) // resp is valid
                    {
                        aquarium.setName(resp.getComment());

                        if (resp.getImageData() != null)
                            aquarium.setPictureBase64(resp.getImageData());

                        // Just loaded from the server, so it matches remote and must not be queued
                        // for upload.
                        aquarium.setToBeUploadedBecauseOfChange(false);

                        // A null or empty type keeps the aquarium's default type.
                        if (resp.getType() != null && resp.getType().length() > 0)
                            aquarium.setType(resp.getType());

                        return Observable.just(aquarium);
                    }
                    return Observable.just(aquarium);
                });
    }

    /**
     * interface to be implemented in order to be able to receive a callback status on the aquarium
     * update process.
     */
    public interface AquariumUpdateHandler
    {
        /**
         * success true comes with a null errorInfo. false carries the error that ended the update.
         */
        void handleAquariumUpdate(boolean success, Throwable errorInfo);
    }

    /**
     * Updates an aquarium. The caller is responsible for trying to differentiate between updates
     * of type create and type update. Implement the callback interface to receive a status report
     * on the process. Make sure you call this method from UI thread because the
     * callback will be dispatched to UI thread where it then possibly performs UI actions, so
     * a request queue is required to be attached to the UI thread.
     * This method will always try to update the aquarium in background only.
     * @param aquarium The aquarium object that contains all the relevant data
     * @param callback the callback that gets notified about completion status.
     * @param tryAgainSignal Observable that emits boolean values, if value is true, will signal
     * the process to try again. Observable will be automatically unsubscribed from when
     * the update was successfully performed.
     */
    public void tryToUpdateAquarium(History.Aquarium aquarium,
                                    AquariumUpdateHandler callback,
                                    Observable<Boolean> tryAgainSignal)
    {
        final int id = aquarium.getId();
        // A negative id means the aquarium has no server id yet (createAquarium assigns one).
        // Nothing is sent and the callback is never called.
        if (id < 0) return;

        // The PUT body is the same JSON that is used for creation.
        String data = aquarium.getJsonForCreate();

        // Network work runs on a new thread and the callback runs on the main thread. Retries
        // resubscribe the whole chain above retryWhen, with the retry decision delegated to
        // PropagateOriginalThrowableRetryFunc and tryAgainSignal.
        updateAquariumObservable(id, data)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .retryWhen(new PropagateOriginalThrowableRetryFunc(tryAgainSignal))
                .subscribe(new Subscriber<Void>() {

                    @Override
                    public void onCompleted() {
                        // Success is signalled on completion only. onNext carries no data.
                        callback.handleAquariumUpdate(true, null);
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        callback.handleAquariumUpdate(false, throwable);
                    }

                    @Override
                    public void onNext(Void aVoid) {}
                });


    }

    /**
     * Registers a new aquarium at the remote API. All the measurements that had no aquarium associated to them yet
     * will now be associated with the new aquarium id.
     * @param aquarium The aquarium object with all the configured data. The aquarium id will be
     * automatically loaded into this object for you.
     * @return Observable that emits the new aquarium id on success
     */
    public Observable<Integer> createAquarium(final History.Aquarium aquarium) {
        /*
         * Authenticated POST (with credentials)
         * J{sonObject}
         * /proscan/aquarium
         */

        String aquariumJson = aquarium.getJsonForCreate();

        // The server returns the created aquarium, whose id replaces the local one.
        return new JBLHttpClient(context).postJsonToUrl(aquariumJson,
                "https://api2.ralteto.de/proscan/aquarium", true)
                .flatMap(r -> {
                    GsonBuilder gsonBuilder = new GsonBuilder();
                    gsonBuilder.setDateFormat("yyyy-MM-dd HH:mm:ss");
                    Gson gson = gsonBuilder.create();
                    SingleRemoteAquariumResponse ar = gson.fromJson(r,
                            SingleRemoteAquariumResponse.class);
                    return Observable.just(ar.getDataAquariumResponse());
                })
                .flatMap(resp -> {

                    /*
                     * Any measurements that was recorded for that aquarium id
                     * but had an id that was not known back then, needs to be
                     * updated with the new aquarium id because only now,
                     * the aquarium was correctly registered
                     */

                    for (History.Measurement m : History.getInstance()
                            .getMeasurements(aquarium.getId()))
                        m.setAquariumId(resp.getId());

                    // Must come after the loop above, because getMeasurements() is looked up by
                    // the old local id.
                    aquarium.setId(resp.getId());

                    // Persists the rewritten measurement ids and the new aquarium id together.
                    History.getInstance().saveHistory(); // save history into a file

                    return Observable.just(resp.getId());
                });
    }

    /**
     * force update an aquarium, emit Void value upon return, ignore other meaningful API return
     * status codes.
     * @param id The aquarium id that is to be updated.
     * @param aquariumJson The parameters in json encoded string.
     * @return An Observable that emits a void value upon successful request.
     */
    private Observable<Void> updateAquariumObservable(int id, String aquariumJson) {
        final String url = String.format(Locale.US, "https://api2.ralteto.de/proscan/aquarium/%d", id);

        // The response body is discarded. Only an HTTP 200 status matters.
        return new JBLHttpClient(context).putJsonToUrl(aquariumJson, url, true)
                .flatMap(resp -> Observable.just((Void)null));
    }
}
