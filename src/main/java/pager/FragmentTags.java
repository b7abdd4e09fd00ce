package pager;

/**
 * Tags the main screen adds its fragments under.
 */
public final class FragmentTags {

    public static final String DRAWER = "drawer";

    private FragmentTags() {
    }
}
