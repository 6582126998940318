/*
 * Abstract activity base that records whether the screen is resumed, shows dialogs only while it
 * is, and wraps server sync for measurements and aquariums. Each sync method shows one shared
 * progress dialog and calls an API instance. It then passes the outcome to an overridable did...
 * hook along with a success flag and the caller's tag. A status of 401 becomes a forced logout
 * instead, and the progress dialog is dismissed afterwards. A failed sync can offer a retry
 * through an Observable built on a two-button dialog. Permission checks store the listener,
 * request code and permission so that onRequestPermissionsResult can match the answer to the
 * latest request.
 */
package de.ralteto.proscan;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import de.ralteto.proscan.activities.PreSelectActivity;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;

public abstract class BaseActivity extends Activity {

	/**
	 * Tags travel through the sync methods back to the did... hooks, so a subclass can tell which
	 * flow started a server call.
	 */
	final protected int TAG_INSTANT_SYNC 						= 1;
	final protected int TAG_SYNC_NOT_YET_UPLOADED_DATA 			= 2;
    final protected int TAG_SAVE_MEASUREMENT_IN_HISTORY 		= 3;
	/**
	 * These hold only the most recent permission request; a later checkPermission call overwrites
	 * them, so only the latest request's result can reach a listener.
	 */
	private int requestCodeForListener;
	private PermissionListener permissionListener;
	private String askedPermission;
	public final static int REQUEST_CAMERA_PERMISSION = 198;
	public final static int REQUEST_WRITE_STORAGE_PERMISSION = 199;

	/**
	 * True between onResume and onPause; the dialog helpers show nothing while it is false, so
	 * dialogs requested by a paused or destroyed activity are silently dropped.
	 */
	public boolean isRunning = false;

	public BaseActivity(){
		super();
		requestCodeForListener = 0;
		askedPermission = "";
	}

    @Override
	protected void onResume(){
		isRunning = true;
		super.onResume();
	}

	@Override
	protected void onPause(){
		isRunning = false;
		super.onPause();
	}

	protected void goBack(){
		finish();
		// The slide animation is applied together with finish, so leaving looks like a reverse
		// navigation.
		overridePendingTransition(R.anim.pull_in_from_left, R.anim.push_out_to_right);
	}

