package com.telmerex.ambientdata.web.filter;

import com.telmerex.ambientdata.claimstore.ClaimStore;

/**
 * Decides from the claim store whether a request may pass. The WhiteList element's Type attribute
 * names a custom implementation.
 */
public abstract class WhiteListFilter
{
	/**
	 * @param claimStore the claim store of the current request
	 * @return true if the request may pass
	 */
	public abstract boolean isValid(ClaimStore claimStore);
}
