package com.norsabex.groupadmin.rest;

import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.LicenseError;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.google.common.collect.Lists;
import com.google.gson.Gson;
import com.norsabex.groupadmin.ao.DelegationGroup;
import com.norsabex.groupadmin.ao.DelegationService;
import com.norsabex.groupadmin.ao.GroupOwner;
import com.norsabex.groupadmin.ao.UserOwner;
import com.norsabex.groupadmin.product.DelegatedUser;
import com.norsabex.groupadmin.product.DelegatedUserDTO;
import com.norsabex.groupadmin.product.ProductService;
import com.norsabex.groupadmin.services.DelegatedGroupCommonService;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * End Points for delegated groups.
 *
 */
@Path("/delegation")
public class DelegationEndPoints {

    private final DelegationService delegationService;
    private final ProductService productService;
    private final UserManager userManager;
    private final PluginLicenseManager pluginLicenseManager;
    private final DelegatedGroupCommonService delegatedGroupPaginationService;
    private final PluginSettingsFactory pluginSettingsFactory;


    private static final Logger logger = LoggerFactory.getLogger(DelegationEndPoints.class);

    public DelegationEndPoints(DelegationService delegationService, UserManager userManager, ProductService productService, PluginLicenseManager pluginLicenseManager, DelegatedGroupCommonService delegatedGroupPaginationService,PluginSettingsFactory pluginSettingsFactory) {
        this.delegationService = delegationService;
        this.userManager = userManager;
        this.productService = productService;
        this.pluginLicenseManager = pluginLicenseManager;
        this.delegatedGroupPaginationService = delegatedGroupPaginationService;
        this.pluginSettingsFactory = pluginSettingsFactory;
    }

    /**
     * Returns the groups in which the logged in user can manage
     * @return Response the response object of the group
     *
     */
    @Path("/my-groups")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response listMyGroups(@QueryParam("filterText") String filterText,
                                 @QueryParam("paginate") boolean paginate, @QueryParam("startPage") Integer startPage, @QueryParam("page") Integer page,
                                 @QueryParam(("endPage")) Integer endPage, @QueryParam("pageSize") Integer pageSize) {
        if (userManager.getRemoteUserKey() == null) {
            return Response.status(403).build();
        }
        if (isInValid()) {
            return Response.status(Response.Status.NO_CONTENT).build();
        }
        Map<String, Object> groupNamesWithUserCount = new LinkedHashMap<>();
        String loggedInUserKey = userManager.getRemoteUserKey().getStringValue();
        List<String> groupNames = delegationService.getGroupDelegation(loggedInUserKey);
        List<String> filteredGroupNames = new ArrayList<>();
        filterText = filterText!= null && !filterText.equals("undefined") ?  filterText : "";

        if (StringUtils.isNotEmpty(filterText)) {
            for (String grp: groupNames) {
                if (grp.contains(filterText)) {
                    filteredGroupNames.add(grp);
                }
            }
        } else {
            filteredGroupNames = groupNames;
        }

        Map<String, Object> paginatedGroups = new WeakHashMap<>();
        int totalGroups = filteredGroupNames.size();
        if(paginate) {
            int totalPage = (int) Math.ceil(totalGroups / 20.0);
            if(totalPage < endPage) {
                if (page == endPage) {
                    page = totalPage;
                }
                endPage = totalPage;
                startPage = endPage - 4;
                if (startPage < 1) {
                    startPage = 1;
                }
                if (endPage == startPage) {
                    endPage = -1;
                }
            } else if (endPage < startPage + 4) {
                int reqEndPage = startPage + 4;
                endPage = reqEndPage <= totalPage ? reqEndPage : totalPage;
            }
            if (filteredGroupNames.isEmpty()) {
                endPage = -1;
                page = 1;
            }
            if(totalGroups >= (page - 1) * 20 + 20) {
                filteredGroupNames = filteredGroupNames.subList((page - 1) * 20, (page - 1) * 20 + 20);
            } else {
                filteredGroupNames = filteredGroupNames.subList((page - 1) * 20, totalGroups);
            }
            paginatedGroups.put("delegatedGroups", filteredGroupNames);
            paginatedGroups.put("pageEntity", delegatedGroupPaginationService.positionThePager(startPage,page,endPage,totalGroups, 20));
        } else {
            paginatedGroups.put("delegatedGroups", filteredGroupNames);
        }
        String appName = productService.getApplicationType().toLowerCase();
        for (String groupName: filteredGroupNames) {
            List<String> favUsersList = delegationService.getFavoriteGroupUsers(groupName);
            boolean isFavorite = false;
            if (favUsersList.contains(loggedInUserKey)) {
                isFavorite = true;
            }
            MyGroupEntity myGroupEntity = new MyGroupEntity();
            myGroupEntity.setGroupName(groupName);
            myGroupEntity.setUserCount(productService.getUsersCountInGroup(groupName));
            myGroupEntity.setIsFavorite(isFavorite);
            myGroupEntity.setAppName(appName);
            groupNamesWithUserCount.put(groupName, myGroupEntity);
        }
        paginatedGroups.put("groupsInfo", groupNamesWithUserCount);
        paginatedGroups.put("appName", appName);
        paginatedGroups.put("total",totalGroups);
        paginatedGroups.put("viewPreference", "default");
        return Response.ok(paginatedGroups).build();
    }

