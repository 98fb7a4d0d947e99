/*
 * Stand-in for the Douyin open SDK (com.bytedance.sdk.open), a sign-in service that no registry
 * serves: it hands the request to the Douyin app and reads its answer, nothing more.
 */
package com.bytedance.sdk.open.aweme.common.model;

public class BaseResp {
    public static final int ERROR_CODE_OK = 0;
    public static final int ERROR_CODE_CANCEL = -2;

    public int errorCode;
    public String errorMsg;

    public boolean isSuccess() {
        return errorCode == ERROR_CODE_OK;
    }

    public boolean isCancel() {
        return errorCode == ERROR_CODE_CANCEL;
    }
}
