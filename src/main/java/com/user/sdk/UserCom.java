package com.user.sdk;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.user.sdk.api.ApiFactory;
import com.user.sdk.api.ApiFactoryImpl;
import com.user.sdk.customer.Customer;
import com.user.sdk.customer.CustomerRepository;
import com.user.sdk.customer.CustomerRepositoryImpl;
import com.user.sdk.customer.CustomerUpdateCallback;
import com.user.sdk.customer.RegisterResponse;
import com.user.sdk.customer.RetrofitCustomerApi;
import com.user.sdk.events.EventRepository;
import com.user.sdk.events.EventRepositoryImpl;
import com.user.sdk.events.EventService;
import com.user.sdk.events.LogoutEvent;
import com.user.sdk.events.NotificationEventFactory;
import com.user.sdk.events.ProductEventRequest;
import com.user.sdk.events.ProductEventType;
import com.user.sdk.events.ScreenTracker;
import com.user.sdk.events.UserComEvent;
import com.user.sdk.events.predefined.PushTokenInfo;
import com.user.sdk.notification.UcNotificationManager;
import com.user.sdk.preloadContent.AutomationService;
import com.user.sdk.preloadContent.PreloadContent;
import com.user.sdk.preloadContent.PreloadContentCache;
import com.user.sdk.preloadContent.PreloadContentCallback;
import com.user.sdk.preloadContent.PreloadContentConverter;
import com.user.sdk.preloadContent.PreloadContentManager;
import com.user.sdk.preloadContent.PreloadContentRepository;
import com.user.sdk.storage.EventStore;
import com.user.sdk.storage.SharedPrefsEventStore;

import java.util.Map;

/**
 * Entry point of the User.com SDK.
 * The SDK needs to be initialized through {@link Builder} before using anything else from it (e.g. from onCreate()
 * method of Application
 * class).
 * All the methods that are provided by User.com SDK can be accessed after calling UserCom.getInstance().
 */
public final class UserCom {
    private static final String TAG = UserCom.class.getSimpleName();
    /**
     * Null until the first successful build; every later successful build replaces it.
     */
    private static UserCom instance;

    private final EventService eventService;
    private final EventRepository eventRepository;
    private final CustomerRepository customerRepository;
    private final ScreenTracker screenTracker;
    private final CustomTabsConfig customTabsConfig;
    private final AutomationService automationService;
    private final PreloadContentCache preloadContentCache;
    private final PreloadContentRepository preloadContentRepository;
    private final PreloadContentManager preloadContentManager;

    /**
     * Used for configuring the User.com SDK.
     */
    public static class Builder {

        private final Application application;
        private final String apiKey;
        private final String baseUrl;
        private final String integrationsApiKey;

        /**
         * Null unless set; CustomTabsConfig then substitutes a default CustomTabsIntent.Builder.
         */
        private CustomTabsIntent.Builder customTabsBuilder;
        private boolean trackAllActivities = false;
        private boolean openLinksInChromeCustomTabs = true;

        /**
         * Only required constructor.
         *
         * @param application        Android application.
         * @param apiKey             API key for the User.com backend.
         * @param integrationsApiKey API key for the User.com integrations.
         * @param baseUrl            Base url for your User.com server, must contain user.com/
         */
        public Builder(Application application, String apiKey, String integrationsApiKey, String baseUrl) {
            this.application = application;
            this.apiKey = apiKey;
            this.baseUrl = baseUrl;
            this.integrationsApiKey = integrationsApiKey;
        }

        /**
         * Publishes the SDK instance instead of returning it; use getInstance() afterwards. Throws
         * IllegalArgumentException for a missing key or an unusable base URL.
         */
        public void build() {
            new UserCom(this);
        }

        /**
         * Set to true if all activities should be automatically tracked.
         * <p>
         * (default: false)
         *
         * @param trackAllActivities boolean which determines if all your activities should be automatically tracked.
         * @return UserCom.Builder for further configuration.
         */
        public Builder trackAllActivities(boolean trackAllActivities) {
            this.trackAllActivities = trackAllActivities;
            return this;
        }

