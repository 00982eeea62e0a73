// Stand-in for the Fabric/Crashlytics crash kit (not served by the registries here): only the members this app calls.
// Nothing is reported outside the process.
package io.fabric.sdk.android;

public abstract class Kit {
}
