/*
 * Collects a registration form (nickname, birthday, sex, location, orientation, terms checkbox and
 * an optional profile picture), checks the fields in a fixed order and hands the result to
 * submitRegistration. onCreateView builds the spinners and pre-fills or hides fields from
 * registrationData and, for region 15140, from the connected server's member list. submit runs the
 * read helpers, each of which shows an error and returns a sentinel on bad input, so the first
 * failure stops the chain. When privacy data is configured, submission waits for the privacy
 * dialog's onConsentsAccepted callback. Picture choices flow through onActivityResult into
 * SessionManager's pending upload and the "ppu" preference.
 */
package app.ui;

import android.annotation.TargetApi;
import android.app.DatePickerDialog;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import at.meldalin.quatscha.QuatschaApp;
import at.meldalin.quatscha.entities.ContentObject;
import at.meldalin.quatscha.entities.Member;
import at.meldalin.quatscha.entities.Profile;
import at.meldalin.quatscha.entities.RegistrationData;
import at.meldalin.quatscha.erotiknd.R;
import at.meldalin.quatscha.requests.data.PrivacyResponseData;
import at.meldalin.quatscha.views.InAppNotificationView;
import at.meldalin.quatscha.views.RegFilledView;

import app.billing.AppConfig;
import app.billing.EmoticonData;
import app.billing.Logger;
import app.billing.ServerCache;
import app.billing.SessionManager;
import app.dialogs.ConfirmDialogFragment;
import app.dialogs.ListDialog;
import app.dialogs.PrivacyDialogFragment;
import app.model.Location;
import app.request.ConsentItem;
import app.util.BitmapLoader;
import app.util.MediaCapture;
import app.util.ThumbnailLoader;
import app.util.UiHelper;

