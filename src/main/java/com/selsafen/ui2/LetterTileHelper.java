package com.selsafen.ui2;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;

import com.skc.lite.app.R;

/**
 * Holds the paint, tile colors and default icon used for letter tile avatars.
 * A background color is picked from a predefined set by using the hash code of a key.
 */
public final class LetterTileHelper {

    /** Letter tile */
    public final TextPaint paint = new TextPaint();
    public final Rect textBounds = new Rect();
    public final Canvas canvas = new Canvas();
    public final char[] charBuffer = new char[1];
    public final int letterFontSize;
    public final Bitmap defaultIcon;
    private final TypedArray tileColors;

    public LetterTileHelper(Context context) {
        Resources r = context.getResources();

        // TextPaint for the letter on the tile
        paint.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
        paint.setColor(Color.WHITE);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setAntiAlias(true);

        tileColors = r.obtainTypedArray(R.array.letter_tile_colors);
        letterFontSize = r.getDimensionPixelSize(R.dimen.tile_letter_font_size);
        defaultIcon = BitmapFactory.decodeResource(r, android.R.drawable.sym_def_app_icon);
    }

    public int getTileColor(final String key) {
        final int MATERIAL_COLORS_NUMBER = 8;

        // String.hashCode() implementation is not supposed to change across java versions, so
        // this should guarantee the same key always maps to the same color
        final int color = Math.abs(key.hashCode()) % MATERIAL_COLORS_NUMBER;
        return tileColors.getColor(color, Color.BLACK);

    }
}
