// Stand-in for the ad SDK, which no registry here serves: a request carries nothing.
package com.google.android.gms.ads;

public final class AdRequest {
    public static final int ERROR_CODE_NETWORK_ERROR = 1;
    public static final int ERROR_CODE_NO_FILL = 2;

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
