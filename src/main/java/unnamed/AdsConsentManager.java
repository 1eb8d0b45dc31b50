/*
 * Shows the ads consent form over an activity, stores the chosen status in ConsentInformation and
 * then passes it to an optional listener; the single shared instance holds no state.
 */
package unnamed;

import android.app.Activity;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentInformation;

public class AdsConsentManager {
    private static AdsConsentManager instance;

    public static synchronized AdsConsentManager getInstance() {
        if (instance == null) instance = new AdsConsentManager();
        return instance;
    }

    // The choice is recorded before the listener, if any, hears of it.
    public void showConsentForm(Activity activity, ConsentForm.Listener listener) {
        new ConsentForm(activity, status -> {
            ConsentInformation.getInstance(activity).setConsentStatus(status);
            if (listener != null) listener.onConsentFormClosed(status);
        }).show();
    }
}
