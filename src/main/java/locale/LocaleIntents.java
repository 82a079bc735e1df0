/*
 * Guards against host extras that cannot be unparcelled. Each verify method reads every value once
 * under this app's class loader and empties the container if that throws, so later reads by the
 * caller do not fail.
 */
package locale;

import android.content.Intent;
import android.os.Bundle;

/**
 * Makes the intents and bundles that a Locale host sends safe to read. A host can put extras in
 * them that this app cannot unparcel (a class it lacks, a corrupt parcel); reading such an extra
 * later would crash the receiver, so an unreadable intent or bundle is emptied here instead.
 */
public class LocaleIntents {

    public static void verifyIntent(Intent intent) {
        if (intent == null)
            return;
        try {
            // The class loader is set before getExtras so that values of this app's own Parcelable
            // classes can be rebuilt.
            intent.setExtrasClassLoader(LocaleIntents.class.getClassLoader());
            Bundle extras = intent.getExtras();
            if (extras != null) {
                // Calling get on each key makes every value be read here, so any failure surfaces
                // inside this try.
                for (String key : extras.keySet())
                    extras.get(key);
            }
        } catch (RuntimeException e) {
            intent.replaceExtras((Bundle) null);
        }
    }

    public static void verifyBundle(Bundle bundle) {
        if (bundle == null)
            return;
        try {
            bundle.setClassLoader(LocaleIntents.class.getClassLoader());
            for (String key : bundle.keySet())
                bundle.get(key);
        } catch (RuntimeException e) {
            bundle.clear();
        }
    }
}
