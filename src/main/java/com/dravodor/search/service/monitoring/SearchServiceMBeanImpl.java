/*
 * Publishes search counts and latencies as management-bean attributes by forwarding every read,
 * and reset, to a FullTextSearchService. The service is injected through a setter rather than the
 * constructor, so it must be set before any attribute is read.
 */
package com.dravodor.search.service.monitoring;

import com.dravodor.search.service.FullTextSearchService;

/**
 * Implementation of SearchServiceMBean interface
 *
 */
public class SearchServiceMBeanImpl implements SearchServiceMBean {
	
	public static final String copyright =
			"Licensed Materials -- Property of Example Corp\n" +
					"(c) Copyright Example Corp. 2013, 2014\n" +
					"US Government Users Restricted Rights - Use, duplication or " +
					"disclosure restricted by GSA ADP Schedule Contract with Example Corp.";

	/**
	 * Stays null until the setter runs; any getter or reset called before then throws
	 * NullPointerException.
	 */
	private FullTextSearchService ftss;

	public void setFullTextSearchService(FullTextSearchService ftss) {
		this.ftss = ftss;
	}
	@Override
	public long getTermSearchCount() {
		return ftss.getTermSearchCount();
	}
	@Override
	public long getTextSearchCount() {
		return ftss.getTextSearchCount();
	}
	@Override
	public double getMeanTermSearchLatency() {
		return ftss.getMeanTermSearchLatency();
	}
	@Override
	public double getMeanTextSearchLatency() {
		return ftss.getMeanTextSearchLatency();
	}
	@Override
	public long getMaxTermSearchLatency() {
		return ftss.getMaxTermSearchLatency();
	}
	@Override
	public long getMaxTextSearchLatency() {
		return ftss.getMaxTextSearchLatency();
	}
	@Override
	public void reset() {
		// Delegates entirely to the service, so this clears whatever statistics that service
		// itself resets.
		ftss.reset();
	}

}
