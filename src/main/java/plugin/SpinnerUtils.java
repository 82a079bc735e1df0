/*
 * Maps a stored setting value back to a spinner position.
 */
package plugin;

import android.widget.ArrayAdapter;

public class SpinnerUtils {

    /**
     * @return the adapter position of the item holding value, or 0 when there is none
     */
    public static int findPosition(ArrayAdapter<SpinnerItem> adapter, int value) {
        for (int i = 0; i < adapter.getCount(); i++) {
            // The Integer is unboxed against the int, so values compare by value.
            if (adapter.getItem(i).getValue() == value)
                return i;
        }
        return 0;
    }
}
