/*
 * Shows a privacy notice that cannot be cancelled, built from the parcelable passed in the
 * arguments. It renders the title and HTML text, then for each checkbox entry a description, a red
 * link line and a checkbox that carries its entry as tag. The scroll position colours the accept
 * button, and accept is refused until the text has been scrolled to the end. On accept the
 * checkbox states become ConsentItems. An unchecked mandatory entry stops the accept. Unchecked
 * entries with linkText first raise a confirm warning, and the result then goes to the listener
 * set through setListener.
 */
package app.dialogs;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import at.meldalin.quatscha.erotiknd.R;
import at.meldalin.quatscha.requests.data.PrivacyResponseData;
import at.meldalin.quatscha.views.ObservableScrollView;

import app.request.ConsentItem;
import app.util.OnScrollChangedListener;
import app.util.UiHelper;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;

public class PrivacyDialogFragment extends DialogFragment {

    private PrivacyListener listener;

    /**
     * Compares the bottom edge of the last child with the visible bottom (height plus scrollY);
     * zero or negative means the end is showing. Example: child bottom 1500, height 600, scrollY
     * 900 gives diff 0, so true; scrollY 800 gives 100, so false. It relies on the scroll view
     * having at least one child.
     */
    private boolean isAtBottom(ObservableScrollView value) {
        View view = value.getChildAt(value.getChildCount() - 1);

        int diff = (view.getBottom() - (value.getHeight() + value
                .getScrollY()));
        return diff <= 0;
    }

    public PrivacyDialogFragment() {
        // Required empty public constructor
        super();
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
    }

    /**
     * No "SETTINGS" key is stored, so onCreateView reads its default false and keeps the normal
     * button labels.
     */
    public static PrivacyDialogFragment newInstance(PrivacyResponseData privacyInfo) {
        PrivacyDialogFragment f = new PrivacyDialogFragment();
        Bundle args = new Bundle();
        args.putParcelable("PRIVACYINFO", privacyInfo);
        f.setArguments(args);
        return f;
    }

    /**
     * With inSettings true, onCreateView relabels the close button to cancel and the accept button
     * to save.
     */
    public static PrivacyDialogFragment newInstanceWithSettings(PrivacyResponseData privacyInfo, boolean inSettings) {
        PrivacyDialogFragment f = new PrivacyDialogFragment();
        Bundle args = new Bundle();
        args.putParcelable("PRIVACYINFO", privacyInfo);
        args.putBoolean("SETTINGS", inSettings);
        f.setArguments(args);
        return f;
    }

    public void setListener(PrivacyListener listener) {
        this.listener = listener;
    }

    /**
     * The dialog calls onConsentsAccepted with one item per checkbox once accept passes every
     * check, and calls onCloseRequested after the close button dismisses.
     */
    public interface PrivacyListener {
        void onConsentsAccepted(ArrayList<ConsentItem> consents);
        void onCloseRequested();
    }


