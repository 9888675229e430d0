/*
 * Tri-state no/maybe/yes picker for one profile attribute, built from three image buttons and a
 * title. state holds 0 for none, 1 for no, 2 for maybe and 3 for yes. The three setters keep state
 * and the button images in step and, when the view is clickable, post an AttributeChangedEvent on
 * the default EventBus. In freemium mode the buttons are hidden and a label that opens the
 * freemium dialog is shown instead.
 */
package at.meldalin.quatscha.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import de.greenrobot.event.EventBus;
import app.events.AttributeChangedEvent;
import app.util.UiHelper;
import at.meldalin.quatscha.entities.SelectValue;
import at.meldalin.quatscha.erotiknd.R;

public class ProfileUserTypeAttributeView extends RelativeLayout {
    private int attributeId;
    private TextView titleView;
    private ImageView noButton;
    private ImageView okButton;
    private ImageView yesButton;

    private int state = 0;
    /**
     * Gates both button clicks and event posting; set once in the constructor.
     */
    private boolean clickable = false;

    public ProfileUserTypeAttributeView(Context context, boolean clickable, boolean freemium, int id) {
        super(context);

        attributeId = id;

        final View view = LayoutInflater.from(context).inflate(R.layout.view_profileusertypeattribute, this);

        this.clickable = clickable;
        

        titleView = (TextView) view.findViewById(R.id.puta_title);

        this.noButton = (ImageView) view.findViewById(R.id.puta_no);
        this.noButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!ProfileUserTypeAttributeView.this.clickable) return;
                setNo(true);
            }
        });
        this.okButton = (ImageView) view.findViewById(R.id.puta_ok);
        this.okButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!ProfileUserTypeAttributeView.this.clickable) return;
                setOk(true);
            }
        });
        this.yesButton = (ImageView) view.findViewById(R.id.puta_yes);
        this.yesButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!ProfileUserTypeAttributeView.this.clickable) return;
                setYes(true);
            }
        });

        // Freemium hides the buttons with INVISIBLE, so they still take their space; the label's
        // click opens freemium dialog 48 and needs the context to be an AppCompatActivity.
        if (freemium) {
            TextView freemiumView = (TextView) view.findViewById(R.id.puta_freemium);
            freemiumView.setVisibility(View.VISIBLE);
            freemiumView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    UiHelper.showFreemiumDialog(48, context, ((AppCompatActivity)context).getSupportFragmentManager());
                }
            });
            yesButton.setVisibility(View.INVISIBLE);
            okButton.setVisibility(View.INVISIBLE);
            noButton.setVisibility(View.INVISIBLE);
        } else {
            // Only the non-freemium layout gets the small bottom margin, applied as padding.
            setPadding(0, 0, 0, getResources().getDimensionPixelSize(R.dimen.teaser_vertical_margin_small));
        }
    }

    /**
     * Clicking the active choice again clears state to 0, and any other click makes this choice
     * active. The other two buttons are always reset to their inactive images, so at most one
     * button shows as active.
     */
    private void setNo(boolean clicked) {
        if (state == 1) {
            state = 0;
            noButton.setImageResource(R.drawable.social_profile_no);
        } else {
            state = 1;
            noButton.setImageResource(R.drawable.social_profile_no_active);
        }

        yesButton.setImageResource(R.drawable.social_profile_yes);
        okButton.setImageResource(R.drawable.social_profile_maybe);

        if (clickable)  {
            // byUser tells listeners whether the change came from a tap (true) or from setValue
            // (false).
            AttributeChangedEvent ev = new AttributeChangedEvent(attributeId, getSelectValue());
            ev.byUser = clicked;
            EventBus.getDefault().post(ev);
        }
    }


    /**
     * Same toggle as setNo, for the maybe choice, state 2.
     */
    private void setOk(boolean clicked) {
        if (state == 2) {
            state = 0;
            okButton.setImageResource(R.drawable.social_profile_maybe);
        } else {
            state = 2;
            okButton.setImageResource(R.drawable.social_profile_maybe_active);
        }

        yesButton.setImageResource(R.drawable.social_profile_yes);
        noButton.setImageResource(R.drawable.social_profile_no);

        if (clickable) {
            AttributeChangedEvent ev = new AttributeChangedEvent(attributeId, getSelectValue());
            ev.byUser = clicked;
            EventBus.getDefault().post(ev);
        }
    }

    /**
     * Same toggle for yes, state 3.
     */
    private void setYes(boolean clicked) {
        if (state == 3) {
            state = 0;
            yesButton.setImageResource(R.drawable.social_profile_yes);
        } else {
            state = 3;
            yesButton.setImageResource(R.drawable.social_profile_yes_active);
        }

        noButton.setImageResource(R.drawable.social_profile_no);
        okButton.setImageResource(R.drawable.social_profile_maybe);

        if (clickable) {
            AttributeChangedEvent ev = new AttributeChangedEvent(attributeId, getSelectValue());
            ev.byUser = clicked;
            EventBus.getDefault().post(ev);
        }
    }

    /**
     * Maps state to the stored value 0→0, 1→1, 2→2, 3→4, so yes is stored as 4; e.g. state 3 gives
     * a SelectValue of {4}.
     */
    public SelectValue getSelectValue() {
        int single = 0;

        switch (state) {
            case 0:
                single = 0;
                break;
            case 1:
                single = 1;
                break;
            case 2:
                single = 2;
                break;
            case 3:
                single = 4;
                break;
        }
        
        return new SelectValue(new int[]{single});
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    /**
     * Takes a stored value (1, 2 or 4, as getSelectValue produces) and applies it through the
     * matching setter with clicked false. state is reset to 0 first so the setter switches the
     * choice on instead of toggling it off; e.g. setValue(4) on a view already at yes stays at
     * yes.
     */
    public void setValue(int status) {
        state = 0;

        switch (status) {
            case 1:
                setNo(false);
                break;
            case 2:
                setOk(false);
                break;
            case 4:
                setYes(false);
                break;
        }

    }
}
