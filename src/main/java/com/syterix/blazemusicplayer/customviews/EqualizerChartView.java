/*
 * Draws a horizontal axis across the middle of the view and a smooth stroked curve through a list
 * of band values, where 1 reaches the top padding edge and -1 the bottom. setVariables stores the
 * values, creates the two paints if needed and requests a redraw. onDraw then rebuilds the curve
 * from those values on every pass. In the layout editor, onDraw first fills the view with eight
 * random values so a preview curve appears.
 */
package com.syterix.blazemusicplayer.customviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import com.syterix.blazemusicplayer.R;

import java.util.Random;

public class EqualizerChartView extends View {

    /**
     * Copies of the view's padding, refreshed at the start of each onDraw.
     */
    int paddingTop;
    int paddingRight;
    int paddingBottom;
    int paddingLeft;

    /**
     * Band values, one per curve point; onDraw divides the width by length minus one, so it needs
     * at least two values.
     */
    private float[] variables;

    private Path path;
    private Paint axisPaint;
    private Paint graphPaint;

    public EqualizerChartView(Context context) {
        super(context, null);
    }

    public EqualizerChartView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
    }

    public EqualizerChartView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        path = new Path();
    }

    /**
     * Stores the values, starts a new path and invalidates so onDraw runs. The paints are created
     * only when either one is still null, so later calls reuse them.
     */
    public void setVariables(float... variables) {
        this.variables = variables;
        path = new Path();

        if (axisPaint == null || graphPaint == null) {
            axisPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            axisPaint.setStyle(Paint.Style.STROKE);
            axisPaint.setColor(Color.BLACK);
            axisPaint.setStrokeWidth(5f);

            graphPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            graphPaint.setStyle(Paint.Style.STROKE);
            graphPaint.setColor(ContextCompat.getColor(getContext(), R.color.colorAccent));
            graphPaint.setStrokeWidth(5f);
        }

        invalidate();
    }

    /**
     * Preview setup for the layout editor: the axis uses the primary colour, and eight values come
     * from nextFloat() * 2 - 1, which lands in [-1, 1).
     */
    private void setUpForEditMode() {
        axisPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        axisPaint.setStyle(Paint.Style.STROKE);
        axisPaint.setColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));
        axisPaint.setStrokeWidth(5f);

        graphPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        graphPaint.setStyle(Paint.Style.STROKE);
        graphPaint.setColor(ContextCompat.getColor(getContext(), R.color.colorAccent));
        graphPaint.setStrokeWidth(5f);

        float[] v = new float[8];
        Random random = new Random();
        for (int i = 0; i < v.length; i++) {
            v[i] = random.nextFloat() * 2 - 1;
        }

        setVariables(v);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (isInEditMode()) {
            setUpForEditMode();
        }

        paddingLeft = getPaddingLeft();
        paddingTop = getPaddingTop();
        paddingRight = getPaddingRight();
        paddingBottom = getPaddingBottom();

        final int contentWidth = getWidth() - paddingLeft - paddingRight;
        final int contentHeight = getHeight() - paddingTop - paddingBottom;

        // Integer division: for example, a 700px content width with 8 values gives 100px per
        // section, and any remainder is left blank on the right.
        final int sectionWidths = contentWidth / (variables.length - 1);

        // middle is the vertical centre and fullHeight is the distance from it to the top padding,
        // so a value of 1 maps to the top edge and -1 to the bottom.
        float middle = paddingTop + contentHeight/2;
        final float fullHeight = middle - paddingTop;

        // Each draw starts from an empty path, so earlier curves are not drawn again.
        path.reset();
        path.moveTo(paddingLeft, middle - variables[0] * fullHeight);

        // Each point is a control point at (x1, y1), and its piece ends half a section later. For
        // example, with middle 150, fullHeight 100 and values 0.5 then -0.5, y1 is 100, the next y
        // is 200 and the piece ends at 150, so neighbouring pieces meet smoothly.
        for (int x = 0; x < variables.length; x++) {
            float x1 = paddingLeft + (x * sectionWidths);
            float x2 = x1 + (sectionWidths * 0.5f);

            float y1 = middle - variables[x] * fullHeight;
            float y2;

            if (x < variables.length - 1) {
                // Averaging y1 with the next point's y gives the end point of this section's curve.
                y2 = (y1 + (middle - variables[x + 1] * fullHeight)) / 2;
            } else {
                // The last piece has no next point, so it ends level with its own control point.
                y2 = y1;
            }

            path.quadTo(x1, y1, x2, y2);
        }

        // The axis is drawn first, so the curve is painted over it.
        canvas.drawLine(paddingLeft, middle, getWidth() - paddingRight, middle, axisPaint);
        canvas.drawPath(path, graphPaint);
    }
}
