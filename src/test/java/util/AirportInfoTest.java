/*
 * Checks that a new NetworkAPI fills airportCodes from the app's resources in their order, and
 * that AirportInfo.setData refuses data it cannot parse.
 */
package util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.preference.PreferenceManager;

import java.util.Arrays;

import networking.NetworkAPI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AirportInfoTest {

    @Test
    public void initBuildsTheAirportsFromTheResources() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        NetworkAPI api = new NetworkAPI(PreferenceManager.getDefaultSharedPreferences(activity), activity);
        api.player.finish();
        long end = System.currentTimeMillis() + 5000;
        // The codes arrive after the constructor returns, so the loop polls for ten of them for up
        // to five seconds.
        while (api.airportCodes.size() < 10 && System.currentTimeMillis() < end)
            Thread.sleep(10);
        assertEquals(Arrays.asList("LYBE", "EGLL", "EDDF", "LFPG", "EHAM", "KJFK", "KLAX", "KSFO", "KSEA", "YSSY"),
                api.airportCodes);
        // entries whose data does not parse are skipped
        assertFalse(new AirportInfo("Nowhere NOWH ").setData("44.8,20.3"));
        // Like the two fields above, a word where a number belongs makes setData return false.
        assertFalse(new AirportInfo("Nowhere NOWH ").setData("44.8,east,335"));
    }
}
