/*
 * Keeps track of which users and groups may administer which delegated groups, in Active Objects
 * tables. A DelegationGroup row has child UserOwner, GroupOwner and FavoriteUserOwner rows.
 * Alongside these sit older Delegation rows, keyed by group name and by a user key or group key,
 * and ViewPreference rows that hold one view name per user. A user owns a group directly through a
 * UserOwner row, or indirectly when UserManager reports them as a member of a group named in a
 * GroupOwner row. Listings check names against the user directory through doesGroupExist, and a
 * per-user delegate flag is cached in one named cache that ownership changes clear. Most writes
 * run inside TransactionTemplate callbacks, while many reads call ActiveObjects directly with no
 * transaction.
 */
package com.norsabex.groupadmin.ao;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.cache.CacheManager;
import com.atlassian.sal.api.transaction.TransactionCallback;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.norsabex.groupadmin.Constants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import net.java.ao.Query;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DelegationServiceImpl implements DelegationService {

    private final TransactionTemplate transactionTemplate;
    private final ActiveObjects activeObjects;
    private final UserManager userManager;
    /**
     * Used only through one named cache. The delegate check stores per-user flags in it, and the
     * write methods clear all of it rather than single entries.
     */
    private final CacheManager cacheManager;
    /**
     * Shared by all instances and written only here.
     */
    private static Logger logger = LoggerFactory.getLogger(DelegationServiceImpl.class);

    /**
     * Stores the four collaborators as given. None is checked for null.
     */
    public DelegationServiceImpl(TransactionTemplate transactionTemplate, ActiveObjects activeObjects, UserManager userManager, CacheManager cacheManager) {
        this.transactionTemplate = transactionTemplate;
        this.activeObjects = activeObjects;
        this.userManager = userManager;
        this.cacheManager = cacheManager;
    }

    /**
     * Exactly one of userOwnerKey and groupOwnerName must be non-blank. If both or neither are,
     * the result is false. For ("devs", "u1", null) it looks for a UserOwner row and then falls
     * back to group membership. For ("devs", null, "admins") it looks only for a GroupOwner row
     * naming "admins". Only the first DelegationGroup row with the name is consulted.
     */
    @Override
    public boolean hasGroupDelegation(final String delegatedGroup, final String userOwnerKey, final String groupOwnerName) {
        // This lookup runs before any transaction opens and matches the name exactly, including
        // case.
        final DelegationGroup[] delegationGroups = activeObjects.find(DelegationGroup.class,
                Query.select().where("GROUP_NAME = ?", delegatedGroup));

        // Returning here also guarantees that the [0] index used in both branches below has a row.
        if (delegationGroups.length == 0)
            return false;

        // Blank here means null, empty or whitespace only, as StringUtils.isBlank defines it.
        if ((StringUtils.isBlank(groupOwnerName) && !StringUtils.isBlank(userOwnerKey))) {
            return transactionTemplate.execute(new TransactionCallback<Boolean>() {
                @Override
                public Boolean doInTransaction() {
                    // The owner key must equal the stored key exactly, and it is matched against
                    // the first row's ID only.
                    if (activeObjects.find(UserOwner.class,
                            Query.select()
                                    .where(" OWNER_KEY = ? AND DELEGATION_GROUP_ID = ? ", userOwnerKey, delegationGroups[0].getID())).length > 0) {
                        return true;
                    } else {
                        // A user with no direct UserOwner row still counts as an owner when they
                        // belong to a group that owns this delegated group.
                        return getDelegatedGrpsFromGrpOwner(userOwnerKey).contains(delegationGroups[0].getGroupName());
                    }
                }
            });
        } else if (!StringUtils.isBlank(groupOwnerName) && StringUtils.isBlank(userOwnerKey)) {
            return transactionTemplate.execute(new TransactionCallback<Boolean>() {
                @Override
                public Boolean doInTransaction() {
                    // OWNER_NAME is compared exactly, not through the lower-cased owner column, so
                    // "Admins" does not match a row stored as "admins". Membership of the user in
                    // that group plays no part in this branch.
                    return activeObjects.find(GroupOwner.class,
                            Query.select()
                                    .where(" OWNER_NAME = ? AND DELEGATION_GROUP_ID = ? ", groupOwnerName, delegationGroups[0].getID())).length > 0;
                }
            });
        } else {
            // Reached when both owner arguments are blank or both are non-blank.
            return false;
        }
    }

    @Override
    public void addGroupDelegation(final String groupName) {
        // The cache is cleared before any row is checked, so it is cleared even when every name
        // already exists.
        cacheManager.getCache("norsabex-groups-admin").removeAll();

        // Entries are split on commas and used as given, without trimming. Each entry gets its own
        // transaction, so a failure keeps the groups created before it.
        String[] groups = groupName.split(",");

        // String.split drops trailing empty entries, so "a,b," gives two names. With "a,b,a", the
        // second "a" finds the row committed by the first pass and is skipped.
        for (final String grp : groups) {
            transactionTemplate.execute(new TransactionCallback<Object>() {
                @Override
                public Object doInTransaction() {
                    // The existence check and the create share one transaction, so each name is
                    // checked and written as one unit.
                    DelegationGroup[] delegationGroups = activeObjects.find(DelegationGroup.class, Query.select().where("GROUP_NAME = ?", grp));
                    if (delegationGroups.length == 0){
                        DelegationGroup delegationGroup = activeObjects.create(DelegationGroup.class);
                        delegationGroup.setGroupName(grp);
                        // The lower-cased copy is what the LIKE search in the filtered lookups
                        // matches against.
                        delegationGroup.setLowerGroupName(grp.toLowerCase());
                        delegationGroup.save();
                    }

                    return null;
                }
            });
        }
    }

    @Override
    public void addGroupDelegationOld(final String groupName, final String user) {
        // Cleared even when every group turns out to be skipped below.
        cacheManager.getCache("norsabex-groups-admin").removeAll();

        String[] groups = groupName.split(",");

        for (final String grp : groups) {
            // Skips a group the user already has a legacy row for, so repeated calls add no
            // duplicate rows.
            if (activeObjects.find(Delegation.class, Query.select().where(" GROUP_OBJ = ? AND USER_KEY = ? ", grp, user)).length > 0)
                continue;

            // Each name is written in its own transaction, so a failure on one name keeps the rows
            // written before it.
            transactionTemplate.execute(new TransactionCallback<Object>() {
                @Override
                public Object doInTransaction() {
                    Delegation delegation = activeObjects.create(Delegation.class);
                    delegation.setGroupObj(grp);
                    delegation.setUserKey(user);

                    delegation.save();

                    return null;
                }
            });
        }


    }

    /**
     * Unlike the user variant, groupName is not split on commas, so the whole string is stored as
     * one group object.
     */
    @Override
    public void addGroupOwnerDelegationOld(final String groupName, final String ownerGroup) {
        cacheManager.getCache("norsabex-groups-admin").removeAll();

        transactionTemplate.execute(new TransactionCallback<Object>() {
            @Override
            public Object doInTransaction() {
                // A blank owner group adds nothing, though the cache has already been cleared.
                if (ownerGroup != null && ownerGroup.trim().length() > 0) {
                    // The duplicate check and the create run in the same transaction.
                    int numItemsGroup = activeObjects.find(Delegation.class,
                            Query.select()
                                    .where(" GROUP_OBJ = ? AND GROUP_KEY = ? ", groupName, ownerGroup)).length;

                    if (numItemsGroup == 0) {
                        Delegation delegation = activeObjects.create(Delegation.class);
                        delegation.setGroupObj(groupName);
                        delegation.setGroupKey(ownerGroup);
                        delegation.save();

                        // Logs the entity's toString form at debug level only.
                        logger.debug("Delegation AO - " + delegation.toString());
                    }

                }
                return null;
            }
        });

    }

    /**
     * The guard consults the DelegationGroup and UserOwner tables and group membership, not the
     * Delegation table. A legacy row is removed only when the user also owns the group there. When
     * the guard passes, the cache is cleared even if no legacy row matches.
     */
    @Override
    public void removeGroupDelegationOld(final String groupName, final String user) {
        if (!hasGroupDelegation(groupName, user, null))
            return;

        cacheManager.getCache("norsabex-groups-admin").removeAll();

        transactionTemplate.execute(new TransactionCallback<Object>() {
            @Override
            public Object doInTransaction() {
                // Deletes every legacy row matching both columns. This can be none, one or
                // several.
                activeObjects.delete(activeObjects.find(Delegation.class,
                        Query.select()
                                .where(" GROUP_OBJ = ? AND USER_KEY = ? ", groupName, user)));
                return null;
            }
        });

    }

    @Override
    public void removeGroupDelegationOld(final String groupName, final String user, final String ownerGroup) {
        // With both user and ownerGroup non-blank, hasGroupDelegation returns false and nothing is
        // removed.
        if (!hasGroupDelegation(groupName, user, ownerGroup))
            return;

        cacheManager.getCache("norsabex-groups-admin").removeAll();

        transactionTemplate.execute(new TransactionCallback<Object>() {
            @Override
            public Object doInTransaction() {
                // Which columns are matched depends on which of user and ownerGroup is non-blank.
                if (user != null && user.trim().length() > 0 && (ownerGroup == null || (ownerGroup != null && ownerGroup.trim().length() == 0))) {
                    activeObjects.delete(activeObjects.find(Delegation.class,
                            Query.select()
                                    .where(" GROUP_OBJ = ? AND USER_KEY = ? ", groupName, user)));
                } else if (ownerGroup != null && ownerGroup.trim().length() > 0 && (user == null || (user != null & user.trim().length() == 0))) {
                    // Removes the legacy rows that grant the group through GROUP_KEY.
                    activeObjects.delete(activeObjects.find(Delegation.class,
                            Query.select()
                                    .where(" GROUP_OBJ = ? AND GROUP_KEY = ? ", groupName, ownerGroup)));
                }
                else if (ownerGroup != null && ownerGroup.trim().length() > 0   && user != null && user.trim().length() > 0) {
                    activeObjects.delete(activeObjects.find(Delegation.class,
                            Query.select()
                                    .where(" GROUP_OBJ = ? AND USER_KEY = ? ", groupName, user)));

                    activeObjects.delete(activeObjects.find(Delegation.class,
                            Query.select()
                                    .where(" GROUP_OBJ = ? AND GROUP_KEY = ? ", groupName, ownerGroup)));
                }

                return null;
            }
        });

    }

    /**
     * No ownership guard. Every legacy row for the group is removed, whether it names a user or a
     * group key, and the cache is cleared even when no row matches.
     */
    @Override
    public void removeGroupDelegationOld(final String groupName) {
        cacheManager.getCache("norsabex-groups-admin").removeAll();

        transactionTemplate.execute(new TransactionCallback<Object>() {
            @Override
            public Object doInTransaction() {
                activeObjects.delete(activeObjects.find(Delegation.class,
                        Query.select()
                                .where(" GROUP_OBJ = ?  ", groupName)));
                return null;
            }
        });
    }

    /**
     * All DelegationGroup rows with exactly this name are removed, not just the first, along with
     * their user, group and favourite owners.
     */
    @Override
    public void removeGroupDelegation(final String groupName) {
        cacheManager.getCache("norsabex-groups-admin").removeAll();
        transactionTemplate.execute(new TransactionCallback<Object>() {
            @Override
            public Object doInTransaction() {
                // The find, the child deletes and the group delete share one transaction.
                DelegationGroup[] delegationGroups = activeObjects.find(DelegationGroup.class,
                        Query.select()
                                .where(" GROUP_NAME = ?  ", groupName));

                // Owner rows reference the group through DELEGATION_GROUP_ID, so they are removed
                // before the group rows they point at.
                for (DelegationGroup delegationGroup : delegationGroups) {
                    // Delete associates first
                    activeObjects.delete(delegationGroup.getUserOwners());
                    activeObjects.delete(delegationGroup.getGroupOwners());
                    activeObjects.delete(delegationGroup.getFavoriteUserOwners());
                }

                // Delete group
                activeObjects.delete(delegationGroups);

                return null;
            }
        });
    }

    /**
     * Returns distinct group names in ascending order. Suppose direct UserOwner rows give "b" and
     * "a" and group membership gives "a" and "c". The result is then ["a", "b", "c"].
     */
    @Override
    public List<String> getGroupDelegation(final String userKey) {

        // Computed before the transaction below opens. The result merges direct ownerships with
        // ownerships through group membership.
        List<String> delegatedGroupsForUser = this.getDelegatedGrpsFromGrpOwner(userKey);

        return transactionTemplate.execute(new TransactionCallback<List<String>>() {
            @Override
            public List<String> doInTransaction() {
                List<String> groupNames = new ArrayList<>();

                // Directly owned groups are checked against the user directory as well. A row
                // whose group has gone from the directory is left out but not deleted.
                for (UserOwner userOwner : activeObjects.find(UserOwner.class, Query.select().where(" OWNER_KEY = ?", userKey))) {

                    // Each UserOwner row makes its own directory lookup, so cost grows with the
                    // user's direct ownerships.
                    if (doesGroupExist(userOwner.getDelegationGroup().getGroupName())){
                        groupNames.add(userOwner.getDelegationGroup().getGroupName());
                    }

                }

                groupNames.addAll(delegatedGroupsForUser);
                // The HashSet removes a group reached both directly and through a group. The sort
                // then restores a stable alphabetical order.
                groupNames = new ArrayList<>(new HashSet<String>(groupNames));
                Collections.sort(groupNames);

                return groupNames;
            }
        });
    }

    /**
     * Matches the name exactly and returns an empty array when nothing matches. It runs outside
     * any transaction.
     */
    @Override
    public DelegationGroup[] getDelegatedGroup(final String groupName) {
        return activeObjects.find(DelegationGroup.class,
                Query.select()
                        .where(" GROUP_NAME = ?", groupName));
    }

    /**
     * The output has the same length and order as the input, with null for a name that has no row.
     * ["a", "x"] with only "a" stored gives [rowA, null], and an empty input gives an empty list.
     * The lookup runs twice for each name that is found.
     */
    @Override
    public List<DelegationGroup> getDelegationGroupObjs(List<String> groupNames) {
        List<DelegationGroup> delGroupObjs = new ArrayList<>();

        for(String groupName: groupNames)
            delGroupObjs.add(getDelegatedGroup(groupName).length > 0 ? getDelegatedGroup(groupName)[0] : null);

        return delGroupObjs;
    }

    @Override
    public List<Delegation> getAllDelegatedGroups() {
        // The rows are loaded inside a transaction, and updateGroups then runs outside it,
        // deleting rows whose group no longer exists.
        return updateGroups(transactionTemplate.execute(new TransactionCallback<List<Delegation>>() {
            @Override
            public List<Delegation> doInTransaction() {
                // The order is fixed by GROUP_OBJ before updateGroups fills blank group objects.
                // Rows filled from their group name therefore keep the position their original
                // value sorted to.
                return Arrays.asList(activeObjects.find(Delegation.class, Query.select()
                        .order("GROUP_OBJ ASC")));
            }
        }));
    }

    /**
     * Loads every GroupOwner row, then keeps those whose owner group contains the user and whose
     * delegated group still exists. An unknown user key gives an empty list.
     */
    private List<String> getDelegatedGrpsFromGrpOwner(String userKey) {
        // Every GroupOwner row is loaded, whichever user is asked about. The cast relies on the
        // callback returning a List.
        List<GroupOwner> groupOwnerObjs = (List<GroupOwner>) transactionTemplate.execute(new TransactionCallback<Object>() {
            @Override
            public Object doInTransaction() {
               return Arrays.asList(activeObjects.find(GroupOwner.class));
            }
        });

        // The key is resolved through a user profile. A key with no profile leaves uKey null and
        // the list empty.
        UserProfile uProfile = userManager.getUserProfile(new UserKey(userKey));
        UserKey uKey = uProfile != null ? uProfile.getUserKey() : null;
        List<String> delegatedGroupsForUser = new ArrayList<>();

        if(uKey != null){
            // Each GroupOwner row costs a membership check and a directory lookup. distinct keeps
            // a group once when the user reaches it through several owner groups, for example
            // "ops" and "qa" both owning "devs".
            delegatedGroupsForUser = groupOwnerObjs.stream()
                    .filter((groupOwner) -> userManager.isUserInGroup(uKey, groupOwner.getOwnerName()) && doesGroupExist(groupOwner.getDelegationGroup().getGroupName()))
                    .map((groupOwner) -> groupOwner.getDelegationGroup().getGroupName())
                    .distinct()
                    .collect(Collectors.toList());
        }

        return delegatedGroupsForUser;
    }

    @Override
    public List<String> getAllOwnerGroups() {
        // Reads only the legacy Delegation table. GroupOwner rows are not included.
        List<Delegation> delegationObjs = (List<Delegation>) transactionTemplate.execute(new TransactionCallback<Object>() {
            @Override
            public Object doInTransaction() {
                return Arrays.asList(activeObjects.find(Delegation.class, Query.select().where(" GROUP_KEY IS NOT NULL")));
            }
        });

        // Duplicates are removed through a HashSet, so the result order is not defined.
        List<String> ownerGroups = delegationObjs.stream().map(delObj -> delObj.getGroupKey()).collect(Collectors.toList());

        ownerGroups = new ArrayList<String>(new HashSet<String>(ownerGroups));

        return ownerGroups;
    }

    @Override
    public List<String> getAllOwnerUsers() {
        // Same as the group-key listing, but it reads outside a transaction, and the user keys
        // come back in no defined order.
        List<Delegation> delegationObjs =  Arrays.asList(activeObjects.find(Delegation.class, Query.select().where(" USER_KEY IS NOT NULL"))) ;

        List<String> ownerUsers = delegationObjs.stream().map(delObj -> delObj.getUserKey()).collect(Collectors.toList());

        ownerUsers = new ArrayList<String>(new HashSet<>(ownerUsers));

        return ownerUsers;
    }

    /**
     * Returns the largest owner-group count of any delegated group, or 0 when there are none. With
     * groups A=2 and B=5 it returns 5. Counts are keyed by group name, so duplicate names keep the
     * last one.
     */
    @Override
    public int getMaxOwnerGroups(){
        List<DelegationGroup> delegationObjs =  Arrays.asList(activeObjects.find(DelegationGroup.class, Query.select().order("GROUP_NAME ASC"))) ;
        Map<String, Integer> groupOwnerMap = new HashMap<>();

        for(DelegationGroup del: delegationObjs){
            // A null owner array counts as zero.
            GroupOwner[] groupOwners = del.getGroupOwners();
            groupOwnerMap.put(del.getGroupName(), groupOwners != null ? groupOwners.length : 0);
        }
        Map.Entry<String, Integer> maxEntry = groupOwnerMap.isEmpty() ? null :
                Collections.max(groupOwnerMap.entrySet(), (e1, e2) -> e1.getValue().compareTo(e2.getValue()));
        return maxEntry != null ? maxEntry.getValue() : 0;
    }

    @Override
    public int getMaxOwnerUsers(){
        // Counts only direct UserOwner rows, not owners through group membership. With A=1 and B=3
        // it returns 3, and with no groups it returns 0.
        List<DelegationGroup> delegationObjs =  Arrays.asList(activeObjects.find(DelegationGroup.class, Query.select().order("GROUP_NAME ASC"))) ;
        Map<String, Integer> userOwnerMap = new HashMap<String, Integer>();

        for(DelegationGroup del: delegationObjs){
            UserOwner[] userOwners = del.getUserOwners();
            userOwnerMap.put(del.getGroupName(), userOwners != null ? userOwners.length : 0);
        }
        Map.Entry<String, Integer> maxEntry = userOwnerMap.isEmpty() ? null :
                Collections.max(userOwnerMap.entrySet(), (e1, e2) -> e1.getValue().compareTo(e2.getValue()));
        return maxEntry != null ? maxEntry.getValue() : 0;
    }

    @Override
    public int getNoOfZeroOwnerGroups(){
        int count = 0;

        List<DelegationGroup> delegationObjs =  Arrays.asList(activeObjects.find(DelegationGroup.class, Query.select().order("GROUP_NAME ASC")));
        for(DelegationGroup del: delegationObjs){
            GroupOwner[] groupOwners = del.getGroupOwners();
            UserOwner[] userOwners = del.getUserOwners();

            // A null array and an empty array are both treated as having no owners.
            if((userOwners == null || (userOwners != null && userOwners.length == 0)) &&
                    (groupOwners == null || (groupOwners != null && groupOwners.length == 0)))
                count++;
        }

        return count;
    }




    /**
     * The answer is cached per user key, and a false result is cached too. Every method that
     * changes ownership clears the whole cache, so a cached value never outlives such a change.
     */
    @Override
    public boolean isActiveUserDelegate() {

        // An anonymous request returns false without touching the cache.
        if(userManager.getRemoteUserKey() == null)
            return false;

        String userKey =  userManager.getRemoteUserKey().getStringValue();
        // Entries are keyed by the user key's string value and hold a Boolean.
        Object obj = cacheManager.getCache("norsabex-groups-admin").get(userKey);
        if (obj != null)
            return ((Boolean)obj).booleanValue();

        if (userKey == null) {
            return false;
        } else {
            boolean shouldShow = false;

            // A user is a delegate when they own at least one existing delegated group, directly
            // or through group membership.
            if (!getGroupDelegation(userKey).isEmpty())
                shouldShow = true;

            // The computed flag is stored before it is returned, so later calls skip
            // getGroupDelegation until the next cache clear.
            cacheManager.getCache("norsabex-groups-admin").put(userKey, new Boolean(shouldShow));
            return shouldShow;

        }
    }

    /**
     * Side effect on every listing: Delegation rows whose group no longer exists in the user
     * directory are deleted. A row with a blank group object first takes its group name, so such
     * rows are checked by that name.
     */
    private List<Delegation> updateGroups(List<Delegation> delegations) {

        for (final Delegation delegation : delegations) {
            if (delegation.getGroupObj() != null && !delegation.getGroupObj().isEmpty())
                continue;

            // No save() is called in this loop, so the copied name is not written back by it.
            delegation.setGroupObj(delegation.getGroupName());
        }

        List<Delegation> returnList = new ArrayList<Delegation>();

        for (Delegation delegation : delegations) {

            // One directory lookup is made per row, through doesGroupExist.
            if (doesGroupExist(delegation.getGroupObj())) {
                logger.debug("Allowing " + delegation.getGroupObj());
                returnList.add(delegation);
            } else {
                logger.debug("Deleting " + delegation.getGroupObj());
                // Each stale row clears the whole cache and is deleted in its own transaction, so
                // an exception midway leaves earlier deletions committed.
                cacheManager.getCache("norsabex-groups-admin").removeAll();

                transactionTemplate.execute(new TransactionCallback<Object>() {
                    @Override
                    public Object doInTransaction() {
                        // Deletes only this one legacy row.
                        activeObjects.delete(delegation);

                        return null;
                    }
                });
            }
        }

        return returnList;
    }

    @Override
    public boolean doesGroupExist(String groupName) {
        logger.debug("Verifying " + groupName);

        // Only the first 200 groups matching the prefix are examined. The final match ignores
        // case, so "Admins" and "admins" both count as existing.
        Iterable<String> groups = userManager.findGroupNamesByPrefix(groupName, 0, 200);
        // With groups "dev" and "developers" returned for "dev", the first matches and the loop
        // stops.
        for (String candidateGroup : groups) {
            logger.debug(" Checking " + candidateGroup + " " + candidateGroup.equalsIgnoreCase(groupName));
            if (candidateGroup.equalsIgnoreCase(groupName))
                return true;
        }

        return false;
    }

    @Override
    public void addUserOwner(final String delegatedGroup, final String userKey) {
        // Only the first DelegationGroup row with this name is used, and nothing changes when no
        // such row exists. The duplicate check runs before the transaction opens, so two
        // concurrent calls can both pass it. The cache is cleared only when a row is actually
        // added.
        final List<DelegationGroup> delegationGroups = Arrays.asList(activeObjects.find(DelegationGroup.class,
                Query.select().where("GROUP_NAME = ?", delegatedGroup)));

        // Both conditions must hold. There must be a group row, and there must be no UserOwner row
        // for this key on the first group row's ID.
        if ( (delegationGroups.size() > 0 ) && activeObjects.find(UserOwner.class,
                Query.select()
                        .where(" OWNER_KEY = ? AND DELEGATION_GROUP_ID = ? ", userKey, delegationGroups.get(0).getID())).length <= 0) {
            cacheManager.getCache("norsabex-groups-admin").removeAll();
            transactionTemplate.execute(new TransactionCallback<Object>() {
                @Override
                public Object doInTransaction() {
                    if (!delegationGroups.isEmpty()) {
                        UserOwner userOwner = activeObjects.create(UserOwner.class);
                        userOwner.setOwnerKey(userKey);
                        // The new owner is linked to the first row with the name.
                        userOwner.setDelegationGroup(delegationGroups.get(0));
                        userOwner.save();
                    }

                    return null;
                }
            });
        }
    }

    /**
     * The guard matches the owner name exactly. If the delegated group does not exist, the guard
     * is false, the cache is cleared, and the transaction below finds no group and adds nothing.
     */
    @Override
    public void addGroupOwner(final String delegatedGroup, final String groupName) {
        if (hasGroupDelegation(delegatedGroup, null, groupName))
            return;

        cacheManager.getCache("norsabex-groups-admin").removeAll();

        transactionTemplate.execute(new TransactionCallback<Object>() {
            @Override
            public Object doInTransaction() {
                // The group is looked up again inside the transaction, and only the first matching
                // row gets the owner.
                List<DelegationGroup> delegationGroups = Arrays.asList(activeObjects.find(DelegationGroup.class,
                        Query.select().where("GROUP_NAME = ?", delegatedGroup)));

                if (!delegationGroups.isEmpty()) {
                    GroupOwner groupOwner = activeObjects.create(GroupOwner.class);
                    groupOwner.setOwnerName(groupName);
                    // A lower-cased copy is kept alongside the name, so "QA-Team" is stored with
                    // "qa-team".
                    groupOwner.setLowerOwnerName(groupName.toLowerCase());
                    groupOwner.setDelegationGroup(delegationGroups.get(0));
                    groupOwner.save();
                }
                return null;
            }
        });
    }

    @Override
    public void removeUserOwner(final String delegatedGroup, final String userKey) {
        // hasGroupDelegation returning true guarantees that a DelegationGroup row exists, which
        // the [0] index below relies on. It is also true when ownership comes only through group
        // membership. In that case the delete finds no UserOwner row and removes nothing.
        if (!hasGroupDelegation(delegatedGroup, userKey, null))
            return;

        cacheManager.getCache("norsabex-groups-admin").removeAll();

        transactionTemplate.execute(new TransactionCallback<Object>() {
            @Override
            public Object doInTransaction() {
                DelegationGroup[] delegationGroups = activeObjects.find(DelegationGroup.class,
                        Query.select().where("GROUP_NAME = ?", delegatedGroup));

                // Only UserOwner rows for this key on the first group row are deleted. Favourite
                // rows for the same user stay.
                activeObjects.delete(activeObjects.find(UserOwner.class,
                        Query.select()
                                .where(" OWNER_KEY = ? AND DELEGATION_GROUP_ID = ? ", userKey, delegationGroups[0].getID())));
                return null;
            }
        });
    }

    @Override
    public void removeGroupOwner(final String delegatedGroup, final String groupName) {
        // A true result guarantees the DelegationGroup row that the [0] index below relies on.
        if (!hasGroupDelegation(delegatedGroup, null, groupName))
            return;

        cacheManager.getCache("norsabex-groups-admin").removeAll();

        transactionTemplate.execute(new TransactionCallback<Object>() {
            @Override
            public Object doInTransaction() {
                DelegationGroup[] delegationGroups = activeObjects.find(DelegationGroup.class,
                        Query.select().where("GROUP_NAME = ?", delegatedGroup));

                // Deletes the GroupOwner rows with this exact name on the first group row.
                activeObjects.delete(activeObjects.find(GroupOwner.class,
                        Query.select()
                                .where(" OWNER_NAME = ? AND DELEGATION_GROUP_ID = ? ", groupName, delegationGroups[0].getID())));

                return null;
            }
        });
    }

    /**
     * Pages start at 1. With a page size of P, page 3 uses offset 2P and returns rows 2P+1 to 3P
     * in name order.
     */
    @Override
    public List<DelegationGroup> getPaginatedDelegatedGroups(int page) {
        return Arrays.asList(activeObjects.find(DelegationGroup.class, Query.select()
                        .order("GROUP_NAME ASC")
                        .offset((page - 1) * Constants.ADMIN_PAGE_SIZE)
                        .limit(Constants.ADMIN_PAGE_SIZE)
        ));
    }

    @Override
    public int getDelegationGroupCount() {
        // Loads every row just to count them.
        return activeObjects.find(DelegationGroup.class).length;
    }

    @Override
    public int getFilteredDelegatedGroupsSize(String searchTerm) {
        // The term is lower-cased and wrapped in %, so "Dev" matches a stored lower name
        // "mydevices". The characters % and _ inside the term keep their LIKE meaning.
        List<DelegationGroup> filterObjs = Arrays.asList(activeObjects.find(DelegationGroup.class, Query.select()
                .where("LOWER_GROUP_NAME LIKE ? ", "%" + searchTerm.toLowerCase() + "%")));
        return filterObjs.size();
    }

    @Override
    public List<DelegationGroup> getPaginatedFilteredDelegatedGroups(String searchTerm, int page) {
        // Uses the same filter as the size method, so the count and the pages agree. The page
        // arithmetic is the same as for the unfiltered list.
        return Arrays.asList(activeObjects.find(DelegationGroup.class, Query.select()
                .where("LOWER_GROUP_NAME LIKE ? ", "%" + searchTerm.toLowerCase() + "%")
                        .order("GROUP_NAME ASC")
                        .offset((page - 1) * Constants.ADMIN_PAGE_SIZE)
                        .limit(Constants.ADMIN_PAGE_SIZE)
        ));
    }

    @Override
    public List<String> getAllDelegatedGroupNames() {
        // Names come in ascending order, with no directory check and no transaction.
        List<String> groupNamesList = new ArrayList<String>();

        List<DelegationGroup> groups = Arrays.asList(activeObjects.find(DelegationGroup.class, Query.select()
                .order("GROUP_NAME ASC")));

        for(DelegationGroup group: groups){
            groupNamesList.add(group.getGroupName());
        }

        return groupNamesList;
    }

    @Override
    public List<DelegationGroup> getAllDelegatedGroupObjs() {
        // Returns the same rows in the same order as the name listing, as entity objects and read
        // inside a transaction.
        List<DelegationGroup> delegationObjs = (List<DelegationGroup>) transactionTemplate.execute(new TransactionCallback<Object>() {
            @Override
            public Object doInTransaction() {
                return Arrays.asList(activeObjects.find(DelegationGroup.class, Query.select()
                        .order("GROUP_NAME ASC")));
            }
        });

        return delegationObjs;
    }

    @Override
    public List<String> getFavoriteGroupUsers(String groupName) {
       List<String> users = new ArrayList<>();

        // Any failure is logged and the users collected so far are returned, possibly with
        // duplicates. Order is not defined.
        try {
            DelegationGroup[] delGroups = getDelegatedGroup(groupName);

            for(DelegationGroup delGroup: delGroups){
                // Favourites from every row with this name are merged. The HashSet that follows
                // removes a user who appears on more than one row.
                FavoriteUserOwner[] favOwners = delGroup.getFavoriteUserOwners();

                for(FavoriteUserOwner favUser: favOwners){
                    users.add(favUser.getOwnerKey());
                }
            }

            users = new ArrayList<String>(new HashSet<>(users));

        } catch(Exception e){
            logger.error(e.getLocalizedMessage());
        }


       return users;
    }

    @Override
    public void addFavoriteUserGroup(final String delegatedGroup, final String userKey) {
        // Unlike the removal, adding a favourite does not require the user to be an owner of the
        // group.
        final List<DelegationGroup> delegationGroups = Arrays.asList(activeObjects.find(DelegationGroup.class,
                Query.select().where("GROUP_NAME = ?", delegatedGroup)));

        // No cache clear here, since favourites do not affect the cached delegate check.
        if ( !delegationGroups.isEmpty() && activeObjects.find(FavoriteUserOwner.class,
                Query.select()
                        .where(" OWNER_KEY = ? AND DELEGATION_GROUP_ID = ? ", userKey, delegationGroups.get(0).getID())).length <= 0) {
            transactionTemplate.execute(new TransactionCallback<Object>() {
                @Override
                public Object doInTransaction() {
                    if (!delegationGroups.isEmpty()) {
                        FavoriteUserOwner favUserOwner = activeObjects.create(FavoriteUserOwner.class);
                        favUserOwner.setOwnerKey(userKey);
                        // The favourite is linked to the first row with the name.
                        favUserOwner.setDelegationGroup(delegationGroups.get(0));
                        favUserOwner.save();
                    }

                    return null;
                }
            });
        }
    }

    @Override
    public void removeFavoriteUserGroup(final String delegatedGroup, final String userKey) {
        // Proceeds only when the user counts as an owner, through a UserOwner row or an owning
        // group. The [0] index below relies on that check having found the group.
        if (!hasGroupDelegation(delegatedGroup, userKey, null))
            return;

        cacheManager.getCache("norsabex-groups-admin").removeAll();

        transactionTemplate.execute(new TransactionCallback<Object>() {
            @Override
            public Object doInTransaction() {
                // Only favourites on the first row with the name are deleted, and other owner rows
                // stay.
                DelegationGroup[] delegationGroups = activeObjects.find(DelegationGroup.class,
                        Query.select().where("GROUP_NAME = ?", delegatedGroup));

                activeObjects.delete(activeObjects.find(FavoriteUserOwner.class,
                        Query.select()
                                .where(" OWNER_KEY = ? AND DELEGATION_GROUP_ID = ? ", userKey, delegationGroups[0].getID())));
                return null;
            }
        });
    }

    @Override
    public String getPreferredViewForUser(final String userKey) {
        // Reads outside a transaction. With several rows for one user, the first one returned is
        // used.
        ViewPreference[] preferences = activeObjects.find(ViewPreference.class,
                Query.select().where("USER_KEY = ?", userKey));
        // A user with no stored preference gets "default".
        return preferences.length > 0 ? preferences[0].getViewName() : "default";
    }

    @Override
    public void setAsPreferredViewForUser(final String view, final String userKey) {
        // The lookup and the create-or-update share one transaction. An existing row is reused, so
        // repeated calls update rather than add rows.
        transactionTemplate.execute(new TransactionCallback<Object>() {
            @Override
            public Object doInTransaction() {
                ViewPreference[] preferences = activeObjects.find(ViewPreference.class,
                        Query.select().where("USER_KEY = ?", userKey));
                // Only when no row exists is a new one created, and it then gets the user key and
                // view set below.
                ViewPreference preference = preferences.length > 0 ? preferences[0] : activeObjects.create(ViewPreference.class);
                preference.setUserKey(userKey);
                preference.setViewName(view);
                preference.save();
                return null;
            }
        });
    }
}
