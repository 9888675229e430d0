/*
 * Form for creating a new activity event or editing one passed in the arguments. onCreateView
 * fills the widgets from that event or from defaults, locks the fields an edit may not change, and
 * wires up the send button. validateAndSubmit reads the widgets back into an ActivityEvent builder
 * and sends the result. The event field picks the path: non-null means an update carrying its id,
 * and null means a create, so a draft is cleared to null and created anew. The submitting flag,
 * set from validateAndSubmit's result and cleared in onResponse, stops a second tap from sending
 * while a request is pending.
 */
package app.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import at.meldalin.quatscha.QuatschaApp;
import at.meldalin.quatscha.erotiknd.R;
import at.meldalin.quatscha.views.InAppNotificationView;

import app.base.BaseFragment;
import de.greenrobot.event.EventBus;
import app.dialogs.EventHelpDialog;
import app.dialogs.MessageDialog;
import app.events.RefreshEvent;
import app.billing.ChatCategoryProvider;
import app.billing.ProfileListCache;
import app.billing.ServerActions;
import app.billing.ServerCache;
import app.billing.SessionManager;
import app.model.ActivityEvent;
import app.model.ActivityEventCategory;
import app.model.Location;
import network.ResponseEvent;
import app.request.ProfileUpdateRequest;
import app.request.CreateActivityEventRequest;
import app.util.UiHelper;

import java.util.ArrayList;
import java.util.List;

import org.florescu.android.rangeseekbar.RangeSeekBar;

public class CreateActivityEventFragment extends BaseFragment {

    /**
     * Spinner position i is list index i, so validateAndSubmit indexes this list directly. It
     * stays null, and the category spinner stays empty, when the provider has no items.
     */
    private ArrayList<ActivityEventCategory> categories;
    private View rootView;
    /**
     * The event read from "a.c.event". While non-null, submits go out as updates carrying its id.
     * It is null for new events and after a draft is loaded.
     */
    private ActivityEvent event = null;
    /**
     * Guards the send button. It is true from a submit until onResponse sees a create or update
     * reply.
     */
    private boolean submitting;
    /**
     * Spinner position i maps to locations.get(i - 1), because position 0 is the "no matter"
     * entry.
     */
    private List<Location> locations;

