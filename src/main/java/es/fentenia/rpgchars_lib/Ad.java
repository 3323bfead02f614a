/*
 * Places one banner ad at the bottom centre of a given RelativeLayout, replacing any view that
 * already holds the v_ad id, and starts loading it right away. destroy, pause and resume pass the
 * activity's lifecycle on to that banner and do nothing if none was made.
 */
package es.fentenia.rpgchars_lib;

import android.app.Activity;
import android.view.View;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

class Ad {
    private AdView mAdView = null;
    
    Ad(Activity activity, int RLid) {
        MobileAds.initialize(activity, activity.getString(R.string.mobile_ads));
        RelativeLayout rl = activity.findViewById(RLid);
        // Remove previous ad view
        View v = activity.findViewById(R.id.v_ad);
        rl.removeView(v);
        // Add updated view
        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        rlp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        mAdView = new AdView(activity);
        mAdView.setId(R.id.v_ad);
        mAdView.setAdSize(AdSize.BANNER);
        mAdView.setAdUnitId(activity.getString(R.string.banner_ad_unit_id));
        mAdView.setBackgroundResource(R.color.ad_bg);
        rl.addView(mAdView, rlp);
        mAdView.loadAd(new AdRequest.Builder()
                .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                .build());
    }
    
    void destroy()  { if (mAdView != null) mAdView.destroy(); }
    void pause()    { if (mAdView != null) mAdView.pause();   }
    void resume()   { if (mAdView != null) mAdView.resume();  }
}
