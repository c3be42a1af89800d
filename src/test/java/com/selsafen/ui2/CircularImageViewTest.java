/*
 * Checks that the circular image view can draw a plain red colour drawable onto a 48 by 48 bitmap
 * canvas; the test passes as long as drawing throws nothing.
 */
package com.selsafen.ui2;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import standin.HostRunner;

@RunWith(HostRunner.class)
public class CircularImageViewTest {

    @Test
    public void drawsAPlainColour() {
        CircularImageView view = new CircularImageView(RuntimeEnvironment.getApplication());
        view.setImageDrawable(new ColorDrawable(Color.RED));
        view.draw(new Canvas(Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888)));
    }
}
