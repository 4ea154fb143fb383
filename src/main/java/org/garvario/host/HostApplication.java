/*
 * Application subclass that hands itself to AersrvBootstrap.apply once base onCreate runs.
 */
package org.garvario.host;

import android.app.Application;

public final class HostApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        AersrvBootstrap.apply(this);
    }
}
