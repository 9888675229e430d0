package app.tracking;

import android.content.SharedPreferences;

import app.billing.AppConfig;

/**
 * Remembers an open premium SMS payment (Neoline), so the billing screen can show that it waits for
 * the SMS and BillingManager.onSmsReceived can send the choice with the SMS that arrives.
 */
public class PaymentTracker {

    public static void record(boolean paymentOpen, int index, String billingText, int method, String smsNumber) {
        SharedPreferences.Editor edit = AppConfig.getPrefs().edit();
        edit.putBoolean("neoline_paymentopen", paymentOpen);
        edit.putInt("neoline_lastindex", index);
        edit.putString("neoline_lastbillingtext", billingText);
        edit.putInt("neoline_lastmethod", method);
        edit.putString("neoline_lastsmsnumber", smsNumber);
        edit.apply();
    }
}
