/*
 * Draws a circular gauge on its own canvas: a grey full ring, a green arc over it whose sweep is
 * the progress value in degrees, and a line of white text centred inside. The three paints are set
 * up once in the constructor, with sizes scaled by screen density. setProgress and setText only
 * store a value and call invalidate, so each change shows at the next onDraw.
 */
package hundred.five.easybatterysaver;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A circular progress bar: a rim, an arc of <code>progress</code> degrees from the top, and a text
 * in the middle.
 */
public class ProgressWheel extends View
{
    private final Paint rimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF circleBounds = new RectF();
    private int progress = 0;
    private String text = "";

    public ProgressWheel(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        // Density turns the dp sizes into pixels: at a density of 2 the strokes are 24 px wide and
        // the text is 48 px.
        float density = getResources().getDisplayMetrics().density;
        rimPaint.setStyle(Paint.Style.STROKE);
        rimPaint.setStrokeWidth(12 * density);
        rimPaint.setColor(0xFF555555);
        barPaint.setStyle(Paint.Style.STROKE);
        barPaint.setStrokeWidth(12 * density);
        barPaint.setColor(0xFF2EAA46);
        textPaint.setColor(0xFFFFFFFF);
        textPaint.setTextSize(24 * density);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * @param progress degrees of the arc, 0 to 360
     */
    public void setProgress(int progress)
    {
        this.progress = progress;
        invalidate();
    }

    public void setText(String text)
    {
        this.text = text;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        // A stroke is centred on its path, so the oval is inset by half the stroke width on every
        // side; without it the outer half of the ring would be clipped at the view's edges.
        float inset = rimPaint.getStrokeWidth() / 2;
        circleBounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
        // The full rim is drawn first so that the bar drawn next covers it.
        canvas.drawArc(circleBounds, 0, 360, false, rimPaint);
        // Angle 0 points right, so a start of -90 puts the arc's start at the top; a progress of
        // 90 then sweeps clockwise to the right-hand side.
        canvas.drawArc(circleBounds, -90, progress, false, barPaint);
        // Ascent is negative and descent positive, so subtracting their mean centres the glyphs:
        // with ascent -20 and descent 6 the baseline sits 7 px below the middle.
        float baseline = getHeight() / 2f - (textPaint.descent() + textPaint.ascent()) / 2;
        canvas.drawText(text, getWidth() / 2f, baseline, textPaint);
    }
}
