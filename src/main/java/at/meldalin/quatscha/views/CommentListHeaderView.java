/*
 * Header above a comment list that shows a pluralised comment count and an optional load
 * container, which callers toggle with showLoadButton and fill with setData.
 */
package at.meldalin.quatscha.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import at.meldalin.quatscha.erotiknd.R;

public class CommentListHeaderView extends RelativeLayout {
    private TextView commentCount;
    private View loadContainer;

    public CommentListHeaderView(Context context) {
        super(context);
        init(context);
    }

    public void init(Context context) {
        final LayoutInflater inflater = LayoutInflater.from(context);

        final View v = inflater.inflate(R.layout.view_commentlistheader, this);

        commentCount = (TextView) v.findViewById(R.id.commentlistheader_commentcount);
        loadContainer = v.findViewById(R.id.commentlistheader_loadcontainer);
    }

    /**
     * The listener is attached only when showing; hiding just sets GONE and leaves any earlier
     * listener on the hidden view.
     */
    public void showLoadButton(boolean b, OnClickListener l) {
        if (b) {
            loadContainer.setVisibility(View.VISIBLE);
            loadContainer.setOnClickListener(l);
        } else {
            loadContainer.setVisibility(View.GONE);
        }
    }

    public void setData(int c) {
        // The count is both the plural selector and the format argument, so 1 picks the singular
        // form and prints 1.
        commentCount.setText(getResources().getQuantityString(R.plurals.commentlist_commentcount, c, c));
    }
}
