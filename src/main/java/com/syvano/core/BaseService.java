/*
 * Service base whose context is locale-wrapped on attach and whose preferences come from the
 * Application, so BaseApplication's routing applies when that is the application class. Start
 * commands go to the subclass's handleStartCommand.
 */
package com.syvano.core;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.annotation.CallSuper;

public abstract class BaseService extends Service {

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleContextWrapper.wrap(newBase));
    }

    protected abstract int handleStartCommand(Intent intent, int flags, int startId);

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @CallSuper
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        // Final, so subclasses cannot bypass this route; the value they return becomes the restart
        // mode.
        return handleStartCommand(intent, flags, startId);
    }

    @Override
    public SharedPreferences getSharedPreferences(String name, int mode) {
        return getApplication().getSharedPreferences(name, mode);
    }
}
