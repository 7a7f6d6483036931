/* Stand-in for the hub engine's metadata cache listener: told when the cache is refreshed. */
package com.initiatesystems.hub.metadata;

public interface MetadataCacheUpdateListener {

    void metadataCacheUpdated();
}
