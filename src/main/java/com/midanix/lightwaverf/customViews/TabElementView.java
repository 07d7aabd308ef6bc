/*
 * A tab indicator that inflates the custom_tab_element layout, fills its image and text from the
 * constructor arguments and adds it as this view's only child.
 */
package com.midanix.lightwaverf.customViews;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.midanix.lightwaverf.R;

public class TabElementView extends LinearLayout {
    Context context;
    TextView tabTextView;
    ImageView tabImage;


    public TabElementView(Context context, String tabText, Drawable tabImageDrawable) {
        super(context);
        this.context = context;

        LayoutInflater myInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The layout is inflated with no parent, so layout attributes on its root are ignored and
        // addView applies this LinearLayout's default layout parameters.
        View myLayout = myInflater.inflate(R.layout.custom_tab_element, null);

        tabImage = (ImageView) myLayout.findViewById(R.id.tabImage);
        tabImage.setImageDrawable(tabImageDrawable);

        tabTextView = (TextView) myLayout.findViewById(R.id.tabText);
        tabTextView.setText(tabText);
        addView(myLayout);
    }

}
