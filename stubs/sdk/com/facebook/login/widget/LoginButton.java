// Stand-in for com.facebook.login.widget.LoginButton (Facebook SDK, facebook-login): the "Log in with
// Facebook" button. A click signs in the device's Facebook account (AccountManager, type
// com.facebook.auth.login): a fresh current token for its id, then the registered callback's
// onSuccess. Without such an account the click ends in the callback's onCancel.
package com.facebook.login.widget;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginResult;

public class LoginButton extends Button {

    private String[] readPermissions;
    private Fragment fragment;
    private FacebookCallback<LoginResult> callback;

    public LoginButton(Context context) {
        this(context, null);
    }

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (getText() == null || getText().length() == 0) {
            setText("Log in with Facebook");
        }
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback == null) {
                    return;
                }
                Account[] accounts = AccountManager.get(getContext()).getAccountsByType("com.facebook.auth.login");
                if (accounts.length == 0) {
                    callback.onCancel();
                    return;
                }
                String name = accounts[0].name;
                String id = Long.toString(UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)).getMostSignificantBits() & Long.MAX_VALUE);
                AccessToken.setCurrentAccessToken(new AccessToken(UUID.randomUUID().toString(), id, name));
                callback.onSuccess(new LoginResult());
            }
        });
    }

    public void setReadPermissions(String... permissions) {
        this.readPermissions = permissions;
    }

    public void setFragment(Fragment fragment) {
        this.fragment = fragment;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }
}
