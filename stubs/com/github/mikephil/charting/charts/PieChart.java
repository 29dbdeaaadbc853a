// Stand-in for MPAndroidChart's PieChart (not served): a View that draws the slices of its PieData
// clockwise from the top, a hole with centre text, and reports taps and other gestures to an
// OnChartGestureListener. Legend and description are kept but not drawn.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.listener.ChartTouchListener.ChartGesture;
import com.github.mikephil.charting.listener.OnChartGestureListener;
import java.util.List;

public class PieChart extends View {
  private final Legend legend = new Legend();
  private final Description description = new Description();
  private final Paint slicePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final RectF circleBox = new RectF();
  private final GestureDetector gestureDetector;

  private PieData data;
  private CharSequence centerText = "";
  private int centerTextColor = Color.BLACK;
  private float centerTextSizeDp = 12f;
  private boolean drawCenterText = true;
  /**
   * Only stored; entry labels are never drawn, while the library draws each PieEntry's label when
   * this is on.
   */
  private boolean drawEntryLabels = true;
  private float holeRadius = 50f;
  private int holeColor = Color.WHITE;
  private float transparentCircleRadius = 55f;
  /**
   * Only stored; a drag never turns the pie here, while the library rotates it on drag when this
   * is on.
   */
  private boolean rotationEnabled = true;
  private boolean touchEnabled = true;
  private OnChartGestureListener gestureListener;
  private ChartGesture lastGesture = ChartGesture.NONE;

  public PieChart(Context context) {
    this(context, null);
  }

