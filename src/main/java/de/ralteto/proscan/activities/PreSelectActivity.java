/*
 * Start screen offering My Aquariums, Quickscan, a news link and an extras popup menu. My
 * Aquariums opens LoginActivity when logged out and continues to MyAquariumsActivity after a
 * successful login result; when logged in it first runs the newsletter handling. Announcements are
 * fetched only once the privacy policy is accepted, either from the dialog's accept callback or on
 * each onResume, and kept in a static list; the announcement dialog pops up when the newest id is
 * above the last read id. A right swipe or back press closes the screen with a reverse slide
 * animation.
 */
package de.ralteto.proscan.activities;

import android.annotation.SuppressLint;
import android.app.FragmentManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import de.ralteto.proscan.BaseActivity;
import de.ralteto.proscan.Installation;
import de.ralteto.proscan.JBLAnnouncementAPI;
import de.ralteto.proscan.NewsletterHandler;
import de.ralteto.proscan.OnSwipeTouchListener;
import de.ralteto.proscan.PrivacyPolicyDialog;
import de.ralteto.proscan.R;
import de.ralteto.proscan.Util;
import de.ralteto.proscan.models.Announcement;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import rx.android.schedulers.AndroidSchedulers;

public class PreSelectActivity extends BaseActivity
{
    private static final String TAG = "PreSelectActivity";

    /**
     * Acceptance is recorded in this preferences file under this key; only the key's presence is
     * checked.
     */
    final private String PRIVACY_POLICY_FILE = "PrivacyPolicy";
    final private String PRIVACY_POLICY_KEY = "Policy";

    /**
     * Static, so the list outlives this instance; fetchAnnouncements replaces it and
     * didReceiveAnnouncements sorts it in place.
     */
    public static List<Announcement> announcements;

    /**
     * Matched in onActivityResult to continue to My Aquariums after logging in.
     */
    private static final int REQUEST_LOGIN = 1;

    private LinearLayout buttonMyAquariums;
    private LinearLayout buttonQuickscan;

    private OnSwipeTouchListener swipeDetector;
    private View rootView;

