/*
 * Stand-in for the Douyin open SDK (com.bytedance.sdk.open), a sign-in service that no registry
 * serves: it hands the request to the Douyin app and reads its answer, nothing more.
 */
package com.bytedance.sdk.open.aweme.authorize.model;

import com.bytedance.sdk.open.aweme.common.model.BaseReq;
import com.bytedance.sdk.open.aweme.common.model.BaseResp;

public class Authorization {
    public static class Request extends BaseReq {
        public String clientKey;
        /** Comma-separated permissions asked for. */
        public String scope;
        public String state;
        /** The caller's activity that the Douyin app answers to. */
        public String callerLocalEntry;
    }

    public static class Response extends BaseResp {
        public String authCode;
        public String state;
        /** Comma-separated permissions the user granted. */
        public String grantedPermissions;
    }
}
