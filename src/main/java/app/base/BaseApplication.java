package app.base;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.work.Configuration;

/**
 * The base of the app's Application class; it gives WorkManager its configuration, so the
 * background update can be enqueued without an initializer in the manifest.
 */
public class BaseApplication extends Application implements Configuration.Provider {

    @NonNull
    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().build();
    }
}
