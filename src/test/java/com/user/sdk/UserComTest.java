/*
 * Robolectric tests of the UserCom SDK against a local BackendServer, started fresh for each test;
 * they check what the server recorded rather than the SDK's internals. setUp clears UserCom's
 * static instance by reflection, so every test begins with no SDK built. The build helpers then
 * wait until the anonymous customer that building registers has stored its UserKey. SDK requests
 * and callbacks finish on other threads, so tests poll with await, which also drains the main
 * looper. Callback results are collected in an AtomicReference that awaitResult empties after each
 * read. The FirebaseInstanceId stub keeps one token per process, so server.device(token()) tells
 * which user key the device is registered to.
 */
package com.user.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.user.sdk.backend.BackendServer;
import com.user.sdk.customer.Customer;
import com.user.sdk.customer.CustomerRepositoryImpl;
import com.user.sdk.customer.CustomerUpdateCallback;
import com.user.sdk.customer.RegisterResponse;
import com.user.sdk.customer.RetrofitCustomerApi;
import com.user.sdk.events.ProductEventType;
import com.user.sdk.events.UserComEvent;
import com.user.sdk.preloadContent.PreloadContent;
import com.user.sdk.preloadContent.PreloadContentCallback;
import com.user.sdk.storage.SharedPrefsEventStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import retrofit2.HttpException;

@RunWith(RobolectricTestRunner.class)
public class UserComTest {
    /**
     * These must match the keys the server was built with; any other key gets a 401, as
     * registerReportsServerError shows.
     */
    private static final String API_KEY = "api-key";
    private static final String INTEGRATIONS_KEY = "integrations-key";
    private Application app;
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = new BackendServer(API_KEY, INTEGRATIONS_KEY);
        server.start();
        // A fresh process: no SDK built yet.
        Field instance = UserCom.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // The field is static, so set takes a null target and null as the value. Without this,
        // getInstance would return the instance from the previous test, whose server has already
        // stopped.
        instance.set(null, null);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Polls every 10 ms for up to 5 s and fails the test on timeout. Each round idles the main
     * looper so callbacks posted to the main thread get run; an interrupt is turned into an
     * AssertionError.
     */
    static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private UserCom build(UserCom.Builder builder) {
        builder.build();
        // build returns before its anonymous registration finishes; tests read storedUserKey right
        // afterwards, so it must already be set.
        await(() -> !storedUserKey().isEmpty());
        return UserCom.getInstance();
    }

    private UserCom build() {
        return build(new UserCom.Builder(app, API_KEY, INTEGRATIONS_KEY, server.getBaseUrl()));
    }

    private String storedUserKey() {
        // The UserKey entry in the UserComInternal preferences holds the current user's key; an
        // empty string means none is stored.
        return app.getSharedPreferences("UserComInternal", Context.MODE_PRIVATE).getString("UserKey", "");
    }

    private static String token() {
        // The stub's Task is already complete, so getResult returns at once with the same token
        // for the whole process.
        return FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken();
    }

    private boolean recorded(String userKey, String field, String value) {
        // True if any event recorded under the key has this field equal to value; calling equals
        // on value copes with events that lack the field.
        return server.events(userKey).stream().anyMatch(e -> value.equals(e.get(field)));
    }

    /**
     * Success stores the new user key and failure stores the Throwable, so a non-null value means
     * either outcome has arrived; callers cast it to the type they expect.
     */
    static CustomerUpdateCallback customerCallback(AtomicReference<Object> result) {
        return new CustomerUpdateCallback() {
            @Override
            public void onSuccess(RegisterResponse response) {
                result.set(response.getKey());
            }

            @Override
            public void onFailure(Throwable throwable) {
                result.set(throwable);
            }
        };
    }

    /**
     * Stores the content text on success or the Throwable on failure, for the same single-slot use
     * as customerCallback.
     */
    static PreloadContentCallback contentCallback(AtomicReference<Object> result) {
        return new PreloadContentCallback() {
            @Override
            public void onSuccess(PreloadContent content) {
                result.set(content.getContent());
            }

            @Override
            public void onFailure(Throwable t) {
                result.set(t);
            }
        };
    }

    /**
     * Clearing after the read lets one reference serve several calls in turn.
     */
    private Object awaitResult(AtomicReference<Object> result) {
        await(() -> result.get() != null);
        return result.getAndSet(null);
    }

