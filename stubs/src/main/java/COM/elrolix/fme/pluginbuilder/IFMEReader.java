// Stand-in for the host application's reader interface: only the members the plug-in implements.
package COM.elrolix.fme.pluginbuilder;

import COM.elrolix.fmeobjects.IFMEFeature;

import java.util.ArrayList;

/** A reader plug-in as the host drives it: open, readSchema/read until null, close or abort. */
public interface IFMEReader {
    void open(ArrayList<String> parameters) throws Exception;

    void abort() throws Exception;

    void close() throws Exception;

    IFMEFeature read(IFMEFeature feature) throws Exception;

    IFMEFeature readSchema(IFMEFeature feature) throws Exception;

    void setConstraints(IFMEFeature feature) throws Exception;

    int id();

    boolean spatialEnabled() throws Exception;

    boolean getProperties(String propertyCategory, ArrayList<String> values) throws Exception;
}
