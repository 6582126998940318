package de.ralteto.proscan;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import de.ralteto.proscan.gson.ListTypeAdapter;
import de.ralteto.proscan.models.RemoteMeasurementResponse;
import de.ralteto.proscan.models.wrappers.PostMeasurementWrapperResponse;
import de.ralteto.proscan.models.wrappers.RemoteMeasurementWrapperResponse;
import de.ralteto.proscan.models.wrappers.SingleRemoteMeasurementWrapperResponse;

import java.text.ParseException;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Singleton for uploading measurements and for loading an aquarium's measurements from the server.
 */
public class JBLMeasurementAPI {
    private Context context;

    private static JBLMeasurementAPI instance = null;

    public static JBLMeasurementAPI getInstance() {
        if (instance == null)
            instance = new JBLMeasurementAPI(JBLApp.getContext());
        instance.context = JBLApp.getContext();
        return instance;
    }

    private JBLMeasurementAPI(Context context)
    {
        this.context = context;
    }

    /**
     * success true comes with a null errorInfo. false carries the error from the upload or from
     * parsing.
     */
    public interface MeasurementCreateResultHandler {
        void handleMeasurementCreateResult(boolean success, Throwable errorInfo);
    }

    /**
     * Upload measurement data (non-blocking on UI thread). Call this method to upload a new
     * measurement to remote API. When creation was successful, (and an aquarium id is
     * already known for measurement) the measurement list will be updated and a successful result
     * will be signalled to the handler interface.
     * @param measurement Data object containing all the relevant measurement data.
     * @param resultHandler Interface that gets notified about the creation status.
     * @param tryAgainSignal Not used by this method.
     */
    public void tryToCreateMeasurement(History.Measurement measurement,
                                       MeasurementCreateResultHandler resultHandler,
                                       Observable<Boolean> tryAgainSignal)
    {
        // A negative aquarium id means the aquarium is not registered yet. Nothing is uploaded and
        // the handler is never called, and createAquarium() relinks such measurements later.
        if (measurement.getAquariumId() < 0) {
            return; // cancel because there's no associated aquarium id
        }

        // No retry is attached. tryAgainSignal is never subscribed.
        createMeasurementObservable(measurement)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Integer>() {

                    @Override
                    public void onCompleted() {
                        resultHandler.handleMeasurementCreateResult(true, null);
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        resultHandler.handleMeasurementCreateResult(false, throwable);
                    }

                    @Override
                    public void onNext(Integer integer) {

                    }
                });
    }

    /**
     * Internal method used by tryToCreateMeasurement() to create a new measurement
     * without try-again-feature. The request itself is not performed in the UI thread.
     * @param measurement A data object wrapper containing measurement data and aquarium id
     * @return Observable that emits ID of successfully created measurement.
     */
    private Observable<Integer> createMeasurementObservable(final History.Measurement
                                                                    measurement)
    {
        /*
         * Authenticated POST (with credentials)
         * JMeasurement{}
         * /proscan/aquarium/{id}/measurement
         */

        String measurementJson = measurement.getJsonForCreate();

        String url = "https://api2.ralteto.de/proscan/aquarium/"+measurement.getAquariumId()
                +"/measurement";

        return new JBLHttpClient(context).postJsonToUrl(measurementJson, url, true)
                .flatMap(r -> {
                    Gson gson = new Gson();
                    PostMeasurementWrapperResponse response =
                            gson.fromJson(r, PostMeasurementWrapperResponse.class);
                    return Observable.just(response.getData());
                })
                .flatMap(resp -> {
                    // Measurements created previously without an aquarium id bound, they have set
                    // an aquarium id now. The listed measurement takes the server id in place.

                    History historyInst = History.getInstance();
                    measurement.setId(resp.getId());

                    // Adds the measurement only if the history no longer lists it, so it does not
                    // appear twice.
                    historyInst.importMeasurementIfUnknownForced(measurement);
                    // Persists the id change right away, so that it survives a restart.
                    historyInst.saveHistory();

                    return Observable.just(resp.getId());
                });
    }

    /**
     * Sends one request for the id list and then one request per measurement. toList emits once
     * all of them finish, in no guaranteed order. A single failure fails the whole load, and an
     * empty remote list emits an empty list.
     */
    public Observable<List<History.Measurement>> loadMeasurements(final int aquariumId) {

        return retrieveMeasurements(aquariumId)
                .subscribeOn(Schedulers.io())
                .flatMap(r -> {
                    return retrieveSingleMeasurement(aquariumId, r.getId());
                })
                .toList();
    }

    /*
    loads measurement data from remote API and parses it. The result of this call will be
    a list of remote measurement definitions, each consisting of a measurement id and measurement
    data will have to be retrieved in another call afterwards
     */
    private Observable<RemoteMeasurementResponse> retrieveMeasurements(final int aquariumId) {
        /*
         * NOTE: On this occasion, it would be good to call another request,
         * GET things like /proscan/measurement/NO2/template
         * just in case something changed in the template. (Check date?)
         *
         * GET it once, next time in history synchronization GET /proscan/measurements again!
         */

        final String url = String.format(Locale.US, "https://api2.ralteto.de/proscan/aquarium/%d/measurements", aquariumId);

        // The wrapper holds all entries. They are flattened into one emission each.
        return new JBLHttpClient(context).get(url, true)
                .flatMap(response -> {
                    GsonBuilder gsonBuilder = new GsonBuilder();
                    gsonBuilder.setDateFormat("yyyy-MM-dd HH:mm:ss");
                    Gson gson = gsonBuilder.create();
                    RemoteMeasurementWrapperResponse wrapper =
                            gson.fromJson(response, RemoteMeasurementWrapperResponse.class);
                    return Observable.just(wrapper.getData());
                })
                .flatMap(Observable::from);
    }

    private Observable<History.Measurement>
            retrieveSingleMeasurement(final int aquariumId, final int measurementId)
    {
        final String url = String.format(Locale.US, "https://api2.ralteto.de/proscan/aquarium/%d/measurement/%d",
                aquariumId, measurementId);

        return new JBLHttpClient(context).get(url, true)
                .flatMap(r -> {
                    GsonBuilder gsonBuilder = new GsonBuilder();
                    gsonBuilder.setDateFormat("yyyy-MM-dd HH:mm:ss");
                    // Registers ListTypeAdapter for fields of type List<List<Double>>. The type
                    // token keeps that generic type at runtime.
                    gsonBuilder.registerTypeAdapter(new MeasurementListTypeToken().getType(),
                            new ListTypeAdapter());
                    Gson gson = gsonBuilder.create();
                    SingleRemoteMeasurementWrapperResponse response =
                            gson.fromJson(r, SingleRemoteMeasurementWrapperResponse.class);

                    return Observable.just(response.getData());
                })
                .map(resp -> {
                    History.Measurement measurementFromResponse = new History.Measurement();
                    measurementFromResponse.setId(measurementId);
                    measurementFromResponse.setAquariumId(aquariumId);

                    Date createDate = null;
                    try {
                        // Date and time are joined with one space before parsing, for example
                        // "<date> <time>".
                        String dateString = resp.getDateString().concat(" " + resp.getTimeString());
                        createDate = Util.stringToDate(dateString);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    measurementFromResponse.setMeasuredColors(resp.getOtherResources());

                    // Hashtable rejects null values. A missing value or proportion in the response
                    // throws NullPointerException here and errors the stream.
                    Hashtable<String, Double> barResultValues = new Hashtable<>();
                    Hashtable<String, String> barResultProportions = new Hashtable<>();

                    barResultValues.put("nitrite", resp.getNo2());
                    barResultValues.put("nitrate", resp.getNo3());
                    barResultValues.put("ph", resp.getPH());
                    barResultValues.put("alkalinity", resp.getKH());
                    barResultValues.put("hardness", resp.getGH());
                    barResultValues.put("chlorine", resp.getCl());
                    barResultValues.put("co2", resp.getCO2());

                    barResultProportions.put("nitrite", resp.getNo2Proportion());
                    barResultProportions.put("nitrate", resp.getNo3Proportion());
                    barResultProportions.put("ph", resp.getPHProportion());
                    barResultProportions.put("alkalinity", resp.getKHProportion());
                    barResultProportions.put("hardness", resp.getGHProportion());
                    barResultProportions.put("chlorine", resp.getClProportion());
                    barResultProportions.put("co2", resp.getCO2Proportion());

                    measurementFromResponse.setBarResultValues(barResultValues);
                    measurementFromResponse.setBarResultProportions(barResultProportions);

                    if (createDate != null)
                        measurementFromResponse.setTimestamp(createDate.getTime());

                    return measurementFromResponse;
                });
    }
}
