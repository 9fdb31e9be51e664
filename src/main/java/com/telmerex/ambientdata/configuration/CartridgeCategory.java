package com.telmerex.ambientdata.configuration;

/**
 * Selects which configured cartridges an Ambient Data context uses.
 */
public enum CartridgeCategory
{
	/** All cartridges. */
	ALL,
	/** Only the cartridges with the System category. */
	SYSTEM,
	/** Only the cartridges without a category. */
	EMPTY_CATEGORY
}
