/*
 * Shows a non-dismissable privacy-policy dialog whose HTML text carries tappable links. Its OK
 * button is enabled only while a custom checkbox image is toggled on. Tapping either the checkbox
 * image or its caption flips that state. OK informs the listener and closes the dialog, which is
 * the only way out because back press and outside touch are disabled.
 */
package de.ralteto.proscan;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

public class PrivacyPolicyDialog extends Dialog {

    // Class members
    private ImageView checkBoxImage;
    /**
     * Mirrors the checkbox image; it starts unchecked and changes only in toggleCheckBox.
     */
    private boolean checkBoxChecked = false;
    private PrivacyPolicyDialogListener listener;
    private Button buttonOk;

    // Constructor
    //------------------------------------------------------------------------------------------------------------

    public PrivacyPolicyDialog(Context context, PrivacyPolicyDialogListener listener) {
        super(context);
        this.listener = listener;
    }

    // Events
    //------------------------------------------------------------------------------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.policy_layout);

        TextView title = findViewById(R.id.dialog_title);
        TextView description = findViewById(R.id.dialog_description);
        TextView description2 = findViewById(R.id.dialog_checkbox_description);
        // Kept in fields together with buttonOk because toggleCheckBox updates both after onCreate
        // has returned.
        checkBoxImage = findViewById(R.id.dialog_checkbox);
        buttonOk = findViewById(R.id.dialog_ok_button);

        title.setTypeface(Util.getFontBlk(getContext()));
        description.setTypeface(Util.getFontMd(getContext()));
        description2.setTypeface(Util.getFontMd(getContext()));
        buttonOk.setTypeface(Util.getFontBlk(getContext()));

        findViewById(R.id.dialog_checkbox).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleCheckBox();
            }
        });

        buttonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.policyAccepted();
                cancel();
            }
        });

        // The caption toggles too, so tapping the text behaves like tapping the box.
        description2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleCheckBox();
            }
        });


        // Html.fromHtml turns the string resource's markup into styled text, and
        // LinkMovementMethod on the next line makes its links respond to taps instead of being
        // plain text.
        description.setText(Html.fromHtml(getContext().getString(R.string.dialog_privacy_policy_description)));
        description.setMovementMethod(LinkMovementMethod.getInstance());

        // Transparent background, no dim effect
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getWindow().setDimAmount(0);

        // Disable close
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }

    // Actions
    //------------------------------------------------------------------------------------------------------------

    private void toggleCheckBox() {

        checkBoxChecked = !checkBoxChecked;
        // OK is enabled exactly when the box is checked. Before the first toggle, the button's
        // enabled state is whatever the layout sets.
        buttonOk.setEnabled(checkBoxChecked);

        // Change checkbox image
        checkBoxImage.setImageResource(checkBoxChecked ? R.drawable.checkbox_checked : R.drawable.checkbox_unchecked);
    }
}
