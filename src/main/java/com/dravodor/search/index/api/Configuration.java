/*
 * Maps the index configuration XML onto fields by JAXB field access, under the root element
 * indexConfiguration. Each nested class mirrors one element: an indexField has a name attribute
 * and attribute children carrying an attrCode attribute. The optional bigIndexConfiguration holds
 * an entityModel with entityDefinition elements, each named by member type.
 */
package com.dravodor.search.index.api;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Index configuration: the record statuses to index, the index fields with the attribute codes
 * whose values they hold, and the member types (entity definitions) searched by default.
 */
@XmlRootElement(name = "indexConfiguration")
@XmlAccessorType(XmlAccessType.FIELD)
public class Configuration {

    /**
     * Comma-separated record statuses, split by BuildApi.batchLoad; null when the element is
     * absent.
     */
    @XmlElement
    private String recStatFilter;

    /**
     * One entry per repeated indexField element; its name is the Lucene field that BuildApi fills
     * and SearchApi queries.
     */
    @XmlElement(name = "indexField")
    private List<IndexField> indexFields = new ArrayList<IndexField>();

    /**
     * Null when the element is absent.
     */
    @XmlElement
    private BigIndexConfiguration bigIndexConfiguration;

    public String getRecStatFilter() {
        return recStatFilter;
    }

    public List<IndexField> getIndexFields() {
        return indexFields;
    }

    public BigIndexConfiguration getBigIndexConfiguration() {
        return bigIndexConfiguration;
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    public static class IndexField {

        @XmlAttribute
        private String name;

        /**
         * Attribute codes whose row values go into this field.
         */
        @XmlElement(name = "attribute")
        private List<MdsAttribute> attributes = new ArrayList<MdsAttribute>();

        public String getName() {
            return name;
        }

        public List<MdsAttribute> getAttributes() {
            return attributes;
        }
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    public static class MdsAttribute {

        @XmlAttribute
        private String attrCode;

        public String getAttrCode() {
            return attrCode;
        }
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    public static class BigIndexConfiguration {

        @XmlElement
        private EntityModel entityModel;

        public EntityModel getEntityModel() {
            return entityModel;
        }

        @XmlAccessorType(XmlAccessType.FIELD)
        public static class EntityModel {

            @XmlElement
            private List<EntityDefinition> entityDefinition = new ArrayList<EntityDefinition>();

            public List<EntityDefinition> getEntityDefinition() {
                return entityDefinition;
            }

            @XmlAccessorType(XmlAccessType.FIELD)
            public static class EntityDefinition {

                /** A member type. */
                @XmlAttribute
                private String name;

                public String getName() {
                    return name;
                }
            }
        }
    }
}
