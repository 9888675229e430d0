/*
 * Keeps the chosen users as chips inside an auto-complete field, each chip an ImageChipSpan over
 * the text "nickname, " drawn as a bitmap of the nickname. A dropdown pick goes through
 * convertSelectionToString, which remembers the Recipient, and then replaceText, which swaps the
 * typed token for a chip; addRecipient appends a chip directly. A text watcher turns any deletion
 * that touches a chip into removal of the whole chip. The editingChips flag keeps that watcher out
 * of the view's own edits. Chip changes end in notifyIfChipsChanged, which calls the listener only
 * when the ordered user ids differ from the last ones seen.
 */
package at.meldalin.quatscha.views.chips;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.Spanned;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.Filterable;
import android.widget.ListAdapter;

import androidx.appcompat.widget.AppCompatMultiAutoCompleteTextView;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import at.meldalin.quatscha.erotiknd.R;

/**
 * Text field that shows the chosen users as chips. A user is added by picking a search result
 * from the dropdown or through addRecipient; deleting into a chip removes the whole chip. Each
 * chip is one token "nickname, " covered by an ImageChipSpan.
 */
public class UserSelectEditTextView extends AppCompatMultiAutoCompleteTextView {

    public interface ChipsChangedListener {
        void onChipsChanged();
    }

    private ChipsChangedListener chipsChangedListener;
    private Tokenizer tokenizer;
    /**
     * Set by convertSelectionToString, then read and cleared by the next replaceText, so a pick is
     * used only once.
     */
    private Recipient pickedRecipient;
    /**
     * Chips hit by a pending deletion: gathered in beforeTextChanged while their spans still cover
     * the text, and emptied in afterTextChanged.
     */
    private final ArrayList<ImageChipSpan> chipsToRemove = new ArrayList<ImageChipSpan>();
    /**
     * True while this class edits the text itself. The watcher then neither gathers chips nor
     * deletes nor notifies, so its own deletions cannot start another round.
     */
    private boolean editingChips;
    /**
     * User ids at the last notification. It starts empty, so the first chip added counts as a
     * change.
     */
    private int[] lastUserIds = new int[0];

