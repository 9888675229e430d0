package app.base;

import app.ui.CredentialsFragment;
import at.meldalin.quatscha.entities.RegistrationData;

/**
 * One form of the credentials screen (email, msisdn, external id, registration). The hosting
 * CredentialsFragment calls setup on each form it adds or the system restores; a form hands
 * its filled RegistrationData back with submitRegistration.
 */
public abstract class BaseFormFragment extends BaseFragment {
    protected CredentialsFragment parent;
    /**
     * The credentials type the screen was opened with (a.c.credtype).
     */
    protected int mode;
    protected RegistrationData registrationData;

    public void setup(CredentialsFragment parent, int credType) {
        this.parent = parent;
        this.mode = credType;
    }

    public void setRegistrationData(RegistrationData data) {
        this.registrationData = data;
    }

    protected void submitRegistration(RegistrationData data) {
        parent.setRegistrationData(data);
    }

    protected void showProgress(int messageText) {
        parent.showProgress(messageText);
    }

    protected void hideProgress() {
        parent.dismissProgress();
    }
}