    private String getDefaultViewPreference() {
        return delegationService.getPreferredViewForUser(userManager.getRemoteUserKey().getStringValue());
    }
    /*
    * Get the group view preference set by the logged in user.
    **/
    @Path("/my-preferred-view")
    @GET
    @Produces(MediaType.TEXT_PLAIN)
    public Response getUserPreferenceView() {
        if (userManager.getRemoteUserKey() == null) {
            return Response.status(403).build();
        }
        if (isInValid()) {
            return Response.status(Response.Status.NO_CONTENT).build();
        }
        return Response.ok(getDefaultViewPreference()).build();
    }

    /**
     * Returns the groups which were set as favorite by the logged in user.
     * @return Response the response object of the group
     *
     */
    @Path("/my-favorite-groups")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response listMyFavoriteGroups(@QueryParam("filterText") String filterText,
                                         @QueryParam("paginate") boolean paginate, @QueryParam("startPage") Integer startPage, @QueryParam("page") Integer page,
                                         @QueryParam(("endPage")) Integer endPage, @QueryParam("pageSize") Integer pageSize) {
        if (userManager.getRemoteUserKey() == null) {
            return Response.status(403).build();
        }
        if (isInValid()) {
            return Response.status(Response.Status.NO_CONTENT).build();
        }
        Map<String, Object> favGroupNamesWithUserCount = new LinkedHashMap<>();
        List<String> groupNames = delegationService.getGroupDelegation(userManager.getRemoteUserKey().getStringValue());
        String loggedInUserKey = userManager.getRemoteUserKey().getStringValue();
        List<String> filteredGroupNames = new ArrayList<>();
        filterText = filterText != null && !filterText.equals("undefined") ?  filterText : "";
        if (StringUtils.isNotEmpty(filterText)) {
            for (String grp: groupNames) {
                if (grp.contains(filterText)) {
                    filteredGroupNames.add(grp);
                }
            }
        } else {
            filteredGroupNames = groupNames;
        }
        String appName = productService.getApplicationType().toLowerCase();

        for (String groupName: filteredGroupNames) {
            List<String> favUsersList = delegationService.getFavoriteGroupUsers(groupName);
            boolean isFavorite = false;
            if (favUsersList.contains(loggedInUserKey)) {
                isFavorite = true;
                MyGroupEntity myGroupEntity = new MyGroupEntity();
                myGroupEntity.setGroupName(groupName);
                myGroupEntity.setUserCount(productService.getUsersCountInGroup(groupName));
                myGroupEntity.setIsFavorite(isFavorite);
                myGroupEntity.setAppName(appName);
                favGroupNamesWithUserCount.put(groupName, myGroupEntity);
            }
        }

        Map<String, Object> paginatedGroups = new WeakHashMap<>();
        int totalGroups = favGroupNamesWithUserCount.size();
        if(paginate) {
            int totalPage = (int) Math.ceil(totalGroups / 20.0);
            if(totalPage < endPage) {
                if (page == endPage) {
                    page = totalPage;
                }
                endPage = totalPage;
                startPage = endPage - 4;
                if (startPage < 1) {
                    startPage = 1;
                }
                if (endPage == startPage) {
                    endPage = -1;
                }
            } else if (endPage < startPage + 4) {
                int reqEndPage = startPage + 4;
                endPage = reqEndPage <= totalPage ? reqEndPage : totalPage;
            }
            if (favGroupNamesWithUserCount.isEmpty()) {
                endPage = -1;
                page = 1;
            }
            if(totalGroups >= (page - 1) * 20 + 20) {
                filteredGroupNames = filteredGroupNames.subList((page - 1) * 20, (page - 1) * 20 + 20);
            } else {
                filteredGroupNames = filteredGroupNames.subList((page - 1) * 20, totalGroups);
            }
            paginatedGroups.put("delegatedGroups", filteredGroupNames);
            paginatedGroups.put("pageEntity", delegatedGroupPaginationService.positionThePager(startPage,page,endPage,totalGroups, 20));
        } else {
            paginatedGroups.put("delegatedGroups", filteredGroupNames);
        }
        paginatedGroups.put("groupsInfo", favGroupNamesWithUserCount);
        paginatedGroups.put("appName", appName);
        paginatedGroups.put("total",totalGroups);
        paginatedGroups.put("viewPreference", "favorite");
        return Response.ok(paginatedGroups).build();
    }