    /**
     * True between onPause and onResume, so a fetch finishing late does not open the dialog while
     * the screen is in the background.
     */
    private boolean paused = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_pre_select);

        rootView = findViewById(android.R.id.content);

        buttonMyAquariums = findViewById(R.id.buttonMyAquariums);
        TextView buttonMyAquariumsTitleView = findViewById(R.id.buttonMyAquariumsTitle);
        TextView buttonMyAquariumsTextView = findViewById(R.id.buttonMyAquariumsText);

        buttonQuickscan = findViewById(R.id.buttonQuickscan);
        TextView buttonQuickscanTitleView = findViewById(R.id.buttonQuickscanTitle);
        TextView buttonQuickscanTextView = findViewById(R.id.buttonQuickscanText);

        TextView textExtras = findViewById(R.id.textExtras);
        final TextView textNews = findViewById(R.id.textNews);
        TextView textNewsExtrasDivider = findViewById(R.id.textNewsExtrasDivider);

        String textNewsText = "Messages"; // default, if can't get string resource.
        try
        {
            textNewsText = getResources().getString(R.string.announcements);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        textNews.setText(textNewsText);

        // Gives the lambdas and anonymous classes below an explicit reference to this activity.
        final PreSelectActivity activity = this;

        buttonMyAquariums.setOnClickListener(v -> {
            if(!getJBLAccountAPI().isLoggedIn())
            {
                Intent intent = new Intent(v.getContext(), LoginActivity.class);
                // Started for a result so that a successful login leads straight on to My
                // Aquariums.
                activity.startActivityForResult(intent, REQUEST_LOGIN);
                overridePendingTransition(R.anim.pull_in_from_right,R.anim.push_out_to_left);
            }
            else
            {
                NewsletterHandler newsletterHandler = new NewsletterHandler(activity);

                // The aquarium list opens only when the newsletter observable emits; an error is
                // only logged and no navigation happens.
                newsletterHandler.handleNewsletterState()
                        .subscribeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                                s -> { showMyAquariumsActivity(); },
                                e -> { Log.d(TAG, e.getLocalizedMessage()); }
                        );
            }

        });

        buttonQuickscan.setOnClickListener(v -> {
            Intent intent = new Intent(v.getContext(), SelectActivity.class);
            activity.startActivity(intent);
            overridePendingTransition(R.anim.pull_in_from_right,R.anim.push_out_to_left);
        });

        textNews.setOnClickListener(v -> showAnnouncementFragment());

        textExtras.setOnClickListener(new View.OnClickListener() {
            @Override
            @SuppressLint("NewApi")
            public void onClick(final View v) {
                Log.d(TAG, "textExtras.onClick");

                PopupMenu pum = new PopupMenu(PreSelectActivity.this, textExtras);
                MenuInflater inflater = pum.getMenuInflater();
                inflater.inflate(R.menu.extras, pum.getMenu());
                pum.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
                {
                    @Override
                    public boolean onMenuItemClick(MenuItem item)
                    {
                        if(item.getItemId() == R.id.menuItem_showUUID)
                        {
                            // Shows the first eight characters of the installation id, so the id
                            // must be at least eight characters long.
                            String uuid = Installation.id(PreSelectActivity.this).substring(0, 8);
                            String message = uuid + "\n\n";
                            message += getResources().getString(R.string.uuid_explanation);
                            String title = getResources().getString(R.string.uuid_title);
                            showDialogOK(message, title, null);
                        }
                        else if(item.getItemId() == R.id.menuItem_imprint)
                        {
                            Intent i = new Intent(v.getContext(), ImprintActivity.class);
                            startActivity(i);
                            overridePendingTransition(R.anim.pull_in_from_bottom,R.anim.push_out_to_top);
                        }
                        else if(item.getItemId() == R.id.menuItem_profile)
                        {
                            Intent i = new Intent(v.getContext(), LoginActivity.class);
                            // Started without a result request, so onActivityResult does not
                            // continue to My Aquariums after logging in here.
                            i.putExtra(LoginActivity.EXTRA_FINISH_ON_LOGIN, false);
                            startActivity(i);
                            overridePendingTransition(R.anim.pull_in_from_right,R.anim.push_out_to_left);
                        }

                        // Returns true for every item, including unmatched ones, marking the click
                        // as handled.
                        return true;
                    }
                });
                pum.show();
            }
        });

        swipeDetector = new OnSwipeTouchListener(this)
        {
            @Override
            public void onSwipeRight()
            {
                Log.d(TAG, "onSwipeRight");
                goBack();
            }
        };
        rootView.setOnTouchListener(swipeDetector);

        buttonMyAquariumsTitleView.setTypeface(Util.getFontBlk(this));
        buttonMyAquariumsTextView.setTypeface(Util.getFontMd(this));
        buttonQuickscanTitleView.setTypeface(Util.getFontBlk(this));
        buttonQuickscanTextView.setTypeface(Util.getFontMd(this));
        textExtras.setTypeface(Util.getFontMd(this));
        textNews.setTypeface(Util.getFontMd(this));
        textNewsExtrasDivider.setTypeface(Util.getFontMd(this));

        // Until the policy is accepted, onResume skips fetching, so the first fetch is triggered
        // from the dialog's accept callback.
        if (!isPrivacyPolicyAccepted())
        {
            PrivacyPolicyDialog dialog = new PrivacyPolicyDialog(this, () -> {
                SharedPreferences sharedPreferences =
                        getSharedPreferences(PRIVACY_POLICY_FILE, MODE_PRIVATE);
                SharedPreferences.Editor edit = sharedPreferences.edit();
                // The stored value itself is never read; the key's presence alone counts as
                // acceptance.
                edit.putBoolean(PRIVACY_POLICY_KEY, true);
                edit.apply();

                activity.fetchAnnouncements();
            });
            dialog.show();
        }
    }

    private void fetchAnnouncements()
    {
        if (Util.isNetworkAvailable(this))
        {
            Log.d(TAG, "retrieving remote announcement list...");
            JBLAnnouncementAPI.getInstance().getAnnouncements()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            s -> {
                                // observeOn puts this callback on the main thread, so it may touch
                                // views.
                                announcements = s;
                                didReceiveAnnouncements();
                            },
                            e -> {
                                Log.d(TAG, e.getLocalizedMessage());
                            }
                    );
        }
        else
        {
            Log.d(TAG, "Skipping retrieveRemoteAnnouncements because no network connection is available!");
        }
    }

    private boolean isPrivacyPolicyAccepted()
    {
        SharedPreferences sharedPreferences = getSharedPreferences(PRIVACY_POLICY_FILE, MODE_PRIVATE);
        return sharedPreferences.contains(PRIVACY_POLICY_KEY);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        paused = true;
    }

    private void showAnnouncementFragment()
    {
        // Does nothing on an empty or missing list or while paused, e.g. tapping the news link
        // before the first fetch finishes.
        if (announcements != null && announcements.size() > 0 && !paused)
        {
            FragmentManager fm = getFragmentManager();
            AnnouncementListDialogFragment announcementListDialogFragment = AnnouncementListDialogFragment.newInstance();
            announcementListDialogFragment.show(fm, "fragment_edit_name");
        }
    }


    class AnnouncementComparator implements Comparator<Announcement>
    {
        @Override
        public int compare(Announcement announcement1, Announcement announcement2)
        {
            int id1 = announcement1.getId();
            int id2 = announcement2.getId();

            // Sorts by descending id, e.g. ids 3 and 7 give 4, so 7 comes first.
            return id2 - id1;
        }
    }

    private void didReceiveAnnouncements()
    {
        if (announcements != null && announcements.size() > 0)
        {
            final TextView textNews = findViewById(R.id.textNews);
            TextView textNewsExtrasDivider = findViewById(R.id.textNewsExtrasDivider);

            textNews.setVisibility(View.VISIBLE);
            textNewsExtrasDivider.setVisibility(View.VISIBLE);

            Collections.sort(announcements, new AnnouncementComparator());

            // After sorting, index 0 holds the highest id, e.g. last read 5 and newest 7 opens the
            // dialog, while last read 7 does not.
            long lastID = JBLAnnouncementAPI.getInstance().getLastReadNotificationId();
            if (lastID < announcements.get(0).getId())
            {
                showAnnouncementFragment();
            }
        }
    }

    @Override
    protected void onResume()
    {
      super.onResume();

      Log.d(TAG, "onResume");

      // Fetching on every resume refreshes the list and can reopen the dialog if the newest
      // announcement is still unread.
      if (isPrivacyPolicyAccepted())
      {
         fetchAnnouncements();
      }

      // Gray only marks the logged-out state; the button still works and leads to the login
      // screen.
      if (getJBLAccountAPI().isLoggedIn())
      {
           buttonMyAquariums.setBackgroundResource(R.drawable.greenbutton);
      }
      else
      {
           buttonMyAquariums.setBackgroundResource(R.drawable.graybutton);
      }

      paused = false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only a successful login from the My Aquariums button continues; cancelling leaves the
        // user on this screen.
        if (requestCode == REQUEST_LOGIN && resultCode == RESULT_OK)
        {
            showMyAquariumsActivity();
        }
    }

    protected void showMyAquariumsActivity()
    {
        Intent intent = new Intent(this, MyAquariumsActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.pull_in_from_right,R.anim.push_out_to_left);
    }

    @Override
    protected void goBack()
    {
        // Back press and right swipe both end here, finishing with the left-to-right slide
        // animation.
        finish();
        overridePendingTransition(R.anim.pull_in_from_left,R.anim.push_out_to_right);
    }

    @Override
    public void onBackPressed()
    {
        goBack();
    }
}