    /**
     * Shows an alertdialog with 'message'
     * Afterwards, finishes the activity
     *
     * @param message
     */
    protected void showErrorAndGoBack(String message) {
	    // The activity goes back only after the user taps OK; if it is not running, the dialog is
	    // skipped and the activity stays open.
	    showDialogOK(message, null, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                BaseActivity.this.goBack();
            }
        });
	}

	/**
	 * Shows an alertdialog
	 * @param message The displayed message text
	 * @param title Ignored if null
	 * @param onClickListener Fires on user-click on 'OK'
	 */
	protected void showDialogOK(String message, String title, DialogInterface.OnClickListener onClickListener) {

		// The dialog is non-cancelable, so OK is the only way to close it; with a null listener,
		// OK just dismisses.
		if(isRunning) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(message)
					.setCancelable(false);
			builder.setPositiveButton("OK", onClickListener);

			if (null != title) {
				builder.setTitle(title);
			}

			AlertDialog dialog = builder.create();
			dialog.show();
		}
	}

    protected void showOkDialogWithClickableLink(Spanned message, String title, DialogInterface.OnClickListener onClickListener) {

        if(isRunning) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(message)
                    .setCancelable(false);
            builder.setPositiveButton("OK", onClickListener);

            if (null != title) {
                builder.setTitle(title);
            }

            AlertDialog dialog = builder.create();
            // The message TextView exists only once the dialog is shown, so LinkMovementMethod is
            // set afterwards to make links in the Spanned text tappable.
            dialog.show();

            ((TextView) dialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());

        }
    }

    /**
     * Retry emits a single null and completes, while ignore ends the stream with an error, so
     * callers can chain retry logic onto the choice. The dialog opens on subscription; if the
     * activity is not running, no dialog appears and the Observable never emits.
     */
    public Observable<Boolean> shouldRetrySyncObservable() {

        final BaseActivity self = this;

        return Observable.create(subscriber -> {
            self.showSyncErrorDialog(
                    self.getResources().getString(R.string.dialog_measurement_sync_failed),
                    self.getResources().getString(R.string.dialog_sync_failed_title),
                    (dialog, which) -> {
                        // Each emission is guarded by isUnsubscribed, so a subscriber that has
                        // already left receives nothing further.
                        if (!subscriber.isUnsubscribed()) {
                            subscriber.onNext(null);
                            if (!subscriber.isUnsubscribed()) {
                                subscriber.onCompleted();
                            }
                        }
                    },
                    (dialog, which) -> {
                        if (!subscriber.isUnsubscribed()) {
                            // Ignore is signalled as an error carrying a placeholder exception,
                            // not as a completion.
                            subscriber.onError(new Exception("Pseudo exception"));
                        }
                    });
        });
    }

    /**
     * Unlike showDialogOK, this dialog stays cancelable; if it is cancelled, neither listener
     * runs, so an Observable from shouldRetrySyncObservable then never terminates.
     */
    public void showSyncErrorDialog(String message, String title, DialogInterface.OnClickListener retryOnClickListener, DialogInterface.OnClickListener ignoreOnClickListener) {

        if(isRunning) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(message)
                    .setTitle(title)
                    .setPositiveButton(getResources().getString(R.string.repeat), retryOnClickListener)
                    .setNegativeButton(getResources().getString(R.string.ignore), ignoreOnClickListener);

            AlertDialog dialog = builder.create();
            dialog.show();
        }
	}

	protected void showDialogWithUnexpectedException(Exception exception){

		// An APIServerError is unwrapped to its inner exception when one exists, so the dialog
		// shows the underlying exception's toString rather than the wrapper's.
		if(exception instanceof APIServerError){
			APIServerError serverError = ((APIServerError)exception);
			if(null!=serverError.getInnerException()){
				exception = serverError.getInnerException();
			}
		}

		showDialogOK(String.format(getResources().getString(R.string.unknown_error_with_exception_info), exception.toString()), getResources().getString(R.string.error), null);
	}


	/**
	 * Each accessor returns the instance from that API's getInstance; subclasses can override it.
	 */
	protected JBLAccountAPI getJBLAccountAPI(){
		return JBLAccountAPI.getInstance();
	}

	protected JBLMeasurementAPI getJBLMeasurementAPI(){
		return JBLMeasurementAPI.getInstance();
	}

	public JBLAquariumAPI getJBLAquariumAPI(){
		return JBLAquariumAPI.getInstance();
	}

	/**
	 * One progress dialog per activity: repeated showProgressDialog calls return the existing one,
	 * and the first dismissProgressDialog closes it for every caller.
	 */
	private ProgressDialog progressDialog;

	public ProgressDialog showProgressDialog(){

        if(null == progressDialog){
            progressDialog = new ProgressDialog(this);
            progressDialog.setCancelable(false);
            progressDialog.setIndeterminate(true);
            // Only show() is posted to the UI thread; the dialog itself is built on the calling
            // thread.
            runOnUiThread(() -> progressDialog.show());
        }
        return progressDialog;

	}

	public void dismissProgressDialog(){

		if(null!=progressDialog){
			progressDialog.dismiss();
			// Cleared so that the next showProgressDialog builds a fresh dialog.
			progressDialog = null;
		}

	}

	@Override
	protected void onDestroy(){

		isRunning = false;
		// Dismissing here keeps a dialog window from staying attached to a destroyed activity.
		dismissProgressDialog();
        super.onDestroy();

	}

    /**
     * The callback maps outcomes as follows: 401 forces a logout, status 422 or an
     * IllegalStateException reports success, and any other failure reports false. The retry
     * Observable is handed to the API along with the callback, and the method returns true
     * whatever the outcome.
     */
    public boolean createMeasurementOnServer(History.Measurement measurement, final int tag){

        this.showProgressDialog();

        BaseActivity self = this;
        this.getJBLMeasurementAPI().tryToCreateMeasurement(measurement, (success, error) -> {

            if(!success){

                if(error instanceof APIServerError && (((APIServerError)error).getStatusCode() == 401))
                {
                    // The logout path skips didCreateMeasurementOnServer, so the hook gets no call
                    // for a 401.
                    self.forceLogoutDueToInvalidLoginData();
                }else if(error instanceof APIServerError  && ( ((APIServerError)error).getStatusCode() == 422)) {
                    //treated as a success on the client side
                    self.didCreateMeasurementOnServer(true, error, tag);
                }else if(error instanceof IllegalStateException){
                    //treated as a success on the client side
                    self.didCreateMeasurementOnServer(true, error, tag);
                } else {
                    self.didCreateMeasurementOnServer(false, error, tag);
                }
            } else{
                self.didCreateMeasurementOnServer(true, error, tag);
            }

            // The progress dialog is dismissed after every outcome, including logout, whose own
            // dialog stays up until the user taps OK.
            self.dismissProgressDialog();

        }, this.shouldRetrySyncObservable());

        return true;
    }

	/**
	 * Unlike the other sync methods, this one subscribes to the Observable returned by
	 * createAquarium and passes no retry Observable.
	 */
	public void createAquariumOnServer(History.Aquarium aquarium, final int tag){

		this.showProgressDialog();

		BaseActivity self = this;

		this.getJBLAquariumAPI().createAquarium(aquarium)
				.observeOn(AndroidSchedulers.mainThread())
				.flatMap(value -> {

					// This runs after observeOn, on the main thread, where the next sync step
					// may open its progress dialog. Success passes a placeholder exception, not
					// null.
					self.didCreateAquariumOnServer(true, new Exception(""), tag);

					// Emitting a single null lets the stream reach subscribe, where the progress
					// dialog is dismissed.
					return Observable.just(null);
				})
				.onErrorReturn(error -> {
					// An error becomes a normal value. A 401 logs out, any other error reaches
					// didCreateAquariumOnServer with false, and subscribe still dismisses the
					// progress dialog.
					if(error instanceof APIServerError && (((APIServerError)error).getStatusCode() == 401))
					{
						self.forceLogoutDueToInvalidLoginData();
					} else {
						self.didCreateAquariumOnServer(false, error, tag);
					}

					return Observable.just(null);
				})
				.subscribe(value -> {

					self.dismissProgressDialog();
				}, error -> {
					self.shouldRetrySyncObservable();
				});

	}

	/**
	 * Follows the same pattern as createMeasurementOnServer, but only 401 is special-cased. On
	 * success, the aquarium's pending-change flag is cleared before the hook runs, so the hook
	 * already sees it as uploaded.
	 */
	public void updateAquariumOnServer(History.Aquarium aquarium, final int tag){

		this.showProgressDialog();

		BaseActivity self = this;
		this.getJBLAquariumAPI().tryToUpdateAquarium(aquarium, (success, error) -> {

			if(!success){

				if(error instanceof APIServerError && (((APIServerError) error).getStatusCode() == 401))
				{
					self.forceLogoutDueToInvalidLoginData();
				} else {
					self.didUpdateAquariumOnServer(false, error, tag);
				}

			} else{
				aquarium.setToBeUploadedBecauseOfChange(false);
				self.didUpdateAquariumOnServer(true, error, tag);
			}

			self.dismissProgressDialog();

		}, this.shouldRetrySyncObservable());

	}

	/**
	 * Empty hooks for subclasses; tag echoes the caller's value, and e is whatever the sync path
	 * passed, which may be a real error or a placeholder.
	 */
	protected void didCreateMeasurementOnServer(boolean success, Throwable e, int tag){}

	protected void didCreateAquariumOnServer(boolean success, Throwable e, int tag){}

	protected void didUpdateAquariumOnServer(boolean success, Throwable e, int tag){}

    /**
     * Everything happens in the OK handler: log out, start PreSelectActivity with CLEAR_TOP and
     * SINGLE_TOP so activities above it are cleared and an existing instance is reused, then
     * finish. If the activity is not running, the dialog is skipped and no logout happens.
     */
    protected void forceLogoutDueToInvalidLoginData() {
		BaseActivity self = this;
        self.showDialogOK(getResources().getString(R.string.sync_error_incorrect_login_data), getResources().getString(R.string.error), (dialog, which) -> {
            self.getJBLAccountAPI().logout();
            Intent intent = new Intent(self, PreSelectActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            self.startActivity(intent);
            self.finish();
            self.overridePendingTransition(R.anim.pull_in_from_left, R.anim.push_out_to_right);
        });
	}

	private boolean isPermissionGranted(String permission) {
		return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * The listener, request code and permission are stored before the check because the system's
	 * answer arrives later in onRequestPermissionsResult; if the permission is already granted,
	 * the listener fires at once and the system is not asked.
	 */
	public void checkPermission(String permission, int requestCode, PermissionListener permissionListener) {
		this.permissionListener = permissionListener;
		requestCodeForListener = requestCode;
		askedPermission = permission;

		if (isPermissionGranted(permission)) {
			// You can use the API that requires the permission.
			this.permissionListener.permissionGranted();
		} else {
			ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
		}
	}


	private void showDoNotShowPermissionDialogToast() {
		Toast.makeText(this, R.string.toast_enable_permission_manually, Toast.LENGTH_LONG).show();
	}


	private void showPermissionNotGrantedDialog() {
		AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setCancelable(false);
		alertDialog.setMessage(getString(R.string.dialog_permission_required_text));
		alertDialog.setTitle(R.string.dialog_permission_required_title);

		// The button's listener does nothing; tapping it only closes the non-cancelable dialog.
		alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {}
		});

		alertDialog.show();

	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			// Results for other request codes, or results arriving before any listener was set,
			// are ignored.
			if (permissionListener != null && requestCode == requestCodeForListener) {
				// Only the first result is checked, matching checkPermission's single-permission
				// request; an empty array, as for an interrupted request, counts as denied.
				boolean isPermissionGranted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
				if (isPermissionGranted) {
					permissionListener.permissionGranted();
				} else if (ActivityCompat.shouldShowRequestPermissionRationale(this, askedPermission)) {
					showPermissionNotGrantedDialog();
				} else {
					showDoNotShowPermissionDialogToast();
				}
			}
	}
}
