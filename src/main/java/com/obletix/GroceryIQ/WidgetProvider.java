/*
 * Sets up the home screen widget. For each widget id, onUpdate builds views from R.layout.widget
 * and wires five buttons to pending intents. The icon opens StartupActivity. The add, scan, voice
 * and favorites buttons send custom actions with the current-list search URI. On devices without
 * an autofocus camera, the scan button instead sends a broadcast whose action onReceive turns into
 * a short toast. All other broadcasts go on to the base provider.
 */
package com.obletix.GroceryIQ;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.obletix.GroceryIQ.utils.DeviceInfo;
import com.obletix.mobile.userdata.UserDataOperations;

/**
 * GroceryIQ WidgetProvider.  Creates the pending intents for this app's home screen widget.
 */

public class WidgetProvider extends AppWidgetProvider {
    @Override
    public void onReceive(final Context context, final Intent intent) {
        final String action = intent.getAction();
        // Checked before calling super, so this custom action gets the toast; every other action
        // gets the base provider's standard handling.
        if ("com.obletix.GroceryIQ.action.BARCODE_SCAN_NOT_SUPPORTED".equals(action)) {
            Toast.makeText(context,  R.string.widget_scan_barcode_not_supported,
                    Toast.LENGTH_SHORT).show();
        } else {
            super.onReceive(context,  intent);
        }
    }

    @Override
    public void onUpdate(final Context context, final AppWidgetManager appWidgetManager,
            final int[] appWidgetIds) {
        final int N = appWidgetIds.length;

        // Reused for every button; each assignment replaces the one before it once it is attached
        // to its view.
        PendingIntent pendingIntent = null;
        for (int i = 0; i < N; ++i) {
            final int appWidgetId = appWidgetIds[i];
            final RemoteViews updateViews = new RemoteViews(context.getPackageName(),
                    R.layout.widget);

            Intent actionIntent = new Intent(context, StartupActivity.class);
            // CLEAR_TOP with SINGLE_TOP brings an existing instance forward instead of stacking a
            // new one.
            actionIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            actionIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Every pending intent uses request code 0, but they differ by component or action, so
            // they stay distinct. FLAG_CANCEL_CURRENT replaces any earlier one for the same
            // intent.
            pendingIntent = PendingIntent.getActivity(context, 0,
                    actionIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            updateViews.setOnClickPendingIntent(R.id.giqIcon, pendingIntent);

            actionIntent = new Intent("com.obletix.GroceryIQ.action.SEARCH_ITEM");
            actionIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            actionIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            actionIntent.setData(UserDataOperations.OpCurrentListItemSearch.CONTENT_URI);
            pendingIntent = PendingIntent.getActivity(context, 0,
                    actionIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            updateViews.setOnClickPendingIntent(R.id.addItemButton, pendingIntent);

            // Checked on each pass, so every widget instance gets the same scan behaviour.
            final boolean hasCamera = DeviceInfo.hasCameraFeatureWithAutoFocus(context);
            if (hasCamera) {
                actionIntent = new Intent("com.obletix.GroceryIQ.action.BARCODE_SCAN");
                actionIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                actionIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                actionIntent.setData(UserDataOperations.OpCurrentListItemSearch.CONTENT_URI);
                pendingIntent = PendingIntent.getActivity(context, 0,
                        actionIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            } else {
                // No activity can be launched on this path, so the button sends a broadcast
                // carrying the action that onReceive checks for.
                actionIntent = new Intent("com.obletix.GroceryIQ.action.BARCODE_SCAN_NOT_SUPPORTED");
                pendingIntent = PendingIntent.getBroadcast(context, 0, actionIntent,
                        PendingIntent.FLAG_CANCEL_CURRENT);
            }
            updateViews.setOnClickPendingIntent(R.id.barcodeScanButton, pendingIntent);

            actionIntent = new Intent("com.obletix.GroceryIQ.action.VOICE_SEARCH");
            actionIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            actionIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            actionIntent.setData(UserDataOperations.OpCurrentListItemSearch.CONTENT_URI);
            pendingIntent = PendingIntent.getActivity(context, 0,
                    actionIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            updateViews.setOnClickPendingIntent(R.id.voiceSearchButton, pendingIntent);

            actionIntent = new Intent("com.obletix.GroceryIQ.action.SHOW_FAVORITES");
            actionIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            actionIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            actionIntent.setData(UserDataOperations.OpCurrentListItemSearch.CONTENT_URI);
            pendingIntent = PendingIntent.getActivity(context, 0,
                    actionIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            updateViews.setOnClickPendingIntent(R.id.favoritesButton, pendingIntent);

            // Pushes the finished views to this one widget id; the views are rebuilt from scratch
            // on each pass.
            appWidgetManager.updateAppWidget(appWidgetId, updateViews);
        }

        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }
}
