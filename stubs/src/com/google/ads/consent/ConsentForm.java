// Stand-in for Google's ads consent SDK, which no registry serves: the form is a plain dialog
// that asks whether ads may be personalized.
package com.google.ads.consent;

import android.app.AlertDialog;
import android.content.Context;

public class ConsentForm {
    public interface Listener {
        void onConsentFormClosed(ConsentStatus status);
    }

    private final AlertDialog dialog;

    public ConsentForm(Context context, Listener listener) {
        dialog = new AlertDialog.Builder(context).setMessage("May the ads you see be personalized?")
                .setPositiveButton("Yes", (d, w) -> listener.onConsentFormClosed(ConsentStatus.PERSONALIZED))
                .setNegativeButton("No", (d, w) -> listener.onConsentFormClosed(ConsentStatus.NON_PERSONALIZED))
                .create();
    }

    /**
     * Shows the dialog at once, whereas the SDK's form must be loaded before it can be shown.
     */
    public void show() {
        dialog.show();
    }
}