    @Test
    public void buildRegistersAnonymousCustomerAndChecksSettings() {
        assertThrows(AssertionError.class, UserCom::getInstance);
        String url = server.getBaseUrl();
        assertThrows(IllegalArgumentException.class, () -> new UserCom.Builder(app, "", INTEGRATIONS_KEY, url).build());
        assertThrows(IllegalArgumentException.class, () -> new UserCom.Builder(app, API_KEY, INTEGRATIONS_KEY, null).build());
        assertThrows(IllegalArgumentException.class, () -> new UserCom.Builder(app, API_KEY, INTEGRATIONS_KEY, url.replace("user.com/", "")).build());
        // The failed builds leave no instance behind.
        assertThrows(AssertionError.class, UserCom::getInstance);

        build();
        // The anonymous customer that build registers owns the device token and was sent an empty
        // customer map.
        assertEquals(storedUserKey(), server.device(token()));
        assertTrue(server.customer(storedUserKey()).isEmpty());
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel("user_com"));
    }

    @Test
    public void registerSendsCustomerAndTokenAndStoresKey() {
        UserCom userCom = build();
        AtomicReference<Object> result = new AtomicReference<>();
        // The custom attribute plan reaches the server as a top-level customer field, next to
        // email and first_name.
        userCom.register(new Customer().email("ala@example.com").firstName("Ala").attribute("plan", "gold"), customerCallback(result));
        String key = (String) awaitResult(result);
        assertEquals(key, storedUserKey());
        assertEquals(key, server.device(token()));
        Map<String, Object> customer = server.customer(key);
        assertEquals("ala@example.com", customer.get("email"));
        assertEquals("Ala", customer.get("first_name"));
        assertEquals("gold", customer.get("plan"));

        // A key set on the repository is kept for the next process.
        new CustomerRepositoryImpl(new RetrofitCustomerApi(null), new SharedPrefsEventStore(app)).setUserKey("other");
        assertEquals("other", new CustomerRepositoryImpl(new RetrofitCustomerApi(null), new SharedPrefsEventStore(app)).getUserKey());
    }

    @Test
    public void registerReportsServerError() {
        // The build helper is not used here: with a wrong API key every request gets a 401,
        // including build's own anonymous registration, so no key is ever stored and build() would
        // time out waiting for one.
        new UserCom.Builder(app, "wrong-key", INTEGRATIONS_KEY, server.getBaseUrl()).build();
        AtomicReference<Object> result = new AtomicReference<>();
        UserCom.getInstance().register(new Customer().email("ala@example.com"), customerCallback(result));
        // Retrofit reports the non-2xx answer as an HttpException carrying the status code.
        assertEquals(401, ((HttpException) awaitResult(result)).code());
        assertEquals("", storedUserKey());
    }

    @Test
    public void eventsReachServerAndFailedOnesAreSentAgain() throws Exception {
        UserCom userCom = build();
        String key = storedUserKey();
        userCom.sendEvent(new UserComEvent("purchase", Map.of("value", 10)));
        userCom.sendProductEvent("p1", ProductEventType.ADD_TO_CART, Map.of("price", 5));
        // Plain events are matched by name and product events by product_id.
        await(() -> recorded(key, "name", "purchase") && recorded(key, "product_id", "p1"));

        // While the server is down both sends fail; the 300 ms sleep gives them time to fail
        // before the restart.
        server.stop();
        userCom.sendEvent(new UserComEvent("offline", Map.of()));
        userCom.sendProductEvent("p2", ProductEventType.PURCHASE, Map.of());
        Thread.sleep(300);
        // BackendServer restarts on the same port and keeps what it recorded, so the SDK's base
        // URL stays valid.
        server.start();
        assertFalse(recorded(key, "name", "offline"));
        UserCom.getInstance();
        UserCom.getInstance();
        await(() -> recorded(key, "name", "offline") && recorded(key, "product_id", "p2"));
        Thread.sleep(300);
        UserCom.getInstance();
        Thread.sleep(300);
        // Even with getInstance called again after delivery, each failed event must be resent only
        // once.
        assertEquals(1, server.events(key).stream().filter(e -> "offline".equals(e.get("name"))).count());
    }

    @Test
    public void screensAreTracked() {
        // trackAllActivities(true) makes the SDK send a screen event for the activity by itself.
        // The explicit trackScreen calls then add a second FragmentActivity event and one Fragment
        // event, for 3 SCREEN events in all.
        UserCom userCom = build(new UserCom.Builder(app, API_KEY, INTEGRATIONS_KEY, server.getBaseUrl()).trackAllActivities(true));
        String key = storedUserKey();
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        userCom.trackScreen(activity);
        userCom.trackScreen(new Fragment());
        await(() -> server.events(key).stream().filter(e -> "SCREEN".equals(e.get("type"))).count() == 3);
        assertEquals(2, server.events(key).stream().filter(e -> "FragmentActivity".equals(e.get("name"))).count());
        assertTrue(recorded(key, "name", "Fragment"));
    }

    @Test
    public void pushShowsNotificationWhoseTapSendsOpenedEvent() {
        UserCom userCom = build();
        String key = storedUserKey();
        // Without the user_com_notification source the message is not the SDK's, and
        // onNotification returns false.
        assertFalse(userCom.onNotification(app, new RemoteMessage.Builder("app").addData("title", "Other").build()));
        RemoteMessage push = new RemoteMessage.Builder("app").addData("source", "user_com_notification")
                .addData("id", "42").addData("title", "Sale").addData("message", "Half price").build();
        assertTrue(userCom.onNotification(app, push));

        Notification notification = Shadows.shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals("Sale", notification.extras.getString(Notification.EXTRA_TITLE));
        // The saved intent is what a tap on the notification would deliver. A plain Intent is
        // refused, while this one sends notification_clicked with the push id in its data.
        Intent tap = Shadows.shadowOf(notification.contentIntent).getSavedIntent();
        assertFalse(userCom.handleRouteFromNotification(new Intent()));
        assertTrue(userCom.handleRouteFromNotification(tap));
        await(() -> server.events(key).stream().anyMatch(e -> "notification_clicked".equals(e.get("name"))
                && "42".equals(((Map<?, ?>) e.get("data")).get("id"))));
    }

    @Test
    public void preloadContentIsFetchedThenShown() {
        UserCom userCom = build();
        server.putContent("banner", "<b>Hi</b>");
        AtomicReference<Object> result = new AtomicReference<>();
        userCom.showPreloadContent("banner", contentCallback(result));
        // Showing before any fetch fails with IllegalStateException, because show uses only
        // content stored by an earlier fetch.
        assertTrue(awaitResult(result) instanceof IllegalStateException);
        userCom.fetchPreloadContent("missing", contentCallback(result));
        // An unknown content key comes back as a 404 HttpException.
        assertEquals(404, ((HttpException) awaitResult(result)).code());

        userCom.fetchPreloadContent("banner", contentCallback(result));
        assertEquals("<b>Hi</b>", awaitResult(result));
        userCom.showPreloadContent("banner", contentCallback(result));
        assertEquals("<b>Hi</b>", awaitResult(result));
        // Showing also reports the key to the server, which lists it in shownContent.
        await(() -> server.shownContent().contains("banner"));
    }

    @Test
    public void automationFetchesQueuedContent() {
        UserCom userCom = build();
        server.putContent("promo", "10% off");
        // Content is queued under the anonymous key, and the server keeps a key the request
        // carries. After registering, the SDK pulls queued content and stores it in the
        // UserComPreloadContent preferences, so show works with no fetch.
        server.queueContent(storedUserKey(), "promo");
        AtomicReference<Object> result = new AtomicReference<>();
        userCom.register(new Customer().email("ala@example.com"), customerCallback(result));
        awaitResult(result);
        await(() -> app.getSharedPreferences("UserComPreloadContent", Context.MODE_PRIVATE).contains("promo"));
        userCom.showPreloadContent("promo", contentCallback(result));
        assertEquals("10% off", awaitResult(result));
    }

    @Test
    public void logoutUnregistersAndStartsAnonymousCustomer() {
        UserCom userCom = build();
        AtomicReference<Object> result = new AtomicReference<>();
        userCom.register(new Customer().email("ala@example.com"), customerCallback(result));
        String key = (String) awaitResult(result);
        server.putContent("banner", "Hi");
        userCom.fetchPreloadContent("banner", contentCallback(result));
        awaitResult(result);

        // logout sends a logout event for the old key and registers a fresh anonymous customer
        // that takes over the device token. It also resets the stored CustomerKey data to {} and
        // drops the fetched content, so show fails again.
        userCom.logout();
        await(() -> recorded(key, "name", "logout"));
        await(() -> !storedUserKey().isEmpty() && !storedUserKey().equals(key));
        assertNotEquals(key, server.device(token()));
        assertEquals(storedUserKey(), server.device(token()));
        assertTrue(server.customer(storedUserKey()).isEmpty());
        assertEquals("{}", app.getSharedPreferences("UserComInternal", Context.MODE_PRIVATE).getString("CustomerKey", null));
        userCom.showPreloadContent("banner", contentCallback(result));
        assertTrue(awaitResult(result) instanceof IllegalStateException);
    }
}
