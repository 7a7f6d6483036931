package com.dravodor.search.index.api;

import java.io.File;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;

/**
 * Reads an index configuration file.
 */
public class ConfigLoader {

    /**
     * @param validate when set, any element or value the configuration does not know fails the load
     */
    public static Configuration loadConfiguration(File file, boolean validate) {
        try {
            Unmarshaller unmarshaller = JAXBContext.newInstance(Configuration.class).createUnmarshaller();
            if (validate) {
                unmarshaller.setEventHandler(event -> false);
            }
            return (Configuration) unmarshaller.unmarshal(file);
        } catch (JAXBException e) {
            throw new SearchException("Can't load index configuration " + file + " - " + e, e);
        }
    }
}
