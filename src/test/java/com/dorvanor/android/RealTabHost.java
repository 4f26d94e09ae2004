package com.dorvanor.android;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Robolectric's own ShadowTabHost fakes the tab host: it never selects the first tab and its tab
 * indicators do not switch tabs, so the home screen shows no page. These empty shadows (named in
 * robolectric.properties) take its place, and the framework's TabHost and TabSpec code runs as on
 * a phone.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

    /**
     * Also empty, so TabSpec's own indicator and content code runs instead of a fake.
     */
    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }
}
