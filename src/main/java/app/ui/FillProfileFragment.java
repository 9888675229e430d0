/*
 * Builds a form that collects the missing profile fields (picture, birthday, sex, sexual
 * orientation, city) and sends them as one FillProfileRequest. onCreateView fills the spinners and
 * hides each one whose value the session profile already holds, showing a read-only RegFilledView
 * instead. loadLocations does the same for the city list and runs again on reconnect or on a
 * ListChanged event. submit pulls each value through a getter that shows an error and returns null
 * or -1, stopping at the first bad field. A chosen picture is kept as a pending upload, and
 * onResponse uploads it and opens home once the request succeeds.
 */
package app.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import at.meldalin.quatscha.QuatschaApp;
import at.meldalin.quatscha.entities.ContentObject;
import at.meldalin.quatscha.entities.Profile;
import at.meldalin.quatscha.erotiknd.R;
import at.meldalin.quatscha.views.InAppNotificationView;
import at.meldalin.quatscha.views.QuatschaImageView;
import at.meldalin.quatscha.views.RegFilledView;

import app.billing.AppConfig;
import app.billing.EmoticonData;
import app.billing.Logger;
import app.billing.ServerCache;
import app.billing.SessionManager;
import app.dialogs.ConfirmDialogFragment;
import app.dialogs.ListDialog;
import app.model.Location;
import app.request.FillProfileRequest;
import app.util.MediaCapture;
import app.util.ThumbnailLoader;
import app.util.UiHelper;
import network.ResponseEvent;
import app.events.ListChanged;
import app.base.BaseFragment;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Registers with the default EventBus in onCreate and unregisters in onDestroy, so the two calls
 * must stay paired.
 */
