/*
 * Enumerates the names of non-standard rendering properties. withPrefix prepends a shared
 * namespace so that NonVisiblePropertyKey can recognise any such key by its prefix and hide it
 * from users.
 */
package beldetia.marvin.paint.internal.properties;

/**
 * Aggregates all names of the non-standard properties used in graphical
 * rendering.
 */
enum GraphicalProperty {
	FormattedLabel("FormattedLabel"),
	FormattedLeftLabel("FormattedLeftLabel"),
	FormattedRightLabel("FormattedRightLabel"),
	LabelAlignment("LabelAlignment"),
	AromaticRingBond("AromaticRingBond"),
	AromaticRingData("AromaticRingData"),
	BondAlignment("BondAlignment"),
	MoleculeId("MoleculeId"),
	/**
	 * The constant's name differs from its stored string, and withPrefix uses the stored string,
	 * giving graphicalMarvinProperty::MarkushHideAttachmentOrder.
	 */
	AttachmentOrderVisibility("MarkushHideAttachmentOrder"),
	RgroupsWithVisibleLigandOrder("RgroupsWithVisibleLigandOrder"),
	SgroupShadowVisibility("SgroupShadowVisibility");

	static final String PREFIX = "graphicalMarvinProperty::";

	private final String propertyName;

	private GraphicalProperty(String propertyName) {
		this.propertyName = propertyName;
	}

	String withPrefix() {
		return PREFIX + propertyName;
	}
}
