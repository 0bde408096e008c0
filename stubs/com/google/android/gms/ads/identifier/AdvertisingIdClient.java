// A plain stand-in for Google Play services' advertising id, an ad service that is not rebuilt here.
// It answers as a device without Play services does, unless a run or a test has set answer.
package com.google.android.gms.ads.identifier;

import android.content.Context;

import java.io.IOException;

public class AdvertisingIdClient {
    public static Info answer;

    public static Info getAdvertisingIdInfo(Context context) throws IOException {
        if (answer == null) {
            throw new IOException("Google Play services not available");
        }
        return answer;
    }

    public static class Info {
        private final String id;
        private final boolean limitAdTracking;

        public Info(String id, boolean limitAdTracking) {
            this.id = id;
            this.limitAdTracking = limitAdTracking;
        }

        public String getId() {
            return id;
        }

        public boolean isLimitAdTrackingEnabled() {
            return limitAdTracking;
        }
    }
}
