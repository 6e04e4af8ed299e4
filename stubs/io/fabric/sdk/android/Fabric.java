// Stands in for Fabric, the loader of the Crashlytics crash reporter. There is no report service
// here, so starting the kits does nothing.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    public static void with(Context context, Kit... kits) {
    }
}
