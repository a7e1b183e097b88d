/*
 * Shared constants for the whole app: page sizes, product names, the map keys used when plugin and
 * host license details are gathered, the app's plugin keys, and the keys of the analytics payload.
 * The listener compares an enabled plugin's key against JIRA_PLUGIN_KEY and CONFLUENCE_PLUGIN_KEY.
 * It also builds its event maps from CONFIG_LIST and the five configuration-count keys at the end
 * of this class.
 */
package com.norsabex.groupadmin;

public class Constants
{

	public final static int ADMIN_PAGE_SIZE = 25;
	public final static int USER_PAGE_SIZE = 10;
	
	public static final int USER_CACHE_TIME = 5;
	
	public static final String JIRA = "JIRA";
	public static final String CONFLUENCE = "CONFLUENCE";
	
	/**
	 * The lowercase value "on" is what a setting must equal for analytics capture to count as
	 * enabled.
	 */
	public static final String CAPTURE_ANALYTICS_ON = "on";
	
	/**
	 * The PLUGIN_ and HOST_ groups below are map keys, so their string values must stay stable for
	 * any code that reads those maps.
	 */
	public final static String PLUGIN_VERSION_KEY = "pluginVersion";
	public final static String PLUGIN_KEY_KEY = "pluginKey";
	
	public final static String PLUGIN_LICENSE_KEY = "pluginLicense";
	public final static String PLUGIN_LICENSE_SEN = "pluginLicenseSEN";
	public final static String PLUGIN_LICENSE_IS_DATA_CENTER = "isDataCenter";
	public final static String PLUGIN_LICENSE_IS_UNLIMITED_EDITION = "isUnlimitedUsers";
	public final static String PLUGIN_LICENSE_ERROR = "pluginLicenseError";
	public final static String PLUGIN_LICENSE_IS_EVAL = "isEvaluation";
	public final static String PLUGIN_LICENSE_IS_SUBSCRIPTION = "isSubscription";
	public final static String PLUGIN_LICENSE_TYPE = "pluginLicenseType";
	public final static String PLUGIN_LICENSE_IS_MAINTENANCE_EXPIRED = "isMaintenanceExpired";

	
	public final static String HOST_VERSION_KEY = "hostVersion";
	public final static String HOST_SEN_KEY = "hostSEN";
	public final static String HOST_LICENSE_LEVEL_KEY = "hostLicenseLevel";
	public final static String HOST_LICENSE_TYPE_KEY = "hostLicenseType";
	public final static String HOST_SERVER_ID_KEY = "hostServerId";
	public final static String HOST_IS_DATA_CENTER = "hostIsDataCenter";
	public final static String HOST_IS_EVALUATION = "hostIsEvaluation";
	public final static String HOST_EDITION = "hostEdition";
	public final static String HOST_MAX_USERS_KEY = "hostMaxUsers";
	
	/**
	 * The base key matches neither product-specific key, so an enable event for it is ignored by
	 * the listener's key check.
	 */
	public final static String PLUGIN_KEY = "com.norsabex.delegated-group-management";
	
	public final static String JIRA_PLUGIN_KEY = "com.norsabex.delegated-group-management-in-jira";
	public final static String CONFLUENCE_PLUGIN_KEY = "com.norsabex.delegated-group-management-in-confluence";
	
	public final static String NONE = "NONE";
	
	/**
	 * The listener nests its configuration-count map under this key inside the outer event map.
	 */
	public final static String CONFIG_LIST = "configList";
	public final static String ERROR_MSG = "errorMessage";
	
	/**
	 * These five keys label the counts in that nested map, e.g. totalNoOfDelegatedGroups gets the
	 * size of the delegated-group list.
	 */
	public static final String TOTAL_DELEGATED_GROUPS = "totalNoOfDelegatedGroups";
    public final static String MAX_OWNER_GROUPS = "maxNoOfOwnerGroups";
    public final static String MAX_OWNER_USERS = "maxNoOfOwnerUsers";
    public final static String NO_OF_ZERO_OWNER_GROUPS = "noOfZeroOwnerGroups";
    public final static String MAX_NUMBER_OF_OWNERS_FOR_A_GROUP = "maxNoOfOwnersForAGroup";
}
