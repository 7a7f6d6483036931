/*
 * Exposes the search result cap and the search timeout as management-bean attributes, stored as
 * string properties on the wrapped AdminApi under the MAX_SEARCH_RESULTS and SEARCH_TIMEOUT keys.
 * Each getter reads only the persisted property, never the temporary one. Each persisting setter
 * writes the persisted value and then overwrites the temporary property for the same key with an
 * empty string. Each temp setter writes only the temporary property. Every setter silently ignores
 * negative input.
 */
package com.dravodor.search.service.monitoring;

import com.dravodor.search.index.api.AdminApi;
import com.dravodor.search.index.api.RuntimePropertyConstants;

/**
 * Implementation of AdminApiMBean interface
 *
 */
public class AdminApiMBeanImpl implements AdminApiMBean, RuntimePropertyConstants {
    
    public static final String copyright =
            "Licensed Materials -- Property of Example Corp\n" +
            "(c) Copyright Example Corp. 2013, 2014\n" +
            "US Government Users Restricted Rights - Use, duplication or " +
            "disclosure restricted by GSA ADP Schedule Contract with Example Corp.";
    
    /**
     * Set once in the constructor; every attribute read and write goes through it.
     */
    private AdminApi adminApi;
    
    /**
     * Construct with AdminApi
     * @param adminApi the AdminApi
     */
    public AdminApiMBeanImpl (AdminApi adminApi) {        
        this.adminApi = adminApi;
    }
    
    @Override
    public boolean isInstalled() {
        return adminApi.isInstalled();
    }

    @Override
    public int getMaxSearchResults() {
        // just look up the persisted property
        String maxResults = adminApi.getProperty(MAX_SEARCH_RESULTS);
        // A stored "250" yields 250, while a missing or empty property yields 0; non-numeric text
        // makes parseInt throw NumberFormatException.
        return (maxResults != null && !maxResults.isEmpty()) ? 
                            Integer.parseInt(maxResults) : 0;
    }

    @Override
    public long getSearchTimeout() {
        // just look up the persisted setting
        String searchTimeout = adminApi.getProperty(SEARCH_TIMEOUT);
        // Same rule as the result cap but parsed as a long, so "30000" yields 30000 and absent
        // yields 0.
        return (searchTimeout != null && !searchTimeout.isEmpty()) ? 
                                        Long.parseLong(searchTimeout) : 0;
    }

    @Override
    public void setMaxSearchResults(int maxResults) {
        // only update if greater or equal to 0
        if (maxResults >= 0) {
            // The temporary value is overwritten only after the persisted write, and only when the
            // input passed the check.
            adminApi.setProperty(MAX_SEARCH_RESULTS, String.valueOf(maxResults));
            // reset temp properties when persisting
            adminApi.setTempProperty(MAX_SEARCH_RESULTS, "");
        }
    }

    @Override
    public void setSearchTimeout(long searchTimeout) {
        // only update if greater or equal to 0
        if (searchTimeout >= 0) {
            adminApi.setProperty(SEARCH_TIMEOUT, String.valueOf(searchTimeout));
            // reset temp properties when persisting
            adminApi.setTempProperty(SEARCH_TIMEOUT, "");
        }
    }

    @Override
    public void setTempMaxSearchResults(int maxResults) {
        // A negative value leaves both the temporary and persisted properties unchanged and raises
        // no error.
        if (maxResults >= 0) {
            adminApi.setTempProperty(MAX_SEARCH_RESULTS, String.valueOf(maxResults));
        }
    }

    @Override
    public void setTempSearchTimeout(long searchTimeout) {
        if (searchTimeout >= 0) {
            adminApi.setTempProperty(SEARCH_TIMEOUT, String.valueOf(searchTimeout));
        }
    }
}
