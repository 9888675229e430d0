/*
 * Builds a row with a title, a text and a SwitchNDView that toggles the user's content mode and
 * reloads an AlbumContentAdapter. The constructor stores the preview item before calling bind,
 * because bind reads content. It calls setStatus afterwards, because switchView is only looked up
 * inside bind. Flipping the switch, or confirming the overlay dialog, first passes a freemium
 * check and then reloads the adapter in split or non-split layout.
 */
package at.meldalin.quatscha.views;

import android.content.DialogInterface;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.adapters.AlbumContentAdapter;
import app.base.BaseActivity;
import app.billing.SessionManager;
import app.dialogs.ConfirmDialogFragment;
import app.request.SparseArrayRequest;
import app.util.UiHelper;
import at.meldalin.quatscha.QuatschaApp;
import at.meldalin.quatscha.entities.MediaItem;
import at.meldalin.quatscha.erotiknd.R;
import at.meldalin.quatscha.views.SwipeStatusView.Status;

/**
 * Row holding the nudity mode switch. In LEFT mode with content, it also shows a preview image with
 * the adapter's item count.
 */
public class UserModeUgcView extends LinearLayout {
    TextView titleView;
    TextView textView;
    TextView numberView;

    SwitchNDView switchView;

    QuatschaImageView image;
    RelativeLayout imageLayout;

    /**
     * Preview item, which may be null; null keeps the image area hidden.
     */
    MediaItem content;


    public UserModeUgcView(final BaseActivity context, final Handler quiHandler, Status status, MediaItem content, final AlbumContentAdapter adapter) {
        super(context);
        this.content = content;
        bind(context, quiHandler, status, adapter);
        setStatus(status);
    }

    /**
     * Inflates the layout into this view and looks up the children, so it has to run before
     * setStatus, setText or setTitle.
     */
    public void bind(final BaseActivity context, final Handler quiHandler, final Status status, final AlbumContentAdapter adapter) {
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.view_usermode_ugc, this);
        this.setOrientation(HORIZONTAL);
        this.setBackgroundResource(R.color.white);
        titleView = (TextView) findViewById(R.id.usermode_ugc_title);
        textView = (TextView) findViewById(R.id.usermode_ugc_text);

        numberView = (TextView) findViewById(R.id.usermode_ugc_number);
        switchView = (SwitchNDView) findViewById(R.id.usermode_ugc_switch);

        imageLayout = (RelativeLayout) findViewById(R.id.usermode_ugc_imageRL);
        imageLayout.setVisibility(GONE);
        image = (QuatschaImageView) findViewById(R.id.usermode_ugc_image);

        if(status == Status.LEFT && content != null) {
            // Both sizes derive from one percent of the display width. For 1080 px, f is 10.8 and
            // width is (int) 285.88 = 285. Height is (int) 508.24 = 508, then 508 / 4 * 3 = 381
            // with integer division.
            float f = ((float) UiHelper.getDisplayWidth(context)) / 100.0f;

            int width = (int) (26.470589f * f);
            int height = (int) (f * 47.058823f) / 4 * 3;

            image.setInitialHeight(height);
            image.setInitialWidth(width);
            image.setThreadHandler(quiHandler);
            image.setRotateCount(content.count);
            image.setAgeRating(content.total);
            image.load(content.getLevel(), content.getType(), -1);
            image.setVisibility(VISIBLE);

            // The size is copied into the layout params only when the image already has them.
            ViewGroup.LayoutParams params = image.getLayoutParams();
            if (params != null) {
                params.height = height;
                params.width = width;
            }

            // The badge shows the adapter's full count with a plus sign, so 12 becomes "+12".
            numberView.setText("+" + adapter.getFullCount());
            imageLayout.setVisibility(VISIBLE);
            imageLayout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
        }

        if(status == Status.LEFT) {
            setTitle(R.string.usermode_title_nonudes);
            setText(R.string.usermode_text_nonudes);
        } else {
            setTitle(R.string.usermode_title_naked);
            setText(R.string.usermode_text_naked);
        }

        switchView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Feature 19 gates both this switch and the overlay dialog below.
                if (!UiHelper.checkFreemiumFeature(19, getContext(), context.getSupportFragmentManager()))
                {
                    // reset switch status
                    switchView.refreshStatus();
                }
                else
                {
                    // save the flag mask to local user object
                    SessionManager.getInstance().getUser().applyFlagMask(switchView.getUserMode());
                    // write new flagmask to server
                    QuatschaApp.getConnectionManager().sendRequest(new SparseArrayRequest(context.getController(), context.getController().newTimedRequestId()));

                    // After the local user and the server request are updated, split layout is
                    // turned on and the adapter reloads with the mode the switch now reports.
                    adapter.setSplitLayout(true);
                    adapter.reload(switchView.getUserMode());
                }
            }
        });

        findViewById(R.id.usermode_ugc_overlay).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                ConfirmDialogFragment.ConfirmDialogBuilder popup = new ConfirmDialogFragment.ConfirmDialogBuilder();
                // The overlay opens a confirm dialog. Only its positive button acts, and it
                // repeats the freemium check at the moment of the tap.
                popup.setTitleRes(R.string.usermode_title_nonudes).setMessageRes(R.string.usermode_popup_text).setPositiveListener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // check freemium feature
                        if (!UiHelper.checkFreemiumFeature(19, getContext(), context.getSupportFragmentManager()))
                        {
                            return;
                        }
                        // Unlike the switch path, this turns split layout off and reloads with a
                        // fixed mask instead of the switch's mode, without changing the local user
                        // flags or sending a server request.
                        adapter.setSplitLayout(false);
                        adapter.reload(262144);
                    }
                }).show(context.getSupportFragmentManager(), "");
            }
        });
    }

    /**
     * Only forwards the status to the switch. Title and text are chosen once in bind, so they do
     * not follow later calls.
     */
    public void setStatus(Status status) {
        switchView.setStatus(status);
    }

    public void setText(int text) {
        textView.setText(text);
    }

    public void setTitle(int title) {
        titleView.setText(title);
    }
}
