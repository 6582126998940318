/*
 * Shows a title-less yes/no dialog that leaves the screen behind undarkened. Back press and
 * outside touch cannot dismiss it, so the user must pick a button. Each button reports the choice
 * to the listener given at construction and then closes the dialog. Fonts for the title, text and
 * buttons come from Util.
 */
package de.ralteto.proscan;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

public class NewsletterDialog extends Dialog {

    // Class members
    private NewsletterDialogListener listener;

    // Constructor
    //------------------------------------------------------------------------------------------------------------

    public NewsletterDialog(Context context, NewsletterDialogListener listener) {
        super(context);
        // Must be non-null, because both button handlers call it without a check.
        this.listener = listener;
    }

    // Events
    //------------------------------------------------------------------------------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Has to run before setContentView, since requesting a window feature after content has
        // been added throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.newsletter_layout);

        TextView title = findViewById(R.id.dialog_title);
        TextView description = findViewById(R.id.dialog_description);
        Button buttonYes = findViewById(R.id.dialog_yes_button);
        Button buttonNo = findViewById(R.id.dialog_no_button);

        buttonNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.newsletterDenied();
                // cancel() still closes the dialog even though setCancelable(false) is set below,
                // because that flag only blocks back press and outside touch.
                cancel();
            }
        });

        buttonYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.newsletterAccepted();
                cancel();
            }
        });

        title.setTypeface(Util.getFontBlk(getContext()));
        description.setTypeface(Util.getFontMd(getContext()));
        buttonNo.setTypeface(Util.getFontBlk(getContext()));
        buttonYes.setTypeface(Util.getFontBlk(getContext()));

        // Remove dim effect
        getWindow().setDimAmount(0);

        // Disable close
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }
}
