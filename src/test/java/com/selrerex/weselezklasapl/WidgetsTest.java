/*
 * Robolectric tests of the countdown home-screen widgets. They drive the WidgetCounterSmall,
 * WidgetCounterMedium and WidgetCounterLarge providers through the shadow AppWidgetManager and
 * read back the views those providers render. Each test first writes string settings into the
 * CapacitorStorage preferences and then creates a widget, which runs the provider's first update.
 * It then changes settings and triggers another update by broadcast, by the update worker or by a
 * direct onReceive. Settings must be committed before each update, because the provider reads them
 * while it builds its views. setUp puts WorkManager in test mode with a synchronous executor, so
 * the update worker that a provider enqueues can be run on demand.
 */
package com.selrerex.weselezklasapl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    private Application context;
    /**
     * Shadow of the widget manager: createWidget registers a new widget id and runs the provider's
     * update for it, and getViewFor inflates the last RemoteViews applied to that id, which is
     * what every assertion inspects.
     */
    private ShadowAppWidgetManager widgets;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // With the SynchronousExecutor, work runs on the calling thread as soon as it is allowed
        // to run; the update worker's initial delay is lifted only through the test driver, as
        // smallWidgetRefreshRunsThroughUpdateWorker does.
        WorkManagerTestInitHelper.initializeTestWorkManager(context,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        widgets = Shadows.shadowOf(AppWidgetManager.getInstance(context));
    }

    /**
     * Date offset days from today in the dd-MM-yyyy form used for weddingDate and quoteDate;
     * adding to DAY_OF_YEAR rolls the year over, so day(1) on 31-12 gives 01-01 of the next year.
     */
    static String day(int offset) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_YEAR, offset);
        return new SimpleDateFormat("dd-MM-yyyy").format(calendar.getTime());
    }

    /** Writes settings as the web UI does: every value a string. */
    static void settings(Context context, String... keysAndValues) {
        SharedPreferences.Editor editor = context.getSharedPreferences("CapacitorStorage", Context.MODE_PRIVATE).edit();
        // keysAndValues alternates key, value, key, value; an odd count throws
        // ArrayIndexOutOfBoundsException on the last key. Keys not passed keep their earlier
        // value, so later calls in a test change one setting at a time.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            editor.putString(keysAndValues[i], keysAndValues[i + 1]);
        }
        // commit writes synchronously, so the values are in place before the provider's next
        // update reads them.
        editor.commit();
    }

    private String text(int widgetId, int viewId) {
        // Throws if the view id is missing from the widget's layout or is not a TextView.
        return ((TextView) widgets.getViewFor(widgetId).findViewById(viewId)).getText().toString();
    }

    private View view(int widgetId, int viewId) {
        return widgets.getViewFor(widgetId).findViewById(viewId);
    }

    private int image(int widgetId) {
        ImageView imageView = (ImageView) view(widgetId, R.id.imageView);
        // getCreatedFromResId gives the drawable resource the image was set from, so tests compare
        // resource ids instead of bitmaps.
        return Shadows.shadowOf(imageView.getDrawable()).getCreatedFromResId();
    }

    private int drawable(String name) {
        // Looks the drawable up by name; a name with no drawable gives 0, which then fails the
        // comparison.
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }

    private void broadcastUpdate(Class<? extends AppWidgetProvider> provider) {
        // The intent carries no EXTRA_APPWIDGET_IDS, so the update relies on the provider finding
        // its own widgets. idle() runs the queued delivery on the main looper before the
        // assertions that follow.
        context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(new ComponentName(context, provider)));
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void smallWidgetShowsCountStyleAndOpensApp() {
        // weddingDate one day ahead gives a count of 1 and the singular word; styleId 7 selects
        // the style7 picture.
        settings(context, "weddingDate", day(1), "styleId", "7", "weddingFlag", "false");
        int id = widgets.createWidget(WidgetCounterSmall.class, R.layout.widget_counter_small);
        assertEquals("1", text(id, R.id.daysToWed));
        assertEquals("dzień", text(id, R.id.textDays));
        assertEquals(drawable("style7"), image(id));
        assertEquals(-7584850, ((TextView) view(id, R.id.daysToWed)).getCurrentTextColor());

        // styleId 7 stays from the first call, and weddingFlag true switches to the flag variant,
        // style7_flag; five days takes the plural word.
        settings(context, "weddingDate", day(5), "weddingFlag", "true");
        broadcastUpdate(WidgetCounterSmall.class);
        assertEquals("5", text(id, R.id.daysToWed));
        assertEquals("dni", text(id, R.id.textDays));
        assertEquals(drawable("style7_flag"), image(id));

        // The click fires the image's pending intent; the shadow records the activity it would
        // start instead of launching it.
        view(id, R.id.imageView).performClick();
        Intent started = Shadows.shadowOf(context).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void smallWidgetOnAndAfterTheDayShowsPictureWithoutCount() {
        // On the day itself the widget shows a picture and hides the count container.
        settings(context, "weddingDate", day(0));
        int id = widgets.createWidget(WidgetCounterSmall.class, R.layout.widget_counter_small);
        assertEquals(drawable("wedding_small"), image(id));
        assertEquals(View.GONE, view(id, R.id.mainContainer).getVisibility());

        // A date in the past gives the after picture, with the count still hidden.
        settings(context, "weddingDate", day(-3));
        broadcastUpdate(WidgetCounterSmall.class);
        assertEquals(drawable("after_small"), image(id));
        assertEquals(View.GONE, view(id, R.id.mainContainer).getVisibility());
    }

    @Test
    public void smallWidgetRefreshRunsThroughUpdateWorker() throws Exception {
        settings(context, "weddingDate", day(10));
        // Creating the widget enqueues unique work named widget_update_ plus the provider's class
        // name; ENQUEUED means it is still waiting on its initial delay.
        int id = widgets.createWidget(WidgetCounterSmall.class, R.layout.widget_counter_small);
        List<WorkInfo> work = WorkManager.getInstance(context)
                .getWorkInfosForUniqueWork("widget_update_" + WidgetCounterSmall.class.getName()).get();
        assertEquals(1, work.size());
        assertEquals(WorkInfo.State.ENQUEUED, work.get(0).getState());

        settings(context, "weddingDate", day(3));
        // Marking the delay met runs the worker at once on the synchronous executor; the worker
        // reads the new date three days ahead and redraws the widget, and idle() flushes anything
        // it posted to the main thread.
        WorkManagerTestInitHelper.getTestDriver(context).setInitialDelayMet(work.get(0).getId());
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals("3", text(id, R.id.daysToWed));
    }

    @Test
    public void mediumWidgetShowsNamesQuoteColoursAndSetsAlarm() {
        // quoteDate is today, so the stored quoteId 1 is kept rather than replaced; language en
        // with role bride selects the English bride wording.
        settings(context, "weddingDate", day(30), "brideName", "Anna", "groomName", "Piotr", "styleId", "3",
                "language", "en", "role", "bride", "quoteId", "1", "quoteDate", day(0));
        int id = widgets.createWidget(WidgetCounterMedium.class, R.layout.widget_counter_medium);
        assertEquals("30", text(id, R.id.daysToWed));
        assertEquals("dni", text(id, R.id.textDays));
        assertEquals("Anna", text(id, R.id.brideName));
        assertEquals("Piotr", text(id, R.id.groomName));
        assertEquals("Dear bride, your big day is coming soon!", text(id, R.id.quoteTxt));
        assertEquals(-6198708, ((TextView) view(id, R.id.quoteTxt)).getCurrentTextColor());
        assertEquals(-11718630, ((TextView) view(id, R.id.brideName)).getCurrentTextColor());
        assertEquals(drawable("style3_flag"), image(id));
        // Before the day, the count container shows and the greeting container stays hidden.
        assertEquals(View.VISIBLE, view(id, R.id.mainContainer).getVisibility());
        assertEquals(View.GONE, view(id, R.id.mainTextContainer).getVisibility());

        // The same quote 1 with an empty role and language pl is shown in its Polish text.
        settings(context, "role", "", "language", "pl");
        broadcastUpdate(WidgetCounterMedium.class);
        assertEquals("Miłość cierpliwa jest, łaskawa jest.", text(id, R.id.quoteTxt));

        // Updating the medium widget leaves an alarm scheduled with the AlarmManager.
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        assertNotNull(Shadows.shadowOf(alarms).getNextScheduledAlarm());
    }

    @Test
    public void mediumWidgetSizesFollowShownPartsAndNewScale() {
        settings(context, "weddingDate", day(30), "names", "true", "quote", "true");
        int id = widgets.createWidget(WidgetCounterMedium.class, R.layout.widget_counter_medium);
        Bundle options = new Bundle();
        // All four size bounds are set to 352, so the minimum and maximum agree.
        for (String key : new String[]{AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH,
                AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT}) {
            options.putInt(key, 352);
        }
        context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED)
                .setComponent(new ComponentName(context, WidgetCounterMedium.class))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, options));
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        // 352 / 176 gives a scale of 2.
        assertEquals(50f, ((TextView) view(id, R.id.daysToWed)).getTextSize(), 0.01f);
        // At scale 2 the three sizes 50, 20 and 26 are 25, 10 and 13 doubled.
        assertEquals(20f, ((TextView) view(id, R.id.textDays)).getTextSize(), 0.01f);
        assertEquals(26f, ((TextView) view(id, R.id.brideName)).getTextSize(), 0.01f);
        // Room for three lines of 14 dp quote text: ceil(14 * 1.2 * 3) = 51.
        assertEquals(51, view(id, R.id.bottomContainer).getLayoutParams().height);

        settings(context, "names", "false", "quote", "false");
        broadcastUpdate(WidgetCounterMedium.class);
        // With names and quote both hidden, the count alone grows to 120.
        assertEquals(120f, ((TextView) view(id, R.id.daysToWed)).getTextSize(), 0.01f);
        assertEquals(View.GONE, view(id, R.id.nameWrapper).getVisibility());
        assertEquals(View.GONE, view(id, R.id.quoteWrapper).getVisibility());

        settings(context, "quote", "true");
        broadcastUpdate(WidgetCounterMedium.class);
        // With the quote back but names still hidden, the sizes fall between the two layouts: 60
        // for the count and 24 for its label.
        assertEquals(60f, ((TextView) view(id, R.id.daysToWed)).getTextSize(), 0.01f);
        assertEquals(24f, ((TextView) view(id, R.id.textDays)).getTextSize(), 0.01f);
        assertEquals(View.VISIBLE, view(id, R.id.quoteWrapper).getVisibility());
    }

    @Test
    public void mediumWidgetGreetsOnAndAfterTheDay() {
        // On the day, the greeting replaces the count: mainContainer is gone and mainTextContainer
        // is visible.
        settings(context, "weddingDate", day(0), "language", "en");
        int id = widgets.createWidget(WidgetCounterMedium.class, R.layout.widget_counter_medium);
        assertEquals("It's today!", text(id, R.id.weddingText));
        assertEquals(drawable("wedding_big"), image(id));
        assertEquals(View.GONE, view(id, R.id.mainContainer).getVisibility());
        assertEquals(View.VISIBLE, view(id, R.id.mainTextContainer).getVisibility());

        // The day after, in Polish, the text becomes the after greeting with its line break, and
        // the picture becomes after_big.
        settings(context, "weddingDate", day(-1), "language", "pl");
        broadcastUpdate(WidgetCounterMedium.class);
        assertEquals("Wszystkiego najlepszego\nna nowej drodze życia!", text(id, R.id.weddingText));
        assertEquals(drawable("after_big"), image(id));
    }

    @Test
    public void largeWidgetRefreshTouchesOnlyItsOwnWidgets() {
        settings(context, "weddingDate", day(20), "groomName", "Jan");
        int medium = widgets.createWidget(WidgetCounterMedium.class, R.layout.widget_counter_medium);
        // The large provider is created with the medium layout, so both widgets share view ids
        // such as daysToWed and groomName.
        int large = widgets.createWidget(WidgetCounterLarge.class, R.layout.widget_counter_medium);
        assertEquals("Jan", text(large, R.id.groomName));

        settings(context, "weddingDate", day(2));
        // Delivered straight to the provider: Robolectric would also hand an explicit broadcast to
        // every receiver whose filter matches.
        new WidgetCounterLarge().onReceive(context, new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE));
        // Only the large provider handled the update, so the medium widget still shows the count
        // from before the date change.
        assertEquals("2", text(large, R.id.daysToWed));
        assertEquals("20", text(medium, R.id.daysToWed));
    }

    @Test
    public void quoteIsChosenOncePerDay() {
        // A quoteDate of yesterday makes the first update choose a quote again and stamp today's
        // date; the test requires only that the new id is not 0.
        settings(context, "weddingDate", day(9), "quoteId", "2", "quoteDate", day(-1));
        int id = widgets.createWidget(WidgetCounterMedium.class, R.layout.widget_counter_medium);
        SharedPreferences prefs = context.getSharedPreferences("CapacitorStorage", Context.MODE_PRIVATE);
        String chosen = prefs.getString("quoteId", "");
        assertEquals(day(0), prefs.getString("quoteDate", ""));
        assertNotEquals("0", chosen);
        String shown = text(id, R.id.quoteTxt);

        // A second update on the same day keeps both the stored id and the shown text.
        broadcastUpdate(WidgetCounterMedium.class);
        assertEquals(chosen, prefs.getString("quoteId", ""));
        assertEquals(shown, text(id, R.id.quoteTxt));

        QuotesHelper quotes = new QuotesHelper(context, "pl");
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_YEAR, 1);
        // Picking for tomorrow's date must give a different id from today's pick.
        assertNotEquals(chosen, Integer.toString(quotes.getNextQuoteId(tomorrow.getTime(), 8)));
    }
}
