/*
 * Robolectric test of the Getui push receiver. After a login through the real login screen, it
 * broadcasts Getui messages to the app and checks what reached the server and the sync framework.
 * push sends one broadcast, idles the main looper so the receiver runs, then runs any services it
 * started, so checks made after it see the finished work.
 */
package com.norviro.freefly881.lib.net.push;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.norviro.freefly881.lib.FreeFlyApplication;
import com.norviro.freefly881.lib.R;
import com.norviro.freefly881.lib.TestSupport;
import com.norviro.freefly881.lib.ui.activity.LoginActivity;
import com.norviro.freefly881.stub.FreeFlyServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class IgetuiReceiverTest {
    private static FreeFlyServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = TestSupport.server();
    }

    /** A Getui broadcast as the host hands it to the app. */
    private static void push(Intent extras) throws Exception {
        FreeFlyApplication.getInstance().sendBroadcast(extras.setAction("com.norviro.freefly881.push.GETUI_MESSAGE"));
        shadowOf(Looper.getMainLooper()).idle();
        TestSupport.runStartedServices();
    }

    @Test
    public void theClientIdBecomesThePushTokenAndAVoiceMailPushStartsTheVoiceMailSync() throws Exception {
        server.addUser("8810300091", "getui91@mail.example", "secret123", "Gu", "Ti", "individual");
        // Logging in first means the push token is stored against this number, which is what
        // pushToken later looks up.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.loginNameEt)).setText("8810300091");
        ((EditText) login.findViewById(R.id.passwordEt)).setText("secret123");
        login.findViewById(R.id.loginButton).performClick();
        TestSupport.runStartedServices();

        push(new Intent().putExtra("action", 10002).putExtra("clientid", "cid91"));
        assertEquals("cid91", server.pushToken("8810300091"));
        assertEquals("AndroidIGT", server.pushPlatform("8810300091"));

        // The payload extra is a byte array of UTF-8 text, not a String.
        push(new Intent().putExtra("action", 10001).putExtra("payload", "{\"t\":2}".getBytes("UTF-8")));
        // The sync is looked up by the app's account and authority, and its extras hold the sync
        // type the push chose.
        ShadowContentResolver.Status sync = ShadowContentResolver.getStatus(FreeFlyApplication.sAccount, "com.norviro.freefly881");
        assertEquals(6, sync.syncExtras.getInt("com.norviro.freefly881.app.sync.KEY_SYNC_TYPE"));
    }
}
