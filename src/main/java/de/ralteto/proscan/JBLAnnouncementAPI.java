package de.ralteto.proscan;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import de.ralteto.proscan.models.Announcement;
import de.ralteto.proscan.models.RemoteAnnouncementsResponse;
import de.ralteto.proscan.models.wrappers.RemoteAnnouncementWrapperResponse;
import de.ralteto.proscan.models.wrappers.RemoteAnnouncementsWrapperResponse;

import java.util.List;

import rx.Observable;

/**
 * Singleton for the remote announcement endpoints and the locally stored id of the last
 * announcement the user has read.
 */
public class JBLAnnouncementAPI {
    private static JBLAnnouncementAPI instance = null;

    /**
     * Created lazily. The context is reassigned on every call, so it always refers to the
     * application object published by JBLApp.
     */
    public static JBLAnnouncementAPI getInstance() {
        if (instance == null)
            instance = new JBLAnnouncementAPI(JBLApp.getContext());
        instance.context = JBLApp.getContext();
        return instance;
    }

    private static final String
            SHARED_PREFERENCES_FILE = "_de_ralteto_proscan_preferences",
            KEY_LAST_READ_ID = "_last_read_id";

    private Context context;

    private JBLAnnouncementAPI(Context context)
    {
        this.context = context;
    }

    /**
     * Returns -1 while no id has been stored yet.
     */
    public int getLastReadNotificationId() {
        return context.getSharedPreferences(SHARED_PREFERENCES_FILE, Context.MODE_PRIVATE)
                .getInt(KEY_LAST_READ_ID, -1);
    }

    /**
     * commit() writes synchronously, so the value is on disk when this returns. It blocks the
     * calling thread until then.
     */
    public void setLastReadNotificationId(int id) {
        SharedPreferences.Editor editor = context.getSharedPreferences(SHARED_PREFERENCES_FILE, Context.MODE_PRIVATE)
                .edit();
        editor.putInt(KEY_LAST_READ_ID, id);
        editor.commit();
    }

    /**
     * Retrieves a list of announcements from the remote API
     * @return An observable that emits list of available announcements
     */
    public Observable<List<Announcement>> getAnnouncements() {
        // Sends one detail request per list entry. flatMap can finish them in any order, so the
        // list may not follow the server's order. One failed request fails the whole list. An
        // empty list emits an empty list.
        return tryToRetrieveAnnouncementList()
                .flatMap(Observable::from)
                .flatMap(remoteAnnouncementsResponse -> {
                    return tryToGetAnnouncement(remoteAnnouncementsResponse.getId());
                })
                .toList();
    }

    /**
     * Try to retrieve the list information of available announcements from the remote API
     * @return an observable that emits list containing base information about announcements (without message text)
     */
    private Observable<RemoteAnnouncementsResponse[]> tryToRetrieveAnnouncementList() {
        final String url = "https://api2.ralteto.de/proscan/announcements/android";

        JBLAccountAPI.getInstance();

        JBLHttpClient client = new JBLHttpClient(context);

        // false sends no Authorization header, so this works without a configured account.
        return client.get(url, false)
                .flatMap(r -> {
                    Gson gson = new Gson();
                    RemoteAnnouncementsWrapperResponse wrapper = gson.fromJson(r,
                            RemoteAnnouncementsWrapperResponse.class);
                    return Observable.just(wrapper.getData());
                });
    }

    /**
     * Tries to retrieve a full announcement text message and other information
     * @param announcementId What Announcement to request, specify announcement id here.
     * @return an observable that emits an Announcement object with all information available
     */
    private Observable<Announcement> tryToGetAnnouncement(final int announcementId) {
        // The message text is requested in the language reported by Util.getLanguageCode.
        final String url = "https://api2.ralteto.de/proscan/announcement/"
                + Util.getLanguageCode(context) + "/" + announcementId;

        JBLHttpClient client = new JBLHttpClient(context);

        return client.get(url, false)
                .flatMap(r -> {
                    GsonBuilder gsonBuilder = new GsonBuilder();
                    // Dates in the response are date and time separated by a space, with 24-hour
                    // hours. Other patterns fail to parse.
                    gsonBuilder.setDateFormat("yyyy-MM-dd HH:mm:ss");

                    Gson gson = gsonBuilder.create();
                    RemoteAnnouncementWrapperResponse wrapper = gson.fromJson(r,
                            RemoteAnnouncementWrapperResponse.class);
                    return Observable.just(wrapper.getData());
                });
    }
}
