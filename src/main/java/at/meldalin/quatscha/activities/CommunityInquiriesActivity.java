/*
 * Builds a vertical layout in code, with a ticket list above a message field. onStart binds the
 * field and requests the tickets. onResponse fills the adapter from the ticket reply, and reloads
 * the tickets after a device report request succeeds.
 */
package at.meldalin.quatscha.activities;

import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import app.adapters.PeopleListAdapter;
import app.base.BaseActivity;
import app.request.DeviceReportRequest;
import app.request.TicketListRequest;
import app.util.UiHelper;
import at.meldalin.quatscha.QuatschaApp;
import at.meldalin.quatscha.entities.Ticket;
import at.meldalin.quatscha.erotiknd.R;
import at.meldalin.quatscha.views.EnterMessageView;
import network.ResponseEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's inquiries to the chat team with their answers, newest first, and a field to write a
 * new one (a.c.openkb opens the keyboard on it).
 */
public class CommunityInquiriesActivity extends BaseActivity {

    private PeopleListAdapter adapter;
    private EnterMessageView enterMessageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        rightDrawerDisabled = true;
        super.onCreate(savedInstanceState);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        ListView list = new ListView(this);
        // The adapter starts empty and gets its items only in onResponse.
        adapter = new PeopleListAdapter(this, new ArrayList<Ticket>(), handler);
        list.setAdapter(adapter);
        // Height 0 with weight 1 lets the list take all the height left over once the message
        // field has its wrapped height.
        layout.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        enterMessageView = new EnterMessageView(this, null);
        layout.addView(enterMessageView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        ViewGroup content = findViewById(R.id.content_frame);
        content.addView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        setActionBarTitleRes(R.string.communityinquiries_desc);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Mode 4 sends the text as a new inquiry; it needs no fragment.
        enterMessageView.bind(null, controller, 4, 0);
        // Runs on every start, so coming back to the screen reloads the list.
        loadTickets();
        // Opened only once, like the other screens that read a.c.openkb.
        if (getIntent().getBooleanExtra("a.c.openkb", false)) {
            enterMessageView.focusInput();
            getIntent().removeExtra("a.c.openkb");
        }
    }

    private void loadTickets() {
        // The reply is matched in onResponse by its request type.
        QuatschaApp.getConnectionManager().sendRequest(new TicketListRequest(0, 50, controller, controller.newTimedRequestId()));
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onResponse(ResponseEvent response) {
        // super runs first, so the base activity still sees every response.
        super.onResponse(response);

        if (response.getRequest() instanceof TicketListRequest) {
            // A failed or empty ticket reply keeps the current list and shows no error.
            if (!response.isFailed() && response.getData() != null) {
                adapter.setItems((List<Ticket>) response.getData());
            }
        } else if (response.getRequest() instanceof DeviceReportRequest) {
            // A failed device report shows the response error. A successful one reloads the
            // tickets, so the list matches the server again.
            if (response.isFailed()) {
                UiHelper.showResponseError(response);
            } else {
                loadTickets();
            }
        }
    }
}
