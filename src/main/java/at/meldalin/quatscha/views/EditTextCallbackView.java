/*
 * An EditText that reports a released back key to an optional listener from onKeyPreIme, which
 * runs before the input method sees the key.
 */
package at.meldalin.quatscha.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

public class EditTextCallbackView extends EditText {

    public interface BackPressListener {
        void onBackPressed();
    }

    private BackPressListener callback;

    public EditTextCallbackView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Report a released back key before the IME consumes it
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            if (callback != null) {
                callback.onBackPressed();
            }
        }
        // The listener only observes; the event still goes to the default handling, whose result
        // is returned.
        return super.onKeyPreIme(keyCode, event);
    }

    public void setEditTextCallback(BackPressListener callback2) {
        this.callback = callback2;
    }
}
