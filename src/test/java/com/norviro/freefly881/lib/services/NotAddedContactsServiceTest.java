/*
 * Checks that a caller who is not a contact has their details stored in NotAddedContactsProvider,
 * and that later call screens name that caller from the stored row. The first call from the number
 * is missed, and its stored company is read back. A second call from the same number is then
 * answered, and the test asserts the name on both the ringing and in-call screens. The row count
 * shows that this second call adds no duplicate row.
 */
package com.norviro.freefly881.lib.services;

import android.app.Activity;
import android.content.Intent;

import com.norviro.freefly881.lib.R;
import com.norviro.freefly881.lib.TestSupport;
import com.norviro.freefly881.lib.sqlite.NotAddedContactsProvider;
import com.norviro.freefly881.lib.ui.activity.CallActivity;
import com.norviro.freefly881.lib.ui.activity.IncomingCallActivity;
import com.portsip.PortSipSdk;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static com.norviro.freefly881.lib.ui.activity.contacts.ContactScreens.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NotAddedContactsServiceTest {

    @BeforeClass
    public static void startServer() throws Exception {
        TestSupport.server();
    }

    /**
     * Reads started activities in order and skips any of another class, so every queued start
     * before the first match is used up. It then builds the matching activity from its own intent
     * and runs it through setup.
     */
    private static <T extends Activity> ActivityController<T> open(Class<T> type) {
        Intent intent;
        do {
            intent = shadowOf(app()).getNextStartedActivity();
        } while (!type.getName().equals(intent.getComponent().getClassName()));
        return Robolectric.buildActivity(type, intent).setup();
    }

    @Test
    public void aCallerWhoIsNoContactIsStoredWithItsDetailsAndNamedByTheNextCallScreens() throws Exception {
        login("8816600001");
        user("8816600002", "Nia", "Cole", "company", "Cole Inc");
        PortSipSdk sdk = app().getSipService().getPortSIPSDK();

        // The session id 701 ties this invite to the later onInviteClosed for the same session.
        sdk.onInviteIncoming(701, "8816600002");
        ActivityController<IncomingCallActivity> ringing = open(IncomingCallActivity.class);
        // The missed call's history row asks for the caller's details.
        sdk.onInviteClosed(701);
        // The ringing screen is torn down by hand because nothing in the test does it once the
        // invite closes.
        ringing.pause().stop().destroy();
        run();
        // The company reaches the stored row from the details given to user(), which shows the
        // caller's details were stored.
        assertEquals("Cole Inc", value(NotAddedContactsProvider.URI, "notAddedCompany", "notAddedNumber=?", "8816600002"));

        // A new session id is used for the second call from the same number.
        sdk.onInviteIncoming(702, "8816600002");
        ringing = open(IncomingCallActivity.class);
        // The number is not a contact, so this name can come only from the stored first and last
        // names.
        assertEquals("Nia Cole", text(ringing.get(), R.id.nameTv));
        ringing.get().findViewById(R.id.acceptCallBtn).performClick();
        ringing.pause().stop().destroy();
        ActivityController<CallActivity> call = open(CallActivity.class);
        assertEquals("Nia Cole", text(call.get(), R.id.contact_name));
        run();
        // Still one row after the second call, so a caller who is already stored is not added
        // again.
        assertEquals(1, count(NotAddedContactsProvider.URI, null));
    }
}
