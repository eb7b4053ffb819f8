package com.vk.sdk;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Test helper: what the VK login screen leaves behind after a successful login, the current token
 * with the e-mail that the "email" scope adds (its setter is package-private).
 */
public final class VkLoginResult {
    private VkLoginResult() {
    }

    public static int requestCode() {
        return VKServiceActivity.VKServiceType.Authorization.getOuterCode();
    }

    public static void setToken(Context context, String userId, String token, String email) {
        Map<String, String> params = new HashMap<>();
        params.put(VKAccessToken.EMAIL, email);
        params.put(VKAccessToken.ACCESS_TOKEN, token);
        params.put(VKAccessToken.USER_ID, userId);
        params.put(VKAccessToken.EXPIRES_IN, "0");
        VKAccessToken.replaceToken(context, VKAccessToken.tokenFromParameters(params));
    }
}
