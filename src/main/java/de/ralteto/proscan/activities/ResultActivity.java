/*
 * Shows a water measurement result in a WebView that loads a local HTML page, using either color
 * data from the intent or a measurement from an aquarium's history passed as JSON. onCreate loads
 * JSON assets and parses bar configs, then the page drives a callback chain through the "Android"
 * bridge: windowLoadDone injects the JSON and requests setup for the water type, and
 * setupForWatertypeDone reveals the view and sends one result index per bar. Leaving a new
 * measurement asks whether to save it, either as the last reading or into aquarium history with an
 * optional server upload. Sharing draws the screen into a bitmap, frames it with header and footer
 * images and opens a share chooser.
 */
package de.ralteto.proscan.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.app.ShareCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.google.gson.Gson;
import com.meldatix.colorcatcher.Color;

import de.ralteto.proscan.BarConfig;
import de.ralteto.proscan.BaseActivity;
import de.ralteto.proscan.Extras;
import de.ralteto.proscan.History;
import de.ralteto.proscan.LastMeasurementStore;
import de.ralteto.proscan.Measurement;
import de.ralteto.proscan.PermissionListener;
import de.ralteto.proscan.R;
import de.ralteto.proscan.ResultConfig;
import de.ralteto.proscan.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;

@SuppressLint("NewApi")
public class ResultActivity extends BaseActivity implements PermissionListener {
    private static final String TAG = "ResultActivity";

    /**
     * Holds a double array that Util.doubleArrayToColorsList turns into colors; onCreate rejects
     * intents that carry this together with all three aquarium history extras, or that carry
     * neither.
     */
    public static final String EXTRA_MEASUREMENT_COLOR_DATA = "de.ralteto.proscan.ResultActivity.COLOR_DATA";
    /**
     * Epoch milliseconds read by getMeasurementDate for a loaded measurement that has no aquarium;
     * an absent value reads as -1 and throws.
     */
    public static final String EXTRA_MEASUREMENT_TIMESTAMP = "de.ralteto.proscan.ResultActivity.MEASUREMENT_TIMESTAMP";
    /**
     * When absent or false, isNewMeasurement is true and the date shown is onCreateDate rather
     * than a stored timestamp.
     */
    public static final String EXTRA_MEASUREMENT_IS_LOADED = "de.ralteto.proscan.ResultActivity.MEASUREMENT_IS_LOADED";

    /**
     * Read by getMeasurementDate for new measurements, so it must be set before the first date
     * lookup; onCreate assigns it before formatting the date or loading JSON.
     */
    private Date onCreateDate; // switches to new OnCreate timestamp if new measurement

    /**
     * Decides whether back closes the details view or leaves the screen, and whether onResume
     * shows the details button.
     */
    private boolean detailsShown = false;

    /**
     * Set by tryToSendMeasurementToAPI to the measurement handed to the server request.
     */
    private History.Measurement newMeasurementThatShouldBeSendToAPI;

    /**
     * The screenshot container: it is drawn into the share bitmap, and its height is used to trim
     * the empty space below the web view.
     */
    private View rootView;
    private WebView webView;
    private ImageButton buttonShare;
    private Button buttonDetails;
    private TextView textHeading;

    /**
     * Parsed from json_result_colors; entry i lines up with entry i of the list from
     * ResultConfig.calculateResultIndexes.
     */
    private List<BarConfig> barConfigs;

    /**
     * Raw JSON text that sendJSONs concatenates into JavaScript assignments; a null field is
     * concatenated as the literal null.
     */
    private String json_products, json_result_colors, json_details, json_strings;

