// Stands in for a Wearable data-layer node: the one paired device. Its listeners are this app's
// own WearableListenerServices, since the app holds both the phone and the watch side.
package com.google.android.gms.wearable;

public class Node {
    public String getId() {
        return "wear";
    }

    public String getDisplayName() {
        return "Wear";
    }
}
