/*
 * Loads and shows the consent form from the Google consent SDK and stores the user's choice in
 * AVUnityActivity. SetupPrivacy must be called first, because it stores the Activity and the
 * privacy URL that the form is built from. PrepareConsentForm builds and loads the form on the UI
 * thread and shows it as soon as it loads. PrepareConsentFormDelayed repeats that after ten
 * seconds unless hasLoadedform shows a load already succeeded. ShowForm reopens the form built by
 * the last PrepareConsentForm.
 */
package com.zalsaria.consent;

import android.app.Activity;
import android.os.Handler;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentStatus;
import com.zalsaria.activities.AVUnityActivity;

import java.net.MalformedURLException;
import java.net.URL;

public class AVConsent {

    private Activity acti;
    private ConsentForm form;
    private URL privacyUrl;

    public void PrepareConsentFormDelayed(){

        // new Handler() binds to the calling thread's Looper, so this must be called from a thread
        // that has one, such as the main thread; 10000 is the delay in milliseconds.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                // Skips the rebuild when a form has already loaded within the delay.
                if(!hasLoadedform)
                {
                    PrepareConsentForm();
                }

            }
        }, 10000);

    }

    /**
     * Set only in onConsentFormLoaded and never cleared.
     */
    boolean hasLoadedform = false;

    public void SetupPrivacy(Activity act)
    {
        acti = act;

        // privacyUrl stays null when the URL cannot be parsed, and PrepareConsentForm passes it on
        // as is.
        privacyUrl = null;
        try {
            privacyUrl = new URL("https://developer.example/privacy.html");
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

    }

    public void PrepareConsentForm(){

        acti.runOnUiThread(new Runnable() {
            public void run() {
                // form is assigned before load(), so the loaded callback can call show() on it.
                form = new ConsentForm.Builder(acti, privacyUrl)
                        .withListener(new ConsentFormListener() {
                            @Override
                            public void onConsentFormLoaded() {

                                // Consent form loaded successfully.
                                System.out.println("AV CONSENT LOADED UP " );

                                hasLoadedform = true;

                                // The form is shown as soon as it loads, with no separate ShowForm
                                // call needed.
                                form.show();

                            }

                            @Override
                            public void onConsentFormOpened() {

                                // Consent form was displayed.
                            }

                            @Override
                            public void onConsentFormClosed(
                                    ConsentStatus consentStatus, Boolean userPrefersAdFree) {

                                // Only PERSONALIZED and NON_PERSONALIZED update the stored
                                // consent; any other status, such as UNKNOWN, leaves the previous
                                // value in place.
                                if(consentStatus == ConsentStatus.PERSONALIZED)
                                {
                                    System.out.println("AV CONSENST WAS GIVEN");
                                    AVUnityActivity.setConsentForPersonalisedAds(true);
                                }
                                else if(consentStatus == ConsentStatus.NON_PERSONALIZED)
                                {
                                    System.out.println("AV CONSENST WAS NOT GIVEN");
                                    AVUnityActivity.setConsentForPersonalisedAds(false);
                                }
                                else
                                {
                                    System.out.println("AV CONSENT HASNT BEEN ASKED");
                                }

                                // Consent form was closed.
                            }

                            // Errors are only printed; hasLoadedform stays false, so a pending
                            // delayed call will try again.
                            @Override
                            public void onConsentFormError(String errorDescription) {

                                // Consent form error.
                                System.out.println("AV CONSENT ERROR " + errorDescription);
                            }

                        })
                        .withPersonalizedAdsOption()
                        .withNonPersonalizedAdsOption()
                        .build();


                System.out.println("AV CONSENT LOAD FORM");
                // Loading is asynchronous; the outcome arrives in onConsentFormLoaded or
                // onConsentFormError.
                form.load();

            }
        });



    }

    public void ShowForm()
    {
        System.out.println("AV CONSENT SHOW FORM");
        // Requires an earlier PrepareConsentForm whose UI-thread Runnable has already built form.
        form.show();

    }

}
