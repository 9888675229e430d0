/*
 * Shows a teaser row in a people list, built from a ParsedResponse. The constructor inflates the
 * layout, keeps references to the text and button blocks, and sizes the image square from the row
 * height. setContent chooses which block is visible from the row's kind.
 */
package at.meldalin.quatscha.views;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import at.meldalin.quatscha.erotiknd.R;
import app.model.ParsedResponse;

public class PeopleListTeaser extends RelativeLayout {
    /**
     * rowHeightW_ is stored before initViews because initViews uses it for the image size.
     */
    public PeopleListTeaser(Context context, int rowHeightW_) {
        super(context);
        this.rowSize = rowHeightW_;

        initViews(context);
    }

    private void initViews(Context context) {
        LayoutInflater.from(getContext())
                      .inflate(R.layout.view_peoplelist_teaser, this, true); // inflate view layout

        View imageView = this.findViewById(R.id.peoplelistitem_img);

        this.arrayBlock = findViewById(R.id.peoplelistteaser_array_block);
        this.actionText = findViewById(R.id.peoplelistteaser_array_text);
        this.arrayActionBlock = findViewById(R.id.peoplelistteaser_array_actionblock);
        this.arrayActionText = findViewById(R.id.peoplelistteaser_array_actiontext);
        this.buttonBlock = findViewById(R.id.peoplelistteaser_button_block);
        this.buttonText = findViewById(R.id.peoplelistteaser_button_text);
        this.actionButton = findViewById(R.id.peoplelistteaser_button_actiontext);

        // getDimension returns pixels, and the same item margin is applied as padding on all four
        // sides.
        int rowMargin = (int)getResources().getDimension(R.dimen.peoplelistitem_margin);
        this.setPadding(rowMargin, rowMargin, rowMargin, rowMargin);

        // The LayoutParams name resolves to RelativeLayout.LayoutParams here, and the image gets
        // rowSize on both sides.
        imageView.setLayoutParams(new LayoutParams(this.rowSize, this.rowSize));
    }

    public ParsedResponse getUserListItem() {
        return this.userListItem;
    }

    /**
     * All three blocks are hidden first, so content from an earlier row does not stay visible.
     * Kind 2 shows the action block and then falls through to kind 3's array block and texts.
     * Kinds 4 and 8 to 10 show the button block. Any other kind leaves all three hidden.
     */
    public void setContent(ParsedResponse row) {
        this.userListItem = row;
        this.arrayBlock.setVisibility(GONE);
        this.buttonBlock.setVisibility(GONE);
        this.arrayActionBlock.setVisibility(GONE);

        // The background colour is the int row.count minus 0x1000000, passed straight to
        // setBackgroundColor.
        this.setBackgroundColor(row.count - 0x1000000);

        switch (row.kind) {
            case 2:
                this.arrayActionBlock.setVisibility(VISIBLE);
                // falls through
            case 3:
                this.arrayBlock.setVisibility(VISIBLE);
                this.actionText.setText(row.text);
                this.actionText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18.0f);
                this.arrayActionText.setText(row.extra);
                break;

            case 4:
            case 8:
            case 9:
            case 10:
                this.buttonBlock.setVisibility(VISIBLE);
                this.buttonText.setText(row.text);
                this.buttonText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0f);
                this.actionButton.setText(row.extra);
                break;
        }
    }

    /**
     * The row last passed to setContent and returned by getUserListItem; null before the first
     * call.
     */
    private ParsedResponse userListItem;

    private LinearLayout arrayBlock;
    private TextView actionText;
    private LinearLayout arrayActionBlock;
    private TextView arrayActionText;
    private LinearLayout buttonBlock;
    private TextView buttonText;
    private Button actionButton;

    private int rowSize;
}
