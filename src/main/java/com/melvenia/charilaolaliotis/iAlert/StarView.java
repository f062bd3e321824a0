/*
 * Draws the star anew on every onDraw from the view's current size, reusing one fill Paint and one
 * Path that are made once. init sets up the paint, so every constructor must call it.
 */
package com.melvenia.charilaolaliotis.iAlert;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * Solid five-pointed star that the scan lists show in place of the status icon for sales award
 * devices. It is centred in the view and sized to the smaller side.
 */
public class StarView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Reused between draws and reset at the start of each, so points from earlier draws do not
     * pile up.
     */
    private final Path path = new Path();

    public StarView(Context context) {
        super(context);
        init();
    }

    public StarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public StarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.rgb(255, 193, 7));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // Uses the smaller side, so in a 100 by 60 view the outer radius is 30 and the inner one
        // 11.4, and the star fits the height.
        float outer = Math.min(getWidth(), getHeight()) / 2f;
        // The inner corners sit at 0.38 of the outer radius, which gives the usual star shape.
        float inner = outer * 0.38f;

        path.reset();
        // Ten corners, alternating outer and inner, starting at the top point.
        for (int i = 0; i < 10; i++) {
            // Each step is 36 degrees. The minus 90 degrees puts i = 0 at the top, because canvas
            // y grows downward.
            double angle = Math.PI / 5 * i - Math.PI / 2;
            float r = (i % 2 == 0) ? outer : inner;
            float x = cx + (float) (r * Math.cos(angle));
            float y = cy + (float) (r * Math.sin(angle));
            if (i == 0) {
                path.moveTo(x, y);
            } else {
                path.lineTo(x, y);
            }
        }
        path.close();
        canvas.drawPath(path, paint);
    }
}
