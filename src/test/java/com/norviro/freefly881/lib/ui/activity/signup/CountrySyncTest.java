/*
 * Checks that the country and state tables stay filled through the content providers. The first
 * start's sync fills them. A locale-change broadcast empties the country table until the services
 * run again. With the state table dropped, choosing a country on the personal-data screen fetches
 * that country's states into the state spinner. The class shares the server from TestSupport and
 * turns on real spinner selection for its tests.
 */
package com.norviro.freefly881.lib.ui.activity.signup;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.widget.Spinner;

import com.norviro.freefly881.lib.R;
import com.norviro.freefly881.lib.TestSupport;
import com.norviro.freefly881.lib.sqlite.CountryProvider;
import com.norviro.freefly881.lib.sqlite.StateProvider;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.norviro.freefly881.lib.ui.activity.signup.Screens.*;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class CountrySyncTest {

    @BeforeClass
    public static void startServer() throws Exception {
        TestSupport.server();
        // The flag is a system property that outlives this class, so resetSpinners clears it again
        // once all tests here have run.
        realSpinners(true);
    }

    @AfterClass
    public static void resetSpinners() {
        realSpinners(false);
    }

    /**
     * Counts every row the provider gives for uri, with no projection or filter; the cursor is
     * closed before returning so repeated counts leave none open.
     */
    private static int rows(Uri uri) {
        Cursor c = app().getContentResolver().query(uri, null, null, null, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    @Test
    public void countriesSyncAtStartAndOnALocaleChangeAndOneCountrysStatesOnDemand() throws Exception {
        // The first start found no countries and started their sync.
        runServices();
        assertEquals(4, rows(CountryProvider.URI));
        assertEquals(9, rows(StateProvider.URI));

        app().sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
        idle();
        // The broadcast alone empties the countries; they come back only when runServices runs the
        // sync the broadcast queued.
        assertEquals(0, rows(CountryProvider.URI));
        runServices();
        assertEquals(4, rows(CountryProvider.URI));

        // Without states, picking a country fetches its states for the spinner.
        StateProvider.dropAndCreateTable(app());
        Activity personal = start(new Intent(app(), PersonalDataActivity.class).putExtra("ff_register_type", 2));
        choose(personal, R.id.countrySpinner, "China");
        runServices();
        choose(personal, R.id.stateSpinner, "Sichuan");
        // Five rows are now in the spinner, all fetched for China alone after the drop, against
        // nine states in the whole table after the first sync.
        assertEquals(5, ((Spinner) personal.findViewById(R.id.stateSpinner)).getCount());
    }
}