    @Override
    public View onCreateView(LayoutInflater inflater,
                             final ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(
                R.layout.fragmentdialog_privacyinfo, container);
        // Back press and outside touches no longer close the dialog, so it can only leave through
        // the close or accept buttons.
        setCancelable(false);
        // getArguments is assumed non-null, which holds when the dialog is built through the two
        // factory methods.
        final PrivacyResponseData privacyInfo = (PrivacyResponseData) getArguments().getParcelable("PRIVACYINFO");
        final boolean showCancel = getArguments().getBoolean("SETTINGS", false);
        final Button acceptButton = (Button) rootView.findViewById(R.id.privacy_accept);

        final ObservableScrollView scrollView = (ObservableScrollView) rootView.findViewById(R.id.privacy_scrollview);
        // Recolours the accept button on every scroll: blue at the end, grey before it. The
        // getContext check skips the work once the fragment is detached.
        scrollView.setScrollViewListener(new OnScrollChangedListener() {
            @Override
            public void onScrollChanged(ObservableScrollView view, int l, int t, int oldl, int oldt) {
                if (acceptButton != null && getContext() != null) {
                    if (isAtBottom(view)) {
                        acceptButton.setTextColor(ContextCompat.getColor(getContext(), R.color.blue));
                    } else {
                        acceptButton.setTextColor(ContextCompat.getColor(getContext(), R.color.grey));
                    }
                }
            }
        });
        // Posting runs the check after layout, so the heights are real. This also colours the
        // button when the text is short enough that no scroll event ever fires.
        scrollView.post(new Runnable() {
            public void run() {
                if (acceptButton != null && getContext() != null) {
                    if (isAtBottom(scrollView)) {
                        acceptButton.setTextColor(ContextCompat.getColor(getContext(), R.color.blue));
                    } else {
                        acceptButton.setTextColor(ContextCompat.getColor(getContext(), R.color.grey));
                    }
                }
            }
        });

        TextView textView = (TextView)rootView.findViewById(R.id.privacy_text1);
        textView.setText(UiHelper.fromHtmlCompat(privacyInfo.title));
        textView.setMovementMethod(LinkMovementMethod.getInstance());

        textView = (TextView)rootView.findViewById(R.id.privacy_text2);
        // The leading line break separates the body from the title view above.
        textView.setText(UiHelper.fromHtmlCompat("<br>" + privacyInfo.text));
        textView.setMovementMethod(LinkMovementMethod.getInstance());

        final LinearLayout checkBoxLayout = (LinearLayout) rootView.findViewById(R.id.privacy_checkbox_list);
        // Clears the layout so it holds only the generated views, which the accept handler later
        // scans.
        checkBoxLayout.removeAllViews();

        // Add checkboxes
        if (privacyInfo.checkBoxes != null) {
            boolean first = true;
            // Each entry adds three views in order: description, link line and checkbox. Only the
            // first description gets no leading line break.
            for (PrivacyResponseData.CheckBoxInfo info : privacyInfo.checkBoxes) {
                TextView textView3 = new TextView(this.getContext());

                textView3 = new TextView(this.getContext());
                textView3.setText(UiHelper.fromHtmlCompat(info.description));
                textView3.setText(UiHelper.fromHtmlCompat((first ? "" : "<br>") + info.description));
                textView3.setPadding(12, 0, 0, 0);
                textView3.setMovementMethod(LinkMovementMethod.getInstance());
                checkBoxLayout.addView(textView3);

                textView3 = new TextView(this.getContext());
                textView3.setText(UiHelper.fromHtmlCompat( info.linkUrl));
                textView3.setMovementMethod(LinkMovementMethod.getInstance());
                textView3.setTextColor(Color.parseColor("#FF0000"));
                textView3.setPadding(12, 0, 0, 0);
                checkBoxLayout.addView(textView3);

                CheckBox checkBox = new CheckBox(this.getContext());
                checkBox.setText(info.label);
                // The tag links the checkbox back to its entry, so the accept handler can read the
                // id, the mandatory flag and linkText without a separate map.
                checkBox.setTag(info);
                checkBox.setChecked(info.checked);
                checkBoxLayout.addView(checkBox);
                first = false;
            }
        }

        Button button = (Button) rootView.findViewById(R.id.privacy_close);
        if (showCancel) {
            button.setText(R.string.cancel);
        }
        button.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                // An exception from dismiss is swallowed, so the listener is still told about the
                // close.
                try {
                    dismiss();
                } catch (Exception e) {}
                if (listener != null) {
                    listener.onCloseRequested();
                }
            }
        });

        if (showCancel) {
            acceptButton.setText(R.string.save);
        }

        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                // Check if user has read it all
                if (!isAtBottom(scrollView)) {
                    Toast.makeText(getContext(), R.string.privacy_read_all, Toast.LENGTH_SHORT).show();
                    return;
                }

                if (listener != null) {
                    final ArrayList<ConsentItem> consents = new ArrayList<>();
                    String errorString = "";
                    // Only CheckBox children tagged with a CheckBoxInfo produce items; the
                    // description and link TextViews are skipped. Items keep the on-screen order.
                    for (int i = 0; i < checkBoxLayout.getChildCount(); i++) {
                        View child = checkBoxLayout.getChildAt(i);
                        if (child instanceof CheckBox) {
                            CheckBox checkBox = (CheckBox) child;
                            if (checkBox != null) {
                                Object tag = checkBox.getTag();
                                if (tag instanceof PrivacyResponseData.CheckBoxInfo) {
                                    PrivacyResponseData.CheckBoxInfo info = (PrivacyResponseData.CheckBoxInfo) tag;
                                    consents.add(new ConsentItem(info.checkBoxId, checkBox.isChecked(), info.mandatory, info.defaultValue));
                                    if (!checkBox.isChecked()) {
                                        // A single unchecked mandatory entry aborts the whole
                                        // accept. The list built so far is dropped, and the dialog
                                        // stays open.
                                        if (info.mandatory) {
                                            Toast.makeText(getContext(), R.string.privacy_accept_all, Toast.LENGTH_SHORT).show();
                                            return;
                                        }
                                        // Declined optional entries that have linkText add to one
                                        // warning text, separated by blank lines. Example: texts
                                        // "A" then "B" give "A\n\nB".
                                        if (!TextUtils.isEmpty(info.linkText)) {
                                            if (TextUtils.isEmpty(errorString)) {
                                                errorString = info.linkText;
                                            } else {
                                                errorString += "\n\n" + info.linkText;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // With no warnings the consents go straight to the listener and the dialog
                    // closes.
                    if (TextUtils.isEmpty(errorString)) {
                        listener.onConsentsAccepted(consents);
                        try {
                            dismiss();
                        } catch (Exception e) {}
                    } else {
                        // The back button only closes the warning and leaves the privacy dialog
                        // open for changes. The next button accepts the declines.
                        new ConfirmDialogFragment.ConfirmDialogBuilder()
                                .setMessage(errorString)
                                .setNegativeRes(R.string.privacy_warning_back)
                                .setPositiveRes(R.string.privacy_warning_next)
                                .setPositiveListener(new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Items flagged warnOnDecline that were not accepted get
                                        // declineConfirmed set, recording that the user went past
                                        // the warning.
                                        for (ConsentItem consentItem : consents) {
                                            if (consentItem.warnOnDecline && !consentItem.accepted) {
                                                consentItem.declineConfirmed = true;
                                            }
                                        }
                                        listener.onConsentsAccepted(consents);
                                        try {
                                            dismiss();
                                        } catch (Exception e) {
                                        }
                                    }
                                })
                                .show(getFragmentManager(), "warning");
                    }
                } else {
                    // With no listener, accept just closes the dialog without reporting anything.
                    try {
                        dismiss();
                    } catch (Exception e) {}
                }
            }
        });

        return rootView;
    }
}
