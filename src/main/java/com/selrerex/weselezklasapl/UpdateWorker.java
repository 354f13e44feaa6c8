/*
 * Runs as a WorkManager job that makes one widget provider redraw all of its instances. It takes
 * the provider class from the job's input data and collects the ids of every placed widget of that
 * class. It then broadcasts the standard update action to that provider alone, the same update the
 * system sends on its own schedule.
 */
package com.selrerex.weselezklasapl;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

/**
 * Refreshes every widget of the provider class named under WIDGET_CLASS_NAME with the update
 * broadcast that the system sends.
 */
public class UpdateWorker extends Worker {

    public UpdateWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        ComponentName provider = new ComponentName(context, getInputData().getString("WIDGET_CLASS_NAME"));
        int[] ids = AppWidgetManager.getInstance(context).getAppWidgetIds(provider);
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        // Setting the component makes the broadcast explicit, so only this provider receives it.
        intent.setComponent(provider);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        context.sendBroadcast(intent);
        // Success is reported whatever the broadcast does, so WorkManager does not retry this job.
        return Result.success();
    }
}
