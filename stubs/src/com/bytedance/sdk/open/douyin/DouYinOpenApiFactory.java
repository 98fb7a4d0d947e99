/*
 * Stand-in for the Douyin open SDK (com.bytedance.sdk.open), a sign-in service that no registry
 * serves: it hands the request to the Douyin app and reads its answer, nothing more.
 */
package com.bytedance.sdk.open.douyin;

import android.app.Activity;

public class DouYinOpenApiFactory {
    static String clientKey;

    /** Keeps a non-empty client key; false for an empty one. */
    public static boolean init(DouYinOpenConfig config) {
        if (config == null || config.clientKey == null || config.clientKey.isEmpty()) {
            return false;
        }
        clientKey = config.clientKey;
        return true;
    }

    public static DouYinOpenApi create(Activity activity) {
        return new DouYinOpenApi(activity);
    }
}
