/*
 * Posts analytics events when the Jira or Confluence variant of the app is enabled, when its
 * license is added or updated, and when the bean is destroyed. Each handler builds a two-level
 * map: "type" holds the event string, and CONFIG_LIST holds a map of delegated-group counts read
 * from DelegationService and DelGroupsAnalytics. License events are registered in the constructor,
 * while plugin events are registered in afterPropertiesSet. destroy posts UNINSTALL and then
 * unregisters from both.
 */
package com.norsabex.groupadmin.listeners;

import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.event.events.PluginEnabledEvent;
import com.atlassian.upm.api.license.PluginLicenseEventRegistry;
import com.atlassian.upm.api.license.event.PluginLicenseAddedEvent;
import com.atlassian.upm.api.license.event.PluginLicenseUpdatedEvent;
import com.norsabex.groupadmin.Constants;
import com.norsabex.groupadmin.analytics.DelGroupsAnalytics;
import com.norsabex.groupadmin.analytics.EventType;
import com.norsabex.groupadmin.ao.DelegationGroup;
import com.norsabex.groupadmin.ao.DelegationService;
import com.norsabex.groupadmin.product.ProductService;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

public class DelGroupsListener implements InitializingBean, DisposableBean
{
    private final EventPublisher eventPublisher;
    private final DelGroupsAnalytics delgroupsAnalytics;
    private final PluginLicenseEventRegistry pluginLicenseEventRegistry;
    private final DelegationService delegationService;
    private final ProductService productService;
    
    private static final Logger logger = LoggerFactory.getLogger(DelGroupsListener.class);
    
    public DelGroupsListener(EventPublisher eventPublisher,DelGroupsAnalytics delgroupsAnalytics,
    		PluginLicenseEventRegistry licenseEventRegistry,DelegationService delegationService,
    		ProductService productService) 
    {
        this.eventPublisher = eventPublisher;
        this.delgroupsAnalytics = delgroupsAnalytics;
        this.pluginLicenseEventRegistry = licenseEventRegistry;
        // Registration happens here rather than in afterPropertiesSet, so license events can
        // arrive before plugin-enabled events are being listened for.
        this.pluginLicenseEventRegistry.register(this);
        this.delegationService = delegationService;
        this.productService = productService;
    }
    
    @EventListener
    public void onPluginEnabled(PluginEnabledEvent event)
    {
		Plugin plugin = event.getPlugin();
	    // Only the two product-specific keys pass this check. Calling equals on the constants
	    // means a plugin with a null key just fails the test.
	    if (Constants.CONFLUENCE_PLUGIN_KEY.equals(plugin.getKey()) || Constants.JIRA_PLUGIN_KEY.equals(plugin.getKey()))
	    {	    
    		Map<String,Object> eventDataMap = new WeakHashMap<String,Object>();
    		Map<String,Object> configMap = new WeakHashMap<String,Object>();
    		eventDataMap.put("type",EventType.INSTALL.toString());
    		
    		List<DelegationGroup> delGroupsList = this.delegationService.getAllDelegatedGroupObjs();
    		// A null list is reported as 0 for both the total and the maximum number of owners,
    		// rather than throwing.
    		configMap.put(Constants.TOTAL_DELEGATED_GROUPS,delGroupsList!=null ? delGroupsList.size():0);
    		configMap.put(Constants.MAX_OWNER_GROUPS,delegationService.getMaxOwnerGroups());
    		configMap.put(Constants.MAX_OWNER_USERS,delegationService.getMaxOwnerUsers());
    		configMap.put(Constants.NO_OF_ZERO_OWNER_GROUPS,delegationService.getNoOfZeroOwnerGroups());
    		configMap.put(Constants.MAX_NUMBER_OF_OWNERS_FOR_A_GROUP,delGroupsList != null ? delgroupsAnalytics.getMaxNoOfOwners(delGroupsList) : 0);
    		
    		eventDataMap.put(Constants.CONFIG_LIST,configMap);
    		// This handler has no try/catch, unlike the license handlers, so an exception from the
    		// service or the analytics call reaches the event publisher.
    		delgroupsAnalytics.postEventInfo(EventType.INSTALL,eventDataMap);
	    }
	 }