    public UserSelectEditTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Text deleted from inside a chip takes the whole chip with it.
                if (!editingChips && count > after && s instanceof Spanned) {
                    ImageChipSpan[] chips = ((Spanned) s).getSpans(start, start + count, ImageChipSpan.class);
                    chipsToRemove.addAll(Arrays.asList(chips));
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (editingChips)
                    return;
                // Example: in "anna, bob, " with chips over 0–6 and 6–11, backspace removes the
                // space at 10. The shrunken bob span now covers 6–10, that range is deleted, and
                // "anna, " is left.
                if (!chipsToRemove.isEmpty()) {
                    editingChips = true;
                    for (ImageChipSpan chip : chipsToRemove) {
                        // Span bounds are read before removeSpan, because a removed span reports
                        // -1 for both.
                        int chipStart = s.getSpanStart(chip);
                        int chipEnd = s.getSpanEnd(chip);
                        s.removeSpan(chip);
                        // A chip whose span is gone or empty has nothing left to delete.
                        if (chipStart >= 0 && chipEnd > chipStart)
                            s.delete(chipStart, chipEnd);
                    }
                    chipsToRemove.clear();
                    editingChips = false;
                }
                // Runs after every outside edit, plain typing included. The listener still hears
                // only of changes to the ids.
                notifyIfChipsChanged();
            }
        });
    }

    /**
     * A ChipsAdapter gets a listener that opens the dropdown when its search results arrive, as
     * the search answers after filtering has ended.
     */
    @Override
    public <T extends ListAdapter & Filterable> void setAdapter(T adapter) {
        if (adapter instanceof ChipsAdapter) {
            ((ChipsAdapter) adapter).setListener(new ChipsAdapter.OnResultListener() {
                @Override
                public void onResult(List<Recipient> result) {
                    // The dropdown opens only for a non-empty result while the field still has
                    // focus, enough typed text and a visible window.
                    if (result != null && result.size() > 0 && hasFocus() && enoughToFilter()
                            && getWindowVisibility() == VISIBLE)
                        showDropDown();
                }
            });
        }
        super.setAdapter(adapter);
    }

    @Override
    public void setTokenizer(Tokenizer tokenizer) {
        // Kept for replaceText, which calls findTokenStart on it directly.
        this.tokenizer = tokenizer;
        super.setTokenizer(tokenizer);
    }

    public void setChipsChangedListener(ChipsChangedListener listener) {
        this.chipsChangedListener = listener;
    }

    /**
     * The user ids of the chips, in text order.
     */
    public int[] getUserIds() {
        // Sorting by span start gives text order. With no chips the result is an empty array.
        ImageChipSpan[] chips = getSortedChips();
        int[] ids = new int[chips.length];
        for (int i = 0; i < chips.length; i++)
            ids[i] = chips[i].getUserId();
        return ids;
    }

    /**
     * Adds a chip after the last one, unless the user already has one.
     */
    public void addRecipient(Recipient recipient) {
        // A chip is matched to the recipient by comparing its user id with the recipient's contact
        // id; a match leaves the text unchanged.
        for (ImageChipSpan chip : getSortedChips()) {
            if (chip.getUserId() == recipient.getContactId())
                return;
        }
        ImageChipSpan[] chips = getSortedChips();
        // The new chip goes right after the last chip, ahead of any typed text behind it, or at 0
        // when there are none. Equal start and end make insertChip a pure insertion.
        int position = chips.length > 0 ? getText().getSpanEnd(chips[chips.length - 1]) : 0;
        insertChip(recipient, position, position);
    }

    public void removeRecipient(int userId) {
        Editable text = getText();
        for (ImageChipSpan chip : getSortedChips()) {
            if (chip.getUserId() == userId) {
                int start = text.getSpanStart(chip);
                int end = text.getSpanEnd(chip);
                // The guard keeps the watcher out of this deletion. That is why
                // notifyIfChipsChanged must be called explicitly afterwards.
                editingChips = true;
                text.removeSpan(chip);
                text.delete(start, end);
                editingChips = false;
                notifyIfChipsChanged();
                // Only the first chip with this id is removed. With no match the text is
                // untouched.
                return;
            }
        }
    }

    @Override
    protected CharSequence convertSelectionToString(Object selectedItem) {
        // Remembered for replaceText, which only gets the text.
        if (selectedItem instanceof Recipient)
            pickedRecipient = (Recipient) selectedItem;
        return super.convertSelectionToString(selectedItem);
    }

    /**
     * A picked search result replaces the typed token with its chip.
     */
    @Override
    protected void replaceText(CharSequence text) {
        // Taken and cleared at once, so a later replaceText without a pick falls back to plain
        // replacement.
        Recipient recipient = pickedRecipient;
        pickedRecipient = null;
        if (recipient == null) {
            super.replaceText(text);
            return;
        }
        // Ends the keyboard's composing region before the text under it changes.
        clearComposingText();
        int end = getSelectionEnd();
        int start = end;
        ImageChipSpan[] chips = getSortedChips();
        // The typed token can only start after the last chip, so chip text is never replaced.
        int tokenStart = chips.length > 0 ? getText().getSpanEnd(chips[chips.length - 1]) : 0;
        // Example: in "anna, bo" the cursor is at 8 and the last chip ends at 6. A tokenizer
        // returning 6 gives the range 6–8, which the chip "bob, " replaces. With the cursor at or
        // before 6 the range stays empty, and the chip is inserted at the cursor.
        if (end > tokenStart)
            start = tokenizer != null ? Math.max(tokenStart, tokenizer.findTokenStart(getText(), end)) : tokenStart;
        for (ImageChipSpan chip : chips) {
            if (chip.getUserId() == recipient.getContactId()) {
                // Already chosen: only the typed token goes.
                editingChips = true;
                // No notification follows here, since the chips are unchanged.
                getText().delete(start, end);
                editingChips = false;
                return;
            }
        }
        insertChip(recipient, start, end);
    }

    private void insertChip(Recipient recipient, int start, int end) {
        // The separator lies inside the chip's span, so deleting it removes the chip as well.
        String token = recipient.getAddress() + ", ";
        SpannableString chipText = new SpannableString(token);
        ImageChipSpan chip = new ImageChipSpan(createChipDrawable(recipient.getAddress()), recipient);
        chip.setCustomText(recipient.getAddress());
        // EXCLUSIVE_EXCLUSIVE keeps text typed at either edge of the chip outside its span.
        chipText.setSpan(chip, 0, token.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        editingChips = true;
        getText().replace(start, end, chipText);
        editingChips = false;
        // The cursor moves to the end, so typing continues after the chips.
        setSelection(getText().length());
        notifyIfChipsChanged();
    }

    private ImageChipSpan[] getSortedChips() {
        final Editable text = getText();
        ImageChipSpan[] chips = text.getSpans(0, text.length(), ImageChipSpan.class);
        // getSpans does not promise text order, so the chips are sorted by start offset. Offsets
        // of attached spans are non-negative, so the subtraction cannot overflow.
        Arrays.sort(chips, new Comparator<ImageChipSpan>() {
            @Override
            public int compare(ImageChipSpan a, ImageChipSpan b) {
                return text.getSpanStart(a) - text.getSpanStart(b);
            }
        });
        return chips;
    }

    private void notifyIfChipsChanged() {
        int[] userIds = getUserIds();
        // Equal ids in equal order mean no change. A reordering counts as a change.
        if (Arrays.equals(userIds, lastUserIds))
            return;
        lastUserIds = userIds;
        if (chipsChangedListener != null)
            chipsChangedListener.onChipsChanged();
    }

    /**
     * The nickname on a rounded light grey background, at most as wide as the field.
     */
    private Drawable createChipDrawable(String nickname) {
        TextPaint paint = new TextPaint(getPaint());
        paint.setColor(getCurrentTextColor());
        // Example: 40 px text gives 20 px padding. A nickname 100 px wide then becomes a chip 140
        // px wide, and the chip's height is the font's ascent-to-descent height plus 20.
        int padding = (int) (getTextSize() / 2);
        int maxWidth = getWidth() - getPaddingLeft() - getPaddingRight() - 2 * padding;
        // Before the first layout the width is 0. maxWidth is then not positive, and the nickname
        // is drawn unshortened.
        CharSequence text = maxWidth > 0
                ? TextUtils.ellipsize(nickname, paint, maxWidth, TextUtils.TruncateAt.END) : nickname;
        Paint.FontMetricsInt metrics = paint.getFontMetricsInt();
        int width = (int) Math.ceil(paint.measureText(text, 0, text.length())) + 2 * padding;
        int height = metrics.descent - metrics.ascent + padding;

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint background = new Paint(Paint.ANTI_ALIAS_FLAG);
        background.setColor(ContextCompat.getColor(getContext(), R.color.lightgrey));
        // A corner radius of half the height gives round ends.
        canvas.drawRoundRect(new RectF(0, 0, width, height), height / 2f, height / 2f, background);
        // The baseline sits padding/2 plus the ascent below the top, which leaves padding/2 above
        // the ascent and below the descent.
        canvas.drawText(text, 0, text.length(), padding, padding / 2f - metrics.ascent, paint);

        BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);
        // A new drawable's bounds are empty, so they are set to the bitmap's size.
        drawable.setBounds(0, 0, width, height);
        return drawable;
    }
}