  public PieChart(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public PieChart(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    textPaint.setTextAlign(Paint.Align.CENTER);
    gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
      @Override
      public boolean onDown(MotionEvent e) {
        return true;
      }

      @Override
      public boolean onSingleTapUp(MotionEvent e) {
        // A tap only reaches the listener; no slice is highlighted, while the library's PieChart
        // highlights the tapped slice by default.
        lastGesture = ChartGesture.SINGLE_TAP;
        if (gestureListener != null) {
          gestureListener.onChartSingleTapped(e);
        }
        return true;
      }

      @Override
      public boolean onDoubleTap(MotionEvent e) {
        lastGesture = ChartGesture.DOUBLE_TAP;
        if (gestureListener != null) {
          gestureListener.onChartDoubleTapped(e);
        }
        return true;
      }

      @Override
      public void onLongPress(MotionEvent e) {
        lastGesture = ChartGesture.LONG_PRESS;
        if (gestureListener != null) {
          gestureListener.onChartLongPressed(e);
        }
      }

      @Override
      public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        lastGesture = ChartGesture.FLING;
        if (gestureListener != null) {
          gestureListener.onChartFling(e1, e2, velocityX, velocityY);
        }
        return true;
      }
    });
  }

  public void setData(PieData data) {
    this.data = data;
    invalidate();
  }

  public PieData getData() {
    return data;
  }

  /** Removes the data; the chart draws nothing until new data is set. */
  public void clear() {
    data = null;
    invalidate();
  }

  public void setCenterText(CharSequence text) {
    centerText = text == null ? "" : text;
    invalidate();
  }

  public CharSequence getCenterText() {
    return centerText;
  }

  public void setCenterTextColor(int color) {
    centerTextColor = color;
    invalidate();
  }

  /** Centre text size in dp. */
  public void setCenterTextSize(float sizeDp) {
    centerTextSizeDp = sizeDp;
    invalidate();
  }

  public void setDrawCenterText(boolean enabled) {
    drawCenterText = enabled;
    invalidate();
  }

  public void setDrawEntryLabels(boolean enabled) {
    drawEntryLabels = enabled;
    invalidate();
  }

  /** Hole radius in percent of the pie's radius. */
  public void setHoleRadius(float percent) {
    holeRadius = percent;
    invalidate();
  }

  public float getHoleRadius() {
    return holeRadius;
  }

  public void setHoleColor(int color) {
    holeColor = color;
    invalidate();
  }

  /** Radius of the half-transparent ring around the hole, in percent of the pie's radius. */
  public void setTransparentCircleRadius(float percent) {
    transparentCircleRadius = percent;
    invalidate();
  }

  public float getTransparentCircleRadius() {
    return transparentCircleRadius;
  }

  public void setRotationEnabled(boolean enabled) {
    rotationEnabled = enabled;
  }

  public boolean isRotationEnabled() {
    return rotationEnabled;
  }

  public void setTouchEnabled(boolean enabled) {
    touchEnabled = enabled;
  }

  public Legend getLegend() {
    return legend;
  }

  public Description getDescription() {
    return description;
  }

  public void setOnChartGestureListener(OnChartGestureListener listener) {
    gestureListener = listener;
  }

  public OnChartGestureListener getOnChartGestureListener() {
    return gestureListener;
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    if (!touchEnabled) {
      return super.onTouchEvent(event);
    }
    int action = event.getActionMasked();
    if (action == MotionEvent.ACTION_DOWN) {
      lastGesture = ChartGesture.NONE;
      if (gestureListener != null) {
        gestureListener.onChartGestureStart(event, lastGesture);
      }
    }
    gestureDetector.onTouchEvent(event);
    if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && gestureListener != null) {
      gestureListener.onChartGestureEnd(event, lastGesture);
    }
    return true;
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    // With no data nothing is drawn, while the library's charts draw a no-data message in the
    // centre.
    if (data == null || data.getDataSet() == null) {
      return;
    }
    PieDataSet dataSet = data.getDataSet();
    float width = getWidth() - getPaddingLeft() - getPaddingRight();
    float height = getHeight() - getPaddingTop() - getPaddingBottom();
    float radius = Math.min(width, height) / 2f - dp(dataSet.getSelectionShift());
    if (radius <= 0) {
      return;
    }
    float centerX = getPaddingLeft() + width / 2f;
    float centerY = getPaddingTop() + height / 2f;
    circleBox.set(centerX - radius, centerY - radius, centerX + radius, centerY + radius);

    drawSlices(canvas, dataSet, centerX, centerY, radius);

    slicePaint.setStyle(Paint.Style.FILL);
    if (transparentCircleRadius > holeRadius) {
      slicePaint.setColor(Color.argb(100, 255, 255, 255));
      canvas.drawCircle(centerX, centerY, radius * transparentCircleRadius / 100f, slicePaint);
    }
    if (holeRadius > 0) {
      slicePaint.setColor(holeColor);
      canvas.drawCircle(centerX, centerY, radius * holeRadius / 100f, slicePaint);
    }
    if (drawCenterText && !TextUtils.isEmpty(centerText)) {
      drawCenterText(canvas, centerX, centerY);
    }
  }

  private void drawSlices(Canvas canvas, PieDataSet dataSet, float centerX, float centerY, float radius) {
    List<PieEntry> entries = dataSet.getEntries();
    float total = 0f;
    for (PieEntry entry : entries) {
      total += Math.abs(entry.getValue());
    }
    if (total <= 0f) {
      return;
    }
    float gap = (float) Math.toDegrees(dp(dataSet.getSliceSpace()) / radius);
    float angle = 270f;
    slicePaint.setStyle(Paint.Style.FILL);
    textPaint.setColor(Color.WHITE);
    textPaint.setTextSize(dp(data.getValueTextSize()));
    for (int i = 0; i < entries.size(); i++) {
      float sweep = Math.abs(entries.get(i).getValue()) / total * 360f;
      if (sweep > 0f) {
        slicePaint.setColor(dataSet.getColor(i));
        float drawn = entries.size() > 1 && sweep > gap ? sweep - gap : sweep;
        canvas.drawArc(circleBox, angle + (sweep - drawn) / 2f, drawn, true, slicePaint);
        if (data.getValueTextSize() > 0f) {
          double middle = Math.toRadians(angle + sweep / 2f);
          float labelRadius = radius * (1f + holeRadius / 100f) / 2f;
          // The raw value is written with one decimal in white, ignoring the value formatter and
          // value text colour the library applies.
          canvas.drawText(String.format("%.1f", entries.get(i).getValue()),
              centerX + (float) Math.cos(middle) * labelRadius, centerY + (float) Math.sin(middle) * labelRadius, textPaint);
        }
      }
      angle += sweep;
    }
  }

  private void drawCenterText(Canvas canvas, float centerX, float centerY) {
    textPaint.setColor(centerTextColor);
    textPaint.setTextSize(dp(centerTextSizeDp));
    String[] lines = centerText.toString().split("\n");
    float lineHeight = textPaint.getFontSpacing();
    float top = centerY - lineHeight * lines.length / 2f - textPaint.ascent();
    for (int i = 0; i < lines.length; i++) {
      canvas.drawText(lines[i], centerX, top + i * lineHeight, textPaint);
    }
  }

  private float dp(float value) {
    return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
  }
}