    /**
     * Stops at the first failing check and returns false, which leaves the form open for
     * correction. The title, time and description must each have at least three characters, and
     * the failing field gets an error and focus. A category must be selected. Otherwise the method
     * returns whatever the send call returns.
     */
    private boolean validateAndSubmit(){
        ActivityEvent.ActivityEventBuilder builder = new ActivityEvent.ActivityEventBuilder();

        TextView title = (TextView) rootView.findViewById(R.id.cae_title);
        String t = title.getText().toString();
        if (TextUtils.isEmpty(t) || t.length() < 3){
            title.setError(getResources().getString(R.string.activityevent_notitle));
            title.requestFocus();
            return false;
        } else {
            builder.setTitle(t);
        }

        TextView time = (TextView) rootView.findViewById(R.id.cae_time);
        t = time.getText().toString();
        if (TextUtils.isEmpty(t) || t.length() < 3){
            time.setError(getResources().getString(R.string.activityevent_notime));
            time.requestFocus();
            return false;
        } else {
            builder.setTime(t);
        }

        TextView desc = (TextView) rootView.findViewById(R.id.cae_desc);
        t = desc.getText().toString();
        if (TextUtils.isEmpty(t) || t.length() < 3){
            desc.setError(getResources().getString(R.string.activityevent_nodesc));
            desc.requestFocus();
            return false;
        } else {
            builder.setDescription(t);
        }

        // cat
        Spinner s = (Spinner) rootView.findViewById(R.id.cae_categories);
        int idx = s.getSelectedItemPosition();
        // An empty spinner reports -1 (no selection), for example when categories was null, and
        // then nothing is sent.
        if (idx < 0){
            return false;
        }
        builder.setCategoryId(categories.get(idx).id);


        // loc
        s = (Spinner) rootView.findViewById(R.id.cae_location);
        int locIdx = s.getSelectedItemPosition();
        // no matter
        int serverId = -2;
        // -2 stands for "no matter", the same value onCreateView checks when it restores the
        // selection. Example: locIdx 2 picks locations.get(1).
        if (locIdx > 0) {
            Location l = locations.get(locIdx - 1);
            serverId = l.id;
        }
        builder.setLocationId(serverId);

        boolean withMen =  ((CheckBox)rootView.findViewById(R.id.cae_withmen)).isChecked();
        boolean withWomen = ((CheckBox)rootView.findViewById(R.id.cae_withwomen)).isChecked();
        // Bit 2 marks men and bit 4 marks women, so both ticked gives 6 and neither gives 0.
        int gender = 0;
        if (withMen){
            gender |= 2;
        }
        if (withWomen){
            gender |= 4;
        }
        builder.setGender(gender);

        RangeSeekBar<Integer> rsb = (RangeSeekBar<Integer>) rootView.findViewById(R.id.cae_range);
        int min = rsb.getSelectedMinValue();
        int max = rsb.getSelectedMaxValue();
        builder.setMinAge(min);
        builder.setMaxAge(max);

        RadioGroup rg = (RadioGroup) rootView.findViewById(R.id.cae_eventtype);
        int checked = rg.getCheckedRadioButtonId();
        int intVal = 0;

        // Any state other than the pair button checked, including nothing checked, gives type 1.
        // onCreateView treats type 1 as the group event when filling the radios.
        if (checked != R.id.cae_pairevent){
            intVal = 1;
        }
        builder.setEventType(intVal);

        // Bit 4 is group accept and bit 2 is visible participants, so both ticked gives 6. The
        // boxes are read even when hidden for pair events, and partVisible is ticked by default.
        int groupFlags = 0;
        boolean accept = ((CheckBox)rootView.findViewById(R.id.cae_extras_groupaccept)).isChecked();
        if (accept){
            groupFlags |= 4;
        }
        boolean partVis = ((CheckBox)rootView.findViewById(R.id.cae_extras_partvisible)).isChecked();
        if (partVis){
            groupFlags |= 2;
        }
        builder.setFlags(groupFlags);

    	// Which send call is used depends only on the field. A draft has already cleared it in
    	// onCreateView, so a draft goes out as a new event.
    	if (event != null){
    		// update
            builder.setId(event.id);
            ActivityEvent event = builder.build();
            return ServerActions.sendPhotoRequest(event, connectionHelper, connectionHelper.newTimedRequestId());
        } else {
            ActivityEvent event = builder.build();
            return ServerActions.sendMessage(event, connectionHelper, connectionHelper.newTimedRequestId());
        }
    }

    @Override
    public void onResponse(ResponseEvent event) {
        super.onResponse(event);

        if (event.getRequest() instanceof CreateActivityEventRequest){
        	// Cleared on both success and failure, so a failed request lets the user send again.
        	submitting = false;
            if (event.isFailed()){
                UiHelper.showResponseError(event);
                QuatschaApp.trackEvent("createactivityevent", "error", "", 0L);
            } else {
                EventBus.getDefault().post(new RefreshEvent(true));
                ProfileListCache.requestChargeList();
                QuatschaApp.trackEvent("createactivityevent", "created", "", 0L);
                // Closes the form, then opens user selection for the id of the event the server
                // returned.
                getActivity().finish();
                ActivityEvent created = (ActivityEvent) event.getData();
                UiHelper.openUserSelectForEvent(getActivity(), created.id);
            }

        } else if (event.getRequest() instanceof ProfileUpdateRequest){
        	// The update reply gets the same reset. On success it also closes the form, refreshes
        	// listeners and shows a confirmation.
        	submitting = false;
        	if (event.isFailed()){
        		UiHelper.showResponseError(event);
        		QuatschaApp.trackEvent("activityevent", "updateerror", "", 0L);
        	} else {
        		QuatschaApp.trackEvent("activityevent", "updatesuccess", "", 0L);
        		getActivity().finish();
        		EventBus.getDefault().post(new RefreshEvent(true));
        		ProfileListCache.requestChargeList();
        		InAppNotificationView.InAppNotification.showSuccess(R.string.activityevent_edit_success);
        	}
		}
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_createactivityevent, container, false);
        TextView maxCount = (TextView) rootView.findViewById(R.id.cae_maxhint);
        // A current category of 0 hides the hint. Any other value is formatted into the max-count
        // text.
        if (ProfileListCache.getCurrentCategory() == 0){
            maxCount.setVisibility(View.GONE);
        } else{
            String maxText = getString(R.string.activityevent_maxhint, ProfileListCache.getCurrentCategory());
            maxCount.setText(maxText);
        }
        boolean inDraft = false;
        int passedEventCat = -1;
        Bundle args = getArguments();
        if (args != null) {
            // Each of the three argument keys is optional. Without arguments the form starts
            // blank, as a create with no preset category.
            event = (ActivityEvent) getArguments().getSerializable("a.c.event");
            inDraft = getArguments().getBoolean("a.c.edraft", false);
            passedEventCat = getArguments().getInt("a.c.ecat", -1);
        }
        // Keeps the passed event for the checks below, because the event field is nulled at the
        // end for drafts.
        final ActivityEvent lEvent = event;