import app.events.ListChanged;
import app.base.BaseFormFragment;
import androidx.appcompat.view.ContextThemeWrapper;
import de.greenrobot.event.EventBus;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class RegistrationFragment extends BaseFormFragment implements PrivacyDialogFragment.PrivacyListener {
    /**
     * Single date shared by the date picker, readBirthday and the pre-fill from registrationData.
     * It is created in onCreate, so onCreateView depends on onCreate having run first.
     */
    private Calendar birthdayCalendar;
    private EditText birthdayInput;
    /**
     * Holds the locations in the same order as the location spinner, shifted by one because
     * spinner position 0 holds the prompt. It stays null until ServerCache returns servers.
     */
    private List<Location> cities;
    private EditText nicknameInput;
    private Spinner orientationSpinner;
    private SimpleDateFormat dateFormat;
    private Spinner locationSpinner;
    private Spinner sexSpinner;
    private ImageView profilePicView;
    /**
     * Kept so onDestroy can clear its cache; it is replaced each time a new picture is chosen.
     */
    private ThumbnailLoader pictureLoader;
    private ImageView profilePicIconView;
    private CheckBox agbCheckBox;

    /**
     * Returns the text untrimmed. Only an input made solely of whitespace is rejected, with an
     * error shown and null returned so submit stops.
     */
    private String readNickname() {
        String s = this.nicknameInput.getText().toString();
        if (s.trim().isEmpty()) {
            InAppNotificationView.InAppNotification.showError(R.string.register_nonickname);
            return null;
        }
        return s;
    }

    /**
     * Returns true when a picture is already waiting, either as a path in the "ppu" preference or
     * as a pending upload in SessionManager. Otherwise it shows a dialog and returns false. The
     * positive button opens the picture chooser by clicking the picture view, and the negative
     * button calls submit(false), which re-runs every check but skips this one.
     */
    private boolean ensureProfilePic() {
        String pendingPic = AppConfig.getPrefs().getString("ppu", "");
        if (TextUtils.isEmpty(pendingPic) && !SessionManager.getInstance().hasPendingUpload()) {
            new ConfirmDialogFragment.ConfirmDialogBuilder().setMessageRes(R.string.register_nopic).setCancelable(true).setPositiveListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface di, int which) {
                    RegistrationFragment.this.profilePicView.performClick();
                }
            }).setNegativeListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface di, int which) {
                    RegistrationFragment.this.submit(false);
                }
            }).show(getFragmentManager(), "nopic");
            return false;
        }
        return true;
    }

    private Profile.Gender readSex() {
        // The spinner is read only while it is shown (visibility other than 8, View.GONE) and no
        // known gender is stored yet; otherwise the stored gender is returned as is.
        if (this.sexSpinner.getVisibility() != 8 && (this.registrationData == null || this.registrationData.gender == null || this.registrationData.gender == Profile.Gender.Unknown)) {
            // Positions follow the adapter built in onCreateView: 0 is the prompt, 1 female, 2
            // male.
            if (this.sexSpinner.getSelectedItemPosition() == 0) {
                InAppNotificationView.InAppNotification.showError(R.string.register_invalidsex);
                return null;
            } else if (this.sexSpinner.getSelectedItemPosition() == 2) {
                return Profile.Gender.Male;
            } else {
                return Profile.Gender.Female;
            }
        }
        return this.registrationData.gender;
    }

    // Maps the spinner position to the orientation code sent to the server
    private int readOrientation() {
        // A hidden spinner, as in server modes other than 3 and 4, yields 0 with no error.
        // Position 0 is the prompt and yields -1 after an error. Codes differ from positions: 1→1,
        // 2→2, 3→4, 4→5, 5→6, 6→7, and any later position yields 0. For example, position 4 sends
        // 5.
        if (this.orientationSpinner.getVisibility() == 8) {
            return 0;
        }
        if (this.orientationSpinner.getSelectedItemPosition() == 0) {
            InAppNotificationView.InAppNotification.showError(R.string.register_invalidorientation);
            return -1;
        } else if (this.orientationSpinner.getSelectedItemPosition() == 1) {
            return 1;
        } else {
            if (this.orientationSpinner.getSelectedItemPosition() == 2) {
                return 2;
            }
            if (this.orientationSpinner.getSelectedItemPosition() == 3) {
                return 4;
            }
            if (this.orientationSpinner.getSelectedItemPosition() == 4) {
                return 5;
            }
            if (this.orientationSpinner.getSelectedItemPosition() == 5) {
                return 6;
            }
            if (this.orientationSpinner.getSelectedItemPosition() == 6) {
                return 7;
            }
            return 0;
        }
    }

    /**
     * The reads run first to last and each failure shows its own message, so the user sees only
     * the first problem. ensurePicture is true from the form button and false from the no-picture
     * dialog's negative button.
     */
    private void submit(boolean ensurePicture) {
        String nickname = readNickname();
        if (nickname == null) {
            return;
        }
        Calendar birthdate = readBirthday();
        if (birthdate == null) {
            return;
        }
        Profile.Gender sex = readSex();
        if (sex == null) {
            return;
        }
        int status = readLocation();
        if (status == -1) {
            return;
        }
        int orientation = readOrientation();
        if (orientation == -1) {
            return;
        }
        // The terms check comes after all field reads and before the picture check, so an
        // unchecked box is reported even when no picture is set.
        if (!this.agbCheckBox.isChecked()) {
            InAppNotificationView.InAppNotification.showError(R.string.checkagbbox);
        } else if (ensurePicture && !ensureProfilePic()) {
        } else {
            // A new object gets region 15137. An existing one keeps region 15140, and any other
            // region is overwritten with 15137.
            if (this.registrationData == null) {
                this.registrationData = new RegistrationData();
                this.registrationData.regionId = 15137;
            } else if (this.registrationData.regionId != 15140) {
                this.registrationData.regionId = 15137;
            }
            // The nickname goes into zipCode, the orientation into countryId and the location id
            // into status. submitRegistration() receives these fields.
            this.registrationData.zipCode = nickname;
            this.registrationData.birthday = birthdate;
            this.registrationData.gender = sex;
            this.registrationData.countryId = orientation;
            this.registrationData.status = status;
            // With privacy data present, submitRegistration is deferred to onConsentsAccepted,
            // which first adds the selected consents; the return keeps it from running twice.
            PrivacyResponseData priv = AppConfig.privacyData;
            if (priv != null) {
                PrivacyDialogFragment privFrag = PrivacyDialogFragment.newInstance(priv);
                privFrag.setListener(this);
                privFrag.show(getFragmentManager(), "privacy");
                return;
            }
            submitRegistration(this.registrationData);
        }
    }

    /**
     * Builds a name array one longer than the list, with the prompt at index 0, so the location at
     * list index 1 shows at position 2. When ServerCache returns null, the spinner keeps its
     * previous adapter. Called from onCreateView, on reconnection and on ListChanged events.
     */
    private void loadCities() {
        this.cities = ServerCache.getInstance().getServers();
        if (this.cities != null) {
            int i = 1;
            String[] cityNames = new String[this.cities.size() + 1];
            cityNames[0] = getString(R.string.system_city);
            for (Location l : this.cities) {
                cityNames[i] = l.name;
                i++;
            }
            ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), 17367048, cityNames);
            adapter.setDropDownViewResource(17367049);
            this.locationSpinner.setAdapter(adapter);
        }
    }

    /**
     * When the birthday input is hidden, the calendar is returned unchecked, whether it came from
     * registrationData.lastLogin or was never changed.
     */
    private Calendar readBirthday() {
        if (this.birthdayInput.getVisibility() == 8) {
            return this.birthdayCalendar;
        }
        Calendar now = Calendar.getInstance();
        // Only the year field is compared, so months and days are ignored. A birthday three
        // calendar years back fails, while one five years back passes even if the fifth birthday
        // falls later in the current year.
        if (now.get(1) - this.birthdayCalendar.get(1) < 5) {
            InAppNotificationView.InAppNotification.showError(R.string.register_invaliddate);
            return null;
        }
        return this.birthdayCalendar;
    }

    /**
     * Position 0 is the prompt and shows an error. With no loaded list, -1 is returned without a
     * message. Otherwise the position is shifted back by one, so position 3 returns the id of
     * cities.get(2).
     */
    private int readLocation() {
        if (this.locationSpinner.getSelectedItemPosition() == 0) {
            InAppNotificationView.InAppNotification.showError(R.string.register_invalidlocation);
            return -1;
        } else if (this.cities == null) {
            return -1;
        } else {
            return this.cities.get(this.locationSpinner.getSelectedItemPosition() - 1).id;
        }
    }

    @Override
    public void onConnectionChanged(boolean visible) {
        super.onConnectionChanged(visible);
        if (visible) {
            loadCities();
        }
    }

    @Override
    public void onConsentsAccepted(ArrayList<ConsentItem> selectedInterests) {
        this.registrationData.interests = selectedInterests;
        submitRegistration(this.registrationData);
        QuatschaApp.trackEvent("registration", "privacy_accepted", "", 0L);
    }

    @Override
    public void onCloseRequested() {
        // Only logged. The form stays as filled, and the user must press the button again to
        // retry.
        QuatschaApp.trackEvent("registration", "privacy_closed", "", 0L);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Result code -1 marks a successful pick, so cancelled actions change nothing. Request
        // codes match those passed from the picture choice dialog: 1231 for the camera, 1232 for
        // the gallery.
        if (resultCode == -1) {
            if (requestCode == 1231) {
                // Failures here are only printed, leaving the previous picture and pending upload
                // untouched.
                try {
                    ContentObject co = MediaCapture.createContentObject(getActivity());
                    this.pictureLoader = new ThumbnailLoader();
                    this.pictureLoader.loadInto(co, this.profilePicView, getResources().getDimensionPixelSize(R.dimen.pmdetail_image_size), false);
                    SessionManager.getInstance().setPendingUpload(co);
                    this.profilePicIconView.setImageResource(R.drawable.content_edit);
                    // Clearing "ppu" makes the new pending upload the only source of the picture
                    // that ensureProfilePic checks.
                    AppConfig.setStringPref("ppu", "");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (requestCode == 1232) {
                // The gallery result carries the picked item as a parcelable extra under
                // "a.c.content".
                if (intent == null) {
                    return;
                }
                ContentObject selected = (ContentObject) intent.getParcelableExtra("a.c.content");
                this.pictureLoader = new ThumbnailLoader();
                this.pictureLoader.loadInto(selected, this.profilePicView, getResources().getDimensionPixelSize(R.dimen.pmdetail_image_size), false);
                SessionManager.getInstance().setPendingUpload(selected);
                this.profilePicIconView.setImageResource(R.drawable.content_edit);
                AppConfig.setStringPref("ppu", "");
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with the unregister(this) call in onDestroy.
        EventBus.getDefault().register(this);
        // Starts as the current date, which the date picker opens with; the picker's max date is
        // also now.
        this.birthdayCalendar = Calendar.getInstance();
        // Month names follow the default locale.
        this.dateFormat = new SimpleDateFormat("dd MMM yyyy");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_cred_registration, container, false);
        // Closes any picture choice or privacy dialog shown under these tags, which match the tags
        // used in show().
        dismissDialog("camdiag");
        dismissDialog("privacy");
        this.profilePicView = (ImageView) view.findViewById(R.id.cred_profilepic);
        this.profilePicView.setOnClickListener(this.profilePicClickListener);
        this.profilePicIconView = (ImageView) view.findViewById(R.id.cred_profilepicicon);
        this.nicknameInput = (EditText) view.findViewById(R.id.cred_nickname);
        this.birthdayInput = (EditText) view.findViewById(R.id.cred_birthday);
        this.birthdayInput.setOnClickListener(new View.OnClickListener() {
            @Override
            @TargetApi(11)
            public void onClick(View v) {
                ContextWrapper context = RegistrationFragment.this.getActivity();
                try {
                    // On devices UiHelper flags, the dialog is themed with the Holo light dialog
                    // theme. Any error there is logged, and the plain activity context is used
                    // instead.
                    if (UiHelper.isSamsungLollipop()) {
                        context = new ContextThemeWrapper(context, android.R.style.Theme_Holo_Light_Dialog);
                    }
                } catch (Exception e) {
                    Logger.logError("datepicker", e);
                }
                DatePickerDialog dlg = new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        // Fields 1, 2 and 5 are year, month and day of month, the same fields
                        // passed below as the dialog's starting date. The month is zero-based as
                        // DatePicker reports it.
                        RegistrationFragment.this.birthdayCalendar.set(1, year);
                        RegistrationFragment.this.birthdayCalendar.set(2, monthOfYear);
                        RegistrationFragment.this.birthdayCalendar.set(5, dayOfMonth);
                        RegistrationFragment.this.birthdayInput.setText(RegistrationFragment.this.dateFormat.format(RegistrationFragment.this.birthdayCalendar.getTime()));
                    }
                }, RegistrationFragment.this.birthdayCalendar.get(1), RegistrationFragment.this.birthdayCalendar.get(2), RegistrationFragment.this.birthdayCalendar.get(5));
                // Future dates cannot be picked, and readBirthday still rejects recent ones.
                dlg.getDatePicker().setMaxDate(new Date().getTime());
                dlg.show();
            }
        });
        this.sexSpinner = (Spinner) view.findViewById(R.id.cred_sex);
        CharSequence[] sexes = {getText(R.string.system_sex), getText(R.string.system_sex_long_f), getText(R.string.system_sex_long_m)};
        ArrayAdapter<CharSequence> adapter = new ArrayAdapter<>(getActivity(), 17367048, sexes);
        adapter.setDropDownViewResource(17367049);
        this.sexSpinner.setAdapter(adapter);
        this.orientationSpinner = (Spinner) view.findViewById(R.id.cred_sexualorientation);
        // Only server modes 3 and 4 offer an orientation choice. Elsewhere the spinner is hidden,
        // and readOrientation returns 0.
        int mode = SessionManager.getInstance().getServerMode();
        if (mode == 3 || mode == 4) {
            String[] orientations = EmoticonData.orientationNames;
            // The prompt goes at index 0, followed by the names in order, which is why
            // readOrientation treats position 0 as no choice.
            CharSequence[] chrAr = new CharSequence[orientations.length + 1];
            chrAr[0] = getText(R.string.sexual_orientation);
            int i2 = 1;
            for (String str : orientations) {
                chrAr[i2] = str;
                i2++;
            }
            ArrayAdapter<CharSequence> adapter2 = new ArrayAdapter<>(getActivity(), 17367048, chrAr);
            adapter2.setDropDownViewResource(17367049);
            this.orientationSpinner.setAdapter(adapter2);
        } else {
            this.orientationSpinner.setVisibility(8);
        }
        this.locationSpinner = (Spinner) view.findViewById(R.id.cred_location);
        loadCities();
        if (this.registrationData != null) {
            // For region 15140, age and gender are shown from the server's member list instead of
            // being asked for. The birthday and sex inputs are hidden either way, so readBirthday
            // returns the calendar unchanged and readSex returns the stored gender.
            if (this.registrationData.regionId == 15140) {
                // Take age and gender from the first members that have them set
                Profile.Gender gender = Profile.Gender.Unknown;
                int age = 0;
                Iterator<Member> iterator = QuatschaApp.getChatConnection().getServerUsers(0).iterator();
                while (iterator.hasNext()) {
                    Member m = iterator.next();
                    // Takes the first member age above 1 and the first known gender, possibly from
                    // different members; later members do not override them.
                    if (age == 0 && m.getAge() > 1) {
                        age = m.getAge();
                    }
                    if (gender == Profile.Gender.Unknown && m.getGender() != null && m.getGender() != Profile.Gender.Unknown) {
                        gender = m.getGender();
                    }
                }
                this.birthdayInput.setVisibility(8);
                this.sexSpinner.setVisibility(8);
                // The age is shown as text only and does not change birthdayCalendar.
                if (age > 0) {
                    RegFilledView bf = (RegFilledView) view.findViewById(R.id.cred_birthdayfilled);
                    bf.setVisibility(0);
                    bf.setText(getString(R.string.register_existingage, new Object[]{"" + age}));
                }
                if (gender != Profile.Gender.Unknown) {
                    if (this.registrationData.gender == null || this.registrationData.gender == Profile.Gender.Unknown) {
                        this.registrationData.gender = gender;
                    }
                    RegFilledView ef = (RegFilledView) view.findViewById(R.id.cred_sexfilled);
                    ef.setVisibility(0);
                    if (gender == Profile.Gender.Female) {
                        ef.setText(getString(R.string.system_sex_long_f));
                    } else if (gender == Profile.Gender.Male) {
                        ef.setText(getString(R.string.system_sex_long_m));
                    }
                }
            }
            // A stored "ppu" path is loaded into the picture view; a null bitmap leaves the view
            // as it was.
            String pendingPic = AppConfig.getPrefs().getString("ppu", "");
            if (!TextUtils.isEmpty(pendingPic)) {
                new BitmapLoader(pendingPic, new BitmapLoader.OnBitmapLoadedListener() {
                    @Override
                    public void onBitmapLoaded(Bitmap bmp) {
                        if (bmp != null) {
                            RegistrationFragment.this.profilePicView.setImageBitmap(bmp);
                            RegistrationFragment.this.profilePicIconView.setImageResource(R.drawable.content_edit);
                        }
                    }
                });
            }
            // A stored lastLogin becomes the birthday value and replaces the input with read-only
            // text, so readBirthday skips its age check.
            if (this.registrationData.lastLogin != null) {
                this.birthdayCalendar.setTime(this.registrationData.lastLogin);
                this.birthdayInput.setVisibility(8);
                RegFilledView bf2 = (RegFilledView) view.findViewById(R.id.cred_birthdayfilled);
                bf2.setVisibility(0);
                bf2.setText(this.dateFormat.format(Long.valueOf(this.registrationData.lastLogin.getTime())));
            }
            // A known stored gender hides the spinner, so readSex returns that gender without
            // reading the spinner.
            if (this.registrationData.gender != null && this.registrationData.gender != Profile.Gender.Unknown) {
                this.sexSpinner.setVisibility(8);
                RegFilledView ef2 = (RegFilledView) view.findViewById(R.id.cred_sexfilled);
                ef2.setVisibility(0);
                if (this.registrationData.gender == Profile.Gender.Female) {
                    ef2.setText(getString(R.string.system_sex_long_f));
                } else if (this.registrationData.gender == Profile.Gender.Male) {
                    ef2.setText(getString(R.string.system_sex_long_m));
                }
            }
        }
        // The terms version comes from the connected server when there is one, otherwise from the
        // app-wide server config.
        int agbVersion = SessionManager.getInstance().getConnectedServer() != null ? SessionManager.getInstance().getConnectedServer().agbVersion : AppConfig.serverConfig.agbVersion;
        this.agbCheckBox = (CheckBox) view.findViewById(R.id.cred_agb_checkbox);
        TextView agb = (TextView) view.findViewById(R.id.cred_agb);
        // The string gets three format arguments in order: the terms link, the privacy link and
        // the version number. LinkMovementMethod on the next line makes the links tappable.
        agb.setText(UiHelper.fromHtmlCompat(String.format(getString(R.string.welcome_agb), "<a href=\"" + AppConfig.termsUrl + "\">" + getString(R.string.welcome_agb_insert) + "</a>", "<a href=\"" + AppConfig.privacyUrl + "\">" + getString(R.string.welcome_privacy_insert) + "</a>", Integer.valueOf(agbVersion))));
        agb.setMovementMethod(LinkMovementMethod.getInstance());
        view.findViewById(R.id.cred_email_action).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The form button always requests the picture check; only the no-picture dialog
                // calls submit without it.
                RegistrationFragment.this.submit(true);
            }
        });
        return view;
    }

    /**
     * Created with the fragment and attached to the picture view in onCreateView. It is also
     * triggered by ensureProfilePic's positive button through performClick.
     */
    private View.OnClickListener profilePicClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String[] items = {RegistrationFragment.this.getString(R.string.upload_popup_pic), RegistrationFragment.this.getString(R.string.upload_buttonselect), RegistrationFragment.this.getString(R.string.register_removepic)};
            new ListDialog.ListDialogBuilder().setCancelable(true).setItems(items).setTitle(R.string.profile_changeprofilepic).setItemListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Cases follow the item order above: 0 is camera capture, 1 is gallery, 2 is
                    // remove. Request codes 1231 and 1232 route the results in onActivityResult.
                    switch (which) {
                        case 0:
                            try {
                                MediaCapture.startImageCapture(RegistrationFragment.this, 1231);
                                return;
                            } catch (Exception e) {
                                e.printStackTrace();
                                return;
                            }
                        case 1:
                            UiHelper.openGalleryFromFragment(RegistrationFragment.this, 1232, 2, null);
                            return;
                        case 2:
                            // Removal resets both images and clears both the pending upload and
                            // "ppu", so ensureProfilePic will ask again on the next submit.
                            RegistrationFragment.this.profilePicView.setImageResource(R.drawable.empty);
                            RegistrationFragment.this.profilePicIconView.setImageResource(R.drawable.ab_content_new);
                            SessionManager.getInstance().setPendingUpload(null);
                            AppConfig.setStringPref("ppu", "");
                            return;
                        default:
                            return;
                    }
                }
            }).show(RegistrationFragment.this.getFragmentManager(), "camdiag");
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Errors from clearing the cache are ignored, so the event bus unregistration below still
        // runs.
        if (this.pictureLoader != null) {
            try {
                this.pictureLoader.clearCache();
            } catch (Exception e) {
            }
            this.pictureLoader = null;
        }
        EventBus.getDefault().unregister(this);
    }

    /**
     * EventBus calls this on the main thread for each posted ListChanged event while the fragment
     * is registered, between onCreate and onDestroy. It rebuilds the location spinner from
     * ServerCache.
     */
    public void onEventMainThread(ListChanged event) {
        loadCities();
    }
}
