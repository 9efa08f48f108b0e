package unnamed;

class TaskEntry {
	String title;
	String detail;
	byte kind;
	byte level;

	/**
	 * Argument order is name, gender, region, level, unlike the field order.
	 */
	public TaskEntry(String name, byte gender, String region, byte level) {
		this.title = name;
		this.kind = gender;
		this.detail = region;
		this.level = level;
	}
}
