/*
 * Dialog that either creates a new aquarium or edits the one selected in the host
 * MyAquariumsActivity, chosen by the edit flag that newInstance stores in the arguments.
 * onCreateDialog fills the form. The positive button, re-wired in onShow, checks the name, writes
 * the aquarium to the local History and saves it. It then either closes the dialog when offline or
 * hands the aquarium to the server create or update call, which closes the dialog when it
 * finishes. Tapping the picture asks the host for camera permission; permissionGranted opens the
 * camera, and onActivityResult crops the returned thumbnail to a centered square. The host must
 * implement AddAquariumDialogListener, which is told when a save starts and when the server
 * answers 401.
 */
package de.ralteto.proscan.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.annotation.NonNull;

import de.ralteto.proscan.APIServerError;
import de.ralteto.proscan.BaseActivity;
import de.ralteto.proscan.History;
import de.ralteto.proscan.History.Aquarium;
import de.ralteto.proscan.JBLAccountAPI;
import de.ralteto.proscan.PermissionListener;
import de.ralteto.proscan.R;
import de.ralteto.proscan.Util;

import java.net.HttpURLConnection;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;

public class AddAquariumDialogFragment extends DialogFragment implements PermissionListener {
    /**
     * Request code that onActivityResult checks to recognize the camera result.
     */
    protected static final int REQUEST_IMAGE_CAPTURE = 1;
    protected static final String EXTRA_EDIT_MODE = "EDIT_MODE";
    /**
     * The host activity, assigned in onAttach; it stays null if the host does not implement the
     * interface.
     */
    private AddAquariumDialogListener listener;
    private Spinner spinnerType;
    /**
     * Null in create mode. In edit mode it is the aquarium being changed, which decides the title,
     * locks the type spinner and selects the update path.
     */
    private Aquarium aquariumToEdit;
    /**
     * The host, cast in onCreateDialog, so this dialog works only from MyAquariumsActivity; any
     * other host fails with ClassCastException.
     */
    private MyAquariumsActivity context;
    private EditText editTextName;
    private ImageView imageView;
    /**
     * Kept so the show listener can reach the positive button, which exists only once the dialog
     * is shown.
     */
    private AlertDialog createdDialog;

    /**
     * Callbacks the host must implement: the first runs when a save starts, the second after the
     * server answers 401 Unauthorized.
     */
    public interface AddAquariumDialogListener {
        void onAddAquariumDialogPositiveClick(DialogFragment dialog);
        void onAddAquariumDialogForceLogoutDueToInvalidLoginData();
    }

    @Override
    public void permissionGranted() {
        // The user granted the CAMERA permission.
        openCamera();
    }

