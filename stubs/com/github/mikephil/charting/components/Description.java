// Stand-in for MPAndroidChart's Description (not served): the app only turns it off, and this
// chart draws no description text.
package com.github.mikephil.charting.components;

public class Description extends ComponentBase {
}
