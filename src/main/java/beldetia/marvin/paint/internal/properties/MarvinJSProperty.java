package beldetia.marvin.paint.internal.properties;

/**
 * Aggregates all names of the non-standard properties used by MarvinJS.
 */
public enum MarvinJSProperty {
	UID("uid");

	/**
	 * Only the exact key "mjs:uid" is non-visible; other "mjs:" keys are not.
	 */
	static final String PREFIX = "mjs:";

	private final String propertyName;

	private MarvinJSProperty(String propertyName) {
		this.propertyName = propertyName;
	}

	String withPrefix() {
		return PREFIX + propertyName;
	}
}
