/*
 * Makes a user name clickable: a click opens PrivateMessageDialogActivity with the name in the
 * "a.c.user_name" extra. updateDrawState does not call the superclass, so the text is drawn bold
 * without the usual link color and underline.
 */
package app.chat.markup;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import at.meldalin.quatscha.activities.PrivateMessageDialogActivity;

public class UserClickSpan extends ClickableSpan {
    private String userName;

    public UserClickSpan(String str) {
        this.userName = str;
    }

    @Override
    public void onClick(View view) {
        Context context = view.getContext();
        Intent intent = new Intent(context, PrivateMessageDialogActivity.class);
        intent.putExtra("a.c.user_name", this.userName);
        context.startActivity(intent);
    }

    @Override
    public void updateDrawState(TextPaint textPaint) {
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
    }
}
