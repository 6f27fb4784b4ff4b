/* Stand-in for the Kingdee Cosmic platform, written from this project's calls. */
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;

/** The fields that an operation plug-in asks to have loaded on the entities it gets. */
public class PreparePropertysEventArgs {

    private final List<String> fieldKeys = new ArrayList<>();

    public List<String> getFieldKeys() {
        return fieldKeys;
    }
}
