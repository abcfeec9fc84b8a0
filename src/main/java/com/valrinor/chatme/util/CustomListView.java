/*
 * ListView that can replace the drawables of its top and bottom overscroll glow with transparent
 * resources. It does this by reflection on private framework fields. hideEdgeGlow must be called
 * explicitly. It looks for the fields two classes above the runtime class, which is AbsListView
 * when the object is exactly a CustomListView. It then swaps the mEdge and mGlow drawables inside
 * each glow object.
 */
package com.valrinor.chatme.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

import com.valrinor.chatme.R;

import java.lang.reflect.Field;

/** 
 * Customized list view (omitting the glow effects of itself) 
 */
public class CustomListView extends ListView {
    public CustomListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    public void hideEdgeGlow() {
        try {
            Class superClass = getClass().getSuperclass().getSuperclass();
            // Setting top glow(-edge) transparent
            Field topEdgeGlowField = superClass.getDeclaredField("mEdgeGlowTop");
            topEdgeGlowField.setAccessible(true);
            // The glow object held in the field is changed in place through its own private mEdge
            // and mGlow fields.
            Object topEdgeGlow = topEdgeGlowField.get(this);
            Class topEdgeGlowClass = topEdgeGlow.getClass();

            Field edgeField = topEdgeGlowClass.getDeclaredField("mEdge");
            edgeField.setAccessible(true);
            edgeField.set(topEdgeGlow, getResources().getDrawable(R.drawable.transparent_edge));
            Field glowField = topEdgeGlowClass.getDeclaredField("mGlow");
            glowField.setAccessible(true);
            glowField.set(topEdgeGlow, getResources().getDrawable(R.drawable.transparent_glow));
            topEdgeGlowField.set(this, topEdgeGlow);
            
            // Setting bottom glow(-edge) transparent
            Field bottomEdgeGlowField = superClass.getDeclaredField("mEdgeGlowBottom");
            bottomEdgeGlowField.setAccessible(true);
            Object bottomEdgeGlow = bottomEdgeGlowField.get(this);
            Class bottomEdgeGlowClass = bottomEdgeGlow.getClass();
            
            edgeField = bottomEdgeGlowClass.getDeclaredField("mEdge");
            edgeField.setAccessible(true);
            edgeField.set(bottomEdgeGlow, getResources().getDrawable(R.drawable.transparent_edge));
            glowField = bottomEdgeGlowClass.getDeclaredField("mGlow");
            glowField.setAccessible(true);
            glowField.set(bottomEdgeGlow, getResources().getDrawable(R.drawable.transparent_glow));
            bottomEdgeGlowField.set(this, bottomEdgeGlow);
        } catch (Exception e) {
            // Ignore it...
        }
    }
}
