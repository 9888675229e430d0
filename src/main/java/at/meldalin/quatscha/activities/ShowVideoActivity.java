/*
 * Plays a video inside the shared content frame, with its views built in code: a centered
 * VideoView with a MediaController and a centered progress spinner over it. onCreate asks the
 * server for the link to the item in a.c.content. onResponse takes the VideoLinkRequest reply,
 * hides the spinner, and plays the returned Uri or shows the error. Playback pauses in onPause and
 * stops in onDestroy.
 */
package at.meldalin.quatscha.activities;

import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.VideoView;

import app.base.BaseActivity;
import app.billing.ActionCommands;
import app.request.VideoLinkRequest;
import app.util.UiHelper;
import at.meldalin.quatscha.entities.MediaItem;
import at.meldalin.quatscha.erotiknd.R;
import network.ResponseEvent;

/**
 * Plays a video (a.c.content). The server gives the link to play for the item.
 */
public class ShowVideoActivity extends BaseActivity {

    private VideoView videoView;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        rightDrawerDisabled = true;
        darkTheme = true;
        super.onCreate(savedInstanceState);

        FrameLayout frame = new FrameLayout(this);
        videoView = new VideoView(this);
        frame.addView(videoView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        progressBar = new ProgressBar(this);
        frame.addView(progressBar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        ViewGroup content = findViewById(R.id.content_frame);
        content.addView(frame, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        // The controller anchors to the video view, so its playback buttons appear over the video.
        MediaController mediaController = new MediaController(this);
        mediaController.setAnchorView(videoView);
        videoView.setMediaController(mediaController);

        setActionBarTitleRes(R.string.system_video);

        MediaItem video = (MediaItem) getIntent().getSerializableExtra("a.c.content");
        // Without an item or a controller no request is sent, and the spinner keeps turning
        // because only a response hides it.
        if (video != null && controller != null) {
            ActionCommands.sendEntityRequest(video, controller, controller.newTimedRequestId(),
                    UiHelper.getDisplayWidth(this), UiHelper.getDisplayHeight(this), false);
        }
    }

    @Override
    public void onResponse(ResponseEvent response) {
        super.onResponse(response);

        // Other responses reach only the base handler. The spinner is hidden for failures too,
        // before the error is shown.
        if (response.getRequest() instanceof VideoLinkRequest) {
            progressBar.setVisibility(View.GONE);
            Uri link = (Uri) response.getData();
            if (!response.isFailed() && link != null) {
                videoView.setVideoURI(link);
                videoView.start();
            } else {
                UiHelper.showResponseError(response);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        videoView.pause();
    }

    @Override
    protected void onDestroy() {
        // Playback stops before the base teardown so the player does not outlive the activity.
        videoView.stopPlayback();
        super.onDestroy();
    }
}
