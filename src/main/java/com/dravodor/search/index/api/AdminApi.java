/*
 * Keeps the index configuration as configuration.xml and stored properties as index.properties in
 * the index home, plus an in-memory map of temporary properties that shadow stored ones. The
 * configuration is read from its file once and cached; install writes the file and replaces the
 * cache. Stored properties are reread from the file on every get and rewritten whole on every set.
 */
package com.dravodor.search.index.api;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;

import madison.mpi.Context;

/**
 * The index's installed configuration and its properties. Stored properties live in a file in the
 * index home; a temporary property, kept in memory only, is returned instead while it is set.
 */
public class AdminApi {

    private final File configFile;
    private final File propertiesFile;
    /**
     * Concurrent, so getProperty and setTempProperty need no lock.
     */
    private final Map<String, String> tempProperties = new ConcurrentHashMap<String, String>();
    /**
     * Null until first read or install; guarded by this object's lock.
     */
    private Configuration configuration;

    AdminApi(File home) {
        configFile = new File(home, "configuration.xml");
        propertiesFile = new File(home, "index.properties");
    }

    public boolean isInstalled() {
        return configFile.isFile();
    }

    public synchronized Configuration getConfiguration() {
        if (configuration == null) {
            if (!isInstalled()) {
                throw new SearchException("No index configuration is installed");
            }
            // Loaded without validation, so elements the configuration does not know do not fail
            // the load.
            configuration = ConfigLoader.loadConfiguration(configFile, false);
        }
        return configuration;
    }

    /**
     * Stores the configuration; documents already built stay in the index.
     */
    public synchronized void install(Configuration configuration, Context context) throws IOException {
        try {
            // A marshal failure throws before the cached configuration is replaced, leaving it
            // unchanged.
            JAXBContext.newInstance(Configuration.class).createMarshaller().marshal(configuration, configFile);
        } catch (JAXBException e) {
            throw new IOException("Can't store index configuration - " + e, e);
        }
        this.configuration = configuration;
    }

    public String getProperty(String name) {
        String value = tempProperties.get(name);
        // A stored property is consulted only when no temporary one is set, so setProperty has no
        // visible effect while a temporary value exists.
        return value != null ? value : loadProperties().getProperty(name);
    }

    public synchronized void setProperty(String name, String value) {
        // Read, change and write back the whole file under the lock, so two concurrent sets both
        // persist.
        Properties properties = loadProperties();
        properties.setProperty(name, value);
        try (OutputStream out = new FileOutputStream(propertiesFile)) {
            properties.store(out, null);
        } catch (IOException e) {
            throw new SearchException("Can't store " + propertiesFile + " - " + e, e);
        }
    }

    /**
     * An empty value clears the temporary property.
     */
    public void setTempProperty(String name, String value) {
        // value must not be null, since isEmpty would throw.
        if (value.isEmpty()) {
            tempProperties.remove(name);
        } else {
            tempProperties.put(name, value);
        }
    }

    private synchronized Properties loadProperties() {
        Properties properties = new Properties();
        // A missing file yields empty properties, so every stored property reads as null.
        if (propertiesFile.isFile()) {
            try (InputStream in = new FileInputStream(propertiesFile)) {
                properties.load(in);
            } catch (IOException e) {
                throw new SearchException("Can't read " + propertiesFile + " - " + e, e);
            }
        }
        return properties;
    }
}
