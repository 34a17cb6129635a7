/*
 * Carries the drivers found for a search with their ETA in milliseconds and a quote that stays 0
 * until setQuote is called.
 */
package com.jalralia.model;

public class SearchResult {
	private DriverDetails[] drivers;
	private int quote;
	private int etaMillis;

	public SearchResult(DriverDetails[] drivers, int eta) {
		this.drivers = drivers;
		this.etaMillis = eta;
	}

	public void doubleEta() {
		this.etaMillis = this.etaMillis * 2;
	}

	public void setQuote(int quote) {
		this.quote = quote;
	}

	public DriverDetails[] getDrivers() {
		return drivers;
	}

	public int getNumDrivers() {
		// A null array counts as zero drivers.
		return null == drivers ? 0 : drivers.length;
	}

	public int getEtaMillis() {
		return etaMillis;
	}

	public int getQuote() {
		return quote;
	}
}
