// Stand-in for Firebase Remote Config (com.google.firebase.remoteconfig), not the library: written
// from the app's calls. One remote value.
package com.google.firebase.remoteconfig;

public interface FirebaseRemoteConfigValue {
    boolean asBoolean();
}