    /**
     * Returns the recent groups in which the logged in user can manage
     * @return Response the response object of the group
     *
     */
    @Path("/my-recent-groups")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response listMyRecentGroups(@QueryParam("filterText") String filterText,
                                       @QueryParam("paginate") boolean paginate, @QueryParam("startPage") Integer startPage, @QueryParam("page") Integer page,
                                       @QueryParam(("endPage")) Integer endPage, @QueryParam("pageSize") Integer pageSize) {
        if (userManager.getRemoteUserKey() == null) {
            return Response.status(403).build();
        }
        if (isInValid()) {
            return Response.status(Response.Status.NO_CONTENT).build();
        }
        Map<String, Object> groupNamesWithUserCount = new LinkedHashMap<>();
        List<String> groupNames = delegationService.getGroupDelegation(userManager.getRemoteUserKey().getStringValue());
        List<String> filteredGroupNames = new ArrayList<>();
        filterText = filterText != null && !filterText.equals("undefined") ?  filterText : "";
        if (StringUtils.isNotEmpty(filterText)) {
            for (String grp: groupNames) {
                if (grp.contains(filterText)) {
                    filteredGroupNames.add(grp);
                }
            }
        } else {
            filteredGroupNames = groupNames;
        }

        Map<String, Object> paginatedGroups = new WeakHashMap<>();
        int totalGroups = filteredGroupNames.size();
        if(paginate) {
            int totalPage = (int) Math.ceil(totalGroups / 20.0);
            if(totalPage < endPage) {
                if (page == endPage) {
                    page = totalPage;
                }
                endPage = totalPage;
                startPage = endPage - 4;
                if (startPage < 1) {
                    startPage = 1;
                }
                if (endPage == startPage) {
                    endPage = -1;
                }
            } else if (endPage < startPage + 4) {
                int reqEndPage = startPage + 4;
                endPage = reqEndPage <= totalPage ? reqEndPage : totalPage;
            }
            if (filteredGroupNames.isEmpty()) {
                endPage = -1;
                page = 1;
            }
            if(totalGroups >= (page - 1) * 20 + 20) {
                filteredGroupNames = filteredGroupNames.subList((page - 1) * 20, (page - 1) * 20 + 20);
            } else {
                filteredGroupNames = filteredGroupNames.subList((page - 1) * 20, totalGroups);
            }
            paginatedGroups.put("delegatedGroups", filteredGroupNames);
            paginatedGroups.put("pageEntity", delegatedGroupPaginationService.positionThePager(startPage,page,endPage,totalGroups, 20));
        } else {
            paginatedGroups.put("delegatedGroups", filteredGroupNames);
        }
        List<DelegationGroup> delGroupObjs = delegationService.getDelegationGroupObjs(filteredGroupNames);
        Collections.sort(delGroupObjs, new SortDelGroupsbyID());
        String loggedInUserKey = userManager.getRemoteUserKey().getStringValue();
        int counter = 0;
        String appName = productService.getApplicationType().toLowerCase();
        for (DelegationGroup delGroup: delGroupObjs) {
            counter++;
            String groupName = delGroup.getGroupName();
            List<String> favUsersList = delegationService.getFavoriteGroupUsers(groupName);
            boolean isFavorite = false;
            if (favUsersList.contains(loggedInUserKey)) {
                isFavorite = true;
            }
            MyGroupEntity myGroupEntity = new MyGroupEntity();
            myGroupEntity.setGroupName(groupName);
            myGroupEntity.setUserCount(productService.getUsersCountInGroup(groupName));
            myGroupEntity.setIsFavorite(isFavorite);
            myGroupEntity.setAppName(appName);
            if (counter < 3) {
                myGroupEntity.setIsNew(true);
            }
            groupNamesWithUserCount.put(groupName, myGroupEntity);
        }
        paginatedGroups.put("groupsInfo", groupNamesWithUserCount);
        paginatedGroups.put("appName", appName);
        paginatedGroups.put("total",totalGroups);
        paginatedGroups.put("viewPreference", "recent");
        return Response.ok(paginatedGroups).build();
    }

