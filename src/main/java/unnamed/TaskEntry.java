package unnamed;

class TaskEntry {
	String name;
	String region;
	byte gender;
	byte level;

	/**
	 * Argument order is name, gender, region, level, unlike the field order.
	 */
	public TaskEntry(String name, byte gender, String region, byte level) {
		this.name = name;
		this.gender = gender;
		this.region = region;
		this.level = level;
	}
}
