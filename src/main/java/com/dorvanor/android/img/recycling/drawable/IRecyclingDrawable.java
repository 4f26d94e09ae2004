/*
 * Contract for a drawable tracked by URI, validity and related bitmap drawables.
 */
package com.dorvanor.android.img.recycling.drawable;

import java.util.Set;

public interface IRecyclingDrawable {

    Set<RecyclingBitmapDrawable> getRelativeDrawable();

    String getUri();

    boolean isValid();

    void setUri(String pUri);
}