    class SortDelGroupsbyID implements Comparator<DelegationGroup> {
        public int compare(DelegationGroup group1, DelegationGroup group2)
        {
            return group2.getID() - group1.getID();
        }
    }

    /**
     * Returns the users in a group
     * @return Response the response object of the group
     *
     */
    @Path("/my-group")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response listContentsOfMyGroup(@QueryParam("group") String group, @QueryParam("paginate") boolean paginate,
                                          @QueryParam("startPage") Integer startPage, @QueryParam("page") Integer page,
                                          @QueryParam(("endPage")) Integer endPage, @QueryParam("searchTerm") String searchTerm)
            throws Exception {
        if (userManager.getRemoteUserKey() == null) {
            return Response.status(403).build();
        }
        group = URLDecoder.decode(group, "UTF-8");

        if (isInValid()) {
            return Response.status(Response.Status.NO_CONTENT).build();
        }
        List<DelegatedUser> delegatedUsers = Lists.newArrayList();
        int totalUsers = 0;
        if (!StringUtils.isBlank(searchTerm)) {
            delegatedUsers = delegatedGroupPaginationService.filterUsersInGroup(group, searchTerm);
            totalUsers = delegatedUsers.size();
        } else {
            totalUsers = productService.getUsersCountInGroup(group);
        }
        Map<String, Object> paginatedUsers = new WeakHashMap<>();
        if (paginate) {
            int totalPage = (int) Math.ceil(totalUsers / 20.0);
            if (totalPage < endPage) {
                if (page == endPage) {
                    page = totalPage;
                }
                endPage = totalPage;
                startPage = endPage - 4;
                if (startPage < 1) {
                    startPage = 1;
                }
                if (endPage == startPage) {
                    endPage = -1;
                }
            } else if (endPage < startPage + 4) {
                int reqEndPage = startPage + 4;
                endPage = reqEndPage <= totalPage ? reqEndPage : totalPage;
            }
            if (totalUsers == 0) {
                endPage = -1;
                page = 1;
            }
            if (!StringUtils.isBlank(searchTerm)){
                List<DelegatedUser> filtered = Lists.newArrayList();
                if (totalUsers >= (page - 1) * 20 + 20) {
                    filtered = delegatedUsers.subList((page - 1) * 20, (page - 1) * 20 + 20);
                } else {
                    filtered = delegatedUsers.subList((page - 1) * 20, totalUsers);
                }
                paginatedUsers.put("delegatedUsers", filtered);
            } else {
                delegatedUsers = delegatedGroupPaginationService.getUsersInGroup(group, page);
                paginatedUsers.put("delegatedUsers", delegatedUsers);
            }
            paginatedUsers.put("pageEntity", delegatedGroupPaginationService.positionThePager(startPage,page,endPage,totalUsers, 20));
        } else {
            paginatedUsers.put("delegatedUsers", delegatedUsers);
        }
        return Response.ok(paginatedUsers).build();
    }

