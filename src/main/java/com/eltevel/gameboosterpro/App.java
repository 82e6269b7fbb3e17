package com.eltevel.gameboosterpro;

import android.app.Application;

import com.onesignal.OneSignal;
import com.eltevel.gameboosterpro.ping.di.component.PingService2;
import com.eltevel.gameboosterpro.ping.di.component.PingServiceFactory;
import com.eltevel.gameboosterpro.ping.di.module.PingModule;

public class App extends Application {

    /**
     * Held statically so any component can reach the one instance; it stays null until onCreate
     * below has run.
     */
    private static PingService2 pingService;

    @Override
    public void onCreate() {
        super.onCreate();

        PingServiceFactory.PingBuilder builder = PingServiceFactory.builder();
        builder.pingModule(new PingModule(this));
        pingService = builder.build();

        // onesignal
        OneSignal.setLogLevel(OneSignal.LOG_LEVEL.VERBOSE, OneSignal.LOG_LEVEL.NONE);

        OneSignal.Builder notificationOpenedHandler = OneSignal.startInit(this);
        notificationOpenedHandler.inFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification);
        notificationOpenedHandler.unsubscribeWhenNotificationsAreDisabled(true);
        notificationOpenedHandler.init();
    }


    public static PingService2 getPingService() {
        return pingService;
    }

}
