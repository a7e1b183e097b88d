/*
 * Names each analytics event the app can post, and each constant carries a lowercase wire string.
 * The listener passes a constant to postEventInfo and also stores its string under "type" in the
 * event data.
 */
package com.norsabex.groupadmin.analytics;

public enum EventType
{
	INSTALL("install"),
	UNINSTALL("uninstall"),
	LICENSE_ADDED("license_added"),
	LICENSE_UPDATED("license_updated"),
	GENERAL_CONFIG("general_config"),
	DELEGATED_GROUP_ADDED("delegated_group_added"),
	DELEGATED_GROUP_REMOVED("delegated_group_removed"),
	ADDED_OWNER_USER_TO_DELEGATED_GROUP("added_owner_user_to_delegated_group"),
	ADDED_OWNER_GROUP_TO_DELEGATED_GROUP("added_owner_group_to_delegated_group"),
	REMOVED_OWNER_USER_FROM_DELEGATED_GROUP("removed_owner_user_from_delegated_group"),
	REMOVED_OWNER_GROUP_FROM_DELEGATED_GROUP("removed_owner_group_from_delegated_group");
	private String eventType;
	
	private EventType(String event)
	{
		eventType = event;
	}
	
	/**
	 * Returns the lowercase string, not the constant name, so DELEGATED_GROUP_ADDED becomes
	 * "delegated_group_added" wherever the event is turned into text.
	 */
	public String toString()
	{
		return eventType;
	}
}
