/*
 * Holds two plain flags, which Widget.setItemState copies from the item state's fill settings.
 */
package unnamed;

/**
 * Which sides of a widget the parent's layout sizes; getPreferredSize keeps a fixed side as set.
 */
public class SizeHint {
    public boolean widthFixed;
    public boolean heightFixed;
}
