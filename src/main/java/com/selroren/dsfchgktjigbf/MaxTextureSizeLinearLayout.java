/*
 * Reads the device's maximum bitmap width and height from a hardware-accelerated draw and stores
 * them in BitmapLimits. The constructors turn drawing on so that onDraw runs, and onDraw then
 * turns it back off, so the measurement is taken on the first draw.
 */
package com.selroren.dsfchgktjigbf;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MaxTextureSizeLinearLayout extends LinearLayout {
    public MaxTextureSizeLinearLayout(Context paramContext, AttributeSet paramAttributeSet) {
        super(paramContext, paramAttributeSet);
        setWillNotDraw(false);
    }

    public MaxTextureSizeLinearLayout(Context paramContext, AttributeSet paramAttributeSet, int paramInt) {
        super(paramContext, paramAttributeSet, paramInt);
        setWillNotDraw(false);
    }

    @Override
    public void onDraw(Canvas paramCanvas) {
        super.onDraw(paramCanvas);
        // Values are read only from accelerated canvases. If the first draw is not accelerated,
        // nothing is stored.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) && (paramCanvas.isHardwareAccelerated())) {
            BitmapLimits.maxWidth = paramCanvas.getMaximumBitmapWidth();
            BitmapLimits.maxHeight = paramCanvas.getMaximumBitmapHeight();
        }
        setWillNotDraw(true);
    }
}
