// Stand-in for the host application's feature interface: only the members the plug-in calls.
package COM.elrolix.fmeobjects;

/** A feature: a type name and named attributes. */
public interface IFMEFeature {
    void setFeatureType(String featureType);

    void setStringAttribute(String name, String value);

    void setBooleanAttribute(String name, boolean value);

    void setInt32Attribute(String name, int value);

    void setInt64Attribute(String name, long value);

    void setReal32Attribute(String name, float value);

    void setReal64Attribute(String name, double value);

    void setBinaryAttribute(String name, byte[] value);

    /** Appends a schema attribute: its name and its host type. */
    void setSequencedAttribute(String name, String value);

    void dispose();
}
