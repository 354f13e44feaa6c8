/*
 * Turns screens into screen events on the EventRepository, either automatically for every activity
 * or through explicit calls for chosen activities and fragments. With trackAllActivities set, it
 * registers for the application's activity lifecycle and reports on each resume, and the other
 * callbacks stay empty. Both paths end in track, which uses the simple class name as the event
 * name.
 */
package com.user.sdk.events;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

/**
 * Sends a screen event named after the class of each tracked activity or fragment.
 */
public class ScreenTracker {
    private final EventRepository eventRepository;

    public ScreenTracker(Application application, EventRepository eventRepository, boolean trackAllActivities) {
        this.eventRepository = eventRepository;
        if (trackAllActivities) {
            // This class never unregisters these callbacks, so they stay active as long as the
            // application lives.
            application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                @Override
                public void onActivityResumed(Activity activity) {
                    // Resume fires every time the user returns to an activity, so leaving and
                    // coming back sends a second event.
                    track(activity);
                }

                @Override
                public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                }

                @Override
                public void onActivityStarted(Activity activity) {
                }

                @Override
                public void onActivityPaused(Activity activity) {
                }

                @Override
                public void onActivityStopped(Activity activity) {
                }

                @Override
                public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                }

                @Override
                public void onActivityDestroyed(Activity activity) {
                }
            });
        }
    }

    /**
     * Sends an event in addition to any that the resume callback sends for the same activity.
     */
    public void trackActivity(FragmentActivity activity) {
        track(activity);
    }

    public void trackFragment(Fragment fragment) {
        track(fragment);
    }

    private void track(Object screen) {
        // The simple name drops the package, so classes with the same name in different packages
        // produce the same event name.
        eventRepository.sendScreenEvent(screen.getClass().getSimpleName());
    }
}