        /**
         * Set to true to open links in Chrome Custom Tabs.
         * (default: true)
         *
         * @param openLinksInChromeCustomTabs boolean for opening links in Chrome custom tabs.
         * @return UserCom.Builder for further configuration.
         */
        public Builder openLinksInChromeCustomTabs(boolean openLinksInChromeCustomTabs) {
            this.openLinksInChromeCustomTabs = openLinksInChromeCustomTabs;
            return this;
        }

        /**
         * Set a custom CustomTabsIntent.Builder, which is used to open any link in the app.
         *
         * @param customTabsBuilder custom CustomTabsIntent.Builder.
         * @return UserCom.Builder for further configuration.
         */
        public Builder setCustomTabsBuilder(CustomTabsIntent.Builder customTabsBuilder) {
            this.customTabsBuilder = customTabsBuilder;
            return this;
        }
    }

    /**
     * Link settings taken from the Builder at build time. A null CustomTabsIntent.Builder is
     * replaced by a default one, so getCustomTabsBuilder never returns null.
     */
    public static class CustomTabsConfig {
        private final boolean openLinksInChromeCustomTabs;
        private final CustomTabsIntent.Builder customTabsBuilder;


        private CustomTabsConfig(boolean openLinksInChromeCustomTabs, CustomTabsIntent.Builder customTabsBuilder) {
            this.openLinksInChromeCustomTabs = openLinksInChromeCustomTabs;
            this.customTabsBuilder = (customTabsBuilder == null) ? new CustomTabsIntent.Builder() : customTabsBuilder;
        }

        public CustomTabsIntent.Builder getCustomTabsBuilder() {
            return customTabsBuilder;
        }

        public boolean isOpenLinksInChromeCustomTabs() {
            return openLinksInChromeCustomTabs;
        }
    }

    /**
     * Validation comes first, so a rejected configuration creates no components and never reaches
     * the singleton.
     */
    private UserCom(Builder builder) {
        // checks for empty keys & base url
        if (builder.apiKey == null || builder.apiKey.isEmpty()) {
            throw new IllegalArgumentException("User.com SDK api key is null or empty");
        }

        if (builder.baseUrl == null || builder.baseUrl.isEmpty()) {
            throw new IllegalArgumentException("User.com SDK base url is null or empty");
        } else if (!builder.baseUrl.contains("user.com/")) {
            throw new IllegalArgumentException("User.com SDK base url must end with user.com/");
        }

        if (builder.integrationsApiKey == null || builder.integrationsApiKey.isEmpty()) {
            throw new IllegalArgumentException("User.com SDK integrations Api key is null or empty");
        }

        ApiFactory apiFactory = new ApiFactoryImpl();
        // The event and customer repositories share this store, so the user key and customer they
        // persist live in the same preferences file.
        EventStore eventStore = new SharedPrefsEventStore(builder.application);

        this.eventService = new EventService(apiFactory.createEventApi(builder.apiKey, builder.baseUrl));
        this.eventRepository = new EventRepositoryImpl(eventService, eventStore);
        this.customerRepository = new CustomerRepositoryImpl(new RetrofitCustomerApi(apiFactory.createCustomerApi(builder.apiKey, builder.baseUrl)), eventStore);
        this.screenTracker = new ScreenTracker(builder.application, eventRepository, builder.trackAllActivities);
        this.customTabsConfig = new CustomTabsConfig(builder.openLinksInChromeCustomTabs, builder.customTabsBuilder);
        this.preloadContentCache = new PreloadContentCache(builder.application, new PreloadContentConverter());
        this.preloadContentRepository = new PreloadContentRepository(apiFactory.createPreloadContentApi(builder.apiKey, builder.baseUrl));
        this.preloadContentManager = new PreloadContentManager(preloadContentCache, preloadContentRepository);
        // Automation-triggered content goes through the same path as fetchPreloadContent. Results
        // are only logged because no caller is waiting for them.
        this.automationService = new AutomationService(builder.integrationsApiKey, builder.baseUrl, (contentId) -> {
            fetchPreloadContent(contentId, new PreloadContentCallback() {
                @Override
                public void onSuccess(PreloadContent preloadContent) {
                    Log.d(TAG, "Automation preload content " + contentId + " - SUCCESS");
                }

                @Override
                public void onFailure(Throwable t) {
                    Log.w(TAG, "Automation preload content " + contentId + " - FAILED:", t);
                }
            });
        });

        // This runs before instance is assigned. register uses this object's fields directly, so
        // it does not need getInstance(). The registration itself finishes later, after the
        // Firebase token arrives.
        registerEmptyCustomer();
        setupNotifications(builder.application);
        // Assigned last, so if any earlier step throws, getInstance() keeps its previous state.
        instance = this;
    }

