/*
 * Contract for recording which groups are delegated and who owns each one, as owner users and
 * owner groups. It also covers paging and filtering of delegated groups, per-user favourites, and
 * each user's preferred view. The listener reads getAllDelegatedGroupObjs and the max-owner and
 * zero-owner counts to build its analytics payloads.
 */
package com.norsabex.groupadmin.ao;

import java.util.List;

public interface DelegationService
{
     boolean hasGroupDelegation(String group, String delegate, String groupKey);
     void addGroupDelegation(String group);
     void removeGroupDelegation(String group);
     List<String> getGroupDelegation(String userKey);
     //get all active configured delegation groups
     List<Delegation> getAllDelegatedGroups();
     DelegationGroup[] getDelegatedGroup(String group);
     
     boolean isActiveUserDelegate();
     /**
      * These aggregate queries feed the analytics configuration map: the three int results are
      * stored under MAX_OWNER_GROUPS, MAX_OWNER_USERS and NO_OF_ZERO_OWNER_GROUPS.
      */
     List<String> getAllOwnerUsers();
     List<String> getAllOwnerGroups();
     int getMaxOwnerGroups();
     int getMaxOwnerUsers();
     int getNoOfZeroOwnerGroups();
     
     /**
      * Each ownership change names the delegated group first and then the user or owner group
      * being added or removed.
      */
     void addUserOwner(String group,String user);
     void addGroupOwner(String group,String owner);
     void removeUserOwner(String group,String user);
     void removeGroupOwner(String group,String owner);
     
     List<DelegationGroup> getPaginatedDelegatedGroups(int page);
     int getDelegationGroupCount();
     
     boolean doesGroupExist(String group);
     
     /**
      * Takes the same filter string as getFilteredDelegatedGroupsSize, so a caller can work out
      * the page count from the size of the same filtered set.
      */
     List<DelegationGroup> getPaginatedFilteredDelegatedGroups(String filter,int page);
     
     int getFilteredDelegatedGroupsSize(String filter);
     void removeGroupDelegationOld(String group, String delegate, String groupKey);
     void removeGroupDelegationOld(String group, String delegate);
     void removeGroupDelegationOld(String group);
     void addGroupDelegationOld(String group, String delegate);
     void addGroupOwnerDelegationOld(String group, String owner);
     
     List<String> getAllDelegatedGroupNames();
     /**
      * The install handler allows for a null result here, but the license handlers call size() on
      * it directly.
      */
     List<DelegationGroup> getAllDelegatedGroupObjs();
     
     /**
      * Favourites are kept per group and user key, and the add and remove calls take the group
      * first.
      */
     List<String> getFavoriteGroupUsers(String group);
     void addFavoriteUserGroup(String group, String userKey);
     void removeFavoriteUserGroup(String group, String userKey);
     
     List<DelegationGroup> getDelegationGroupObjs(List<String> groups);
     
     /**
      * The view that the user last chose: "default", "favorite" or "recent"; "default" when the
      * user never chose one.
      */
     String getPreferredViewForUser(String userKey);
     void setAsPreferredViewForUser(String view, String userKey);
}