    @EventListener
    public void onPluginLicenseAddedEvent(PluginLicenseAddedEvent pluginLicenseAddedEvent)
    {
		try
		{
			Map<String,Object> eventDataMap = new WeakHashMap<String,Object>();
			Map<String,Object> configMap = new WeakHashMap<String,Object>();
			eventDataMap.put("type",EventType.LICENSE_ADDED.toString());
			
			//get list of configured Delegated Groups
			List<DelegationGroup> delGroupsList = this.delegationService.getAllDelegatedGroupObjs();
			// There is no null check here. A null list throws a NullPointerException, which the
			// catch below swallows, so no event is posted.
			configMap.put(Constants.TOTAL_DELEGATED_GROUPS,delGroupsList.size());
			configMap.put(Constants.MAX_OWNER_GROUPS,delegationService.getMaxOwnerGroups());
			configMap.put(Constants.MAX_OWNER_USERS,delegationService.getMaxOwnerUsers());
			configMap.put(Constants.NO_OF_ZERO_OWNER_GROUPS,delegationService.getNoOfZeroOwnerGroups());
			configMap.put(Constants.MAX_NUMBER_OF_OWNERS_FOR_A_GROUP,delgroupsAnalytics.getMaxNoOfOwners(delGroupsList));
			
			eventDataMap.put(Constants.CONFIG_LIST,configMap);
			
			delgroupsAnalytics.postEventInfo(EventType.LICENSE_ADDED,eventDataMap);
			// The welcome email is sent only after posting succeeds. If postEventInfo throws, the
			// email is skipped and the failure shows up only in the debug log.
			productService.sendEmail("Welcome to Delegated Group Management app","Welcome to Delegated Group Management app");
		} 
		catch (Exception exception)
		{
			// Failures are logged at debug level and not rethrown, so a license change is never
			// blocked by analytics.
			logger.debug("Error while posting analytics data: ",exception);
		}
    }
    
    @EventListener
    public void onPluginLicenseUpdatedEvent(PluginLicenseUpdatedEvent pluginLicenseUpdatedEvent)
    {
		try
		{
			Map<String,Object> eventDataMap = new WeakHashMap<String,Object>();
			Map<String,Object> configMap = new WeakHashMap<String,Object>();
			
			eventDataMap.put("type",EventType.LICENSE_UPDATED.toString());
			
			//get list of configured Delegated Groups
			List<DelegationGroup> delGroupsList = this.delegationService.getAllDelegatedGroupObjs();
			
			configMap.put(Constants.TOTAL_DELEGATED_GROUPS,delGroupsList.size());
			configMap.put(Constants.MAX_OWNER_GROUPS,delegationService.getMaxOwnerGroups());
			configMap.put(Constants.MAX_OWNER_USERS,delegationService.getMaxOwnerUsers());
			configMap.put(Constants.NO_OF_ZERO_OWNER_GROUPS,delegationService.getNoOfZeroOwnerGroups());
			// The payload is the same as for a license being added, but no email follows.
			configMap.put(Constants.MAX_NUMBER_OF_OWNERS_FOR_A_GROUP,delgroupsAnalytics.getMaxNoOfOwners(delGroupsList));
			
			eventDataMap.put(Constants.CONFIG_LIST,configMap);
			
			delgroupsAnalytics.postEventInfo(EventType.LICENSE_UPDATED,eventDataMap);
		} 
		catch (Exception exception)
		{
			logger.debug("Error while posting analytics data: ",exception);
		}
    }
    
    @Override
    public void destroy() throws Exception
    {
	    // UNINSTALL is posted through the overload without a data map. It runs before
	    // unregistering, and if it throws, both unregister calls are skipped.
	    delgroupsAnalytics.postEventInfo(EventType.UNINSTALL);
        eventPublisher.unregister(this);
        pluginLicenseEventRegistry.unregister(this);
    }

    @Override
    public void afterPropertiesSet() throws Exception
    {
        // Plugin-enabled events are delivered only after this registration, which Spring performs
        // once the bean is constructed.
        eventPublisher.register(this);
    }   
}
