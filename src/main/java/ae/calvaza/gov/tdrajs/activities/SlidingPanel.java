package ae.calvaza.gov.tdrajs.activities;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * LinearLayout that paints a translucent rounded background and a white border behind its
 * children.
 */
public class SlidingPanel extends LinearLayout {

    private Paint innerPaint, borderPaint;

    public SlidingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    /**
     * Initializing the paint objects for filling inner shape
     * and drawing border of the rectangle
     */
    private void initPaints() {
        innerPaint = new Paint();
        // Alpha 100 of 255, about 39% opaque.
        innerPaint.setARGB(100, 25, 25, 75);
        innerPaint.setAntiAlias(true);

        borderPaint = new Paint();
        borderPaint.setARGB(255, 255, 255, 255);
        borderPaint.setAntiAlias(true);
        borderPaint.setStyle(Paint.Style.STROKE);
        // The stroke is centred on the rectangle edge, so about half of the 5px width falls
        // outside the view and is clipped.
        borderPaint.setStrokeWidth(5f);
    }

    /**
     * Draws the rounded panel background and border before the child views.
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        // first draw my own stuff
        RectF rect = new RectF();
        // Uses the measured size on each draw, so the shape follows layout changes.
        rect.set(0.0f, 0.0f, this.getMeasuredWidth(), this.getMeasuredHeight());
        canvas.drawRoundRect(rect, 5, 5, innerPaint);
        canvas.drawRoundRect(rect, 5, 5, borderPaint);

        // this actually draws the child views
        super.dispatchDraw(canvas);
    }

    /**
     * Neither setter invalidates; a new paint shows on the next draw.
     */
    public void setBorderPaint(Paint paint) {
        borderPaint = paint;
    }

    public void setInnerPaint(Paint paint) {
        innerPaint = paint;
    }
}
