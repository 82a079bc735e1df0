/*
 * Pairs a display label with an integer value. toString returns the label, so an ArrayAdapter
 * shows the label while code reads the value.
 */
package plugin;

/**
 * A spinner entry: the label shown to the user and the value stored in the setting.
 */
public class SpinnerItem {

    private final String label;
    private final Integer value;

    public SpinnerItem(String label, int value) {
        this.label = label;
        this.value = value;
    }

    public String getLabel() {
        return label;
    }

    public Integer getValue() {
        return value;
    }

    @Override
    public String toString() {
        return label;
    }
}
