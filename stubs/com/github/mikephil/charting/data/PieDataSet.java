// Stand-in for MPAndroidChart's PieDataSet (not served): the slices of a pie with their colours
// (used in turn), the gap between slices and the shift of a selected slice.
package com.github.mikephil.charting.data;

import android.graphics.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PieDataSet {
  private final List<PieEntry> entries;
  private final String label;
  private List<Integer> colors = new ArrayList<>(Collections.singletonList(Color.rgb(140, 234, 255)));
  private float sliceSpace = 0f;
  private float selectionShift = 18f;

  public PieDataSet(List<PieEntry> yVals, String label) {
    this.entries = yVals == null ? new ArrayList<PieEntry>() : yVals;
    this.label = label;
  }

  public List<PieEntry> getEntries() {
    return entries;
  }

  public String getLabel() {
    return label;
  }

  public List<Integer> getColors() {
    return colors;
  }

  public void setColors(List<Integer> colors) {
    this.colors = colors;
  }

  public int getColor(int index) {
    return colors.get(index % colors.size());
  }

  public float getSliceSpace() {
    return sliceSpace;
  }

  /** Gap between slices in dp. */
  public void setSliceSpace(float spaceDp) {
    // Stored as given, unlike MPAndroidChart, which clamps to 0 to 20 dp and keeps the value in
    // pixels.
    this.sliceSpace = spaceDp;
  }

  public float getSelectionShift() {
    return selectionShift;
  }

  public void setSelectionShift(float shift) {
    this.selectionShift = shift;
  }
}
