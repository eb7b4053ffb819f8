package com.facebook.login;

import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookSdk;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * Test helper: the result intent the Facebook login screen hands back after a successful login
 * (the classes it is built of are package-private).
 */
public final class FacebookLoginResult {
    private FacebookLoginResult() {
    }

    public static Intent success(String userId, String token) {
        Set<String> permissions = new HashSet<>(Arrays.asList("public_profile", "email"));
        LoginClient.Request request = new LoginClient.Request(LoginBehavior.NATIVE_WITH_FALLBACK, permissions,
                DefaultAudience.FRIENDS, FacebookSdk.getApplicationId(), "test-auth");
        AccessToken accessToken = new AccessToken(token, FacebookSdk.getApplicationId(), userId, permissions, null,
                AccessTokenSource.WEB_VIEW, new Date(System.currentTimeMillis() + 3600000L), new Date());
        return new Intent().putExtra("com.facebook.LoginFragment:Result", LoginClient.Result.createTokenResult(request, accessToken));
    }
}
