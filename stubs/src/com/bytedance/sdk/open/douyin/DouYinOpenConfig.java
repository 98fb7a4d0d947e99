/*
 * Stand-in for the Douyin open SDK (com.bytedance.sdk.open), a sign-in service that no registry
 * serves: it hands the request to the Douyin app and reads its answer, nothing more.
 */
package com.bytedance.sdk.open.douyin;

public class DouYinOpenConfig {
    public final String clientKey;

    public DouYinOpenConfig(String clientKey) {
        this.clientKey = clientKey;
    }
}
