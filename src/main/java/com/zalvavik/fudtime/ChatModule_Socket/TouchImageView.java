package com.zalvavik.fudtime.ChatModule_Socket;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView that the user zooms with two fingers, between its fitted size and four times it.
 */
public class TouchImageView extends ImageView {
    private final Matrix matrix = new Matrix();
    private float scale = 1f;
    private final ScaleGestureDetector detector;

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        detector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector d) {
                zoom(d.getScaleFactor(), d.getFocusX(), d.getFocusY());
                return true;
            }
        });
    }

    /** Scales about a point, kept between 1 and 4 times the fitted size. */
    public void zoom(float factor, float x, float y) {
        float next = Math.max(1f, Math.min(4f, scale * factor));
        factor = next / scale;
        scale = next;
        setScaleType(ScaleType.MATRIX);
        matrix.set(getImageMatrix());
        matrix.postScale(factor, factor, x, y);
        setImageMatrix(matrix);
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        detector.onTouchEvent(event);
        return true;
    }
}
