// Stand-in for ksoap2-android (not served by any registry), written from its callers here; not the real library.
package org.ksoap2.serialization;

import java.util.ArrayList;

/**
 * An XML element of a SOAP body: its namespace and name, and its child elements as named
 * properties in order. A property value is a nested SoapObject or a simple value written as text.
 */
public class SoapObject {

    private final String mNamespace;
    private final String mName;
    private final ArrayList<String> mPropertyNames = new ArrayList<String>();
    private final ArrayList<Object> mPropertyValues = new ArrayList<Object>();

    public SoapObject(String namespace, String name) {
        mNamespace = namespace;
        mName = name;
    }

    public String getNamespace() {
        return mNamespace;
    }

    public String getName() {
        return mName;
    }

    /**
     * Adds a child element; returns this object so calls can be chained.
     */
    public SoapObject addProperty(String name, Object value) {
        mPropertyNames.add(name);
        mPropertyValues.add(value);
        return this;
    }

    public int getPropertyCount() {
        return mPropertyValues.size();
    }

    public String getPropertyName(int index) {
        return mPropertyNames.get(index);
    }

    public Object getProperty(int index) {
        return mPropertyValues.get(index);
    }
}
