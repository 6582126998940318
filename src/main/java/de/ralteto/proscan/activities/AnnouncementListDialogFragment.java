/*
 * Full-screen dialog that shows up to five announcements from PreSelectActivity's static list in
 * fixed slots of its layout, each with its message and an optional clickable link. An announcement
 * whose id is greater than the stored last-read id gets the green background; the others get the
 * gray one. After the slots are filled, the first announcement's id is stored as last read, so the
 * next opening shows it as read. show adds the fragment with a commit that tolerates state loss,
 * onCreateDialog sets the title, and onResume stretches the window to fill the screen.
 */
package de.ralteto.proscan.activities;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import de.ralteto.proscan.JBLAnnouncementAPI;
import de.ralteto.proscan.R;
import de.ralteto.proscan.Util;
import de.ralteto.proscan.models.Announcement;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("ValidFragment")

public class AnnouncementListDialogFragment extends DialogFragment {

    private Button buttonBack;
    /**
     * Parallel to buttonLayouts: index i in both lists is the slot for announcement i.
     */
    private List<TextView> buttonTextViews;
    private List<LinearLayout> buttonLayouts;

    public static AnnouncementListDialogFragment newInstance() {
        AnnouncementListDialogFragment fragment = new AnnouncementListDialogFragment();
        return fragment;
    }
    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater layoutInflater, @Nullable ViewGroup container, Bundle savedInstanceState)
    {
        // The layout is inflated into the dialog that onCreateDialog creates, and onViewCreated
        // then fills it.
        View view = layoutInflater.inflate(R.layout.fragment_announcement_list, container);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
    {
        buttonBack = view.findViewById(R.id.buttonBack);
        // Any failure while loading the font is ignored, and the button keeps its default
        // typeface.
        try {
            buttonBack.setTypeface(Util.getFontBlk(getActivity().getBaseContext()));
        } catch (Exception ex) {}
        buttonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        LinearLayout announcement0 = view.findViewById(R.id.announcement0);
        LinearLayout announcement1 = view.findViewById(R.id.announcement1);
        LinearLayout announcement2 = view.findViewById(R.id.announcement2);
        LinearLayout announcement3 = view.findViewById(R.id.announcement3);
        LinearLayout announcement4 = view.findViewById(R.id.announcement4);

        // The order of this list decides which layout shows which announcement.
        buttonLayouts = new ArrayList<>();
        buttonLayouts.add(announcement0);
        buttonLayouts.add(announcement1);
        buttonLayouts.add(announcement2);
        buttonLayouts.add(announcement3);
        buttonLayouts.add(announcement4);

        TextView announcement0Text = view.findViewById(R.id.announcement0Text);
        TextView announcement1Text = view.findViewById(R.id.announcement1Text);
        TextView announcement2Text = view.findViewById(R.id.announcement2Text);
        TextView announcement3Text = view.findViewById(R.id.announcement3Text);
        TextView announcement4Text = view.findViewById(R.id.announcement4Text);
        buttonTextViews = new ArrayList<>();
        buttonTextViews.add(announcement0Text);
        buttonTextViews.add(announcement1Text);
        buttonTextViews.add(announcement2Text);
        buttonTextViews.add(announcement3Text);
        buttonTextViews.add(announcement4Text);

        JBLAnnouncementAPI api = JBLAnnouncementAPI.getInstance();
        // Announcements with an id above this stored value are shown as unread.
        int lastReadAnnouncement = api.getLastReadNotificationId();

        try {
            if (PreSelectActivity.announcements != null && PreSelectActivity.announcements.size() > 0)
            {
                // There are at most five slots. With three announcements, slots 0 to 2 are filled
                // and the loop stops, leaving slots 3 and 4 untouched.
                for (int i = 0; i < 5; i++)
                {
                    if (i >= PreSelectActivity.announcements.size()) break;
                    Announcement announcement = PreSelectActivity.announcements.get(i);
                    // With a stored last-read id of 12, id 14 gets the green background, and id 12
                    // or lower gets the gray one.
                    if (announcement.getId() > lastReadAnnouncement)
                        buttonLayouts.get(i).setBackgroundResource(R.drawable.greenbutton);
                    else
                        buttonLayouts.get(i).setBackgroundResource(R.drawable.graybutton);

                    String text = announcement.getMessage();

                    if (announcement.getLinkText() != null && announcement.getLinkText().length() > 0) {
                        String linkText = announcement.getLinkText();
                        // The link is added as an HTML anchor on a new line; Html.fromHtml and
                        // LinkMovementMethod below render it and make it respond to taps.
                        text += "<br /><a href=\"" + announcement.getLinkUrl() + "\">" + linkText + "</a>";
                    }

                    buttonTextViews.get(i).setText(Html.fromHtml(text));
                    buttonTextViews.get(i).setMovementMethod(LinkMovementMethod.getInstance());

                    // Only slots that receive an announcement are made visible here.
                    buttonLayouts.get(i).setVisibility(View.VISIBLE);
                    buttonTextViews.get(i).setVisibility(View.VISIBLE);

                }
            }

            // The first entry's id becomes the last-read marker whether or not it is the largest.
            // With a null or empty list this line throws, the catch prints the exception, and the
            // marker stays unchanged.
            lastReadAnnouncement = PreSelectActivity.announcements.get(0).getId();
            api.setLastReadNotificationId(lastReadAnnouncement);

        } catch (Exception ex) { ex.printStackTrace(); }
    }

    @Override
    public void onResume()
    {
        // Get existing layout params for the window
        ViewGroup.LayoutParams params = getDialog().getWindow().getAttributes();
        // Assign window properties to fill the parent
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        getDialog().getWindow().setAttributes((WindowManager.LayoutParams) params);
        // Call super onResume after sizing
        super.onResume();
    }

    @Override
    public void show(FragmentManager fragmentManager, String tag)
    {
        // commitAllowingStateLoss lets the dialog be added even after the activity has saved its
        // state, where commit would throw IllegalStateException. Such a transaction can be lost if
        // the activity is later restored.
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.add(this, tag);
        transaction.commitAllowingStateLoss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Fallback title, used if the resource lookup throws.
        String title = "Messages";
        try {
            title = getResources().getString(R.string.announcements);
        } catch (Exception ex) { ex.printStackTrace(); }
        dialog.setTitle(title);

        return dialog;
    }
}
