/*
 * Selects the user's own community feed for the base dynamics list.
 */
package com.dorvanor.android.main;

/**
 * 社区动态
 */
public class CommunityDynamicFragment extends CommunityDynamicBaseFragment {
	

	@Override
	protected int getType() {
		return TYPE_COMMUNITY;
	}	
	
}
