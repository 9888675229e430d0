package app.base;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import app.util.ConnectionHelper;
import network.ResponseEvent;

/**
 * Shared base for the app's content fragments. Like BaseActivity, it owns a ConnectionHelper
 * that tracks the fragment's requests and hands their responses to onResponse, and follows the
 * fragment's lifecycle. Subclasses set configured before calling super.onCreate when they send
 * no requests, because onCreate reads it only once.
 */
public abstract class BaseFragment extends Fragment implements ConnectionHelper.ConnectionListener {
    /**
     * Posts to the main looper.
     */
    public Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Handed to image views for their load results, so it also runs on the main looper.
     */
    protected Handler threadHandler = new Handler(Looper.getMainLooper());
    /**
     * Request ids come from here, and it is passed as the ResultCallback of every request.
     * Null while configured is set, and before onCreate / after onDestroy.
     */
    protected ConnectionHelper connectionHelper;
    /**
     * true means the fragment sends no requests, so no ConnectionHelper is made.
     */
    protected boolean configured;

    public Handler getThreadHandler() {
        return threadHandler;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!configured) {
            connectionHelper = new ConnectionHelper(this, handler, getActivity());
            connectionHelper.captureState();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (connectionHelper != null) connectionHelper.reset();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (connectionHelper != null) connectionHelper.resume();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (connectionHelper != null) connectionHelper.pause();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (connectionHelper != null) connectionHelper.release();
    }

    @Override
    public void onDestroy() {
        if (connectionHelper != null) connectionHelper.destroy();
        connectionHelper = null;
        super.onDestroy();
    }

    /**
     * A response to one of this fragment's requests, on the main thread.
     */
    @Override
    public void onResponse(ResponseEvent event) {
    }

    /**
     * The connection went up (true) or down (false).
     */
    @Override
    public void onConnectionChanged(boolean connected) {
    }

    /**
     * Called by BaseActivity.onKeyDown for the content fragment before its own handling.
     *
     * @return true if the key was consumed
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    /**
     * Dismisses a dialog left over under this tag, for example one restored after the screen was
     * recreated, whose listeners still point at the old fragment.
     */
    protected void dismissDialog(String tag) {
        FragmentManager fm = getFragmentManager();
        if (fm == null) return;
        Fragment f = fm.findFragmentByTag(tag);
        if (f instanceof DialogFragment) {
            ((DialogFragment) f).dismissAllowingStateLoss();
        }
    }

    /**
     * Rebuilds the options menu after the state it shows has changed.
     */
    protected void refreshOptionsMenu() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            activity.invalidateOptionsMenu();
        }
    }
}
