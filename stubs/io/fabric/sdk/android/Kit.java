// Stands in for a Fabric kit (what Fabric.with is given).
package io.fabric.sdk.android;

public abstract class Kit {
}
