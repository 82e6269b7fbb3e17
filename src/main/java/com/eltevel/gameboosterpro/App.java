/*
 * Sets up process-wide state at launch: builds the ping dependency component once and keeps it in
 * a static field for getPingComponent, then configures and starts OneSignal push messaging.
 */
package com.eltevel.gameboosterpro;

import android.app.Application;

import com.onesignal.OneSignal;
import com.eltevel.gameboosterpro.ping.di.component.PingComponent;
import com.eltevel.gameboosterpro.ping.di.component.PingComponentFactory;
import com.eltevel.gameboosterpro.ping.di.module.PingModule;

public class App extends Application {

    private static PingComponent pingComponent;

    @Override
    public void onCreate() {
        super.onCreate();

        PingComponentFactory.PingBuilder builder = PingComponentFactory.builder();
        builder.pingModule(new PingModule(this));
        pingComponent = builder.build();

        // onesignal
        OneSignal.setLogLevel(OneSignal.LOG_LEVEL.VERBOSE, OneSignal.LOG_LEVEL.NONE);

        OneSignal.Builder oneSignalBuilder = OneSignal.startInit(this);
        oneSignalBuilder.inFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification);
        oneSignalBuilder.unsubscribeWhenNotificationsAreDisabled(true);
        oneSignalBuilder.init();
    }


    /**
     * Returns null until onCreate has run, because the field is only assigned there.
     */
    public static PingComponent getPingComponent() {
        return pingComponent;
    }

}
