// Stand-in for the host application's mapping-file interface: only the members the plug-in calls.
package COM.elrolix.fme.pluginbuilder;

import java.util.ArrayList;
import java.util.Iterator;

/** The settings of a translation. */
public interface IFMEMappingFile {
    /** The value of a setting, or null when it is absent. */
    String fetchString(String key) throws Exception;

    /** The reader's DEF lines, each as its words; word 1 is the feature type name. */
    Iterator<ArrayList<String>> fetchDefLines() throws Exception;
}
