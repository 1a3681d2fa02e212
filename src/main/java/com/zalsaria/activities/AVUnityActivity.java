package com.zalsaria.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.unity3d.player.UnityPlayerActivity;
import com.zalsaria.consent.AVConsent;
import com.zalsaria.googleplay.AVGoogleGameService;

/**
 * The game's activity. It holds the personalised-ads consent, which AVConsent stores and
 * AdColonyVideoPlayer reads, and hands its lifecycle and results to the game service. Unity reaches
 * the game service and the consent form through the public fields.
 */
public class AVUnityActivity extends UnityPlayerActivity {

    private static final String PreferencesName = "AVUnityActivity";
    private static final String ConsentKey = "ConsentForPersonalisedAds";

    /**
     * Set in onCreate, so the consent can be read and stored from the static calls.
     */
    private static SharedPreferences preferences;

    public AVGoogleGameService gameService;
    public AVConsent consent;

    /**
     * False until the player has chosen personalised ads on the consent form.
     */
    public static boolean getConsentForPersonalisedAds() {
        return preferences != null && preferences.getBoolean(ConsentKey, false);
    }

    public static void setConsentForPersonalisedAds(boolean consentGiven) {
        preferences.edit().putBoolean(ConsentKey, consentGiven).apply();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferences = getSharedPreferences(PreferencesName, MODE_PRIVATE);

        gameService = new AVGoogleGameService(this, this);

        consent = new AVConsent();
        consent.SetupPrivacy(this);
        consent.PrepareConsentFormDelayed();
    }

    @Override
    protected void onStart() {
        super.onStart();
        gameService.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        gameService.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        gameService.onStop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        gameService.onActivityResult(requestCode, resultCode, data);
    }
}