        if (lEvent != null){
            // fill data
            TextView title = (TextView) rootView.findViewById(R.id.cae_title);
            title.setText(event.title);
            TextView time = (TextView) rootView.findViewById(R.id.cae_time);
            time.setText(event.time);
            TextView desc = (TextView) rootView.findViewById(R.id.cae_desc);
            desc.setText(event.description);

            CheckBox menBox = (CheckBox) rootView.findViewById(R.id.cae_withmen);
            menBox.setChecked(event.isMale());

            CheckBox womenBox = (CheckBox) rootView.findViewById(R.id.cae_withwomen);
            womenBox.setChecked(event.isFemale());
        }

        Button sendBtn = (Button) rootView.findViewById(R.id.cae_send);
        sendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            	if (!submitting){
            		submitting = validateAndSubmit();
            		if (event != null){
            			QuatschaApp.trackEvent("activityevent", "updateclick", "", 0L);
            		} else {
            			QuatschaApp.trackEvent("createactivityevent", "click", "", 0L);
            		}
            	}
            }
        });
        
        // Only real edits get the edit label. A draft keeps the create label, matching the create
        // path it takes.
        if (lEvent != null && !inDraft){
        	sendBtn.setText(R.string.createactivityevent_edit);
        }

        final TextView ageLabel = (TextView)rootView.findViewById(R.id.cae_agerange);


        // New events start at the connected server's photoCount and go up to 99, while edits show
        // their stored ages. The label and the bar start from the same pair.
        int fromAge;
        int toAge = 99;
        if (lEvent != null){
        	fromAge = lEvent.minAge;
        	toAge = lEvent.maxAge;
        } else {
            fromAge = SessionManager.getInstance().getConnectedServer().photoCount;
        }
        ageLabel.setText(UiHelper.fromHtmlCompat(getResources().getString(R.string.createactivityevent_agerange, fromAge, toAge)));
        RangeSeekBar<Integer> rsb = (RangeSeekBar<Integer>) rootView.findViewById(R.id.cae_range);
        // The bar's lower bound is always that photoCount value, even for edits whose stored
        // minimum is lower.
        rsb.setRangeValues(SessionManager.getInstance().getConnectedServer().photoCount, 99);
        rsb.setSelectedMinValue(fromAge);
        rsb.setSelectedMaxValue(toAge);
        // Values are reported while dragging, so the label below updates live rather than only on
        // release.
        rsb.setNotifyWhileDragging(true);
        rsb.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Integer>() {
            @Override
            public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, Integer minValue, Integer maxValue) {
                ageLabel.setText(UiHelper.fromHtmlCompat(getResources().getString(R.string.createactivityevent_agerange, minValue, maxValue)));

            }
        });
        categories = ChatCategoryProvider.getInstance().getItems();
        if (categories != null){
            // fill spinner...
            String[] items = new String[categories.size()];
            int idx = 0;
            // sel stays 0 when no id matches. For edits, the event's own categoryId replaces any
            // "a.c.ecat" argument.
            int sel = 0;
			if (lEvent != null){
				passedEventCat = lEvent.categoryId;
			}
            for (ActivityEventCategory aec : categories){
                if (passedEventCat == aec.id){
                    sel = idx;
                }
                items[idx++] = aec.name;
            }
            ArrayAdapter<String> spinAdapt = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, items);
            spinAdapt.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            Spinner spinner = (Spinner) rootView.findViewById(R.id.cae_categories);
            spinner.setAdapter(spinAdapt);
			final TextView spinnerText = (TextView) rootView.findViewById(R.id.cae_desc_hint);

            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int idx, long l) {
					// Categories with flag bit 4 cannot be picked: the spinner jumps back to entry
					// 0 and their description opens in a dialog. Any other category shows its
					// description under the spinner.
					if ((categories.get(idx).flags & 4) > 0){
						spinner.setSelection(0);
						new MessageDialog.MessageDialogBuilder().setCancelable(true)
								.setMessage(categories.get(idx).description)
								.show(getFragmentManager(), "info");
						
					} else {
						spinnerText.setText(categories.get(idx).description);
					}
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });
			spinner.setSelection(sel);
			if (lEvent != null){
				// An edit may change the category only while it is a draft.
				spinner.setEnabled(inDraft);
			}
        }


        // locations
        locations = ServerCache.getInstance().getServers();
        if (locations != null){
            String[] items = new String[locations.size() + 1];
            items[0] = getString(R.string.createactivityevent_location_nomatter);
            int sel = 0;
            int idx = 1;
			for (Location loc : locations) {
                // an event without location keeps "no matter" selected
                if (lEvent == null || lEvent.locationId != -2) {
					// An edit matches its stored location, and a new event matches the signed-in
					// user's location. Example: locations [A(id 7), B(id 9)] and user location 9
					// give items ["no matter", "A", "B"] with sel 2.
					if (lEvent != null ? lEvent.locationId == loc.id : SessionManager.getInstance().getUser() != null && loc.id == SessionManager.getInstance().getUser().getLocationId()) {
						sel = idx;
					}
                }
				items[idx++] = loc.name;
			}
            ArrayAdapter<String> spinAdapt = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, items);
            spinAdapt.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            Spinner spinner = (Spinner) rootView.findViewById(R.id.cae_location);
            spinner.setAdapter(spinAdapt);
            spinner.setSelection(sel);
			if (lEvent != null){
				spinner.setEnabled(inDraft);
			}
        }

        final View extras = rootView.findViewById(R.id.cae_extras);
        final CheckBox groupAcceptBox = (CheckBox) rootView.findViewById(R.id.cae_extras_groupaccept);
        final CheckBox partVisibleBox = (CheckBox) rootView.findViewById(R.id.cae_extras_partvisible);
        // true per default
        partVisibleBox.setChecked(true);

        RadioButton rb = (RadioButton) rootView.findViewById(R.id.cae_groupevent);
        // The extras are shown only while the group button is checked.
        rb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b){
                    extras.setVisibility(View.VISIBLE);
                    groupAcceptBox.setVisibility(View.VISIBLE);
                    partVisibleBox.setVisibility(View.VISIBLE);
                } else {
                    extras.setVisibility(View.GONE);
                    groupAcceptBox.setVisibility(View.GONE);
                    partVisibleBox.setVisibility(View.GONE);
                }
            }
        });
        // Outside drafts, the event type cannot change, and a group accept that is already on
        // cannot be turned off.
        if (lEvent != null){
        	rb.setEnabled(inDraft);
            groupAcceptBox.setChecked(lEvent.isGroupAccept());
            if (!inDraft && lEvent.isGroupAccept()){
            	groupAcceptBox.setEnabled(false);
            }
            partVisibleBox.setChecked((lEvent.flags & 2) != 0);
            rb = (RadioButton) rootView.findViewById(R.id.cae_pairevent);
            rb.setEnabled(inDraft);
            // Type 1 is the group event, matching the value validateAndSubmit writes.
            if (lEvent.type == 1){
                rb = (RadioButton) rootView.findViewById(R.id.cae_groupevent);
                rb.setChecked(true);
            } else {
                rb = (RadioButton) rootView.findViewById(R.id.cae_groupevent);
                rb.setChecked(false);
            }
        }

        // One shared listener opens the same help dialog from every label.
        View.OnClickListener l = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventHelpDialog dialog = new EventHelpDialog();
                dialog.show(getFragmentManager(), "help");
            }
        };

        rootView.findViewById(R.id.cae_label_cat).setOnClickListener(l);
        rootView.findViewById(R.id.cae_label_time).setOnClickListener(l);
        rootView.findViewById(R.id.cae_label_count).setOnClickListener(l);
        rootView.findViewById(R.id.cae_label_count).setOnClickListener(l);
        rootView.findViewById(R.id.cae_label_loc).setOnClickListener(l);
        rootView.findViewById(R.id.cae_label_part).setOnClickListener(l);
        rootView.findViewById(R.id.cae_extras).setOnClickListener(l);
        
        // The fields stay filled from the draft, but clearing the event makes validateAndSubmit
        // create a new event without an id. lEvent keeps the draft for the listeners above.
        if (inDraft){
        	// a draft is submitted as a new event
        	event = null;
        }
        return rootView;
    }
}
