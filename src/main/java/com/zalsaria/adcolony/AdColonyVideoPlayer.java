/*
 * Bridges AdColony rewarded video ads to Unity. setUp configures the SDK with an app id,
 * comma-separated zone ids and a consent value read from AVUnityActivity, and registers this
 * object as the reward listener. showVideo requests an interstitial on the UI thread and shows it
 * as soon as it fills. The videoShown flag, shared by showVideo, the request listener and
 * onReward, blocks overlapping requests. Results reach the Unity object AVAdColonyManager as
 * NoAdAvailable on a no-fill and VideoComplete on a successful reward, so setUp must run before
 * showVideo.
 */
package com.zalsaria.adcolony;

import android.app.Activity;
import android.util.Log;

import com.adcolony.sdk.AdColony;
import com.adcolony.sdk.AdColonyAdOptions;
import com.adcolony.sdk.AdColonyAppOptions;
import com.adcolony.sdk.AdColonyInterstitial;
import com.adcolony.sdk.AdColonyInterstitialListener;
import com.adcolony.sdk.AdColonyReward;
import com.adcolony.sdk.AdColonyRewardListener;
import com.adcolony.sdk.AdColonyZone;
import com.zalsaria.VideoRewardInterface;
import com.zalsaria.activities.AVUnityActivity;
import com.unity3d.player.UnityPlayer;

 public class AdColonyVideoPlayer implements VideoRewardInterface, AdColonyRewardListener {

     /**
      * Activity used as the SDK context in setUp and to post ad requests onto the UI thread.
      */
     private final Activity m_Activity;

     public AdColonyVideoPlayer(Activity activity)
     {
         m_Activity = activity;
     }

     @Override
     public void setUp(String appId, String zones){

         // Consent value passed to AdColony: "1" when AVUnityActivity reports consent for
         // personalised ads, otherwise "0".
         String gdpr_consent_given = "0";

         if(AVUnityActivity.getConsentForPersonalisedAds())
         {
             gdpr_consent_given = "1";
         }
         // Zone ids arrive as one comma-separated string, e.g. "z1,z2" becomes {"z1","z2"}; split
         // does not trim, so "z1, z2" keeps a leading space on the second id.
         String[] zonesSplit = zones.split(",");

         // GDPR is marked as required whatever the user chose, with the consent string carrying
         // the choice.
         AdColonyAppOptions app_options=new AdColonyAppOptions().setGDPRConsentString(gdpr_consent_given).setGDPRRequired(true);

         AdColony.configure(m_Activity, app_options, appId,zonesSplit);

         // Rewards arrive through onReward on this object, not through the per-request
         // interstitial listener.
         AdColony.setRewardListener(this);

     }

     private boolean videoShown = false;

     @Override
     public void showVideo(final String videoId){

        // videoShown allows only one request or playback at a time. Further calls are dropped
        // until a no-fill, a reward, a failed show, or the ad closing or expiring clears it.
        if(!videoShown) {
            // Set before posting the Runnable, so a second call made before it runs is also
            // dropped.
            videoShown = true;
            m_Activity.runOnUiThread(new Runnable() {
                                         public void run() {
                                             AdColonyAdOptions ad_options = new AdColonyAdOptions();
                                             AdColony.requestInterstitial(videoId, new AdColonyInterstitialListener() {
                                                 @Override
                                                 public void onRequestFilled(AdColonyInterstitial ad) {
                                                     // If show() returns false the flag is cleared so a
                                                     // later showVideo call can request again.
                                                     if(!ad.show()) {
                                                         videoShown = false;
                                                     }
                                                 }

                                                 @Override
                                                 public void onClosed(AdColonyInterstitial ad) {
                                                     videoShown = false;
                                                 }

                                                 @Override
                                                 public void onExpiring(AdColonyInterstitial ad) {
                                                     videoShown = false;
                                                 }

                                                 @Override
                                                 public void onRequestNotFilled(AdColonyZone zone) {
                                                     UnityPlayer.UnitySendMessage("AVAdColonyManager", "NoAdAvailable", "");
                                                     videoShown = false;
                                                 }
                                             }, ad_options);
                                         }

            });
        }

     }

     @Override
     public boolean isVideoAvailable(String videoId){
        // Reports true without asking the SDK, so callers learn of a missing ad only through the
        // NoAdAvailable message.
        return true;
     }

     @Override
     public void onReward(AdColonyReward reward){

         Log.v("AdColonyVideoPLayer", "watched " + reward.toString());

         // Cleared before the success check, so even an unsuccessful reward frees showVideo for
         // another request.
         videoShown = false;

         if(reward.success()) {
             // Only a successful reward reaches Unity, with the reward name as the message
             // payload.
             UnityPlayer.UnitySendMessage("AVAdColonyManager", "VideoComplete", reward.getRewardName());

         }

     }



}
