/*
 * Draws the results as a pie in the largest square that fits inside the padding, giving each
 * result a wedge whose angle is its share of the total count. Each onDraw sums the counts first,
 * then draws one filled wedge per result in list order.
 */
package com.zalmetix.library.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.zalmetix.decatur.object.CoreSurvey;

import java.util.List;

/**
 * A pie of survey results: one slice per answer, sized by its count and filled with its colour.
 * Nothing is drawn until some answer has a count.
 */
public class SimplePieChart extends View
{
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mBounds = new RectF();
    private List<? extends CoreSurvey.SurveyResult> mResults;

    public SimplePieChart(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    /**
     * Takes effect on the next draw; callers invalidate.
     */
    public void setResults(List<? extends CoreSurvey.SurveyResult> results)
    {
        mResults = results;
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        if (mResults == null)
            return;

        int total = 0;
        for (CoreSurvey.SurveyResult result : mResults)
        {
            total += result.getCount();
        }
        if (total == 0)
            return;

        // The largest centred square, so the pie stays round.
        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(), getHeight() - getPaddingTop() - getPaddingBottom());
        // Example: a 400 by 300 view without padding gives size 300, left 50 and top 0.
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - size) / 2;
        float top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - size) / 2;
        mBounds.set(left, top, left + size, top + size);

        // Slices run clockwise from twelve o'clock.
        float start = -90;
        for (CoreSurvey.SurveyResult result : mResults)
        {
            // Example: counts 1, 1 and 2 give total 4 and sweeps of 90, 90 and 180 degrees; float
            // arithmetic keeps small shares from rounding down to zero.
            float sweep = 360f * result.getCount() / total;
            mPaint.setColor(result.getColor());
            // useCenter true joins each arc to the centre, so a filled wedge is drawn rather than
            // a ring segment.
            canvas.drawArc(mBounds, start, sweep, true, mPaint);
            start += sweep;
        }
    }
}
