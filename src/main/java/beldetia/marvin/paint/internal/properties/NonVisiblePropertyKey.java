package beldetia.marvin.paint.internal.properties;

/**
 * Aggregates all names of the non visible properties used internally.
 * 
 * These properties should remain invisible for the end user.
 */
public enum NonVisiblePropertyKey {
	GRAPHICAL_PROPERTY_FORMATTED_LABEL(
			GraphicalProperty.FormattedLabel.withPrefix()
	),
	GRAPHICAL_PROPERTY_FORMATTED_LEFT_LABEL(
			GraphicalProperty.FormattedLeftLabel.withPrefix()
	),
	GRAPHICAL_PROPERTY_FORMATTED_RIGHT_LABEL(
			GraphicalProperty.FormattedRightLabel.withPrefix()
	),
	GRAPHICAL_PROPERTY_LABEL_ALIGNMENT(
			GraphicalProperty.LabelAlignment.withPrefix()
	),
	GRAPHICAL_PROPERTY_AROMATIC_RING_BOND(
			GraphicalProperty.AromaticRingBond.withPrefix()
	),
	GRAPHICAL_PROPERTY_AROMATIC_RING_DATA(
			GraphicalProperty.AromaticRingData.withPrefix()
	),
	GRAPHICAL_PROPERTY_BOND_ALIGNMENT(
			GraphicalProperty.BondAlignment.withPrefix()
	),
	GRAPHICAL_PROPERTY_MOLECULE_ID(
			GraphicalProperty.MoleculeId.withPrefix()
	),
	GRAPHICAL_PROPERTY_ATTACHMENT_ORDER_VISIBILITY(
			GraphicalProperty.AttachmentOrderVisibility.withPrefix()
	),
	GRAPHICAL_PROPERTY_RGROUPS_WITH_VISIBLE_LIGAND_ORDER(
			GraphicalProperty.RgroupsWithVisibleLigandOrder.withPrefix()
	),
	GRAPHICAL_PROPERTY_SGROUP_SHADOW_VISIBILITY(
			GraphicalProperty.SgroupShadowVisibility.withPrefix()
	),
	INTERNAL_PROPERTY_UID(
			InternalProperty.UID.withPrefix()
	),
	INTERNAL_PROPERTY_TEMPORARY_MOLECULE_ID(
			InternalProperty.TemporaryMoleculeId.withPrefix()
	),
	MARVINJS_PROPERTY_UID(
			MarvinJSProperty.UID.withPrefix()
	);
	
	private final String outputName;
	
	private NonVisiblePropertyKey(String outputName) {
		// Equal keys built elsewhere share one instance. The lookup still compares with equals, so
		// callers need not intern.
		this.outputName = outputName.intern();
	}

	/**
	 * Checks whether the given name correspond to a non visible property
	 * 
	 * @param key the name of the property. Should not be intern.
	 * @return true, if the given name correspond to a non visible property
	 */
	public static boolean isNonVisiblePropertyKey(String key) {
		// Exact match against each full prefixed key, e.g. "internalPropertyKey::UID". A null key
		// matches none of them.
		for (NonVisiblePropertyKey propertyKey : values()) {
			String keyAsString = propertyKey.toString();

			if (keyAsString.equals(key)) {
				return true;
			}
		}

		return checkCustomProperties(key);
	}

	/**
	 * The prefix match covers graphical and internal keys that have no constant. MarvinJS keys get
	 * no prefix match, and a null key gives false.
	 */
	private static boolean checkCustomProperties(String key) {
		boolean isCustomGraphicalProperty = key != null
				&& key.startsWith(GraphicalProperty.PREFIX);

		boolean isCustomInternalProperty = key != null
				&& key.startsWith(InternalProperty.PREFIX);

		return isCustomGraphicalProperty || isCustomInternalProperty;
	}

	/**
	 * Returns the prefixed key, not the constant name, because the exact-match lookup compares
	 * these strings.
	 */
	@Override
	public String toString() {
		return outputName;
	}
}
