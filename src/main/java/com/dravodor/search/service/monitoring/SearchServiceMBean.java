/*
 * Has the same six statistics getters and reset as FullTextSearchService, so the same counts and
 * latencies can be read or cleared as an MBean.
 */
package com.dravodor.search.service.monitoring;

/**
 * Search statistics exposed through JMX.
 */
public interface SearchServiceMBean {

    public long getTermSearchCount();

    public long getTextSearchCount();

    public double getMeanTermSearchLatency();

    public double getMeanTextSearchLatency();

    public long getMaxTermSearchLatency();

    public long getMaxTextSearchLatency();

    public void reset();
}