    /**
     * Removes a user from a group the logged in user can manage
     * @return Response
     *
     */
    @Path("/my-group")
    @DELETE
    @Produces(MediaType.APPLICATION_JSON)
    public Response removeGroup(Map<String, String> data) {
        String group = data.get("group");
        String userKey = data.get("user");
        if (userManager.getRemoteUserKey() == null) {
            return Response.status(403).build();
        }
        if (isInValid()) {
            return Response.status(Response.Status.NO_CONTENT).build();
        }
        if (userManager.getRemoteUserKey().getStringValue().equals(userKey)) {
            return Response.ok().build();
        }
        try {
            productService.removeUserFromGroup(group, userManager.getRemoteUserKey().getStringValue(), userKey);
            delegatedGroupPaginationService.getUserCache().remove(group);
        } catch (Exception e) {
            logger.error("Error when removing user from group: [" + group + "] Error:" + e.getMessage());
        }
        return Response.ok().build();
    }

    /**
     * Delete multiple users from a delegated group
     * @return Response
     *
     */
    @Path("/user/bulk-remove")
    @DELETE
    @Produces(MediaType.APPLICATION_JSON)
    public Response bulkRemoveGroup(Map<String, String> data) {
        Gson converter = new Gson();
        String group = data.get("group");
        List<String> userKeyList = converter.fromJson(data.get("users"), List.class);
        if (userManager.getRemoteUserKey() == null) {
            return Response.status(403).build();
        }
        if (isInValid()) {
            return Response.status(Response.Status.NO_CONTENT).build();
        }
        for (String userKey: userKeyList) {
            try {
                productService.removeUserFromGroup(group, userManager.getRemoteUserKey().getStringValue(), userKey);
                delegatedGroupPaginationService.getUserCache().remove(group);
            } catch (Exception ex) {
                return  Response.status(Response.Status.BAD_REQUEST).type(MediaType.TEXT_PLAIN).entity(ex.getMessage()).build();
            }
        }
        return Response.ok().build();
    }
    /**
     * Mark or unmark a group as favorite for the logged in user
     * @return Response
     *
     */
    @Path("/setOrUnsetFavoriteGroup")
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    public Response setOrUnsetFavoriteGroup(Map<String, String> data) {
        if (userManager.getRemoteUserKey() == null) {
            return Response.status(403).build();
        }
        String userKey = userManager.getRemoteUserKey().getStringValue();
        if (userKey == null) {
            return Response.status(403).build();
        }
        String group = data.get("group");
        String setOrUnset = data.get("setOrUnset");
        if (StringUtils.isNotEmpty(setOrUnset) && setOrUnset.equalsIgnoreCase("set")) {
            delegationService.addFavoriteUserGroup(group, userKey);
        } else if (StringUtils.isNotEmpty(setOrUnset) && setOrUnset.equalsIgnoreCase("unset")) {
            delegationService.removeFavoriteUserGroup(group, userKey);
        }
        return Response.ok().build();
    }

