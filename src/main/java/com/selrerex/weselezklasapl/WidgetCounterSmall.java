/*
 * Draws a compact countdown with only the day count and a background, kept current by WorkManager
 * instead of an alarm. Each broadcast ends in onUpdate, which redraws all widgets of this class
 * and enqueues one unique periodic job named after the class. Disabling the last widget cancels
 * that job by the same name. Settings and the day count come from WidgetHelper, as for the larger
 * widgets.
 */
package com.selrerex.weselezklasapl;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;

import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import java.text.ParseException;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

public class WidgetCounterSmall extends AppWidgetProvider {

    private PendingIntent service = null;

    /**
     * Uses its own small layout, which sets no names, quote or message texts. On or after the
     * wedding day, the counter container is hidden and only the swapped drawable shows.
     */
    static void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) throws ParseException {

        RemoteViews smallViews = new RemoteViews(context.getPackageName(), R.layout.widget_counter_small);
        Intent tap = new Intent(context, MainActivity.class);
        PendingIntent operation = PendingIntent.getActivity(context, 0, tap, PendingIntent.FLAG_IMMUTABLE);
        smallViews.setOnClickPendingIntent(R.id.imageView, operation);
        WidgetHelper wh = new WidgetHelper(context);
        // Even though no quote is shown, this call may persist a new daily quote choice.
        WidgetData data = wh.getWidgetData();
        String styleName = wh.getStyleName();
        smallViews.setImageViewResource(R.id.imageView, context.getResources().getIdentifier(styleName, "drawable", context.getPackageName()));
        int baseColor = wh.getBaseColor();
        smallViews.setTextViewText(R.id.daysToWed, Long.toString(data.daysToWedding));
        // Same rule as the larger widgets: only a count of exactly one takes the singular word.
        if (data.daysToWedding == 1) {
            smallViews.setTextViewText(R.id.textDays, "dzień");
        } else {
            smallViews.setTextViewText(R.id.textDays, "dni");
        }
        smallViews.setTextColor(R.id.daysToWed, baseColor);
        smallViews.setTextColor(R.id.textDays, baseColor);
        smallViews.setViewVisibility(R.id.mainContainer,
                (data.daysToWedding > 0 ? View.VISIBLE : View.GONE));
        // Zero and negative counts replace the style background with fixed small drawables, one
        // for the day itself and one for after it.
        if (data.daysToWedding == 0) {
            smallViews.setImageViewResource(R.id.imageView, context.getResources().getIdentifier("wedding_small", "drawable", context.getPackageName()));
        } else if (data.daysToWedding < 0) {
            smallViews.setImageViewResource(R.id.imageView, context.getResources().getIdentifier("after_small", "drawable", context.getPackageName()));
        }
        appWidgetManager.updateAppWidget(appWidgetId, smallViews);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            try {
                updateAppWidget(context, appWidgetManager, appWidgetId);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        if (appWidgetIds.length > 0) {
            // Enqueued on every update, but the KEEP policy below leaves an existing job and its
            // timing in place. Repeated updates therefore do not restart the 24-hour cycle.
            _scheduleNextUpdate(context);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        AppWidgetManager mgr = AppWidgetManager.getInstance(context.getApplicationContext());
        // Names this class directly, so the redraw covers only small widgets, whatever broadcast
        // arrived.
        ComponentName cn = new ComponentName(context.getApplicationContext(), WidgetCounterSmall.class);
        onUpdate(context, mgr, mgr.getAppWidgetIds(cn));
    }

    @Override
    public void onEnabled(Context context) {
    }

    @Override
    public void onDeleted(Context context, int[] ids) {
        for (int appId : ids) {
        }
    }

    @Override
    public void onDisabled(Context context) {
        // Uses the same unique name as _scheduleNextUpdate, so the job enqueued there is the one
        // cancelled.
        WorkManager.getInstance(context).cancelUniqueWork("widget_update_" + this.getClass().getName());
    }

    private void _scheduleNextUpdate(Context context) {
        long initialDelay = calculateInitialDelay();
        // The class name is handed to UpdateWorker under the key WIDGET_CLASS_NAME.
        Data inputData = new Data.Builder()
                .putString("WIDGET_CLASS_NAME", this.getClass().getName())
                .build();
        // Repeats every 24 hours, after an initial delay that ends at the next local midnight.
        PeriodicWorkRequest workRequest = new PeriodicWorkRequest.Builder(
                UpdateWorker.class, 24, TimeUnit.HOURS)
                .setInitialDelay(initialDelay, TimeUnit.MILLISECONDS)
                .setInputData(inputData)
                .build();

        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            "widget_update_" + this.getClass().getName(),
            ExistingPeriodicWorkPolicy.KEEP,
            workRequest);
    }

    /**
     * Milliseconds from now until tomorrow at 00:00:00 local time; at 22:00 it returns 7,200,000.
     * The result is positive because the target lies in the next calendar day.
     */
    private static long calculateInitialDelay() {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_YEAR, 1); // Set to tomorrow
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis() - System.currentTimeMillis();
    }
}