    /**
     * Registers a Customer with no fields set, so the device gets a user key before the app
     * identifies anyone. A failure is only logged and is not retried here.
     */
    private void registerEmptyCustomer() {
        register(new Customer(), new CustomerUpdateCallback() {
            @Override
            public void onSuccess(RegisterResponse registerCustomerResponse) {
            }

            @Override
            public void onFailure(Throwable throwable) {
                Log.e(TAG, "onFailure: ", throwable);
            }
        });
    }

    /**
     * This method is used for getting the instance of the User.com SDK after it has been initialized.
     * If you are trying to access this method before the initialization of the User.com SDK it throws
     * an AssertionError with the following message - ("User.com SDK needs to be initialized first!")
     *
     * @return The User.com SDK instance.
     */
    public static UserCom getInstance() {
        // AssertionError is an Error, so catch (Exception) around this call will not catch it.
        if (instance == null) {
            throw new AssertionError("User.com SDK needs to be initialized first!");
        }
        // Every call, even a plain lookup, also asks the event repository to send pending events.
        instance.eventRepository.sendPendingEvents();
        return instance;
    }

    //region Push notification logic

    /**
     * This method handles a push notification whose data contains the value "user_com_notification".
     *
     * @param context       context whose application context is used for the notification.
     * @param remoteMessage received RemoteMessage.
     * @return boolean value indicating whether RemoteMessage has been consumed
     * by the UserCom SDK or not.
     */
    public boolean onNotification(Context context, RemoteMessage remoteMessage) {
        if (context == null) {
            throw new IllegalArgumentException("You have passed an empty application context. Are you sure you passed it correctly?");
        }

        Map<String, String> data = remoteMessage.getData();

        // This matches when any data value equals user_com_notification, whatever its key. Other
        // pushes return false and are left to the app's own handler.
        if (data.containsValue("user_com_notification")) {
            Log.d(TAG, "onNotification: " + data);
            UcNotificationManager.getInstance().handleNotification(context.getApplicationContext(), data);
            return true;
        }

        Log.d(TAG, "onNotification: aborting, notification " + data + " does not contain user_com_notification");
        return false;
    }
    //endregion

    //region Deep link logic

    /**
     * This method adds functionality for the User.com SDK to route from a notification.
     * If the intent comes from a User.com notification, an event with the notification id
     * (when present) is sent and the method returns true.
     * You need to execute your own deep link logic only if this method returns false.
     *
     * @return <code>true</code> if the intent comes from a User.com notification,
     * <code>false</code> otherwise.
     */
    public boolean handleRouteFromNotification(Intent intent) {
        // Any non-null extra under user_com_notification marks the intent as a User.com one, even
        // an empty string. True is returned whether or not an id extra is present.
        if (intent.getStringExtra("user_com_notification") != null) {
            String pushId = intent.getStringExtra("id");
            if (pushId != null) {
                // Goes through getInstance(), which also flushes pending events.
                getInstance().sendEvent(NotificationEventFactory.create(pushId));
            }
            return true;
        }
        return false;
    }
    //endregion

