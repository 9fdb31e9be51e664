package com.telmerex.ambientdata.claimstore.cookie;

/** One chunk of serialized claims, carried by the cookie with this name */
public final class ClaimsCookie
{
	private final String name;

	private final byte[] value;

	public ClaimsCookie(String name, byte[] value)
	{
		this.name = name;
		this.value = value;
	}

	public String getName()
	{
		return name;
	}

	public byte[] getValue()
	{
		return value;
	}
}
