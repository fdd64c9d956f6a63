// Stand-in for the body-fat scale SDK's ClientTokenManager (com.zalsarel): only the listener MOSdkInfo extends.
package com.zalsarel.android.api.net;

public class ClientTokenManager {

    public abstract static class OnClientTokenExpirationListener {
        public abstract void onTokenAvailable();

        public void onTokenInvalid(int errorCode, String message) {
        }
    }
}
