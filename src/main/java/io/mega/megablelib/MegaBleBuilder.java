/*
 * Configures and creates a MegaBleClient. The secret id, key and server url are written straight
 * into static fields of MegaAuth, so they are shared by every builder and client in the process,
 * while the context and callback belong to this builder only. build() checks the required values,
 * fills in the package name from the context and hands the context and callback to the new client.
 */
package io.mega.megablelib;

import android.content.Context;

@SuppressWarnings("unused")
public final class MegaBleBuilder {
    public static final String TAG = "MegaBleBuilder";

    private Context mContext;
    private MegaBleCallback megaBleCallback;

    public MegaBleBuilder() {
    }

    /**
     * Mega secret id
     */
    @SuppressWarnings("WeakerAccess")
    public final MegaBleBuilder withSecretId(String secretId) {
        MegaAuth.SECRETID = secretId;
        return this;
    }

    /**
     * Mega secret key
     */
    @SuppressWarnings("WeakerAccess")
    public final MegaBleBuilder withSecretKey(String secretKey) {
        MegaAuth.SECRETKEY = secretKey;
        return this;
    }

    /**
     * Mega api server url
     */
    @SuppressWarnings("WeakerAccess")
    public final MegaBleBuilder withServerUrl(String serverUrl){
        MegaAuth.SERVER_URL = serverUrl;
        return this;
    }

    @SuppressWarnings("WeakerAccess")
    public final MegaBleBuilder withContext(Context context) {
        this.mContext = context;
        return this;
    }

    @SuppressWarnings("WeakerAccess")
    public final MegaBleBuilder withCallback(MegaBleCallback callback) {
        this.megaBleCallback = callback;
        return this;
    }

    /**
     * If check params exists, the return a creation of a MegaBleClient.
     */
    @SuppressWarnings("WeakerAccess")
    public final MegaBleClient build() {
        if(MegaAuth.SECRETID == null || MegaAuth.SECRETKEY == null || mContext == null || megaBleCallback == null) {
            throw new RuntimeException("param null");
        }

        // The package name is set again from the context on each build, so it reflects the context
        // of the builder built last.
        MegaAuth.PACKAGE_NAME = UtilsBle.getPackageName(mContext);

        return new MegaBleClient(mContext, megaBleCallback);
    }

}
