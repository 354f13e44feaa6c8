/*
 * A Robolectric test that renders each counter widget from saved settings and prints the visible
 * texts instead of asserting anything. It first sets up a test WorkManager and writes the settings
 * through WidgetsTest.settings. Then, for each provider class, it creates a widget through the
 * shadow manager and reads a fixed set of text views from that widget's view.
 */
package com.selrerex.weselezklasapl;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.view.View;
import android.widget.TextView;

import androidx.work.testing.WorkManagerTestInitHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * Plays the home screen: writes the settings that the web UI writes, adds one widget of each kind
 * and prints what each shows. Run with: mvn -q test -Dtest=WidgetsExample
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetsExample {

    @Test
    public void showWidgets() {
        Application context = RuntimeEnvironment.getApplication();
        // Initialized before any widget is created, so any WorkManager use during widget creation
        // finds an instance.
        WorkManagerTestInitHelper.initializeTestWorkManager(context);
        WidgetsTest.settings(context, "brideName", "Anna", "groomName", "Piotr",
                "weddingDate", WidgetsTest.day(42), "styleId", "5");
        ShadowAppWidgetManager widgets = Shadows.shadowOf(AppWidgetManager.getInstance(context));
        show(widgets, WidgetCounterSmall.class, R.layout.widget_counter_small);
        show(widgets, WidgetCounterMedium.class, R.layout.widget_counter_medium);
        show(widgets, WidgetCounterLarge.class, R.layout.widget_counter_medium);
    }

    private static void show(ShadowAppWidgetManager widgets, Class<? extends AppWidgetProvider> provider, int layout) {
        // Creates a widget of the provider with the given layout and returns the new widget's id,
        // which is then used to read back its view.
        int id = widgets.createWidget(provider, layout);
        StringBuilder shown = new StringBuilder(provider.getSimpleName() + ":");
        // Not every layout has every view: findViewById gives null for a missing one, and that
        // view is skipped.
        for (int view : new int[]{R.id.brideName, R.id.groomName, R.id.daysToWed, R.id.textDays, R.id.quoteTxt}) {
            TextView text = widgets.getViewFor(id).findViewById(view);
            if (text != null && text.getVisibility() == View.VISIBLE) {
                // Hidden views are left out, so the printed line holds the class name and a colon,
                // followed by each visible text after a space.
                shown.append(' ').append(text.getText());
            }
        }
        System.out.println(shown);
    }
}
