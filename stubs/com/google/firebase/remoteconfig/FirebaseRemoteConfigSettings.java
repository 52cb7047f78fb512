// Stand-in for Firebase Remote Config: its settings (see FirebaseRemoteConfig). The stand-in reads its
// URL on every fetch, so the minimum fetch interval is accepted and not kept.
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfigSettings {

    public static class Builder {

        public Builder setMinimumFetchIntervalInSeconds(long seconds) {
            return this;
        }

        public FirebaseRemoteConfigSettings build() {
            return new FirebaseRemoteConfigSettings();
        }
    }
}