    @NonNull
    public static final AddAquariumDialogFragment newInstance(boolean isEditDialog) {
        AddAquariumDialogFragment addAquariumDialogFragment = new AddAquariumDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean(EXTRA_EDIT_MODE, isEditDialog);
        addAquariumDialogFragment.setArguments(bundle);
        return addAquariumDialogFragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        context = (MyAquariumsActivity) getActivity();
        // Edit mode takes whichever aquarium the host has selected when the dialog is created.
        if (args.getBoolean(EXTRA_EDIT_MODE)) {
            aquariumToEdit = context.getSelectedAquarium();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_add_aquarium, null);
        editTextName = view.findViewById(R.id.aquarium_name);
        imageView = view.findViewById(R.id.aquarium_picture);
        spinnerType = view.findViewById(R.id.aquarium_type);
        spinnerType.setEnabled(true);
        if (aquariumToEdit != null) {
            editTextName.setText(aquariumToEdit.getName());
            imageView.setImageBitmap(aquariumToEdit.getPicture());
            // The spinner position is the type's index in Aquarium.getTypes(), the same list used
            // when saving. The type cannot be changed while editing.
            spinnerType.setSelection(Aquarium.getTypes().indexOf(aquariumToEdit.getType()));
            spinnerType.setEnabled(false);
        }
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // REQUEST_CAMERA_PERMISSION identifies this permission request; once granted,
                // permissionGranted opens the camera.
                context.checkPermission(Manifest.permission.CAMERA,
                        BaseActivity.REQUEST_CAMERA_PERMISSION, AddAquariumDialogFragment.this);
            }
        });
        builder.setView(view)
                // Add action buttons
                .setPositiveButton(R.string.dialog_add_aquarium_save, (dialog, id) -> {
                    // We will override the Onclick() in onShow() to suppress closing the dialog when editTextName is empty
                })
                .setNegativeButton(R.string.dialog_add_aquarium_cancel, (dialog, id) -> {
                    AddAquariumDialogFragment.this.getDialog().cancel();
                });
        if (aquariumToEdit == null) builder.setTitle(R.string.dialog_add_aquarium_title);
        else builder.setTitle(R.string.dialog_edit_aquarium_title);
        createdDialog = builder.create();
        createdDialog.setOnShowListener( new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // Replacing the positive button's click listener turns off the default
                // auto-dismiss, so an empty or duplicate name keeps the dialog open. In turn, each
                // success path below must dismiss the dialog itself.
                Button positiveButton = createdDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                positiveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (editTextName.getText().toString().isEmpty()) {
                            //prevents closing of dialog
                            return;
                        } else {
                            // A name clashes only with a different aquarium of the same user.
                            // Editing aquarium 7 and keeping its name finds aquarium 7 itself and
                            // passes; creating a new aquarium with that name fails.
                            boolean aquariumAlreadyExists = false;
                            String name = editTextName.getText().toString();
                            String username = JBLAccountAPI.getInstance().getAccountUsername();
                            Aquarium actualAquarium = History.getInstance().getAquariumByName(username, name);
                            if  (actualAquarium != null) {
                                if (aquariumToEdit == null || aquariumToEdit.getId() != actualAquarium.getId()) {
                                    aquariumAlreadyExists = true;
                                }
                            }
                            if (aquariumAlreadyExists) {
                                // The toast appears at the top of the screen, and the early return
                                // leaves the dialog open so another name can be entered.
                                Toast toast = Toast.makeText(getActivity(), getResources().getString(R.string.dialog_aquarium_already_exists_text), Toast.LENGTH_LONG);
                                toast.setGravity(Gravity.TOP, 0, 0);
                                toast.show();
                                return;
                            }
                            Aquarium aquarium = aquariumToEdit;
                            if (aquariumToEdit == null) {
                                // A new aquarium is created for the logged-in account, but it is
                                // only added to History further down, after its fields are set.
                                aquarium = History.getInstance().createNewAquarium(JBLAccountAPI.getInstance().getAccountUsername());
                            }
                            // The picture is whatever the image view shows: the edited aquarium's
                            // picture or a camera crop. With no drawable, the picture is set to
                            // null.
                            BitmapDrawable drawable = (BitmapDrawable) imageView.getDrawable();
                            Bitmap bitmap = null;
                            if (drawable != null) {
                                bitmap = drawable.getBitmap();
                            }
                            aquarium.setName(editTextName.getText().toString());
                            aquarium.setType(Aquarium.getTypes().get(spinnerType.getSelectedItemPosition()));
                            aquarium.setPicture(bitmap);
                            if (aquariumToEdit != null) {
                                // The change is flagged for upload and saved locally before any
                                // network call, so it stays pending if the device is offline or
                                // the update fails.
                                aquarium.setToBeUploadedBecauseOfChange(true);
                                History.getInstance().saveHistory();
                                // Only aquariums with a non-negative id are sent for update.
                                // Otherwise, or without a network, the dialog just closes.
                                if (!Util.isNetworkAvailable(context) || aquarium.getId() < 0) {
                                    AddAquariumDialogFragment.this.getDialog().dismiss();
                                } else {
                                    updateAquariumOnServer(aquarium);
                                }
                            } else {
                                History.getInstance().addAquarium(aquarium);
                                History.getInstance().saveHistory();
                                // Without a network the new aquarium exists only in the local
                                // History. With a network, the create call closes the dialog when
                                // it finishes.
                                if (!Util.isNetworkAvailable(context)) {
                                    AddAquariumDialogFragment.this.getDialog().dismiss();
                                } else {
                                    createAquariumOnServer(aquarium);
                                }
                            }
                            // The host is notified as soon as the save starts, before any server
                            // request has finished.
                            listener.onAddAquariumDialogPositiveClick(AddAquariumDialogFragment.this);
                        }
                    }
                });
            }
        });
        return createdDialog;
    }

    private void openCamera() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            // The result comes back to this fragment's onActivityResult under
            // REQUEST_IMAGE_CAPTURE. If no app handles the intent, the tap does nothing.
            startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
        }
    }

    private void createAquariumOnServer(@NonNull Aquarium aquarium) {
        // Shows the host's progress dialog, which the result branch below hides.
        context.showProgressDialog();
        // Handlers run on the main thread so they can dismiss the dialog. On success the response
        // is discarded and the dialog is closed.
        context.getJBLAquariumAPI().createAquarium(aquarium).observeOn(AndroidSchedulers.mainThread()).flatMap(response -> {
            getDialog().dismiss();
            return Observable.just(null);
        }).onErrorReturn(error -> {
            // A 401 from the server closes the dialog and asks the host to log out. Any other
            // failure just closes the dialog, and the aquarium remains saved locally.
            if (error instanceof APIServerError && ((APIServerError) error).getStatusCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                getDialog().dismiss();
                listener.onAddAquariumDialogForceLogoutDueToInvalidLoginData();
            } else {
                getDialog().dismiss();
            }
            // Returning a value turns the failure into a normal emission, so the result branch
            // still runs and hides the progress dialog after a failure too.
            return Observable.just(null);
        }).subscribe(
            result -> {
                context.dismissProgressDialog();
            },
            error -> {
                // Reached only if an error gets past the onErrorReturn step; it calls the host's
                // shouldRetrySyncObservable.
                context.shouldRetrySyncObservable();
            }
        );
    }

    private void updateAquariumOnServer(@NonNull Aquarium aquarium) {
        Log.d("MYAQUARIUMSACTIVITY", "updateAquariumOnServer");
        context.showProgressDialog();
        // The callback receives a success flag and the error. The host's retry observable is
        // passed through to the update call.
        context.getJBLAquariumAPI().tryToUpdateAquarium(aquarium, (success, error) -> {
            if (!success) {
                // As with create, a 401 closes the dialog and forces a logout, while other
                // failures only close the dialog.
                if (error instanceof APIServerError && ((APIServerError) error).getStatusCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    getDialog().dismiss();
                    listener.onAddAquariumDialogForceLogoutDueToInvalidLoginData();
                } else {
                    getDialog().dismiss();
                }
            } else {
                // Only a successful update clears the pending-upload flag; after a failure it
                // stays set.
                aquarium.setToBeUploadedBecauseOfChange(false);
                getDialog().dismiss();
            }
            // The progress dialog is hidden on every outcome.
            context.dismissProgressDialog();
        }, context.shouldRetrySyncObservable());
    }

    @Override
    public void onAttach(@NonNull Activity activity) {
        super.onAttach(activity);
        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the AddAquariumDialogListener so we can send events to the host
            listener = (AddAquariumDialogListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful capture under this request code is handled; a cancelled capture leaves
        // the current picture as it is.
        if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == Activity.RESULT_OK) {
            Bundle extras = data.getExtras();
            // When no output location is given, the camera app returns a small thumbnail bitmap in
            // the "data" extra.
            Bitmap imageBitmap = (Bitmap) extras.get("data");
            if (imageBitmap != null) {
                // Crops to a centered square whose edge is the shorter side. A 160x120 image gives
                // 120x120 starting at x = 80 - 60 = 20; a 120x160 image starts at y = 20.
                if (imageBitmap.getWidth() >= imageBitmap.getHeight()){
                    imageBitmap = Bitmap.createBitmap(
                            imageBitmap,
                            imageBitmap.getWidth()/2 - imageBitmap.getHeight()/2,
                            0,
                            imageBitmap.getHeight(),
                            imageBitmap.getHeight()
                    );
                }else{
                    imageBitmap = Bitmap.createBitmap(
                            imageBitmap,
                            0,
                            imageBitmap.getHeight()/2 - imageBitmap.getWidth()/2,
                            imageBitmap.getWidth(),
                            imageBitmap.getWidth()
                    );
                }
            }
            // This runs even when the extra held no bitmap, which then clears the image view.
            imageView.setImageBitmap(imageBitmap);
        }
    }
}
