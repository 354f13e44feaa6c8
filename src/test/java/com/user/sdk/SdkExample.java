/*
 * Walks one app session through the SDK against a local BackendServer and prints the results:
 * build, register, an event and a product event, fetching and showing preload content, and a push
 * message. Building registers an anonymous customer first, so the example waits for the stored
 * UserKey before calling register. Every SDK call answers on other threads, so the example polls
 * with UserComTest.await and reuses one AtomicReference for the callback results. At the end it
 * waits until the server holds both events and the shown content, then prints what the server
 * recorded.
 */
package com.user.sdk;

import android.app.Application;
import android.content.Context;

import com.google.firebase.messaging.RemoteMessage;
import com.user.sdk.backend.BackendServer;
import com.user.sdk.customer.Customer;
import com.user.sdk.events.ProductEventType;
import com.user.sdk.events.UserComEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/**
 * An app's use of the SDK against the stand-in backend, printing what comes back and what the
 * server recorded. Run with: mvn -q test -Dtest=SdkExample
 */
@RunWith(RobolectricTestRunner.class)
public class SdkExample {

    @Test
    public void useSdk() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BackendServer server = new BackendServer("api-key", "integrations-key");
        server.start();
        server.putContent("welcome", "Welcome aboard!");
        // build sets up the singleton that getInstance returns on the next line.
        new UserCom.Builder(app, "api-key", "integrations-key", server.getBaseUrl()).build();
        UserCom userCom = UserCom.getInstance();
        // The anonymous customer that build registers comes first; register then updates it.
        UserComTest.await(() -> !app.getSharedPreferences("UserComInternal", Context.MODE_PRIVATE).getString("UserKey", "").isEmpty());

        AtomicReference<Object> result = new AtomicReference<>();
        userCom.register(new Customer().email("ala@example.com").firstName("Ala"), UserComTest.customerCallback(result));
        UserComTest.await(() -> result.get() != null);
        // getAndSet(null) empties the holder, so the next await waits for a fresh callback.
        String key = (String) result.getAndSet(null);
        System.out.println("registered, user key: " + key);

        userCom.sendEvent(new UserComEvent("signed_up", Map.of("plan", "free")));
        userCom.sendProductEvent("book-1", ProductEventType.ADD_TO_CART, Map.of("price", 25));
        userCom.fetchPreloadContent("welcome", UserComTest.contentCallback(result));
        UserComTest.await(() -> result.get() != null);
        userCom.showPreloadContent("welcome", UserComTest.contentCallback(result));
        System.out.println("shown content: " + result.get());
        // The source data value marks the message as the SDK's own; onNotification returns whether
        // the SDK handled it.
        boolean handled = userCom.onNotification(app, new RemoteMessage.Builder("app").addData("source", "user_com_notification")
                .addData("id", "7").addData("title", "Hello").addData("message", "New offer").build());
        System.out.println("push handled by the SDK: " + handled);

        // Two events are expected under the registered key: the signed_up event and the product
        // event.
        UserComTest.await(() -> server.events(key).size() == 2 && !server.shownContent().isEmpty());
        System.out.println("server's customer: " + server.customer(key));
        System.out.println("server's events: " + server.events(key));
        System.out.println("server's shown contents: " + server.shownContent());
        server.stop();
    }
}
