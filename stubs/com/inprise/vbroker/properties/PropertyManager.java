// Stand-in for the commercial ORB's type com.inprise.vbroker.properties.PropertyManager: answers
// from the properties it is given; no property here changes at run time, so owners are not kept.
package com.inprise.vbroker.properties;

import java.util.Properties;

public class PropertyManager {
    private Properties _props;

    public PropertyManager(Properties props) {
        _props = props;
    }

    public String getString(String name) {
        return _props.getProperty(name);
    }

    public boolean getBoolean(String name, boolean def) {
        String value = _props.getProperty(name);
        return value == null ? def : Boolean.valueOf(value).booleanValue();
    }

    public int getInt(String name, int def) {
        String value = _props.getProperty(name);
        return value == null ? def : Integer.parseInt(value);
    }

    public void registerOwner(Object owner, String name, short flags) {
    }
}
