/*
 * Android service shell that hands its lifecycle to AOEServiceImplement. onCreate builds the
 * implementation, each start request goes to serviceStartImplement, and onDestroy calls
 * serviceDestroyImplement. Binding returns a Messenger whose handler is
 * AOEServiceImplement.MessageHandler.
 */
package com.cmcc.aoe.push;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Messenger;

import com.cmcc.aoe.debugger.AOEDebugConfig;
import com.cmcc.aoe.debugger.AOEDebugger;
import com.cmcc.aoe.service.AOEServiceImplement;

/**
 * AOE Service
 * 
 */
public class AOEService extends Service {

    private AOEServiceImplement mImplement;

    /**
     * The Messenger is built during field initialisation, before onCreate runs, so its handler is
     * given the service itself rather than mImplement.
     */
    final Messenger mMessenger = new Messenger(new AOEServiceImplement.MessageHandler(this));

    @Override
    public IBinder onBind(Intent intent) {
        AOEDebugger.d(AOEDebugConfig.DEBUG_TAG_AOESERVICES, "onBind()");
        return mMessenger.getBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AOEDebugger.d(AOEDebugConfig.DEBUG_TAG_AOESERVICES, "onCreate()");
        mImplement = new AOEServiceImplement(this);
    }

    @Override
    public void onStart(Intent intent, int startId) {
        if (mImplement != null) {
            mImplement.serviceStartImplement(intent, startId);
        } else {
            AOEDebugger.d(AOEDebugConfig.DEBUG_TAG_AOESERVICES, "onStart mImplement is null");
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AOEDebugger.d(AOEDebugConfig.DEBUG_TAG_AOESERVICES, "onStartCommand()");
        // onStartCommand goes through onStart, so both entry points share one path. START_STICKY
        // asks the system to recreate the service after it is killed, and such a restart can
        // deliver a null intent.
        onStart(intent, startId);
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        AOEDebugger.v(AOEDebugConfig.DEBUG_TAG_AOESERVICES, "onDestroy");
        super.onDestroy();
        if (mImplement != null) {
            mImplement.serviceDestroyImplement();
        } else {
            AOEDebugger.d(AOEDebugConfig.DEBUG_TAG_AOESERVICES, "onDestroy mImplement is null");
        }
    }

    public AOEServiceImplement getServiceImplement(){
        return mImplement;
    }
}
