package unnamed;

class TaskEntry {
	String title;
	String detail;
	byte kind;
	byte level;

	/**
	 * Argument order is title, kind, detail, level, unlike the field order.
	 */
	public TaskEntry(String title, byte kind, String detail, byte level) {
		this.title = title;
		this.kind = kind;
		this.detail = detail;
		this.level = level;
	}
}
