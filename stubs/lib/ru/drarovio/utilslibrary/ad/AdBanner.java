/*
 * Stand-in for ad.AdBanner of the maker's own library ru.drarovio.utilslibrary, which no registry
 * serves. No ad network is reached: the banner is a plain placeholder in the frame it is given.
 */
package ru.drarovio.utilslibrary.ad;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class AdBanner {
    private final LinearLayout frame;

    public AdBanner(String unitId, Activity activity, LinearLayout frame, View closeButton, AdParams params) {
        this.frame = frame;
    }

    public void loadAd(AdParams params) {
        TextView banner = new TextView(frame.getContext());
        banner.setText("Реклама");
        banner.setBackgroundColor(Color.LTGRAY);
        banner.setTextColor(Color.BLACK);
        frame.addView(banner);
        frame.setVisibility(View.VISIBLE);
    }

    public void hide() {
        frame.setVisibility(View.GONE);
    }
}