    /**
     * Adds user to a group that the logged in user can manage
     * @return Response
     *
     */
    @Path("/my-group")
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    public Response addGroup(Map<String, String> data) {
        Gson converter = new Gson();
        String group = data.get("group");
        if (userManager.getRemoteUserKey() == null) {
            return Response.status(403).build();
        }
        if (isInValid()) {
            return Response.status(Response.Status.NO_CONTENT).build();
        }
        List<String> userKeyList=converter.fromJson(data.get("user"),List.class);
        String whiteListGroupsFromDelegation=(String)pluginSettingsFactory.createGlobalSettings().get("norsabex.delegated.group.global.configuration.whiteListGroups");
        List<DelegatedUser> objWhiteListUsers = new ArrayList<>();
        List<String> blockedUsersList = new ArrayList<>();
        if(whiteListGroupsFromDelegation!=null){
            String[] groupArr = whiteListGroupsFromDelegation.split(",");
            for(String whiteListGroup:groupArr){
                List<DelegatedUser> objUsersList = productService.getUsersInGroup(whiteListGroup);
                objWhiteListUsers.addAll(objUsersList);
            }
        }
        for (String userKey: userKeyList) {
            try {
                boolean isUserInWhitelist = containsUserWithKey(objWhiteListUsers, userKey);
                if (!objWhiteListUsers.isEmpty() && !isUserInWhitelist) {
                    blockedUsersList.add(userKey);
                }
                if(whiteListGroupsFromDelegation!=null && !isUserInWhitelist)
                    continue; //skip adding the user
                productService.addUserToGroup(group, userManager.getRemoteUserKey().getStringValue(), Objects.requireNonNull(userManager.getUserProfile(userKey)).getUserKey().getStringValue());
                delegatedGroupPaginationService.getUserCache().remove(group);
            } catch (Exception e) {
                return  Response.status(Response.Status.BAD_REQUEST).type(MediaType.TEXT_PLAIN).entity(e.getMessage()).build();
            }
        }
        if (!blockedUsersList.isEmpty()) {
            return Response.status(Response.Status.OK).type(MediaType.TEXT_PLAIN)
                    .entity("User(s) " + String.join(",", blockedUsersList) + " cannot be added because they are not in the whitelisted group(s): " + whiteListGroupsFromDelegation + ". Please contact your administrator for assistance.")
                    .build();
        }
        return Response.ok().build();
    }
    private boolean containsUserWithKey(List<DelegatedUser> userList, String userKey) {
        for (DelegatedUser user : userList) {
            if (user.getUserKey().equals(userKey)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Gets users based on the search query sent by the logged in user
     * @return Response
     *
     */
    @Path("/find-user")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response findUser(@QueryParam("user") String user, @QueryParam("group") String group) {
        if (userManager.getRemoteUserKey() == null) {
            return Response.status(403).build();
        }
        if (isInValid()) {
            return Response.status(Response.Status.NO_CONTENT).build();
        }
        return Response.ok(filterUsers(group,productService.finderUsers(user, null))).build();
    }

    /**
     *  Sets the users default view preference on the user's group.
     */
    @Path("/setAsPreferredView")
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    public Response setAsPreferredForUser(Map<String, String> data) {
        if (userManager.getRemoteUserKey() == null) {
            return Response.status(403).build();
        }
        String userKey = userManager.getRemoteUserKey().getStringValue();
        if (userKey == null) {
            return Response.status(403).build();
        }
        String setView = data.get("setView");
        if (StringUtils.isNotEmpty(setView)) {
            delegationService.setAsPreferredViewForUser(setView, userKey);
        }

        return Response.ok().build();
    }

    /**
     * Filter the found users by the email domain whitelist and drop those already in the group
     * @return filtered users
     *
     */

    private DelegatedUserDTO filterUsers(String group,List<DelegatedUser> finderUsers){
        boolean flag=false;
        DelegatedUserDTO delegatedUserDTO=new DelegatedUserDTO();
        List<String> usernamesInDelegatedGroup=new ArrayList<>();
        for(DelegatedUser userInDelegatedGroup:productService.getUsersInGroup(group)){
            usernamesInDelegatedGroup.add(userInDelegatedGroup.getName());
        }
        List<DelegatedUser> finderUsersWhiteListed = getWhiteListedUsers(finderUsers);
        finderUsers=finderUsersWhiteListed;

        for(Iterator<DelegatedUser> finderUsersIter=finderUsers.iterator();finderUsersIter.hasNext();){
            DelegatedUser delegatedUser=finderUsersIter.next();
            if(usernamesInDelegatedGroup.contains(delegatedUser.getName())) {
                flag = true;
                finderUsersIter.remove();
            }
        }
        delegatedUserDTO.setDelegatedUsers(finderUsers);
        if(flag && finderUsers.isEmpty())
            delegatedUserDTO.setIsUserExists(true);
        return delegatedUserDTO;
    }
    private List<DelegatedUser> getWhiteListedUsers(List<DelegatedUser> finderUsers){
        String whiteListedDomains=(String)pluginSettingsFactory.createGlobalSettings().get("norsabex.delegated.group.global.configuration.whiteListedDomains");
        String includeOrExclude=(String)pluginSettingsFactory.createGlobalSettings().get("norsabex.delegated.group.global.configuration.whitelist.whitelistRadio");
        if(StringUtils.isNotBlank(whiteListedDomains) && StringUtils.isNotBlank(includeOrExclude)){
            whiteListedDomains=whiteListedDomains.replaceAll("\\s","");
            String[] domainArr=whiteListedDomains.split(",");
            for(Iterator<DelegatedUser> finderUsersIterator=finderUsers.iterator();finderUsersIterator.hasNext();) {
                DelegatedUser delegatedUser = finderUsersIterator.next();
                String email=delegatedUser.getEmail();
                String emailDomain="";
                if(StringUtils.isNotBlank(email) && email.contains("@"))
                    emailDomain=email.substring(email.indexOf("@")+1);
                if((includeOrExclude.equalsIgnoreCase("exclude") && Arrays.asList(domainArr).contains(emailDomain))
                        || (includeOrExclude.equalsIgnoreCase("include") && !Arrays.asList(domainArr).contains(emailDomain)) ){
                    finderUsersIterator.remove();
                }
            }
        }
        return finderUsers;
    }

    /**
     * Check if license is valid or not.
     * @return true or false
     *
     */
    private boolean isInValid() {
        if (pluginLicenseManager.getLicense().isDefined()) {
            if (pluginLicenseManager.getLicense().get().isValid()) {
                return false;
            } else {
                logger.error("Delegated groups license is invalid: " + pluginLicenseManager.getLicense().get().getError().get().toString());
                return true;
            }
        }
        logger.error("Delegated groups license is not licensed");
        return true;
    }


    /**
     * Fetches all delegations
     */

    @Path("/getAll")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response listAllDelegatedGroups() throws Exception {
        if (userManager.getRemoteUserKey() == null
                || (userManager.getRemoteUserKey() == null || !userManager.isAdmin(userManager.getRemoteUser().getUserKey()))) {
            return Response.status(403).build();
        }
        if (isInValid()) {
            return Response.status(Response.Status.NO_CONTENT).build();
        }
        List<String> allDelegatedGroups = delegationService.getAllDelegatedGroupNames();
        JSONArray delegatedGroupsJson = new JSONArray();
        for (String delegatedGroup : allDelegatedGroups) {
            delegatedGroupsJson.put(new JSONObject(getDelegatedGroupAsStr(delegatedGroup)));
        }
        return Response.ok(delegatedGroupsJson.toString().replace("\\","")).build();
    }

    /**
     * Fetch the delegated group definition for a given group.
     * @param groupName the group to look up
     * @return the group with its owners as JSON
     */

    @Path("/getGroup/{group}")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getGroup(@PathParam("group") String groupName) {
        if (userManager.getRemoteUserKey() == null
                || (userManager.getRemoteUserKey() == null || !userManager.isAdmin(userManager.getRemoteUser().getUserKey()))) {
            return Response.status(403).build();
        }
        if (isInValid()) {
            return Response.status(Response.Status.NO_CONTENT).build();
        }
        return Response.ok(getDelegatedGroupAsStr(groupName)).build();
    }

    private String getDelegatedGroupAsStr(String groupName) {
        StringBuilder userOwners =new StringBuilder();
        StringBuilder groupOwners = new StringBuilder();
        for(DelegationGroup delegation : delegationService.getDelegatedGroup(groupName)) {
            for( GroupOwner groupOwner : delegation.getGroupOwners()) {
                groupOwners.append(groupOwner.getOwnerName() + ",");
            }
            for( UserOwner userOwner : delegation.getUserOwners()) {
                UserProfile userProfile =userManager.getUserProfile(new UserKey(userOwner.getOwnerKey()));
                if(userProfile!=null) {
                    userOwners.append(userProfile.getUsername() + ",");
                } else {
                    userOwners.append(userOwner.getOwnerKey() + ",");
                }
            }
        }
        JSONObject delegatedGroupJson = new JSONObject();
        try {
            delegatedGroupJson.put("group", groupName);
            delegatedGroupJson.put("groupOwners", StringUtils.removeEnd(groupOwners.toString(),","));
            delegatedGroupJson.put("userOwners", StringUtils.removeEnd(userOwners.toString(),","));
        } catch(JSONException e) {
            logger.error("Error when constructing the JSON Object:" + e.getMessage());
        }
        logger.debug(delegatedGroupJson.toString());
        return delegatedGroupJson.toString();
    }
}
