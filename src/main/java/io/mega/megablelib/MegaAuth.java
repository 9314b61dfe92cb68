/*
 * Declares a generic success-or-failure callback and static server settings that this class itself
 * never assigns.
 */
package io.mega.megablelib;

public class MegaAuth {
    /**
     * 回调
     */
    public interface Callback<T> {
        void onSuccess(T info);

        void onFail(String log);
    }

    protected static String SERVER_URL;
    protected static String SECRETID;
    protected static String SECRETKEY;
    protected static String PACKAGE_NAME;
}
