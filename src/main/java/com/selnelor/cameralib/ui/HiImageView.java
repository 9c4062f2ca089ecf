package com.selnelor.cameralib.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Thumbnail view of the album grid. The loader recycles bitmaps as it evicts them, so a cell may
 * still hold one: such a bitmap is dropped instead of drawn, and the background shows.
 */
public class HiImageView extends ImageView {

    public HiImageView(Context context) {
        super(context);
    }

    public HiImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Drawable drawable = getDrawable();
        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            if (bitmapDrawable.getBitmap() != null && bitmapDrawable.getBitmap().isRecycled()) {
                setImageDrawable(null);
                return;
            }
        }
        super.onDraw(canvas);
    }
}
