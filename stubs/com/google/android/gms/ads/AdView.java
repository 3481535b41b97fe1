/*
 * Stand-in for the Google Mobile Ads SDK, which no registry here serves: no ad service is reached.
 * AdView is a plain placeholder: nothing until loadAd, then one grey bar of the ad size's height.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {
    private AdSize adSize;
    private String adUnitId;

    public AdView(Context context) { super(context); }

    public void setAdSize(AdSize size) { adSize = size; }
    public void setAdUnitId(String id) { adUnitId = id; }
    public String getAdUnitId() { return adUnitId; }
    /** The placeholder holds no ad content to release. */
    public void destroy() { }

    public void loadAd(AdRequest request) {
        setBackgroundColor(0xFF9E9E9E);
        setMinimumHeight((int) (adSize.height * getResources().getDisplayMetrics().density));
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        setMeasuredDimension(MeasureSpec.getSize(widthSpec), getSuggestedMinimumHeight());
    }
}
