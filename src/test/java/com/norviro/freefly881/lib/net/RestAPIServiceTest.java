/*
 * Robolectric tests that run requests through RestAPIService the way the app does. send starts the
 * service with an ACTION_SYNC intent that carries a result receiver and the request, then runs the
 * started services so their callbacks can be checked once it returns. The receiver appends each
 * result code and bundle to two parallel lists. JUnit makes a new instance for each test, so the
 * indexes count callbacks across all sends within one test. All tests share the server from
 * TestSupport, and each test adds its own user to it.
 */
package com.norviro.freefly881.lib.net;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.norviro.freefly881.lib.FreeFlyApplication;
import com.norviro.freefly881.lib.TestSupport;
import com.norviro.freefly881.lib.data.gson.results.LoginResult;
import com.norviro.freefly881.lib.data.model.Profile;
import com.norviro.freefly881.lib.net.requests.auth.LoginRequest;
import com.norviro.freefly881.lib.net.requests.user.GetProfileRequest;
import com.norviro.freefly881.lib.utils.Util;
import com.norviro.freefly881.stub.FreeFlyServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class RestAPIServiceTest {
    private static FreeFlyServer server;
    /**
     * Each send adds two entries here, so the final callback of the first send is at index 1, of
     * the second at index 3 and of the third at index 5.
     */
    private final List<Integer> codes = new ArrayList<Integer>();
    private final List<Bundle> results = new ArrayList<Bundle>();

    @BeforeClass
    public static void startServer() throws Exception {
        server = TestSupport.server();
    }

    private void send(BaseRequest request) throws Exception {
        RestAPIResultReceiver receiver = new RestAPIResultReceiver(new Handler(Looper.getMainLooper()));
        receiver.setReceiver(new RestAPIResultReceiver.Receiver() {
            @Override
            public void onReceiveResult(int resultCode, Bundle resultData) {
                codes.add(resultCode);
                results.add(resultData);
            }
        });
        FreeFlyApplication app = FreeFlyApplication.getInstance();
        app.startService(new Intent(Intent.ACTION_SYNC, null, app, RestAPIService.class)
                .putExtra("receiver", receiver).putExtra("request", request));
        TestSupport.runStartedServices();
    }

    @Test
    public void aRequestReportsRunningThenItsResult() throws Exception {
        server.addUser("8810002001", "dee@mail.example", "secret123", "Dee", "Fox", "business");
        send(new LoginRequest("dee@mail.example", "secret123", "device"));

        assertEquals(291, (int) codes.get(0));
        assertEquals(293, (int) codes.get(1));
        LoginResult.Result result = (LoginResult.Result) results.get(1).getSerializable(BaseRequest.INTENT_RESULT);
        assertEquals("8810002001", result.getProfile().getNumber());
    }

    @Test
    public void aServerErrorArrivesAsItsServerException() throws Exception {
        // No user was added for this address, so the login fails; the failure arrives as the
        // second callback, with a ServerException in its bundle.
        send(new LoginRequest("nobody@mail.example", "secret123", "device"));

        assertEquals(801, (int) codes.get(1));
        ServerException se = (ServerException) results.get(1).getSerializable("ff_extra_server_exception");
        assertEquals(2, se.getCode());
    }

    @Test
    public void anExpiredSessionLogsInAgainWithTheStoredAccount() throws Exception {
        server.addUser("8810002002", "eve@mail.example", "secret123", "Eve", "Gur", "individual");
        FreeFlyApplication app = FreeFlyApplication.getInstance();
        send(new LoginRequest("eve@mail.example", "secret123", "device"));
        String oldToken = ((LoginResult.Result) results.get(1).getSerializable(BaseRequest.INTENT_RESULT)).getAuthToken();
        // The token and the stored credentials are set by hand, as a successful login would leave
        // them, so the service has an account to log in with again.
        Util.setSessionToken(app, oldToken);
        Util.setAccountName(app, "eve@mail.example");
        Util.setPassword(app, "secret123");
        // Expiring the token on the server makes the next request fail while the app still holds
        // that token.
        server.expireSession(oldToken);

        send(new GetProfileRequest());
        // The failing request is reported, not retried: its bundle still carries the error, but
        // the service has meanwhile stored a different token.
        assertEquals(6, ((ServerException) results.get(3).getSerializable("ff_extra_server_exception")).getCode());
        String newToken = Util.getSessionToken(app);
        assertNotNull(newToken);
        assertNotEquals(oldToken, newToken);

        // A third send uses the new token and succeeds, with its result at index 5.
        send(new GetProfileRequest());
        assertEquals(293, (int) codes.get(5));
        assertEquals("8810002002", ((Profile) results.get(5).getSerializable(BaseRequest.INTENT_RESULT)).getNumber());
    }
}
