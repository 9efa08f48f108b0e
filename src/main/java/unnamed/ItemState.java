package unnamed;

/**
 * A plain holder for an item's index, visibility and selection.
 */
public class ItemState {
	protected int index;
	protected boolean visible;
	protected boolean selected;

	public ItemState(int idx, boolean vis, boolean sel) {
		index = idx;
		visible = vis;
		selected = sel;
	}
}
