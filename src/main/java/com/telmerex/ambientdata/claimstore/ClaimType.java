package com.telmerex.ambientdata.claimstore;

/**
 * How a claim may be changed once it is in the store.
 */
public enum ClaimType {
	/**
	 * Can be written and removed.
	 */
	NORMAL,
	/**
	 * Refuses any later put or remove.
	 */
	READ_ONLY,
	/**
	 * Written once; later puts and removes are ignored.
	 */
	IMMUTABLE
}
