/*
 * Stand-in for the Google Mobile Ads SDK, which no registry here serves: only the members this
 * app calls. It fetches no ad; a loaded AdView shows a plain box of its size. Callbacks run on the
 * main thread.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

public class AdView extends View {

    private String adUnitId;
    private AdSize adSize;
    private AdRequest adRequest;

    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    /** Once a request is loaded the view shows a plain grey box of its ad size. */
    public void loadAd(AdRequest adRequest) {
        this.adRequest = adRequest;
        setBackgroundColor(Color.LTGRAY);
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        boolean shown = adRequest != null && adSize != null;
        setMeasuredDimension(shown ? (int) (adSize.getWidth() * density) : 0, shown ? (int) (adSize.getHeight() * density) : 0);
    }

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
        adRequest = null;
    }
}
