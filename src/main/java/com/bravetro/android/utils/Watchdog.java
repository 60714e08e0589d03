package com.bravetro.android.utils;

import android.content.Context;
import android.content.Intent;

import com.bravetro.android.service.DisconnectOnExitService;

/**
 * Keeps DisconnectOnExitService running while the app is in use, so removing the task from the
 * recent apps still ends a session that is not remembered. Application.onCreate may be refused
 * that start when the process began in the background; an activity in onStart is not.
 */
public class Watchdog {

    public void scheduleWatchdog(Context context) {
        // Starting a service that already runs only delivers another onStartCommand.
        context.startService(new Intent(context, DisconnectOnExitService.class));
    }
}
