package com.dravodor.search.service.monitoring;

/**
 * Index settings exposed through JMX: stored values, and temporary ones that win until cleared.
 */
public interface AdminApiMBean {

    public boolean isInstalled();

    public int getMaxSearchResults();

    public long getSearchTimeout();

    public void setMaxSearchResults(int maxResults);

    public void setSearchTimeout(long searchTimeout);

    public void setTempMaxSearchResults(int maxResults);

    public void setTempSearchTimeout(long searchTimeout);
}
