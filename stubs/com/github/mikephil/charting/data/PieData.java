// Stand-in for MPAndroidChart's PieData (not served): the data set a PieChart draws, and the text
// size of the slice values (0 hides them).
package com.github.mikephil.charting.data;

public class PieData {
  private final PieDataSet dataSet;
  private float valueTextSize = 10f;

  public PieData(PieDataSet dataSet) {
    this.dataSet = dataSet;
  }

  public PieDataSet getDataSet() {
    return dataSet;
  }

  public float getValueTextSize() {
    return valueTextSize;
  }

  /** Text size of the slice values in dp. */
  public void setValueTextSize(float size) {
    this.valueTextSize = size;
  }
}
