/*
 * Supplies TYPE_RECOMMEND as the type for the shared dynamics base fragment.
 */
package com.dorvanor.android.main;

/**
 * 推荐
 */
public class RecommendDynamicFragment extends CommunityDynamicBaseFragment {

    @Override
    public int getType() {
        return TYPE_RECOMMEND;
    }

}
