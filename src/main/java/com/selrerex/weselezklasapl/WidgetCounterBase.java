/*
 * Draws the home-screen wedding countdown and keeps it current. Every broadcast the provider
 * receives ends in onUpdate. onUpdate redraws each widget id of the concrete subclass through the
 * static updateAppWidget, then arms a repeating alarm for just after the next local midnight. A
 * resize stores a font scale in the static baseFont, and the next redraw reads it. Because the
 * field is static, all widgets of both subclasses share the last value set. When the last widget
 * is disabled, onDisabled cancels the alarm.
 */
package com.selrerex.weselezklasapl;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import java.text.ParseException;
import java.util.Calendar;

public class WidgetCounterBase extends AppWidgetProvider {

    private PendingIntent service = null;
    private boolean hasUpdateSet = false;
    /**
     * Scale for every text size and for the quote area height. It starts at 1.5 in each new
     * process, and getBasedFontSize replaces it on each options change; for example, a 176 dp
     * smallest side gives 1.0.
     */
    private static float baseFont = 1.5f;

    /**
     * Builds the whole RemoteViews from stored settings and pushes it for one widget id. The
     * ParseException comes from the WidgetHelper constructor. Both subclasses share this medium
     * layout.
     */
    static void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) throws ParseException {

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_counter_medium);
        Intent tap = new Intent(context, MainActivity.class);
        // Tapping the background image opens MainActivity. Recent Android versions require an
        // explicit mutability flag on pending intents.
        PendingIntent operation = PendingIntent.getActivity(context, 0, tap, PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.imageView, operation);
        WidgetHelper wh = new WidgetHelper(context);
        wh.refreshQuotesLanguage(context, false);
        WidgetData data = wh.getWidgetData();
        String styleName = wh.getStyleName();
        // The background drawable is looked up by the name from getStyleName, such as style3_flag.
        // The wedding-day and after-wedding states replace it further down.
        views.setImageViewResource(R.id.imageView, context.getResources().getIdentifier(styleName, "drawable", context.getPackageName()));
        int baseColor = wh.getBaseColor();
        int quoteColor = wh.getQuoteColor();
        Quote quote = wh.getQuote();
        views.setTextViewText(R.id.daysToWed, Long.toString(data.daysToWedding));
        // Only a count of exactly one takes the singular word; zero, several or negative counts
        // take the other form.
        if (data.daysToWedding == 1) {
            views.setTextViewText(R.id.textDays, "dzień");
        } else {
            views.setTextViewText(R.id.textDays, "dni");
        }
        views.setTextViewText(R.id.brideName, data.brideName);
        views.setTextViewText(R.id.groomName, data.groomName);
        views.setTextViewText(R.id.quoteTxt, quote.getText(data.role));
        // Cleared first, so the message shows only once a wedding-day or after-wedding text is set
        // below.
        views.setTextViewText(R.id.weddingText, "");
        views.setTextColor(R.id.quoteTxt, quoteColor);
        views.setTextColor(R.id.daysToWed, baseColor);
        views.setTextColor(R.id.textDays, baseColor);
        views.setTextColor(R.id.brideName, baseColor);
        views.setTextColor(R.id.groomName, baseColor);
        views.setTextColor(R.id.weddingText, baseColor);
        views.setViewVisibility(R.id.nameWrapper,
                (data.showNames ? View.VISIBLE : View.GONE));
        views.setViewVisibility(R.id.quoteWrapper,
                (data.showQuote ? View.VISIBLE : View.GONE));
        // While days remain, the counter container is shown and the message container hidden; on
        // the day and after, the two swap.
        views.setViewVisibility(R.id.mainContainer,
                (data.daysToWedding > 0 ? View.VISIBLE : View.GONE));
        views.setViewVisibility(R.id.mainTextContainer,
                (data.daysToWedding > 0 ? View.GONE : View.VISIBLE));
        // Each size is a base dp value times baseFont; with the default 1.5, the names are 19.5 dp
        // and the quote 10.5 dp.
        views.setTextViewTextSize(R.id.brideName, TypedValue.COMPLEX_UNIT_DIP, 13 * baseFont);
        views.setTextViewTextSize(R.id.groomName, TypedValue.COMPLEX_UNIT_DIP, 13 * baseFont);
        views.setTextViewTextSize(R.id.quoteTxt, TypedValue.COMPLEX_UNIT_DIP, 7 * baseFont);
        views.setTextViewTextSize(R.id.weddingText, TypedValue.COMPLEX_UNIT_DIP, 10 * baseFont);
        // With baseFont 1.0 the height below is ceil(7 * 1.2 * 3) = ceil(25.2) = 26 dp. Remote views
        // can set a layout height only from Android 12 on; before it the layout's own height holds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Room for three lines of quote text
            views.setViewLayoutHeight(R.id.bottomContainer, (int) Math.ceil((7 * baseFont) * 1.2f * 3), TypedValue.COMPLEX_UNIT_DIP);
        }

        // The counter grows as less other content is shown: 25 by 10 with both names and quote, 60
        // by 20 with neither, 30 by 12 with one of them, each times baseFont.
        if (data.showNames && data.showQuote) {
            views.setTextViewTextSize(R.id.daysToWed, TypedValue.COMPLEX_UNIT_DIP, 25 * baseFont);
            views.setTextViewTextSize(R.id.textDays, TypedValue.COMPLEX_UNIT_DIP, 10 * baseFont);
        } else if (!data.showNames && !data.showQuote) {
            views.setTextViewTextSize(R.id.daysToWed, TypedValue.COMPLEX_UNIT_DIP, 60 * baseFont);
            views.setTextViewTextSize(R.id.textDays, TypedValue.COMPLEX_UNIT_DIP, 20 * baseFont);
        } else {
            views.setTextViewTextSize(R.id.daysToWed, TypedValue.COMPLEX_UNIT_DIP, 30 * baseFont);
            views.setTextViewTextSize(R.id.textDays, TypedValue.COMPLEX_UNIT_DIP, 12 * baseFont);
        }
        // Zero means today is the wedding day and negative means it has passed. Both swap the
        // style background for a fixed drawable and fill the message text in the stored language.
        if (data.daysToWedding == 0) {
            views.setImageViewResource(R.id.imageView, context.getResources().getIdentifier("wedding_big", "drawable", context.getPackageName()));
            views.setTextViewText(R.id.weddingText, wh.weddingDayQuote());
        } else if (data.daysToWedding < 0) {
            views.setImageViewResource(R.id.imageView, context.getResources().getIdentifier("after_big", "drawable", context.getPackageName()));
            views.setTextViewText(R.id.weddingText, wh.afterWeddingDayQuote());
        }
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // A ParseException for one id is logged and the loop goes on; the next update is scheduled
        // either way while any widget remains.
        for (int appWidgetId : appWidgetIds) {
            try {
                updateAppWidget(context, appWidgetManager, appWidgetId);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        if (appWidgetIds.length > 0) {
            // Scheduling with the same pending intent replaces the earlier alarm, so each redraw
            // moves the next run to the coming midnight instead of adding alarms.
            _scheduleNextUpdate(context);
        }
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        // Only stores the scale. The redraw follows because onReceive calls onUpdate after the
        // base class has dispatched this options broadcast.
        baseFont = this.getBasedFontSize(appWidgetManager, appWidgetId, newOptions, context);
    }

    /**
     * A widget whose smallest side is 176 dp gets factor 1.0; 264 dp gives 1.5 and 88 dp gives
     * 0.5.
     */
    private Float getBasedFontSize(AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions, Context context) {
        Integer minSize = getMinDisplaySize(appWidgetManager, appWidgetId, newOptions, context);
        return new Float((double) minSize / 176);
    }

    /**
     * If the options bundle has a positive minimum width, returns the smallest of its four sizes;
     * for example, 250, 320, 110 and 180 give 110. Otherwise it falls back to the provider info's
     * minimum width and height.
     */
    private Integer getMinDisplaySize(AppWidgetManager appWidgetManager,int appWidgetId, Bundle newOptions,Context context) {
        if(newOptions != null && (newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH) > 0)) {
            int minWidth = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
            int maxWidth = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH);
            int minHeight = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
            int maxHeight = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);
            return Math.min(Math.min(minWidth,maxWidth),Math.min(minHeight,maxHeight));
        }

        AppWidgetProviderInfo ai = AppWidgetManager.getInstance(context).getAppWidgetInfo(appWidgetId);
        return Math.min(ai.minWidth, ai.minHeight);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The base class dispatches first, including the options change that sets baseFont, so the
        // redraw below reads the new scale.
        super.onReceive(context, intent);
        AppWidgetManager mgr = AppWidgetManager.getInstance(context.getApplicationContext());
        ComponentName cn = new ComponentName(context.getApplicationContext(), this.getClass());
        // Every broadcast ends in a redraw of all widgets of the runtime subclass. This includes
        // the alarm's update action, which the base class already routes to onUpdate.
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
        AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Cancels with a pending intent built like the scheduled one: same request code, component
        // class and action. Each subclass is its own component, so only its own alarm is
        // cancelled.
        mgr.cancel(PendingIntent.getBroadcast(context, 0,
                new Intent(context, this.getClass()).setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE),
                PendingIntent.FLAG_IMMUTABLE));
    }

    private void _scheduleNextUpdate(Context context) {
        Log.d("Widget", "_scheduleNextUpdate");

        AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Targeting the runtime subclass keeps separate alarms for each subclass. The update
        // action makes the base class handle the broadcast as an update.
        Intent intent = new Intent(context, this.getClass());
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);

        // Wrap in a PendingIntent
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_IMMUTABLE);

        // Now setInexactRepeating(), using interval
        mgr.setInexactRepeating(AlarmManager.RTC_WAKEUP, calculateNextUpdateTime(), AlarmManager.INTERVAL_DAY, pendingIntent);

    }

    /**
     * Returns tomorrow at 00:00:01 local time in milliseconds; at 15:30 on one day it yields
     * 00:00:01 of the next. The extra second puts the run just after the date change.
     */
    private static long calculateNextUpdateTime() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 1);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.add(Calendar.DAY_OF_YEAR, 1);
        return calendar.getTimeInMillis();
    }

}
