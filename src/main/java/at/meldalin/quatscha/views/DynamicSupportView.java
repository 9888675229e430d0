/*
 * Vertical block of two text lines, a button label and its action text, both set from string
 * resource ids through setButtonText.
 */
package at.meldalin.quatscha.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import at.meldalin.quatscha.erotiknd.R;

public class DynamicSupportView extends LinearLayout {
    private TextView buttonText;
    private TextView buttonActionText;

    public DynamicSupportView(Context context) {
        super(context);
        init(context);
    }

    public void init(Context context) {
        final LayoutInflater inflater = LayoutInflater.from(context);

        // inflate with this as root returns this layout itself, so the cast works and the vertical
        // orientation applies to this view.
        LinearLayout v = (LinearLayout) inflater.inflate(R.layout.view_dynamic_support, this);
        v.setOrientation(LinearLayout.VERTICAL);

        buttonText = (TextView) v.findViewById(R.id.dynamicsupport_button_text);
        buttonActionText = (TextView) v.findViewById(R.id.dynamicsupport_button_actiontext);
    }

    public void setButtonText(int text, int action) {
        buttonText.setText(text);
        buttonActionText.setText(action);
    }
}
