package savedstate;

/**
 * View tag ids used by the saved-state view tree helpers.
 */
public abstract class TagIds {
    // View tag under which the saved-state registry owner is stored
    public static final int viewTreeOwnerTagId;

    static {
        // Fixed view tag key; setOwners and any reader must use this same id.
        viewTreeOwnerTagId = 2131297280;
    }
}
