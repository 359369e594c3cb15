package com.dravodex.gynoid.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

import com.dravodex.gynoid.service.SoundService;

/**
 * The home-screen play-control widget. SoundService builds and pushes its views; an update asks
 * the service to push them.
 */
public class PlayControlWidgetProvider extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Intent intent = new Intent(context, SoundService.class);
        intent.setAction(SoundService.ACTION_WIDGETUPDATE);
        context.startService(intent);
    }
}
