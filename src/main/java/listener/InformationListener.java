package listener;

import java.util.List;

/**
 * Told by ManualManager when the list of manuals to show has changed.
 */
public interface InformationListener {
    void onManualsChanged(List manuals);
}
