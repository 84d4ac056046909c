package beldetia.marvin.paint.internal.properties;

/**
 * Aggregates all names of the non-standard properties used internally.
 */
enum InternalProperty {
	UID("UID"),
	TemporaryMoleculeId("TemporaryMoleculeId");

	/**
	 * Any key with this prefix is treated as non-visible, even without a constant.
	 */
	static final String PREFIX = "internalPropertyKey::";

	private final String propertyName;

	private InternalProperty(String propertyName) {
		this.propertyName = propertyName;
	}

	String withPrefix() {
		return PREFIX + propertyName;
	}
}
