// Stand-in for com.google.android.gms.common.SignInButton (play-services-base): the "Sign in with
// Google" button as a plain clickable frame with a label; the click goes to the listener the app sets.
package com.google.android.gms.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.common.api.Scope;

public final class SignInButton extends FrameLayout {

    public static final int SIZE_WIDE = 1;

    private int size;
    private Scope[] scopes;

    public SignInButton(Context context) {
        this(context, null);
    }

    public SignInButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        TextView label = new TextView(context);
        label.setText("Sign in with Google");
        label.setGravity(Gravity.CENTER);
        label.setClickable(false);
        label.setFocusable(false);
        addView(label, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setClickable(true);
        setFocusable(true);
    }

    public void setSize(int buttonSize) {
        this.size = buttonSize;
    }

    public void setScopes(Scope[] scopes) {
        this.scopes = scopes;
    }
}
