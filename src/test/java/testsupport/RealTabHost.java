package testsupport;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Robolectric's own TabHost shadow keeps the tabs apart from the TabWidget and answers
 * getTabWidget() with the activity's first one; this empty shadow (named in
 * robolectric.properties) lets the real TabHost run, as on a device.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

    /** The same for TabHost.TabSpec, whose shadow leaves the real indicator unset. */
    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }
}