    /**
     * Pre-loading some content for the given contentKey.
     */
    public void fetchPreloadContent(String contentKey, PreloadContentCallback callback) {
        preloadContentManager.fetch(eventService.getApi(), contentKey, callback);
    }

    /**
     * Show the content previously fetched with {@link UserCom#fetchPreloadContent(String, PreloadContentCallback)} with the same contentKey.
     */
    public void showPreloadContent(String contentKey, PreloadContentCallback callback) {
        preloadContentManager.show(eventService.getApi(), contentKey, callback);
    }

    /**
     * This method sends an UserCom event to your User.com backend.
     *
     * @param event the event to send, ignored when null
     */
    public void sendEvent(UserComEvent event) {
        if (event != null) {
            eventRepository.sendEvent(event);
        }
    }

    /**
     * This method sends a product event to your User.com backend.
     *
     * @param productId The id of the product
     * @param eventType The event type to send
     * @param params    Custom product parameters
     */
    public void sendProductEvent(String productId, ProductEventType eventType, Map<String, Object> params) {
        this.eventRepository.sendProductEvent(new ProductEventRequest(productId, eventType, params));
    }

    /**
     * Tracks the given activity as a screen.
     *
     * @param fragmentActivity the activity to track
     */
    public void trackScreen(FragmentActivity fragmentActivity) {
        screenTracker.trackActivity(fragmentActivity);
    }

    /**
     * Tracks the given fragment as a screen.
     *
     * @param fragment pass the fragment that is being resumed
     */
    public void trackScreen(Fragment fragment) {
        screenTracker.trackFragment(fragment);
    }

    //region Customer logic

    /**
     * Register customer to UserCom platform.
     *
     * @param customer the customer you want to register
     * @param callback callback that will inform you of a registration failure or success
     */
    public void register(Customer customer, final CustomerUpdateCallback callback) {
        // There are two asynchronous steps: the Firebase instance id token, then the registration
        // request carrying it. A failure in either step reaches callback.onFailure, so callback
        // must not be null.
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnSuccessListener((data) -> {
                    String registrationId = data.getToken();

                    customerRepository.registerCustomer(customer, new PushTokenInfo(registrationId), new CustomerUpdateCallback() {
                        @Override
                        public void onSuccess(RegisterResponse registerCustomerResponse) {
                            // The key reaches all three components before the caller hears of
                            // success. Events, customer calls and automations started from the
                            // callback therefore already use it.
                            eventRepository.setUserKey(registerCustomerResponse.getKey());
                            customerRepository.setUserKey(registerCustomerResponse.getKey());
                            automationService.setUserKey(registerCustomerResponse.getKey());
                            callback.onSuccess(registerCustomerResponse);
                        }

                        @Override
                        public void onFailure(Throwable throwable) {
                            callback.onFailure(throwable);
                        }
                    });
                })
                .addOnFailureListener(callback::onFailure);
    }

    /**
     * Unregisters the device of the current user, clears the user key and registers an anonymous customer.
     */
    public void logout() {
        // Sent before the key is cleared; swapping these lines would hand the repository an empty
        // key first.
        eventRepository.sendEvent(new LogoutEvent());
        eventRepository.setUserKey("");

        // This only runs when the token lookup succeeds. Otherwise the device is not unregistered
        // and no anonymous customer is registered.
        FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener((data) -> {
            String registrationId = data.getToken();
            // Must come before setUserKey(""), because the unregister request is built with the
            // customer API's current key, which still belongs to the logged-out user. This call
            // also clears all stored events, the customer and the stored key.
            customerRepository.unregisterDevice(registrationId);
            customerRepository.setUserKey("");
            registerEmptyCustomer();

        });

        // These run at once, not inside the token callback, so they may finish before the
        // anonymous registration does.
        preloadContentCache.clear();
        automationService.reset();
    }
    //endregion

    private void setupNotifications(Context context) {
        UcNotificationManager.getInstance().init(context);
    }

    public CustomTabsConfig getCustomTabsConfig() {
        return customTabsConfig;
    }
}
