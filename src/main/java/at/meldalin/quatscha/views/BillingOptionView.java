/*
 * Shows one purchasable billing option as a row, built entirely in the five-argument constructor.
 * That constructor inflates a freemium or standard layout, fills the price and detail texts, and
 * reports clicks to a BillingOptionListener as the option's position. The price is drawn with its
 * last two digits raised and resized. setSelected switches between grey and white backgrounds, and
 * hideSeparator hides the divider while keeping its space.
 */
package at.meldalin.quatscha.views;

import android.content.Context;
import android.text.Spannable;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.SuperscriptSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.billing.AppConfig;
import androidx.core.content.ContextCompat;
import app.model.OptionItem;
import at.meldalin.quatscha.erotiknd.R;

public class BillingOptionView extends RelativeLayout {
    /**
     * Index handed back to the listener on click; it is set once in the full constructor.
     */
    int position;
    private View separator;
    private BillingOptionListener listener = null;

    /**
     * Leaves separator unset, so hideSeparator only works on views built with the full
     * constructor.
     */
    public BillingOptionView(Context context) {
        super(context);
    }

    /**
     * INVISIBLE rather than GONE keeps the divider's space, so row heights stay unchanged.
     */
    public void hideSeparator() {
        separator.setVisibility(View.INVISIBLE);
    }

    @Override
    public void setSelected(boolean selected) {
        if (selected) setBackgroundColor(getResources().getColor(R.color.lightgrey));
        else setBackgroundColor(getResources().getColor(R.color.white));
    }

    public BillingOptionView(Context context, OptionItem billingOption, int position, BillingOptionListener listener, boolean freemium) {
        this(context);

        View view = LayoutInflater.from(context).inflate((freemium ? R.layout.view_billingoption_freemium : R.layout.view_billingoption), this);

        setBackgroundColor(ContextCompat.getColor(getContext(), R.color.white));

        this.position = position;
        this.listener = listener;

        separator = view.findViewById(R.id.bo_separator);

        view.findViewById(R.id.bo_popular).setVisibility(billingOption.popular ? View.VISIBLE : View.GONE);
        TextView priceTextView = ((TextView)view.findViewById(R.id.bo_price));

        String price = billingOption.price;
        // By default the raised part ends at the end of the string. For example, "€12,99" has
        // index 6, so characters 4 to 6, "99", are styled.
        int index = price.length();
        // For these two languages the price is split at the space and its parts are swapped, and
        // the styled digits end before the first space. For example, "€ 12,99" becomes "12,99 €"
        // with index 5, so "99" is styled. The price needs at least two space-separated parts
        // here.
        if (AppConfig.defaultLanguage.equals("ru") || AppConfig.defaultLanguage.equals("tr")) {
            String[] priceParts = price.split(" ");
            price = priceParts[1] + " " + priceParts[0];
            index = price.indexOf(" ");
        }
        Spannable span = Spannable.Factory.getInstance().newSpannable(price);
        // Both spans cover the two characters before index; the size span uses pixels (dip flag
        // false) taken from the medium text dimension.
        span.setSpan(new SuperscriptSpan(), index - 2, index, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        span.setSpan(new AbsoluteSizeSpan(getResources().getDimensionPixelSize(R.dimen.text_medium), false), index - 2, index, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        priceTextView.setText(span);

        // The freemium layout has period, unit price, total and savings fields; the standard
        // layout has title, description and duration instead.
        if (freemium) {
            ((TextView)view.findViewById(R.id.bo_ptime)).setText(billingOption.periodText);
            ((TextView)view.findViewById(R.id.bo_priceunit)).setText(billingOption.priceUnit);
            ((TextView)view.findViewById(R.id.bo_pricetotal)).setText(billingOption.priceTotal);
            ((TextView)view.findViewById(R.id.bo_pricesave)).setText(billingOption.priceSave);
        } else {
            ((TextView)view.findViewById(R.id.bo_title)).setText(billingOption.title);
            ((TextView)view.findViewById(R.id.bo_desc)).setText(billingOption.description);
            ((TextView)view.findViewById(R.id.bo_duration)).setText(billingOption.duration);
        }

        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the listener through the outer instance on each click, so a null listener
                // simply ignores clicks.
                if (BillingOptionView.this.listener != null) BillingOptionView.this.listener.onSelected(BillingOptionView.this.position);
            }
        });
    }

    public interface BillingOptionListener {
        void onSelected(int position);
    }
}
