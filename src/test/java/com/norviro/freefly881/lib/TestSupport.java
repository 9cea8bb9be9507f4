/*
 * Helpers for the Robolectric tests. server starts the local REST server once and sets the API URL
 * property. logIn drives the login screen and then runs the services it started, and setProfile
 * installs a profile parsed from JSON. runStartedServices runs queued services on the calling
 * thread and idles the main looper so their results arrive; it refuses to run until server has
 * been called.
 */
package com.norviro.freefly881.lib;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.google.gson.Gson;
import com.norviro.freefly881.lib.data.gson.results.LoginResult;
import com.norviro.freefly881.lib.data.model.Profile;
import com.norviro.freefly881.lib.ui.activity.LoginActivity;
import com.norviro.freefly881.stub.FreeFlyServer;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowApplication;

import java.lang.reflect.Method;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests share: the REST stand-in on 127.0.0.1 (the app reaches it through the system
 * property freefly.api.url), and running the services the app started, as Android would.
 */
public final class TestSupport {
    /**
     * Started lazily by server() and kept for the sandbox's lifetime; runStartedServices also
     * checks it.
     */
    private static FreeFlyServer server;

    private TestSupport() {
    }

    /**
     * Starts the stand-in once and points the app at it. Call it before the application is created,
     * i.e. from a @BeforeClass method.
     */
    public static synchronized FreeFlyServer server() throws Exception {
        if (server == null) {
            server = new FreeFlyServer();
            server.start();
        }
        // Each Robolectric sandbox (one per test configuration) has its own copy of this class and
        // of its stand-in, so the property is set again for the sandbox that asks.
        System.setProperty(FreeFlyApplication.API_URL_PROPERTY, server.baseUrl());
        return server;
    }

    /**
     * Logs in on the login screen, as a user would, and runs the request; answers the login screen.
     */
    public static LoginActivity logIn(String loginName, String password) throws Exception {
        // setup takes the login screen through create, start and resume, so its fields and button
        // exist before they are filled in.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.loginNameEt)).setText(loginName);
        ((EditText) login.findViewById(R.id.passwordEt)).setText(password);
        // The click only queues its work; runStartedServices then runs whatever services it
        // started.
        login.findViewById(R.id.loginButton).performClick();
        runStartedServices();
        return login;
    }

    public static Profile setProfile(int id) {
        // For id 7 this gives number 881007 and the name Test User; the JSON is read in the shape
        // of the login result's profile and wrapped in Profile.
        Profile profile = new Profile(new Gson().fromJson("{\"id\":\"" + id + "\",\"number\":\"88100" + id
                + "\",\"firstName\":\"Test\",\"lastName\":\"User\",\"email\":\"user" + id + "@mail.example\"}",
                LoginResult.Result.Profile.class));
        FreeFlyApplication.getInstance().setProfile(profile);
        return profile;
    }

    /**
     * Runs every service started so far, and the ones they start, on this thread; then delivers
     * what they posted to the main thread.
     */
    public static void runStartedServices() throws Exception {
        // Enforces the call order: server() must have run first.
        if (server == null) {
            throw new IllegalStateException("start the stand-in with TestSupport.server() in @BeforeClass first");
        }
        ShadowApplication app = shadowOf((Application) FreeFlyApplication.getInstance());
        Intent intent;
        while ((intent = app.getNextStartedService()) != null) {
            // Services must be started with an explicit component, because the class is loaded
            // from its name.
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            Service service = Robolectric.buildService(type, intent).create().get();
            if (service instanceof IntentService) {
                // onHandleIntent is protected, so it is called through reflection. It runs on this
                // thread rather than on the worker thread an IntentService would use, and the
                // service's onStartCommand is bypassed.
                Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
            } else {
                // Other services get flags 0 and start id 1, and their return value is ignored.
                service.onStartCommand(intent, 0, 1);
            }
            // Idling after each service delivers its main-thread posts, which may queue further
            // services for the loop to pick up.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // This final idle also runs when no service was queued.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
