package com.dradalor.airbi.descriptors;

/**
 * A hotspot network the engine logs in to (and logs out of), named by its SSID.
 */
public class CandidateNetworkDescriptor 
{
	private String ssid = null;

	/**
	 * The SSID is kept as given; null is not checked.
	 */
	public CandidateNetworkDescriptor(String ssid) 
	{
		this.ssid = ssid;
	}

	public String getSsid() {
		return ssid;
	}
}
