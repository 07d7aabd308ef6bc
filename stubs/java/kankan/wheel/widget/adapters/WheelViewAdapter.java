/*
 * Stand-in for the android-wheel library's adapter type (no registry serves that library).
 * Written from this app's callers: a wheel asks its adapter how many items there are and the text of each.
 */
package kankan.wheel.widget.adapters;

public interface WheelViewAdapter {
    int getItemsCount();

    CharSequence getItemText(int index);
}
