// Stand-in for the result class of the Play in-app billing v3 helper (IabResult of Google's
// TrivialDrive sample, which the app carries as app.playbilling): a billing response code and its text.
package app.playbilling;

public class InAppResult {

    private final int response;
    private final String message;

    public InAppResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public int getResponse() {
        return response;
    }

    public String getMessage() {
        return message;
    }

    public boolean isSuccess() {
        return response == InAppBillingHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }
}
