package unnamed;

/**
 * A plain holder for an item's row and whether it shares the free width and height.
 */
public class ItemState {
	protected int row;
	protected boolean fillWidth;
	protected boolean fillHeight;

	public ItemState(int idx, boolean vis, boolean sel) {
		row = idx;
		fillWidth = vis;
		fillHeight = sel;
	}
}