public class FillProfileFragment extends BaseFragment {
    private Spinner sexSpinner, orientationSpinner, locationSpinner;
    private EditText birthdayInput;
    /**
     * Chosen birthday. It starts at today, takes the profile's stored birthday when that is after
     * year 1900, and is changed by the date picker. getBirthday returns this same instance.
     */
    private Calendar birthdate;
    /**
     * City list from ServerCache, null until loaded. The spinner's position 0 is a prompt, so
     * position p maps to cities.get(p-1).
     */
    private List<Location> cities;
    private SimpleDateFormat dateFormat;
    private QuatschaImageView profilePicView;
    private Profile profile;
    private ImageView profilePicIcon;
    private View rootView;
    private ThumbnailLoader imageTask;
    /**
     * Offers camera or gallery, and request codes 1231 and 1232 route the result back into
     * onActivityResult.
     */
    private View.OnClickListener profilePicClickListener=new View.OnClickListener(){
        @Override
        public void onClick(View view) {
            String[] items=new String[]{
                    getString(R.string.upload_popup_pic),getString(R.string.upload_buttonselect)
            };
            new ListDialog.ListDialogBuilder()
                    .setCancelable(true).setItems(items).setTitle(R.string.profile_changeprofilepic).setItemListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    if (i==0){
                        // A failure to start the camera is only printed and nothing else happens.
                        try {
                            MediaCapture.startImageCapture(FillProfileFragment.this,1231);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }else if (i==1){
                        UiHelper.openGalleryFromFragment(FillProfileFragment.this,1232,2,null);
                    }
                }
            }).show(getFragmentManager(),"camdiag");
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onEventMainThread to receive ListChanged events.
        de.greenrobot.event.EventBus.getDefault().register(this);
        birthdate=Calendar.getInstance();
        // Uses the default locale's month abbreviations, so the fifth day of the third month of
        // 1990 shows as "05 Mar 1990".
        dateFormat=new SimpleDateFormat("dd MMM yyyy");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView=inflater.inflate(R.layout.fragment_fillprofile, container, false);
        // Closes any picture chooser still shown under the "camdiag" tag before the view is
        // rebuilt.
        dismissDialog("camdiag");
        profilePicView=(QuatschaImageView)rootView.findViewById(R.id.fillprofile_profilepic);
        profilePicView.setOnClickListener(profilePicClickListener);
        profilePicView.setThreadHandler(threadHandler);
        profilePicIcon=(ImageView)rootView.findViewById(R.id.fillprofile_profilepicicon);
        birthdayInput=(EditText)rootView.findViewById(R.id.fillprofile_birthday);
        birthdayInput.setOnClickListener(new View.OnClickListener() {
            @TargetApi(11)
            @Override
            public void onClick(View view) {
                ContextWrapper wrapper=getActivity();
                try{
                    // When this UiHelper device check is true, the picker gets the Holo light
                    // dialog theme. Any error here is logged, and the plain activity context is
                    // used.
                    if (UiHelper.isSamsungLollipop()){
                        wrapper=new androidx.appcompat.view.ContextThemeWrapper(wrapper,android.R.style.Theme_Holo_Light_Dialog);
                    }
                }catch (Exception e){
                    Logger.logError("datepicker",e);
                }
                // Opens at the current birthdate, so a second opening starts from the last chosen
                // date.
                DatePickerDialog dialog=new DatePickerDialog(wrapper,new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker, int i, int i2, int i3) {
                        // DatePicker months are zero-based like Calendar's, so i2 is stored
                        // unchanged.
                        birthdate.set(Calendar.YEAR,i);
                        birthdate.set(Calendar.MONTH,i2);
                        birthdate.set(Calendar.DAY_OF_MONTH,i3);
                        birthdayInput.setText(dateFormat.format(birthdate.getTime()));
                    }
                },birthdate.get(Calendar.YEAR),birthdate.get(Calendar.MONTH),birthdate.get(Calendar.DAY_OF_MONTH));
                // Future dates cannot be picked. The minimum age is checked later in getBirthday.
                dialog.getDatePicker().setMaxDate(new Date().getTime());
                dialog.show();
            }
        });
        sexSpinner=(Spinner)rootView.findViewById(R.id.fillprofile_sex);
        // Position 0 is the prompt, 1 is female and 2 is male, and getSex relies on this order.
        CharSequence[] items=new CharSequence[]{
                getText(R.string.system_sex),getText(R.string.system_sex_long_f),getText(R.string.system_sex_long_m)
        };
        ArrayAdapter<CharSequence> adapter=new ArrayAdapter(getActivity(),android.R.layout.simple_spinner_item,items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sexSpinner.setAdapter(adapter);
        orientationSpinner=(Spinner)rootView.findViewById(R.id.fillprofile_sexualorientation);
        int mode=SessionManager.getInstance().getServerMode();
        // only server modes 3 and 4 ask for the sexual orientation
        if(mode==3 || mode==4) {
            // The prompt is at position 0 and name k at position k+1. getOrientation turns these
            // positions into codes.
            String[] orientations=EmoticonData.orientationNames;
            items=new CharSequence[orientations.length+1];
            items[0]=getText(R.string.sexual_orientation);
            int i=1;
            for (String o:orientations){
                items[i]=o;
                i++;
            }
            adapter=new ArrayAdapter(getActivity(),android.R.layout.simple_spinner_item,items);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            orientationSpinner.setAdapter(adapter);
        }else{
            // A hidden spinner makes getOrientation return 0 without any check.
            orientationSpinner.setVisibility(View.GONE);
        }
        // May be null, in which case nothing below is prefilled.
        profile=SessionManager.getInstance().getUser();
        locationSpinner=(Spinner)rootView.findViewById(R.id.fillprofile_location);
        // Must run after profile is set, because it hides the city spinner when the profile
        // already has a location.
        loadLocations();
        if(profile !=null){
            // A known gender replaces the spinner, and getSex then returns the profile's gender.
            if (profile.getGender()!=null && profile.getGender()!=Profile.Gender.Unknown) {
                sexSpinner.setVisibility(View.GONE);
                RegFilledView filledView=(RegFilledView)rootView.findViewById(R.id.fillprofile_sexfilled);
                filledView.setVisibility(View.VISIBLE);
                if (profile.getGender()== Profile.Gender.Female)
                    filledView.setText(getString(R.string.system_sex_long_f));
                else if (profile.getGender()== Profile.Gender.Male)
                    filledView.setText(getString(R.string.system_sex_long_m));
            }
            if (profile.getBirthday()!=null){
                Calendar cal=Calendar.getInstance();
                cal.setTime(profile.getBirthday());
                // A birthday in year 1900 or earlier counts as unset, so the field stays editable
                // and keeps today as its start date.
                if(cal.get(Calendar.YEAR)>1900){
                    birthdate.setTime(profile.getBirthday());
                    birthdayInput.setVisibility(View.GONE);
                    RegFilledView filledView=(RegFilledView)rootView.findViewById(R.id.fillprofile_birthdayfilled);
                    filledView.setVisibility(View.VISIBLE);
                    filledView.setText(dateFormat.format(profile.getBirthday().getTime()));
                }
            }
            UiHelper.setProfileImage(profile,profilePicView,2);
        }

        rootView.findViewById(R.id.fillprofile_action).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button passes false, so the missing-picture prompt in hasProfilePic is not
                // shown on this path.
                submit(false);
            }
        });
        return rootView;
    }

    /**
     * Returns the prefilled date unchanged when the field is hidden. Otherwise it compares years
     * only: with current year Y, birth year Y-4 gives 4 and is rejected, while Y-5 passes whatever
     * the month and day. If no date was ever picked, birthdate is still today and fails this
     * check.
     */
    private Calendar getBirthday(){
        if (birthdayInput.getVisibility()==View.GONE)
            return birthdate;
        Calendar now=Calendar.getInstance();
        if (now.get(Calendar.YEAR)-birthdate.get(Calendar.YEAR)<5){
            InAppNotificationView.InAppNotification.showError(R.string.register_invaliddate);
            return null;
        }
        return birthdate;
    }
    /**
     * -1 tells submit to stop, either because cities are not loaded (with no error shown) or
     * because the prompt is selected. A hidden spinner means the profile already has a positive
     * location id, which is returned. Otherwise position 3 gives the id of the third city.
     */
    private int getLocationId(){
        if (cities == null)
            return -1;
        if(locationSpinner.getVisibility()==View.GONE){
            return profile.getLocationId();
        }
        if (locationSpinner.getSelectedItemPosition()==0) {
            InAppNotificationView.InAppNotification.showError(R.string.register_invalidlocation);
            return -1;
        }
        return cities.get(locationSpinner.getSelectedItemPosition()-1).id;
    }
    /**
     * A non-empty "ppu" preference or a pending upload counts as a picture. Otherwise it shows a
     * dialog and returns false at once. Positive clicks the image to reopen the chooser, and
     * negative calls submit(false), which sends without asking again.
     */
    private boolean hasProfilePic(){
        SharedPreferences prefs= AppConfig.getPrefs();
        if (!TextUtils.isEmpty(prefs.getString("ppu",""))){
            return true;
        }
        if (SessionManager.getInstance().hasPendingUpload()){
            return true;
        }
        // no profile picture yet: ask the user to add one
        new ConfirmDialogFragment.ConfirmDialogBuilder().setMessageRes(R.string.register_nopic)
                .setCancelable(true)
                .setPositiveListener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        profilePicView.performClick();
                    }
                }).setNegativeListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                submit(false);
            }
        }).show(getFragmentManager(),"nopic");
        return false;
    }
    /**
     * Returns the profile's gender when hidden, and null after an error for the prompt. Position 2
     * gives Male, and any other position (only 1 is left) gives Female.
     */
    private Profile.Gender getSex(){
        if (sexSpinner.getVisibility()==View.GONE){
            return profile.getGender();
        }
        if (sexSpinner.getSelectedItemPosition()==0) {
            InAppNotificationView.InAppNotification.showError(R.string.register_invalidsex);
            return null;
        }
        return sexSpinner.getSelectedItemPosition()==2? Profile.Gender.Male: Profile.Gender.Female;
    }
    /**
     * Returns 0 when hidden, -1 after an error for the prompt, and otherwise a server code.
     */
    private int getOrientation(){
        if (orientationSpinner.getVisibility()==View.GONE)
            return 0;
        if (orientationSpinner.getSelectedItemPosition()==0) {
            InAppNotificationView.InAppNotification.showError(R.string.register_invalidorientation);
            return -1;
        }
        // spinner positions map to the server's orientation codes (3 is skipped)
        if (orientationSpinner.getSelectedItemPosition()==1)
            return 1;
        if (orientationSpinner.getSelectedItemPosition()==2)
            return 2;
        if (orientationSpinner.getSelectedItemPosition()==3)
            return 4;
        if (orientationSpinner.getSelectedItemPosition()==4)
            return 5;
        if (orientationSpinner.getSelectedItemPosition()==5)
            return 6;
        if (orientationSpinner.getSelectedItemPosition()==6)
            return 7;
        // Positions past 6, reachable only if there are more than six names, fall back to 0.
        return 0;
    }
    /**
     * Validates birthday, sex, location and orientation in that order, and the picture only when
     * checkPic is true. It returns at the first failure, so a tap shows at most one error.
     */
    private void submit(boolean checkPic){
        Calendar birthday=getBirthday();
        if (birthday==null)
            return;
        Profile.Gender gender=getSex();
        if (gender==null)
            return;
        int loc=getLocationId();
        if (loc==-1)
            return;
        int orientation=getOrientation();
        if (orientation==-1)
            return;
        if (checkPic) {
            if (!hasProfilePic())
                return;
        }
        // Tracked before sending, so it counts attempts rather than successes.
        QuatschaApp.trackEvent("fillprofile","send","",0L);
        // The month is sent zero-based as Calendar stores it. The reply is matched by request type
        // in onResponse.
        QuatschaApp.getConnectionManager().sendRequest(new FillProfileRequest(
                gender,birthday.get(Calendar.YEAR),
                birthday.get(Calendar.MONTH),
                birthday.get(Calendar.DAY_OF_MONTH),
                loc,orientation,
                connectionHelper, connectionHelper.newTimedRequestId()));
    }
    /**
     * Does nothing while the server cache has no list, which leaves cities null. It may run
     * several times (view creation, reconnect, ListChanged), and each run rebuilds the filled view
     * or the spinner adapter.
     */
    private void loadLocations(){
        cities = ServerCache.getInstance().getServers();
        if (cities!=null){

            if (profile !=null && profile.getLocationId()>0){
                locationSpinner.setVisibility(View.GONE);
                // Stays empty if no city has the profile's id, so the filled view shows blank
                // text.
                String loc="";
                for (Location l:cities){
                    if(l.id== profile.getLocationId())
                        loc=l.name;
                }
                RegFilledView filledView=(RegFilledView)rootView.findViewById(R.id.fillprofile_locationfilled);
                filledView.setVisibility(View.VISIBLE);
                filledView.setText(loc);
            }else {
                // One slot more than the number of cities, for the prompt at position 0.
                CharSequence[] locCharSequences = new CharSequence[cities.size() + 1];
                locCharSequences[0] = getString(R.string.system_city);
                int i = 1;
                for (Location loc : cities) {
                    locCharSequences[i] = loc.name;
                    i++;
                }
                ArrayAdapter<CharSequence> adapter = new ArrayAdapter(getActivity(), android.R.layout.simple_spinner_item, locCharSequences);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                locationSpinner.setAdapter(adapter);
            }
        }
    }
    @Override
    public void onResponse(ResponseEvent event) {
        super.onResponse(event);
        // Only replies to FillProfileRequest are handled here, and all others go only to the base
        // class.
        if (event.getRequest() instanceof FillProfileRequest){
            if (!event.isFailed()){
                // On success the pending content is handed to uploadPendingContent before home
                // opens.
                SessionManager.getInstance().uploadPendingContent();
                UiHelper.openHome(getActivity());
                QuatschaApp.trackEvent("fillprofile","okay","",0L);
            }else{
                UiHelper.showResponseError(event);
                QuatschaApp.trackEvent("fillprofile","error","",0L);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Cancelled or failed results are ignored.
        if (resultCode== Activity.RESULT_OK) {
            if (requestCode==1231) {
                try {
                    // Nothing is read from the intent here, because MediaCapture builds the
                    // content object itself.
                    ContentObject content=MediaCapture.createContentObject(getActivity());
                    imageTask=new ThumbnailLoader();
                    imageTask.loadInto(content,profilePicView,getResources().getDimensionPixelSize(R.dimen.pmdetail_image_size),false);
                    // Stays pending until the profile request succeeds, and hasProfilePic also
                    // counts it as a picture.
                    SessionManager.getInstance().setPendingUpload(content);
                    profilePicIcon.setImageResource(R.drawable.content_edit);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }else if (requestCode==1232 && intent!=null){
                ContentObject object = intent.getParcelableExtra("a.c.content");
                imageTask=new ThumbnailLoader();
                imageTask.loadInto(object,profilePicView,getResources().getDimensionPixelSize(R.dimen.pmdetail_image_size),false);
                SessionManager.getInstance().setPendingUpload(object);
                profilePicIcon.setImageResource(R.drawable.content_edit);
            }
        }
    }

    @Override
    public void onConnectionChanged(boolean visible) {
        super.onConnectionChanged(visible);
        if (visible){
            // Fills the city list if it could not be loaded earlier.
            loadLocations();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A failure while clearing the cache is ignored, so teardown still reaches the unregister
        // call.
        if (imageTask!=null){
            try {
                imageTask.clearCache();
            }catch (Exception e){}
            imageTask=null;
        }
        de.greenrobot.event.EventBus.getDefault().unregister(this);
    }
    /**
     * EventBus calls this on the main thread for each posted ListChanged, and it refreshes the
     * cities.
     */
    public void onEventMainThread(ListChanged event){
        loadLocations();
    }
}
