/*
 * Drives AddContactActivity, the global contact search, against FreeFlyServer. Tests create users
 * with profile fields, pick criteria in the country and state spinners, send a query through the
 * accept button, and check the result rows: their text, the mail, web and call buttons, and the
 * details screen a row opens. Started services, loaders and frames advance only when the test
 * pumps them with run(), idle() and frame() from ContactScreens. So every step that needs a server
 * reply or a new frame is followed by one of these. Other tests cover paging, a recreated screen,
 * private fields and a picture that changes between search and download.
 */
package com.norviro.freefly881.lib.ui.activity.contacts;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.norviro.freefly881.lib.R;
import com.norviro.freefly881.lib.TestSupport;
import com.norviro.freefly881.lib.net.BaseRequest;
import com.norviro.freefly881.lib.net.RestAPIService;
import com.norviro.freefly881.lib.sqlite.ContactsProvider;
import com.norviro.freefly881.lib.ui.activity.CallActivity;
import com.norviro.freefly881.lib.ui.widget.RoundImageLayout;
import com.norviro.freefly881.lib.utils.Util;
import com.norviro.freefly881.stub.FreeFlyServer;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static com.norviro.freefly881.lib.ui.activity.contacts.ContactScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AddContactTest {
    /**
     * Fetched once for the class; each test logs in and creates users under numbers of its own.
     */
    private static FreeFlyServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = TestSupport.server();
        // Spinners select as on a device: after layout, and never in an empty list.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    /**
     * Sets the property back to false after the class, so the setting made in startServer doesn't
     * carry over to other test classes run in the same JVM.
     */
    @AfterClass
    public static void resetSpinners() {
        System.setProperty("robolectric.useRealSpinnerSelection", "false");
    }

    private static AddContactActivity searchScreen() throws Exception {
        // Builds, starts and shows the screen; the idle() after it lets its loaders fill the
        // spinners before a test reads them.
        AddContactActivity a = Robolectric.buildActivity(AddContactActivity.class).setup().visible().get();
        idle();
        return a;
    }

    /**
     * Selects the spinner row whose cursor has name in column 1. The cursor may still be loading,
     * so the whole list is rescanned up to 50 times with idle() between scans, about 50 × 100 ms
     * of sleeps at most. If the name never shows up, the AssertionError names it. The extra idle()
     * after setSelection lets whatever reacts to the selection run before the next step.
     */
    private static void choose(Activity a, int spinnerId, String name) throws Exception {
        Spinner spinner = (Spinner) a.findViewById(spinnerId);
        for (int tries = 0; tries < 50; tries++, idle()) {
            for (int i = 0; i < spinner.getCount(); i++) {
                if (name.equals(((Cursor) spinner.getItemAtPosition(i)).getString(1))) {
                    spinner.setSelection(i);
                    idle();
                    return;
                }
            }
        }
        throw new AssertionError(name + " is not in the list");
    }

    /**
     * Types the query and taps accept. run() executes the started search service and delivers its
     * reply; frame() lays the list out before it is returned.
     */
    private static ListView search(Activity a, String query) throws Exception {
        ((EditText) a.findViewById(R.id.searchContactEt)).setText(query);
        a.findViewById(R.id.acceptGlobalSearchIv).performClick();
        run();
        frame();
        return (ListView) a.findViewById(R.id.contactsLv);
    }

    @Test
    public void aSearchByCriteriaAndPlaceFindsAUserWhoseRowCallsMailsBrowsesAndOpensDetailsWhereAddStoresTheContact() throws Exception {
        login("8816200001");
        // All four users match "quill" by company or by name. Rob differs from Rita only in state,
        // Ray only in country id "1" versus "2", and the last user only in having no company. With
        // the criteria set below, only Rita is expected.
        user("8816200002", "Rita", "Vale", "company", "Quill Works", "countryId", "1", "state", "Texas", "city", "Austin",
                "website", "http://rita.example", "makeEmailPublic", "true", "mobilePhone", "15550202", "makeMobilePhonePublic", "true");
        user("8816200003", "Rob", "Vale", "company", "Quill Works", "countryId", "1", "state", "Alaska", "city", "Austin");
        user("8816200004", "Ray", "Vale", "company", "Quill Works", "countryId", "2", "state", "Texas", "city", "Austin");
        user("8816200005", "Quill", "Works", "countryId", "1", "state", "Texas", "city", "Austin");
        AddContactActivity a = searchScreen();
        choose(a, R.id.countrySpinner, "United States");
        choose(a, R.id.stateSpinner, "Texas");
        ((EditText) a.findViewById(R.id.cityET)).setText("Austin");
        ((CheckBox) a.findViewById(R.id.BusinessCb)).setChecked(true);
        // The all-criteria box starts unchecked; the search below relies on that.
        assertTrue(!((CheckBox) a.findViewById(R.id.allCriteriaCb)).isChecked());

        ListView list = search(a, "quill");
        // Searching hides the criteria panel.
        assertEquals(View.GONE, a.findViewById(R.id.globalCriteriasRL).getVisibility());
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Rita Vale", text(row, R.id.contactNameTv));
        assertEquals("Quill Works", text(row, R.id.contactCompanyTv));
        // The address joins the country's name, the state and the city with ", "; country id "1"
        // is listed as "United States".
        assertEquals("United States, Texas, Austin", text(row, R.id.contactAddressTv));

        row.findViewById(R.id.contactMailBtn).performClick();
        Intent mail = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO + " mailto 8816200002@mail.example", mail.getAction() + " " + mail.getScheme() + " " + mail.getData().getSchemeSpecificPart());
        row.findViewById(R.id.contactWebBtn).performClick();
        Intent web = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " http://rita.example", web.getAction() + " " + web.getData());
        row.findViewById(R.id.contactCallBtn).performClick();
        // In the call dialog, item 1 calls the public mobile phone: ACTION_CALL on tel:15550202,
        // started from the activity.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent mobile = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL + " tel:15550202", mobile.getAction() + " " + mobile.getData());
        row.findViewById(R.id.contactCallBtn).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // Item 0 makes an app call instead; CallActivity is started through the application, so
        // the intent is taken from app() and not from the activity. It carries the contact's
        // number as ff_extra_contact_number.
        Intent call = shadowOf(app()).getNextStartedActivity();
        assertEquals(CallActivity.class.getName(), call.getComponent().getClassName());
        assertEquals("8816200002", call.getStringExtra("ff_extra_contact_number"));

        // The row opens the user's details; Add sends contacts/add and stores the contact.
        row.findViewById(R.id.showPorfileBtn).performClick();
        // next() checks that the started intent names ContactDetailsActivity and builds it from
        // that intent; frame() then builds the action bar menu, so the Add item can be clicked.
        ContactDetailsActivity details = next(a, ContactDetailsActivity.class).get();
        frame();
        assertEquals("Rita Vale", text(details, R.id.contactNameTv));
        assertEquals("Austin", text(details, R.id.contactCityTv));
        shadowOf(details).clickMenuItem(R.id.action_add);
        run();
        // After run(), the server lists Rita as 8816200001's only contact, and ContactsProvider
        // has a row for her number holding her first name.
        assertEquals(Arrays.asList("8816200002"), server.contactNumbers("8816200001"));
        assertEquals("Rita", value(ContactsProvider.URI, "firstName", "number='8816200002'"));
        assertTrue(details.isFinishing());

        // Until the sync gives the new row its server id, the row opens the user as new again; Add then refuses.
        row.findViewById(R.id.showPorfileBtn).performClick();
        // The same row opens the details as new again; Add shows the already-in-list toast, and
        // the provider still holds exactly one row for the number.
        details = next(a, ContactDetailsActivity.class).get();
        frame();
        shadowOf(details).clickMenuItem(R.id.action_add);
        assertEquals(details.getString(R.string.this_number_is_already_in_list), ShadowToast.getTextOfLatestToast());
        assertEquals(1, count(ContactsProvider.URI, "number=?", "8816200002"));
    }

    @Test
    public void privateEMailAndMobileOfferNoMailAndNoMobileCall() throws Exception {
        login("8816200011");
        user("8816200012", "Pia", "Holt", "keywords", "quietowl", "mobilePhone", "15550203");
        ListView list = search(searchScreen(), "quietowl");
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(View.GONE, row.findViewById(R.id.contactMailBtn).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.contactWebBtn).getVisibility());
        row.findViewById(R.id.contactCallBtn).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertNull(shadowOf(app()).getNextStartedActivity());
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void afterTheScreenIsRecreatedAHitShowsItsCountryOpensASiteWithoutSchemeAndHasNoMobileToCall() throws Exception {
        login("8816200021");
        user("8816200022", "Tess", "Lark", "keywords", "greyheron", "countryId", "1", "website", "tess.example");
        ActivityController<AddContactActivity> screen = Robolectric.buildActivity(AddContactActivity.class).setup().visible();
        idle();
        screen.recreate();
        idle();
        ListView list = search(screen.get(), "greyheron");
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("United States", text(row, R.id.contactAddressTv));
        row.findViewById(R.id.contactWebBtn).performClick();
        assertEquals("http://tess.example", shadowOf(screen.get()).getNextStartedActivity().getDataString());
        row.findViewById(R.id.contactCallBtn).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertNull(shadowOf(app()).getNextStartedActivity());
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void scrollingToTheEndOfAFullPageLoadsTheNextPage() throws Exception {
        login("8816300001");
        for (int i = 0; i < 55; i++) {
            user("88163001" + (10 + i), "Page", "User" + i, "keywords", "zebrafinch");
        }
        AddContactActivity a = searchScreen();
        ListView list = search(a, "zebrafinch");
        assertEquals(50, list.getAdapter().getCount());

        // Selecting the last loaded row, 49, lets the list reach its end on the next frame, which
        // sends the next-page request. run() executes it, and the last frame shows all 55 rows.
        list.setSelection(49);
        frame();
        run();
        frame();
        assertEquals(55, list.getAdapter().getCount());
    }

    @Test
    public void aPictureThatFailsToDownloadLeavesTheOtherPicturesOnTheirOwnRows() throws Exception {
        login("8816210001");
        user("8816210002", "Ada", "Gone", "keywords", "marshwren");
        user("8816210003", "Ben", "Shown", "keywords", "marshwren");
        uploadImage("8816210002", "ada's picture".getBytes());
        uploadImage("8816210003", "ben's picture".getBytes());
        AddContactActivity a = searchScreen();
        // run() first runs the services the screen started on opening, so the next started service
        // taken below is the search itself.
        run();
        ((EditText) a.findViewById(R.id.searchContactEt)).setText("marshwren");
        a.findViewById(R.id.acceptGlobalSearchIv).performClick();
        // The server answers the search; Ada changes her picture before the list downloads the old one.
        Intent search = shadowOf(app()).getNextStartedService();
        // The search service isn't run by run() here. Its request is executed directly with the
        // session token, and Ada's picture is replaced before the reply is handed back. The reply
        // therefore points at a picture the server no longer has.
        ResultReceiver receiver = search.getParcelableExtra("receiver");
        Bundle found = ((BaseRequest) search.getParcelableExtra("request")).execute(token());
        uploadImage("8816210002", "ada's new picture".getBytes());
        // The receiver gets RUNNING and then FINISHED with the reply, in the order the service
        // reports them.
        receiver.send(RestAPIService.STATUS_RUNNING, Bundle.EMPTY);
        receiver.send(RestAPIService.STATUS_FINISHED, found);
        // Waits up to 100 idle() rounds, about 10 s of sleeps, until Ben's avatar file exists; one
        // more idle() lets the rows take it.
        for (int tries = 0; tries < 100 && !Util.getContactAvatarPath("8816210003").exists(); tries++) {
            idle();
        }
        idle();

        ListView list = (ListView) a.findViewById(R.id.contactsLv);
        // Ada stays first. Her row asks the image loader for no URI, meaning the stub. Ben's row
        // loads from his own avatar file, so the failed download didn't move anyone's picture.
        assertEquals("Ada Gone", text(list.getAdapter().getView(0, null, list), R.id.contactNameTv));
        assertNull(photoLoading(list, 0));
        assertTrue(photoLoading(list, 1).startsWith(Uri.fromFile(Util.getContactAvatarPath("8816210003")).toString()));
    }

    /** The picture the row asks the image loader for, or null for the stub. */
    private static String photoLoading(ListView list, int position) {
        // Builds the row anew and asks ImageLoader which URI it is loading into that row's image
        // view.
        View row = list.getAdapter().getView(position, null, list);
        return ImageLoader.getInstance().getLoadingUriForView(((RoundImageLayout) row.findViewById(R.id.contactImageIv)).getImageView());
    }
}
