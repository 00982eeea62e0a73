package com.dalvarix.android.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Calendar-leaf icon: a band with the short month name above the day of the month. The date is
 * given as "dd-MM-yyyy".
 */
public class CalendarLikeIphone extends View {

    private static final int DEFAULT_SIZE_DP = 40;

    private final Paint pagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bandPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint monthPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();

    private String dayText = "";
    private String monthText = "";

    public CalendarLikeIphone(Context context) {
        super(context);
        init();
    }

    public CalendarLikeIphone(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CalendarLikeIphone(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        pagePaint.setColor(Color.WHITE);
        pagePaint.setStyle(Paint.Style.FILL);
        bandPaint.setColor(Color.rgb(0xD3, 0x2F, 0x2F));
        bandPaint.setStyle(Paint.Style.FILL);
        borderPaint.setColor(Color.rgb(0xB0, 0xB0, 0xB0));
        borderPaint.setStyle(Paint.Style.STROKE);
        monthPaint.setColor(Color.WHITE);
        monthPaint.setTextAlign(Paint.Align.CENTER);
        monthPaint.setTypeface(Typeface.DEFAULT_BOLD);
        dayPaint.setColor(Color.rgb(0x33, 0x33, 0x33));
        dayPaint.setTextAlign(Paint.Align.CENTER);
        dayPaint.setTypeface(Typeface.DEFAULT_BOLD);
    }

    /**
     * Shows the day and month of a "dd-MM-yyyy" date; an unreadable date leaves the leaf blank.
     */
    public void setDate(String date) {
        try {
            Date d = new SimpleDateFormat("dd-MM-yyyy").parse(date);
            Calendar c = Calendar.getInstance();
            c.setTime(d);
            dayText = String.valueOf(c.get(Calendar.DAY_OF_MONTH));
            monthText = new SimpleDateFormat("MMM", Locale.getDefault()).format(d).toUpperCase(Locale.getDefault());
        } catch (ParseException e) {
            dayText = "";
            monthText = "";
        }
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = (int) (DEFAULT_SIZE_DP * getResources().getDisplayMetrics().density + 0.5f);
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float left = getPaddingLeft();
        float top = getPaddingTop();
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        if (width <= 0 || height <= 0) {
            return;
        }
        float stroke = Math.max(1f, width / 40f);
        float radius = Math.min(width, height) * 0.12f;
        borderPaint.setStrokeWidth(stroke);

        rect.set(left + stroke, top + stroke, left + width - stroke, top + height - stroke);
        canvas.drawRoundRect(rect, radius, radius, pagePaint);

        // Month band across the top of the leaf
        float bandHeight = rect.height() * 0.32f;
        canvas.save();
        canvas.clipRect(rect.left, rect.top, rect.right, rect.top + bandHeight);
        canvas.drawRoundRect(rect, radius, radius, bandPaint);
        canvas.restore();
        canvas.drawRoundRect(rect, radius, radius, borderPaint);

        monthPaint.setTextSize(bandHeight * 0.7f);
        float monthBaseline = rect.top + bandHeight / 2f - (monthPaint.descent() + monthPaint.ascent()) / 2f;
        canvas.drawText(monthText, rect.centerX(), monthBaseline, monthPaint);

        float bodyTop = rect.top + bandHeight;
        float bodyHeight = rect.bottom - bodyTop;
        dayPaint.setTextSize(bodyHeight * 0.62f);
        float dayBaseline = bodyTop + bodyHeight / 2f - (dayPaint.descent() + dayPaint.ascent()) / 2f;
        canvas.drawText(dayText, rect.centerX(), dayBaseline, dayPaint);
    }
}
