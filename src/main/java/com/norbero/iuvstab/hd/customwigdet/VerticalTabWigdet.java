/*
 * A TabWidget laid out as a vertical column. Each added tab gets wrap-content size, weight 1 and
 * zero margins, so spare height in the column is split equally among the tabs.
 */
package com.norbero.iuvstab.hd.customwigdet;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TabWidget;

public class VerticalTabWigdet extends TabWidget {
    
    public VerticalTabWigdet(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        setOrientation(LinearLayout.VERTICAL);
    }
    
    @Override
    public void addView(final View child) {
        final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
        params.setMargins(0, 0, 0, 0);
        child.setLayoutParams(params);
        super.addView(child);
    }
    
}
