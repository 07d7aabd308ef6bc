/*
 * Stand-in for the android-wheel library's numeric adapter (no registry serves that library):
 * the items are the numbers min..max, each shown through the given format.
 */
package kankan.wheel.widget.adapters;

import android.content.Context;

public class NumericWheelAdapter implements WheelViewAdapter {
    private final int min;
    private final int max;
    private final String format;

    public NumericWheelAdapter(Context context, int min, int max, String format) {
        this.min = min;
        this.max = max;
        this.format = format;
    }

    @Override
    public int getItemsCount() {
        return max - min + 1;
    }

    @Override
    public CharSequence getItemText(int index) {
        // Any index is formatted here. The library's adapter gives null outside 0 to count-1.
        int value = min + index;
        return format != null ? String.format(format, value) : Integer.toString(value);
    }
}
