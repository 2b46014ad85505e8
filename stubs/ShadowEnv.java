package stubs;

import android.os.Build;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import libcore.io.Linux;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;

/**
 * Stand-in for the device's process environment, which Robolectric leaves empty: setenv,
 * unsetenv and getenv keep the variables in a map. Named in robolectric.properties.
 */
@Implements(value = Linux.class, minSdk = Build.VERSION_CODES.O, isInAndroidSdk = false)
public class ShadowEnv extends ShadowLinux {
    private static final Map<String, String> ENV = new ConcurrentHashMap<>();

    @Implementation
    protected void setenv(String name, String value, boolean overwrite) {
        if (overwrite) ENV.put(name, value);
        else ENV.putIfAbsent(name, value);
    }

    @Implementation
    protected void unsetenv(String name) { ENV.remove(name); }

    @Implementation
    protected String getenv(String name) { return ENV.get(name); }
}
