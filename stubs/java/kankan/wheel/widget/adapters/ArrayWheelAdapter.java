/*
 * Stand-in for the android-wheel library's array adapter (no registry serves that library):
 * the items are the array's elements, shown as their text.
 */
package kankan.wheel.widget.adapters;

import android.content.Context;

public class ArrayWheelAdapter<T> implements WheelViewAdapter {
    private final T[] items;

    public ArrayWheelAdapter(Context context, T[] items) {
        this.items = items;
    }

    @Override
    public int getItemsCount() {
        return items.length;
    }

    @Override
    public CharSequence getItemText(int index) {
        // An index out of range throws here. The library's adapter gives null.
        return String.valueOf(items[index]);
    }
}
