/*
 * Mutable label and fill colour for one slice drawn by WheelView.
 */
package com.evtetra.shibareal.spin;

public class SpinItem {
    public String text;
    public int color;
}
