/*
 * Stand-in for the Douyin open SDK (com.bytedance.sdk.open), a sign-in service that no registry
 * serves: it hands the request to the Douyin app and reads its answer, nothing more.
 */
package com.bytedance.sdk.open.douyin;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.bytedance.sdk.open.aweme.authorize.model.Authorization;
import com.bytedance.sdk.open.aweme.common.handler.IApiEventHandler;

/**
 * The request goes to the Douyin app's authorisation screen as extras; the answer comes back as
 * an intent carrying the EXTRA_ values, either to the caller's entry activity or as its result.
 */
public class DouYinOpenApi {
    public static final String DOUYIN_PACKAGE = "com.ss.android.ugc.aweme";
    public static final String AUTHORIZE_ACTIVITY = DOUYIN_PACKAGE + ".openauthorize.AuthorizeActivity";
    public static final int AUTHORIZE_REQUEST_CODE = 100;
    public static final String EXTRA_TYPE = "_bytedance_params_type";
    public static final int TYPE_AUTHORIZATION = 2;
    public static final String EXTRA_CLIENT_KEY = "_bytedance_params_client_key";
    public static final String EXTRA_SCOPE = "_bytedance_params_scope";
    public static final String EXTRA_STATE = "_bytedance_params_state";
    public static final String EXTRA_CALLER_ENTRY = "_bytedance_params_caller_entry";
    public static final String EXTRA_CALLER_PACKAGE = "_bytedance_params_caller_package";
    public static final String EXTRA_AUTH_CODE = "_bytedance_params_auth_code";
    public static final String EXTRA_GRANTED_PERMISSIONS = "_bytedance_params_granted_permissions";
    public static final String EXTRA_ERROR_CODE = "_bytedance_params_error_code";
    public static final String EXTRA_ERROR_MSG = "_bytedance_params_error_msg";

    private final Activity activity;

    DouYinOpenApi(Activity activity) {
        this.activity = activity;
    }

    public boolean isAppInstalled() {
        try {
            activity.getPackageManager().getPackageInfo(DOUYIN_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** Starts the Douyin app's authorisation screen for a result; false where it cannot. */
    public boolean authorize(Authorization.Request request) {
        if (request == null || DouYinOpenApiFactory.clientKey == null || !isAppInstalled()) {
            return false;
        }
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(DOUYIN_PACKAGE, AUTHORIZE_ACTIVITY));
        intent.putExtra(EXTRA_TYPE, TYPE_AUTHORIZATION);
        intent.putExtra(EXTRA_CLIENT_KEY, request.clientKey);
        intent.putExtra(EXTRA_SCOPE, request.scope);
        intent.putExtra(EXTRA_STATE, request.state);
        intent.putExtra(EXTRA_CALLER_ENTRY, request.callerLocalEntry);
        intent.putExtra(EXTRA_CALLER_PACKAGE, activity.getPackageName());
        try {
            activity.startActivityForResult(intent, AUTHORIZE_REQUEST_CODE);
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** Turns the Douyin app's answer into a response for the handler; false when it is none. */
    public boolean handleIntent(Intent intent, IApiEventHandler handler) {
        if (intent == null || handler == null) {
            return false;
        }
        if (intent.getIntExtra(EXTRA_TYPE, 0) == 0) {
            handler.onErrorIntent(intent);
            return false;
        }
        Authorization.Response response = new Authorization.Response();
        response.authCode = intent.getStringExtra(EXTRA_AUTH_CODE);
        response.state = intent.getStringExtra(EXTRA_STATE);
        response.grantedPermissions = intent.getStringExtra(EXTRA_GRANTED_PERMISSIONS);
        response.errorCode = intent.getIntExtra(EXTRA_ERROR_CODE, Authorization.Response.ERROR_CODE_OK);
        response.errorMsg = intent.getStringExtra(EXTRA_ERROR_MSG);
        handler.onResp(response);
        return true;
    }
}