    /**
     * Count of one, released by the web view's first layout change; once released, every later
     * await returns at once.
     */
    private CountDownLatch webviewLayoutLatch;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_result);

        rootView = findViewById(R.id.screenshotContainer);

        // Both present or both absent throws. For example, color data plus AQUARIUM_ID,
        // AQUARIUM_MEASUREMENT_NUMBER and CURRENT_MEASUREMENT gives true == true; color data alone
        // gives true == false and passes.
        if (getIntent().hasExtra(EXTRA_MEASUREMENT_COLOR_DATA) == isShowingCustomAquariumMeasurementFromHistory())
            throw new IllegalArgumentException("You have to provide the intent extra MEASUREMENT_COLOR_DATA or the intent extras (AQUARIUM_ID + AQUARIUM_MEASUREMENT_NUMBER + CURRENT_MEASUREMENT), but never both!");

        final Button buttonBack = findViewById(R.id.buttonBack);
        buttonShare = findViewById(R.id.buttonShare);
        buttonDetails = findViewById(R.id.buttonDetails);
        webView = findViewById(R.id.webView);
        webView.setVerticalScrollBarEnabled(true);
        textHeading = findViewById(R.id.textHeading);
        TextView textSubHeading = findViewById(R.id.textSubHeading);
        TextView textDate = findViewById(R.id.textDate);

        final ResultActivity self = this;

        // Does the same as onBackPressed, so the on-screen and system back buttons behave alike.
        buttonBack.setOnClickListener(v -> {
            Log.d(TAG, "onClick: buttonBack");
            if (self.detailsShown) {
                self.hideDetails();
            } else {
                self.goBack();
            }
        });


        buttonShare.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.d(TAG, "onClick: buttonShare");
                // Sharing writes a file, so it first asks for the storage permission. The work
                // continues in permissionGranted.
                checkPermission(Manifest.permission.
                        WRITE_EXTERNAL_STORAGE, REQUEST_WRITE_STORAGE_PERMISSION, ResultActivity.this);
            }
        });

        buttonDetails.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "onClick: buttonDetails");
                self.showDetails();
            }
        });

        // Any type other than "pond" or "water" leaves the sub-heading text from the layout
        // unchanged.
        String type = getMeasurementWaterType();

        if (type.equals("pond")) {
            textSubHeading.setText(getResources().getString(R.string.your_pond_data));
        } else if (type.equals("water")) {
            textSubHeading.setText(getResources().getString(R.string.your_water_data));
        }

        onCreateDate = new Date();

        // apply date to UI
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd. MMMM yyyy - HH.mm", new Locale(Util.getLanguageCode(this)));
        textDate.setText(dateFormat.format(getMeasurementDate()));

        // Must run before parsing, because parseBarConfigsFromResultJSON reads json_result_colors
        // that loadJSONs fills.
        loadJSONs();

        parseBarConfigsFromResultJSON();

        buttonBack.setTypeface(Util.getFontBlk(this));
        buttonDetails.setTypeface(Util.getFontBlk(this));
        textHeading.setTypeface(Util.getFontBlk(this));
        textSubHeading.setTypeface(Util.getFontMd(this));
        textDate.setTypeface(Util.getFontMd(this));

        // Created before the page loads, so a getWindowHeight call from the page always finds a
        // latch to wait on.
        webviewLayoutLatch = new CountDownLatch(1);

        // JavaScript is needed both for the javascript: URLs this class loads and for the page's
        // calls into the "Android" object.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(new JavascriptInterface(), "Android");

        webView.setWebChromeClient(new WebChromeClient());

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                Log.d(TAG, "webView called onPageFinished");
            }

            // Every navigation the page starts is handed to an external ACTION_VIEW intent;
            // returning true keeps the WebView on the result page. If no app can start it, the
            // screen shows an error and leaves.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                try {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    i.addCategory(Intent.CATEGORY_BROWSABLE);
                    startActivity(i);
                } catch (Exception e) {
                    showErrorAndGoBack(getResources().getString(R.string.unknown_error_with_exception_info, e.getLocalizedMessage()));
                }

                return true;
            }
        });

        // Fires on every layout change, but only the first count-down has any effect on the latch.
        webView.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            webviewLayoutLatch.countDown();
        });

        // Loading the page starts the bridge chain: the page calls windowLoadDone, which in turn
        // leads to setupForWatertypeDone.
        webView.loadUrl("file:///android_asset/shared/result_webview/details.html");
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Each image is scaled to the screenshot's width, keeping its aspect ratio. For a 1080 px wide
     * screenshot and a 540x100 header, factorHeader is 2.0 and headerH is 200. The gap is
     * rootView's height minus the web view's bottom edge: with a height of 1900, a web view y of
     * 300 and a web view height of 1400, the gap is 200 px and is cut from the bottom.
     */
    private void continueWithShareAfterTakingPicture(Bitmap bitmapWithoutHeaderAndFooter) {
        Bitmap bitmapHeader = BitmapFactory.decodeResource(getResources(), R.drawable.share_header);
        Bitmap bitmapFooter = BitmapFactory.decodeResource(getResources(), R.drawable.share_footer);

        double factorHeader = (double) bitmapWithoutHeaderAndFooter.getWidth() / (double) bitmapHeader.getWidth();
        double factorFooter = (double) bitmapWithoutHeaderAndFooter.getWidth() / (double) bitmapFooter.getWidth();

        int headerH = (int) (bitmapHeader.getHeight() * factorHeader);
        int footerH = (int) (bitmapFooter.getHeight() * factorFooter);

        int gapBitmapWithEmptySpace = (int) (rootView.getHeight() - (webView.getY() + webView.getHeight()));

        // The output height is screenshot + header + footer - gap, so the trimmed blank area does
        // not appear between content and footer.
        Bitmap newBitmap = Bitmap.createBitmap(bitmapWithoutHeaderAndFooter.getWidth(), bitmapWithoutHeaderAndFooter.getHeight() + headerH + footerH - gapBitmapWithEmptySpace, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(newBitmap);

        // header
        canvas.drawBitmap(bitmapHeader, null, new Rect(0, 0, bitmapWithoutHeaderAndFooter.getWidth(), headerH), null);

        // current bitmap
        canvas.drawBitmap(bitmapWithoutHeaderAndFooter, new Rect(0, 0, bitmapWithoutHeaderAndFooter.getWidth(), bitmapWithoutHeaderAndFooter.getHeight() - gapBitmapWithEmptySpace), new Rect(0, headerH, bitmapWithoutHeaderAndFooter.getWidth(), headerH + bitmapWithoutHeaderAndFooter.getHeight() - gapBitmapWithEmptySpace), null);

        // footer
        canvas.drawBitmap(bitmapFooter, null, new Rect(0, headerH + bitmapWithoutHeaderAndFooter.getHeight() - gapBitmapWithEmptySpace, bitmapWithoutHeaderAndFooter.getWidth(), headerH + bitmapWithoutHeaderAndFooter.getHeight() - gapBitmapWithEmptySpace + footerH), null);

        // save to file
        File f = new File(getExternalCacheDir(), "jblproscan.png");
        try {
            FileOutputStream fout = new FileOutputStream(f);
            // PNG is lossless, so Android ignores the quality value of 80.
            newBitmap.compress(Bitmap.CompressFormat.PNG, 80, fout);
            fout.flush();
            fout.close();
        } catch (Exception e) {
            // On failure the share stops here and no chooser opens.
            showDialogOK("Could not save screenshot: "+e.getMessage(), "Error", null);
            return;
        }

        Uri uri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?
                FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", f)
                : Uri.fromFile(f);

        startActivity(ShareCompat.IntentBuilder.from(this)
                .setType("image/png")
                .setStream(uri)
                .setChooserTitle("Share")
                .createChooserIntent()
                );
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
        boolean isWater = getMeasurementWaterType().equals("water");
        // The details button is shown only for non-water types and only while details are closed;
        // water types load no details JSON.
        buttonDetails.setVisibility(isWater == false && detailsShown == false ? View.VISIBLE : View.INVISIBLE);
    }


    @Override
    protected void goBack() {

        // Only new measurements prompt; a measurement opened from storage just closes.
        if (isNewMeasurement()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            Resources res = getResources();

            String title;
            String message;

            // With an aquarium the answer saves into its history; without one it saves only the
            // single last reading.
            if (getAquarium() != null) {
                title = res.getString(R.string.dialog_save_measurement_history_title);
                message = res.getString(R.string.dialog_save_measurement_history_text);
            } else {
                title = res.getString(R.string.dialog_save_measurement_last_reading_title);
                message = res.getString(R.string.dialog_save_measurement_last_reading_text);
            }

            builder.setMessage(message).setTitle(title).setCancelable(false).setPositiveButton(res.getString(R.string.yes), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // Without an aquarium the measurement goes to LastMeasurementStore and the
                    // screen closes; the history path below is skipped.
                    if (ResultActivity.this.getAquarium() == null) {
                        LastMeasurementStore lastMeasurementStore = new LastMeasurementStore(ResultActivity.this);

                        Measurement measurement = new Measurement();
                        measurement.date = getMeasurementDate();
                        measurement.waterType = getMeasurementWaterType();
                        measurement.measuredColors = getMeasurementColors();

                        lastMeasurementStore.saveLastMeasurement(measurement);

                        finish();
                        ResultActivity.this.overridePendingTransition(R.anim.pull_in_from_left, R.anim.push_out_to_right);

                        return;
                    }

                    PackageInfo packageInfo;

                    try {
                        PackageManager packageManager = getPackageManager();
                        packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
                    }
                    catch (PackageManager.NameNotFoundException e) {
                        throw new RuntimeException(e);
                    }

                    // Uses the same inputs as sendResultIndexes, so the saved values match the
                    // bars the user sees.
                    List<Integer> result_indexes = ResultConfig.calculateResultIndexes(barConfigs, getMeasurementColors(), isLoadedMeasurement(), getMeasurementDate());

                    Hashtable<String, Double> barResultValues = new Hashtable<>();
                    Hashtable<String, String> barResultProportions = new Hashtable<>();
                    for (int i = 0; i < barConfigs.size(); i++) {
                        BarConfig barConfig = barConfigs.get(i);

                        double value;
                        String proportion;

                        // regular_values is preferred over result_values; both take their
                        // proportion from result_values_proportions at the same index. A bar with
                        // neither list ends the click handler, so nothing is added to the history
                        // and the screen stays open.
                        if (barConfig.regular_values != null) {
                            value = barConfig.regular_values.get(result_indexes.get(i)).doubleValue();
                            proportion = barConfig.result_values_proportions.get(result_indexes.get(i));
                        } else if (barConfig.result_values != null) {
                            value = barConfig.result_values.get(result_indexes.get(i)).doubleValue();
                            proportion = barConfig.result_values_proportions.get(result_indexes.get(i));
                        } else {
                            return;
                        }

                        // Keyed by bar name, so a later bar with a duplicate name overwrites the
                        // earlier entry.
                        barResultValues.put(barConfig.name, value);
                        barResultProportions.put(barConfig.name, proportion);
                    }

                    History.Aquarium curAquarium = ResultActivity.this.getAquarium();

                    History.Measurement lastMeasurement = new History.Measurement();
                    lastMeasurement.setAquariumId(curAquarium.getId());
                    lastMeasurement.setAppVersion(packageInfo.versionName);
                    lastMeasurement.setTimestamp(getMeasurementDate().getTime());
                    lastMeasurement.setMeasuredColorsFromColorObjects(getMeasurementColors());
                    lastMeasurement.setBarResultValues(barResultValues);
                    lastMeasurement.setBarResultProportions(barResultProportions);

                    // Stored locally before any upload, so the history keeps the measurement even
                    // if the server request fails.
                    getHistory().addMeasurement(lastMeasurement);
                    getHistory().saveHistory();

                    // A negative aquarium id or no network skips the upload and opens the history
                    // at once; otherwise didCreateMeasurementOnServer finishes after the request.
                    if (curAquarium.getId() < 0 || !Util.isNetworkAvailable(ResultActivity.this)) {
                        finishAfterAskingUserToSaveInHistory(true);
                    } else {
                        tryToSendMeasurementToAPI(lastMeasurement);
                    }
                }
            }).setNegativeButton(res.getString(R.string.no), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Declining without an aquarium just closes; with an aquarium it returns to
                    // the aquarium list without opening the history.
                    if (ResultActivity.this.getAquarium() == null) {
                        finish();
                        ResultActivity.this.overridePendingTransition(R.anim.pull_in_from_left, R.anim.push_out_to_right);

                    } else {
                        finishAfterAskingUserToSaveInHistory(false);
                    }
                }
            });

            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        } else {
            finish();
            overridePendingTransition(R.anim.pull_in_from_left, R.anim.push_out_to_right);
        }
    }

    @Override
    public void onBackPressed() {
        if (detailsShown) {
            hideDetails();
        } else {
            goBack();
        }
    }

    /**
     * Calls the page's showDetails function and hides share and details buttons until hideDetails
     * restores them.
     */
    protected void showDetails() {
        Log.d(TAG, "showDetails()");

        webView.loadUrl("javascript:showDetails();");
        buttonDetails.setVisibility(View.INVISIBLE);
        buttonShare.setVisibility(View.INVISIBLE);
        textHeading.setText(getResources().getString(R.string.details));
        detailsShown = true;
    }

    protected void hideDetails() {
        Log.d(TAG, "hideDetails()");

        webView.loadUrl("javascript:hideDetails();");
        textHeading.setText(getResources().getString(R.string.overview));
        buttonDetails.setVisibility(View.VISIBLE);
        buttonShare.setVisibility(View.VISIBLE);
        detailsShown = false;
    }

    /**
     * Loads four JSON strings for the page. Details are loaded only for non-water types. Any
     * IOException sets all four to null before the error is shown.
     */
    protected void loadJSONs() {
        Log.d(TAG, "loadJSONs()");

        final String type = getMeasurementWaterType();
        String langCode = Util.getLanguageCode(this);

        try {
            json_products = Util.assetToString(this, "shared/json/jbl_products.json", "UTF-8");
            json_result_colors = ResultConfig.loadResultColorsJson(this, type, isLoadedMeasurement(), getMeasurementDate());

            if (!type.equals("water")) {
                json_details = ResultConfig.loadDetailsJson(this, type, isLoadedMeasurement(), getMeasurementDate(), langCode);
            } else {
                json_details = null;
            }

            // For language code "de" this reads shared/json/jbl_strings_de.json.
            json_strings = Util.assetToString(this, String.format("shared/json/jbl_strings_%s.json", langCode), "UTF-8");

        } catch (IOException e) {
            json_strings = null;
            json_details = null;
            json_result_colors = null;
            json_products = null;

            String msg = "Konnte JSON nicht laden: " + e.getMessage();
            showErrorAndGoBack(msg);
        }

    }

    /**
     * Called from the bridge thread, so the loads are posted to the UI thread that WebView
     * requires; the four assignments run in this order as page globals.
     */
    protected void sendJSONs() {
        Log.d(TAG, "sendJSONs()");

        webView.post(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl("javascript:jbl_products = " + json_products + ";");
                webView.loadUrl("javascript:jbl_result_colors = " + json_result_colors + ";");
                webView.loadUrl("javascript:jbl_details = " + json_details + ";");
                webView.loadUrl("javascript:jbl_strings = " + json_strings + ";");
            }
        });
    }

    /**
     * A parse failure leaves barConfigs null and shows the parser's message.
     */
    protected void parseBarConfigsFromResultJSON() {
        Log.d(TAG, "parseBarConfigsFromResultJSON()");

        try {
            barConfigs = ResultConfig.parseResultColorsJson(json_result_colors);
        } catch (JsonProcessingException e) {
            barConfigs = null;
            String msg = e.getMessage();
            showErrorAndGoBack(msg);
            return;
        } catch (IOException e) {
            barConfigs = null;
            String msg = e.getMessage();
            showErrorAndGoBack(msg);
            return;
        }

        Log.d(TAG, "parseBarConfigsFromResultJSON() finished");
    }

    /**
     * Posts one setResultIndex('name', index) call per bar; Locale.US keeps %d as plain ASCII
     * digits whatever the device locale. The index list must have at least as many entries as
     * barConfigs.
     */
    protected void sendResultIndexes() {
        Log.d(TAG, "sendResultIndexes()");

        List<Integer> result_indexes = ResultConfig.calculateResultIndexes(barConfigs, getMeasurementColors(), isLoadedMeasurement(), getMeasurementDate());

        for (int i = 0; i < barConfigs.size(); ++i) {
            BarConfig barConfig = barConfigs.get(i);
            final int resultIndex = result_indexes.get(i);
            Log.d(TAG, String.format("sending result index %d for %s", resultIndex, barConfig.name));
            final String name = barConfig.name;
            webView.post(new Runnable() {
                @Override
                public void run() {
                    webView.loadUrl(String.format(Locale.US, "javascript:setResultIndex('%s', %d);", name, resultIndex));
                }
            });
        }
    }


    /**
     * The request uses TAG_SAVE_MEASUREMENT_IN_HISTORY, which didCreateMeasurementOnServer matches
     * to finish the screen.
     */
    protected void tryToSendMeasurementToAPI(History.Measurement newMeasurementThatShouldBeSendToAPI) {
        this.newMeasurementThatShouldBeSendToAPI = newMeasurementThatShouldBeSendToAPI;
        this.createMeasurementOnServer(newMeasurementThatShouldBeSendToAPI, TAG_SAVE_MEASUREMENT_IN_HISTORY);
    }

    @Override
    protected void didCreateMeasurementOnServer(boolean success, Throwable error, int requestCode) {
        // TAG_SAVE_MEASUREMENT_IN_HISTORY is the tag used by tryToSendMeasurementToAPI. The screen
        // finishes and shows the history whether or not the upload succeeded.
        if (requestCode == TAG_SAVE_MEASUREMENT_IN_HISTORY) {
            // don't care when there's an error. just finish activity and notify user

            finishAfterAskingUserToSaveInHistory(true);

            return;
        }
    }

    /**
     * CLEAR_TOP with SINGLE_TOP brings an existing MyAquariumsActivity to the front and clears
     * this activity above it; the extra tells it whether to open the history.
     */
    protected void finishAfterAskingUserToSaveInHistory(boolean showHistoryActivity) {
        Intent intent = new Intent(this, MyAquariumsActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra(MyAquariumsActivity.EXTRA_SHOW_HISTORY_IMMEDIATELY, showHistoryActivity);
        startActivity(intent);
        finish();
        overridePendingTransition(R.anim.pull_in_from_left, R.anim.push_out_to_right);
    }

    /**
     * Divides by densityDpi / 160 and truncates: at 480 dpi the factor is 3.0, so 1500 px becomes
     * 500 dp.
     */
    protected int pxToDp(int px) {
        // this is the pixel factor used by android in dp calculations. It's the Logical density of the display.
        float density_factor_used_by_android = (float) getResources().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT;
        return (int) (px / density_factor_used_by_android);
    }

    /**
     * Methods here are exposed to the page as window.Android and run on the WebView's bridge
     * thread, not the UI thread.
     */
    class JavascriptInterface {

        @android.webkit.JavascriptInterface
        public void windowLoadDone() {
            Log.d(TAG, "windowLoadDone()");

            // send JSON files so they will be available in JS scope
            sendJSONs();
            // set up for water type (pond/water)
            webView.post(new Runnable() {
                @Override
                public void run() {
                    // The water type is inserted inside single quotes as the argument of the
                    // page's setupForWatertype.
                    webView.loadUrl("javascript:setupForWatertype('" + getMeasurementWaterType() + "');");
                }
            });
        }

        @android.webkit.JavascriptInterface
        public void setupForWatertypeDone() {
            Log.d(TAG, "setupForWatertypeDone()");

            // View changes are posted to the UI thread because this callback runs on the bridge
            // thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    webView.setVisibility(View.VISIBLE);
                    buttonShare.setEnabled(true);
                    buttonDetails.setEnabled(true);
                }
            });

            // send the calculated result indexes
            sendResultIndexes();
        }

        @android.webkit.JavascriptInterface
        public int getWindowHeight() { // blocks until the web view has been laid out
            try {
                Log.d(TAG, "getWindowHeight(): call to webviewLayoutLatch.await");
                webviewLayoutLatch.await();
                Log.d(TAG, "getWindowHeight(): return from webviewLayoutLatch.await");
                return pxToDp(webView.getHeight());
            } catch (InterruptedException e) {
                return -1;
            }
        }
    }

    /**
     * Is called once the storage permission is granted; takes a screenshot of the result and shares it.
     */
    @Override
    public void permissionGranted() {
        // Filling with the app background color first gives transparent areas of the view a solid
        // color in the shared image.
        Bitmap screenshot = Bitmap.createBitmap(rootView.getWidth(), rootView.getHeight(), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(screenshot);
        canvas.drawColor(ContextCompat.getColor(this, R.color.background));

        rootView.draw(canvas);
        this.continueWithShareAfterTakingPicture(screenshot);
    }


    // Helper methods

    protected History getHistory() {
        return History.getInstance();
    }

    @Nullable
    protected History.Aquarium getAquarium() {
        // Integer.MIN_VALUE marks an absent AQUARIUM_ID extra; the history is then not queried and
        // the result is null.
        int aquariumId = getAquariumId();

        if (aquariumId != Integer.MIN_VALUE) {
            return getHistory().getAquariumById(aquariumId);
        }

        return null;
    }

    protected int getAquariumId() {
        return getIntent().getIntExtra(Extras.AQUARIUM_ID, Integer.MIN_VALUE);
    }

    @Nullable
    protected History.Measurement getAquariumMeasurement() {
        if (!isLoadedFromHistory()) {
            throw new RuntimeException("getAquariumMeasurement called despite not a loaded measurement");
        }

        String measurementJson = getIntent().getStringExtra(Extras.CURRENT_MEASUREMENT);
        if (measurementJson == null || measurementJson.isEmpty()) {
            throw new RuntimeException("CURRENT_MEASUREMENT not provided");
        }

        try {
            Gson gson = new Gson();
            return gson.fromJson(measurementJson, History.Measurement.class);
        } catch (Exception e) {
            throw new RuntimeException("Invalid measurement");
        }
    }

    protected ArrayList<Color> getMeasurementColors() {
        // Intent color data wins; otherwise the colors come from the history measurement, which
        // throws unless it was loaded from history.
        if (getIntent().hasExtra(EXTRA_MEASUREMENT_COLOR_DATA)) {
            return Util.doubleArrayToColorsList(getIntent().getDoubleArrayExtra(EXTRA_MEASUREMENT_COLOR_DATA));
        }

        return getAquariumMeasurement().getMeasuredColorsAsColorObjects();
    }

    @Nullable
    protected Date getMeasurementDate() {
        // Order of sources: a new measurement uses onCreateDate, a history measurement its stored
        // timestamp, and anything else the timestamp extra.
        if (isNewMeasurement()) {
            return onCreateDate;
        }

        if (isLoadedFromHistory()) {
            return new Date(getAquariumMeasurement().getTimestamp());
        }

        long timestamp = getIntent().getLongExtra(EXTRA_MEASUREMENT_TIMESTAMP, -1);

        if (timestamp == -1) {
            throw new RuntimeException("EXTRAS_MEASUREMENT_TIMESTAMP not provided");
        }

        return new Date(timestamp);
    }

    protected String getMeasurementWaterType() {
        // An aquarium's own type takes precedence over the MEASUREMENT_WATERTYPE extra.
        History.Aquarium aquarium = getAquarium();

        if (aquarium != null) {
            return aquarium.getType();
        }

        return getIntent().getStringExtra(Extras.MEASUREMENT_WATERTYPE);
    }

    /**
     * A measurement is considered a new measurement if we are not showing a loaded measurement.
     * @return True if measurement is taken from scanning
     */
    protected boolean isNewMeasurement() {
        // Depends only on the loaded flag, not on which data extras the intent carries.
        return !getIntent().getBooleanExtra(EXTRA_MEASUREMENT_IS_LOADED, false);
    }

    protected boolean isLoadedMeasurement() {
        return !isNewMeasurement();
    }

    protected boolean isLoadedFromHistory() {
        // Both the loaded flag and an aquarium resolvable from AQUARIUM_ID are required.
        return isLoadedMeasurement() && getAquarium() != null;
    }

    protected boolean isShowingCustomAquariumMeasurementFromHistory() {
        // All three extras must be present; any subset counts as false.
        return getIntent().hasExtra(Extras.AQUARIUM_ID) && getIntent().hasExtra(Extras.AQUARIUM_MEASUREMENT_NUMBER) && getIntent().hasExtra(Extras.CURRENT_MEASUREMENT);
    }
}
