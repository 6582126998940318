package de.ralteto.proscan;

import android.widget.ListView;

import de.ralteto.proscan.activities.MyAquariumsActivity;
import de.ralteto.proscan.server.ApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/**
 * My aquariums against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class AquariumsTest {
    private ApiServer server;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        server = TestSupport.startServer();
        server.addAccount("fish@example.com", "secret", true);
        Settings.getInstance().saveAccountName("fish@example.com");
        Settings.getInstance().saveAccountPassword("secret");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void openingSyncsTheServersAquariumsIntoTheSortedList() {
        server.addAquarium("fish@example.com", "Reef", "aquarium");
        int garden = server.addAquarium("fish@example.com", "Garden", "pond");
        MyAquariumsActivity activity = Robolectric.buildActivity(MyAquariumsActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.listViewAquariums);
        TestSupport.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        assertEquals("Garden", ((History.Aquarium) list.getAdapter().getItem(0)).getName());
        assertEquals("pond", History.getInstance().getAquariumById(garden).getType());
    }
}
