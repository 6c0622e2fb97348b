package com.raltalix.digivents.domain.models;

import com.raltalix.digivents.XmlParseUtil;

import java.io.Serializable;

/**
 * Base of the models that the services load and store. Serializable for the repositories, and
 * parseable by XmlParseUtil: fields are filled by their declared names, while text of elements
 * without a matching field and the attributes of the elements are dropped unless a subclass takes
 * them.
 */
public class DomainModel implements Serializable, XmlParseUtil.XmlParseableObject {

    public DomainModel() {
    }

    @Override
    public void setValue(String fieldName, String value) {
    }

    @Override
    public XmlParseUtil.XmlParseableObject createAttributeObject(String name) {
        return null;
    }
}
