package pelronor.bizcal;

import android.content.ContentResolver;
import android.content.SyncStatusObserver;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * Host part that Robolectric lacks: the platform's registry of sync status listeners, which the
 * calendar views use while a sync runs. Registered in robolectric.properties.
 */
@Implements(ContentResolver.class)
public class SyncStatusShadow extends ShadowContentResolver {

    static final List<SyncStatusObserver> listeners = new ArrayList<>();

    @Implementation
    protected static Object addStatusChangeListener(int mask, SyncStatusObserver callback) {
        listeners.add(callback);
        return callback;
    }

    @Implementation
    protected static void removeStatusChangeListener(Object handle) {
        listeners.remove(handle);
    }
}
