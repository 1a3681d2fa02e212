/*
 * Stand-in for Google's consent library (not served): load answers later on the main looper,
 * show opens the form, and choose plays the person who picks an option and closes it.
 */
package com.google.ads.consent;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.net.URL;

public class ConsentForm {

    /** The form a person sees now, or null. */
    public static ConsentForm shown;

    private final ConsentFormListener listener;
    private boolean loaded;

    private ConsentForm(ConsentFormListener listener) {
        this.listener = listener;
    }

    public void load() {
        new Handler(Looper.getMainLooper()).post(() -> {
            loaded = true;
            listener.onConsentFormLoaded();
        });
    }

    public void show() {
        if (!loaded) {
            listener.onConsentFormError("Consent form is not ready to be displayed.");
            return;
        }
        shown = this;
        listener.onConsentFormOpened();
    }

    /** The person's choice, which closes the form. */
    public void choose(ConsentStatus status, boolean prefersAdFree) {
        shown = null;
        listener.onConsentFormClosed(status, prefersAdFree);
    }

    public static class Builder {

        private ConsentFormListener listener = new ConsentFormListener() {
        };

        public Builder(Context context, URL privacyPolicyUrl) {
        }

        public Builder withListener(ConsentFormListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder withPersonalizedAdsOption() {
            return this;
        }

        public Builder withNonPersonalizedAdsOption() {
            return this;
        }

        public ConsentForm build() {
            return new ConsentForm(listener);
        }
    }
}
