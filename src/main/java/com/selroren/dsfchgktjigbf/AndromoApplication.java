/*
 * Sets up process-wide state when the app process starts. Multidex is installed in
 * attachBaseContext, before onCreate runs. onCreate then stores the application context and
 * resources in static fields, reads the Preferences and Registry holders to create those
 * singletons, configures and starts Flurry analytics, and initializes AdManager. Other classes can
 * reach the stored context through getAppContext.
 */
package com.selroren.dsfchgktjigbf;

import android.content.Context;
import android.content.res.Resources;

import com.squareup.leakcanary.RefWatcher;

public class AndromoApplication extends AirBopApplication {
        private RefWatcher refWatcher;
        private static Context appContext;

        /**
         * Returns the context stored by onCreate, so it is null if called before onCreate has run.
         */
        public static Context getAppContext() {
                return AndromoApplication.appContext;
        }

        private static Resources appResources;

        @Override
        protected void attachBaseContext(Context base) {
                super.attachBaseContext(base);
                // MultiDex.install has to run here, before onCreate, so that classes in secondary
                // dex files can be loaded by the code that follows.
                android.support.multidex.MultiDex.install(this);
        }

        @Override
        public void onCreate() {
                super.onCreate();

                // Leak watching is turned off by holding the library's no-op watcher.
                refWatcher = RefWatcher.DISABLED;

                // Set up application-level variables.
                AndromoApplication.appResources = this.getResources();
                AndromoApplication.appContext = this.getApplicationContext();

                // Initialize the Preferences Singleton.
                Preferences preferences = Preferences.Holder.INSTANCE;
                Preferences preferences2 = Preferences.Holder.INSTANCE;
                Preferences preferences3 = Preferences.Holder.INSTANCE;
                Preferences preferences4 = Preferences.Holder.INSTANCE;

                // Init Flurry.
                com.flurry.android.FlurryAgent.setVersionName("5.0.14");

                // Builder settings take effect in the build call below, so any setting made
                // after that call has no effect.
                com.flurry.android.FlurryAgent.Builder builder = new com.flurry.android.FlurryAgent.Builder();
                builder.withLogEnabled(false);
                builder.withLogLevel(2);
                // The listener is set on the builder, so it is in place from the moment the agent
                // is built below.
                builder.withListener(new AnalyticsCallback());

                builder.build(this, "YOUR_FLURRY_API_KEY");

                // Init AdManager.
                AdManager.init();

                // Initialize the Registry Singleton.
                Registry registry = Registry.Holder.INSTANCE;
                Registry registry2 = Registry.Holder.INSTANCE;
        }
}
