/*
 * Shows one upgrade payment option as a row with a title or image, a checkbox and a separator. The
 * four-argument constructor inflates the layout and caches the child views that the setters rely
 * on. A click reports the option id to the listener if there is one; without a listener, the
 * checkbox is shown instead. keepChecked makes the checkbox re-check itself so it cannot be
 * cleared.
 */
package at.meldalin.quatscha.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import at.meldalin.quatscha.erotiknd.R;

public class UpgradePaymentOptionView extends RelativeLayout {
    private int optionId;
    private View separator;
    private ImageView image;
    private TextView titleText;
    private CheckBox check;
    private UpgradeOptionListener listener = null;

    /**
     * Leaves all child fields null; the setters need the four-argument constructor.
     */
    public UpgradePaymentOptionView(Context context) {
        super(context);
    }

    public void hideSeparator() {
        separator.setVisibility(View.INVISIBLE);
    }

    /**
     * Any change, including unchecking, sets the box checked again; the nested setChecked(true)
     * finds the box already checked, so it does not fire again.
     */
    public void keepChecked() {
        check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                check.setChecked(true);
            }
        });
    }

    public void setChecked(boolean checked) {
        check.setChecked(checked);
    }

    public void setImage(int resId) {
        // -1 means no image: the title stays visible and the layout is left untouched.
        if (resId == -1) return;

        image.setImageResource(resId);
        image.setVisibility(View.VISIBLE);
        // The image replaces the title, so the separator and the checkbox are re-anchored to the
        // image.
        titleText.setVisibility(View.GONE);

        ((RelativeLayout.LayoutParams)separator.getLayoutParams()).addRule(RelativeLayout.BELOW, R.id.upo_image);
        ((RelativeLayout.LayoutParams)check.getLayoutParams()).addRule(RelativeLayout.ALIGN_TOP, R.id.upo_image);
    }

    public UpgradePaymentOptionView(Context context, String title, int optionId, UpgradeOptionListener listener) {
        this(context);

        View view = LayoutInflater.from(context).inflate(R.layout.view_upgradepaymentoption, this);

        this.optionId = optionId;
        this.listener = listener;

        separator = view.findViewById(R.id.upo_separator);
        titleText = (TextView)view.findViewById(R.id.upo_title);
        titleText.setText(title);
        image = (ImageView)view.findViewById(R.id.upo_image);
        check = (CheckBox)view.findViewById(R.id.upo_check);
        if (listener == null) check.setVisibility(View.VISIBLE);
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (UpgradePaymentOptionView.this.listener != null) UpgradePaymentOptionView.this.listener.onSelected(UpgradePaymentOptionView.this.optionId);
            }
        });
    }

    public interface UpgradeOptionListener {
        void onSelected(int id);
    }
}
