/*
 * Stacks the tab strip vertically and gives each child added without layout params a full-width,
 * zero-height, weight-1 slot, so such tabs split the height evenly.
 */
package com.gardenor.photoviewer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TabWidget;

/**
 * Tab widget that lays out its tabs vertically, sharing the height equally.
 */
public class CWVerticalTabWidget extends TabWidget {

   public CWVerticalTabWidget(Context context, AttributeSet attrs) {
      super(context, attrs);
      setOrientation(LinearLayout.VERTICAL);
   }

   @Override
   public void addView(View child) {
      // A child that already has layout params keeps them unchanged.
      if (child.getLayoutParams() == null) {
         LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 0, 1.0F);
         params.setMargins(0, 0, 0, 0);
         child.setLayoutParams(params);
      }
      super.addView(child);
   }
}
