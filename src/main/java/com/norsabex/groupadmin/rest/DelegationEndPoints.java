/*
 * REST resource under /delegation. Through it, group owners list, page, search and export the
 * groups they manage and add or remove members, and administrators read the delegation
 * definitions. Most endpoints first reject an anonymous caller with 403, then answer 204 when the
 * plugin license is missing or invalid, and only after that check delegation or admin rights.
 * Listing work is shared with the common service, which also holds a user cache for each group
 * that every membership change clears for that group. Membership changes go through
 * ProductService, which checks ownership again. Plugin settings supply the e-mail domain whitelist
 * and the whitelisted groups.
 */
package com.norsabex.groupadmin.rest;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.collect.Lists;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.norsabex.groupadmin.ao.DelegationGroup;
import com.norsabex.groupadmin.ao.DelegationService;
import com.norsabex.groupadmin.ao.GroupOwner;
import com.norsabex.groupadmin.ao.UserOwner;
import com.norsabex.groupadmin.product.DelegatedUser;
import com.norsabex.groupadmin.product.DelegatedUserDTO;
import com.norsabex.groupadmin.product.ProductService;
import com.norsabex.groupadmin.services.DelegatedGroupCommonService;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.lang.reflect.Type;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.stream.Collectors;
import java.util.zip.GZIPOutputStream;

import javax.inject.Inject;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.csv.CSVPrinter;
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
    /**
     * Besides pagination, this service supplies the group user cache, the member search, the CSV
     * export and the pager positions used below.
     */
    private final DelegatedGroupCommonService delegatedGroupPaginationService;
    private final PluginSettingsFactory pluginSettingsFactory;

    private static final Logger logger = LoggerFactory.getLogger(DelegationEndPoints.class);

    @Inject
    public DelegationEndPoints(DelegationService delegationService, UserManager userManager, ProductService productService, PluginLicenseManager pluginLicenseManager, DelegatedGroupCommonService delegatedGroupPaginationService, PluginSettingsFactory pluginSettingsFactory) {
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
    @Produces({MediaType.APPLICATION_JSON})
    public Response listMyGroups(@QueryParam("filterText") String filterText, @QueryParam("paginate") boolean paginate, @QueryParam("startPage") Integer startPage, @QueryParam("page") Integer page, @QueryParam("endPage") Integer endPage, @QueryParam("pageSize") Integer pageSize) {
        // Checks run in this order: the caller first, then the license. A missing or invalid
        // license gives 204 with no body, not an error status.
        if (userManager.getRemoteUserKey() == null)
            return Response.status(403).build();

        if (isInValid())
            return Response.status(204).build();

        String loggedInUserKey = userManager.getRemoteUserKey().getStringValue();

        // Filtering, ordering and paging of the caller's groups all happen in the common service.
        // The map it returns is serialised unchanged.
        Map<String, Object> paginatedGroups = delegatedGroupPaginationService.getPaginatedGroups(loggedInUserKey, filterText, paginate, startPage, endPage, page);

        return Response.ok(paginatedGroups).build();
    }

    private String getDefaultViewPreference(){

        // Assumes a logged-in caller; the endpoint below checks for the remote user before calling
        // this.
        return delegationService.getPreferredViewForUser(userManager.getRemoteUserKey().getStringValue());

    }

    /*
    * Get the group view preference set by the logged in user.
    **/
    @Path("/my-preferred-view")
    @GET
    @Produces(MediaType.TEXT_PLAIN)
    public Response getUserPreferenceView(){
        if (userManager.getRemoteUserKey() == null)
            return Response.status(403).build();

        if (isInValid())
            return Response.status(204).build();
        // The stored view name is returned as plain text, exactly as setAsPreferredView saved it.
        return Response.ok(getDefaultViewPreference()).build();

    }

    /**
     * Returns the groups which were set as favorite by the logged in user.
     * @return Response the response object of the group
     *
     */
    @Path("/my-favorite-groups")
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    public Response listMyFavoriteGroups(@QueryParam("filterText") String filterText, @QueryParam("paginate") boolean paginate, @QueryParam("startPage") Integer startPage, @QueryParam("page") Integer page, @QueryParam("endPage") Integer endPage, @QueryParam("pageSize") Integer pageSize) {
        if (userManager.getRemoteUserKey() == null)
            return Response.status(403).build();

        if (isInValid())
            return Response.status(204).build();

        Map<String, Object> favGroupNamesWithUserCount = new LinkedHashMap<>();

        // These are all the groups the caller manages; the favourites are picked from them below.
        List<String> groupNames = delegationService.getGroupDelegation(userManager.getRemoteUserKey().getStringValue());
        String loggedInUserKey = userManager.getRemoteUserKey().getStringValue();
        List<String> favUsersList = null;
        List<String> filteredGroupNames = new ArrayList<String>();
        // The literal text undefined counts as no filter, the same as a null value.
        filterText = filterText != null && !filterText.equals("undefined") ? filterText:"";
        if (StringUtils.isNotEmpty(filterText)) {
            for (String grp : groupNames) {
                // The match is a case-sensitive substring test: the filter adm matches sysadmins
                // but not Admins.
                if (grp.contains(filterText)) {
                    filteredGroupNames.add(grp);
                }
            }
        } else {
            filteredGroupNames = groupNames;
        }
        // The lower-cased product type goes to the client both inside each group entry and at the
        // top level.
        String appName = productService.getApplicationType().toLowerCase();

        for (String groupName : filteredGroupNames) {
            // Each managed group needs one favourite lookup, and each favourite also needs one
            // member count, so the cost grows with the number of managed groups.
            favUsersList = delegationService.getFavoriteGroupUsers(groupName);
            boolean isFavorite = false;
            // Groups the caller has not marked are dropped completely, so this view only holds the
            // caller's favourites.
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
        // The name list is rebuilt from the map, so the paging and the groupsInfo entries cover
        // the same favourites in the same order.
        filteredGroupNames = new ArrayList<>(favGroupNamesWithUserCount.keySet());

        //Implement Pagination
        Map<String, Object> paginatedGroups = new WeakHashMap<String, Object>();
        // Pages hold 20 groups, and the page count is the ceiling of the group count divided by
        // 20: for example, 41 groups give 3 pages.
        int totalGroups = favGroupNamesWithUserCount.size();
        if (paginate) {
            // pagination
            int totalPage = (int) Math.ceil(totalGroups / 20.0);

            // The pager shows a window of at most five page numbers, from startPage to endPage. A
            // window that runs past the last page is pulled back to end on it. For example, 3
            // pages with startPage 6, endPage 10 and page 10 give page 3, endPage 3 and startPage
            // 1.
            if (totalPage < endPage) {
                if (page == endPage) {
                    page = totalPage;
                }
                endPage = totalPage;
                startPage = endPage - 4;

                if (startPage < 1) {
                    startPage = 1;
                }

                // A window of a single page is marked by an endPage of -1. For example, one page
                // of results with endPage 5 gives startPage 1 and then endPage -1.
                if (endPage == startPage) {
                    endPage = -1;
                }

            } else if (endPage < startPage + 4) {
                int reqEndPage = startPage + 4;
                endPage = (reqEndPage <= totalPage) ? reqEndPage : totalPage;
            }

            // With no favourites the page is reset to 1, so the subList below takes the empty
            // range from 0 to 0.
            if (favGroupNamesWithUserCount.isEmpty()) {
                endPage = -1;
                page = 1;
            }

            // A full page is taken when enough groups remain, otherwise the tail. For example, 45
            // groups on page 3 give the indexes 40 up to 45.
            if (totalGroups >= ((page - 1) * 20 + 20)) {
                filteredGroupNames = filteredGroupNames.subList((page - 1) * 20, ((page - 1) * 20) + 20);
            } else {
                filteredGroupNames = filteredGroupNames.subList((page - 1) * 20, totalGroups);
            }
            paginatedGroups.put("delegatedGroups", filteredGroupNames);
            // The pager entity is built from the window values after the adjustments above.
            paginatedGroups.put("pageEntity", delegatedGroupPaginationService.positionThePager(startPage, page, endPage, totalGroups, 20));
        } else {
            paginatedGroups.put("delegatedGroups", filteredGroupNames);
        }

        // groupsInfo always holds every favourite, not just those on the current page, so a paged
        // answer still carries details for all of them.
        paginatedGroups.put("groupsInfo", favGroupNamesWithUserCount);
        paginatedGroups.put("appName", appName);
        paginatedGroups.put("total", totalGroups);
        // viewPreference tells the client which of the three views produced this data.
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
    @Produces({MediaType.APPLICATION_JSON})
    public Response listMyRecentGroups(@QueryParam("filterText") String filterText, @QueryParam("paginate") boolean paginate, @QueryParam("startPage") Integer startPage, @QueryParam("page") Integer page, @QueryParam("endPage") Integer endPage, @QueryParam("pageSize") Integer pageSize) {
        if (userManager.getRemoteUserKey() == null)
            return Response.status(403).build();

        if (isInValid())
            return Response.status(204).build();

        Map<String, Object> groupNamesWithUserCount = new LinkedHashMap<>();
        List<String> groupNames = delegationService.getGroupDelegation(userManager.getRemoteUserKey().getStringValue());
        List<String> filteredGroupNames = new ArrayList<String>();
        filterText = filterText != null && !filterText.equals("undefined") ? filterText:"";
        if (StringUtils.isNotEmpty(filterText)) {
            for (String grp : groupNames) {
                if (grp.contains(filterText)) {
                    filteredGroupNames.add(grp);
                }
            }
        } else {
            filteredGroupNames = groupNames;
        }
        // The entities for the filtered names are loaded here so that they can be ordered by ID.
        List<DelegationGroup> delGroupObjs = delegationService.getDelegationGroupObjs(filteredGroupNames);
        // After sorting, the order no longer depends on how the delegation service listed the
        // names.
        Collections.sort(delGroupObjs, new SortDelGroupsbyID());
        // The names are taken again from the sorted entities, so delGroupObjs and
        // filteredGroupNames stay aligned index by index for the slice taken further down.
        filteredGroupNames = delGroupObjs.stream().map(DelegationGroup::getGroupName).collect(Collectors.toList());
        //Implement Pagination
        Map<String, Object> paginatedGroups = new WeakHashMap<String, Object>();
        int totalGroups = filteredGroupNames.size();
        if (paginate) {
            // pagination
            int totalPage = (int) Math.ceil(totalGroups / 20.0);

            // This is the same five-page window adjustment as in the favourite listing, applied to
            // all managed groups.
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
                endPage = (reqEndPage <= totalPage) ? reqEndPage : totalPage;
            }

            // With no groups the page is reset to 1, so the subList below takes the empty range.
            if (filteredGroupNames.isEmpty()) {
                endPage = -1;
                page = 1;
            }

            if (totalGroups >= ((page - 1) * 20 + 20)) {
                filteredGroupNames = filteredGroupNames.subList((page - 1) * 20, ((page - 1) * 20) + 20);
            } else {
                filteredGroupNames = filteredGroupNames.subList((page - 1) * 20, totalGroups);
            }
            paginatedGroups.put("delegatedGroups", filteredGroupNames);
            paginatedGroups.put("pageEntity", delegatedGroupPaginationService.positionThePager(startPage, page, endPage, totalGroups, 20));
        } else {
            paginatedGroups.put("delegatedGroups", filteredGroupNames);
        }
        String loggedInUserKey = userManager.getRemoteUserKey().getStringValue();
        // counter starts at the first index of the current page, for example 20 on page 2, so
        // delGroupObjs can be cut to the same slice as the page's names.
        int counter = paginate ? (page - 1) * 20 : 0;
        // This cut relies on the alignment set up after the sort: both lists now hold the page's
        // groups in the same order.
        delGroupObjs = delGroupObjs.subList(counter, counter + filteredGroupNames.size());
        String appName = productService.getApplicationType().toLowerCase();

        for (DelegationGroup delGroup : delGroupObjs) {
            // counter goes up before the test below. Unpaged or on page 1, the first two groups
            // are flagged as new. On page 2 counter starts at 21, so no group is flagged.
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
            // The LinkedHashMap keeps the newest-first order for the client.
            groupNamesWithUserCount.put(groupName, myGroupEntity);
        }
        paginatedGroups.put("groupsInfo", groupNamesWithUserCount);
        paginatedGroups.put("appName", appName);
        paginatedGroups.put("total", totalGroups);
        paginatedGroups.put("viewPreference", "recent");
        return Response.ok(paginatedGroups).build();
    }

    /**
     * returns a sorted result with decending IDs (most recent first)
     */
    class SortDelGroupsbyID implements Comparator<DelegationGroup>
    {
        @Override
        public int compare(DelegationGroup group1, DelegationGroup group2) {
            // The result is negative when group1 has the larger ID, so the larger ID sorts first.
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
    @Produces({MediaType.APPLICATION_JSON})
    public Response listContentsOfMyGroup(@QueryParam("group") String group, @QueryParam("paginate") boolean paginate, @QueryParam("startPage") Integer startPage, @QueryParam("page") Integer page, @QueryParam("endPage") Integer endPage, @QueryParam("searchTerm") String searchTerm) throws Exception {
        if (userManager.getRemoteUserKey() == null)
            return Response.status(403).build();

        // The value is decoded a second time after the JAX-RS query decoding, so a plus sign left
        // in the value becomes a space. This happens before the license and ownership checks.
        group = URLDecoder.decode(group,"UTF-8");

        if (isInValid())
            return Response.status(204).build();

        // Only an owner of the group may see its members; anyone else gets 403.
        if (!delegationService.hasGroupDelegation(group, userManager.getRemoteUserKey().getStringValue(), null))
            return Response.status(403).build();
        List<DelegatedUser> delegatedUsers = Lists.newArrayList();
        int totalUsers = 0;

        // With a search term, the matching users are loaded in full and paged in memory. Without
        // one, only the count is fetched here, and the page itself comes from the service further
        // down.
        if (!StringUtils.isBlank(searchTerm)) {
            delegatedUsers = delegatedGroupPaginationService.filterUsersInGroup(group, searchTerm);
            totalUsers = delegatedUsers.size();
        } else {
            totalUsers = productService.getUsersCountInGroup(group);
        }
        //Implement Pagination
        Map<String, Object> paginatedUsers = new WeakHashMap<String, Object>();
        if (paginate) {
            // pagination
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
                endPage = (reqEndPage <= totalPage) ? reqEndPage : totalPage;
            }

            // An empty result resets the page to 1, so the subList in memory takes the range from
            // 0 to 0.
            if (totalUsers == 0) {
                endPage = -1;
                page = 1;
            }

            if (!StringUtils.isBlank(searchTerm)) {
                List<DelegatedUser> filtered = Lists.newArrayList();
                if (totalUsers >= ((page - 1) * 20 + 20)) {
                    filtered = delegatedUsers.subList((page - 1) * 20, ((page - 1) * 20) + 20);
                } else {
                    filtered = delegatedUsers.subList((page - 1) * 20, totalUsers);
                }
                paginatedUsers.put("delegatedUsers", filtered);
            } else {
                // The service fetches only the requested page, by its page number.
                delegatedUsers = delegatedGroupPaginationService.getUsersInGroup(group, page);
                paginatedUsers.put("delegatedUsers", delegatedUsers);
            }
            paginatedUsers.put("pageEntity", delegatedGroupPaginationService.positionThePager(startPage, page, endPage, totalUsers, 20));

        } else {
            // Without paging and without a search term, this list is still the empty one created
            // above, since only the search path fills it.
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
    @Produces({MediaType.APPLICATION_JSON})
    public Response removeUserFromGroup(Map<String, String> data) {
        // The body holds the group name and, under user, the user key of the member to remove.
        String group = data.get("group");
        String userKey = data.get("user");

        if (userManager.getRemoteUserKey() == null)
            return Response.status(403).build();

        if (isInValid())
            return Response.status(204).build();

        // A request to remove oneself is ignored and still gets 200, so an owner cannot take away
        // their own membership here.
        if (userManager.getRemoteUserKey().getStringValue().equals(userKey))
            return Response.ok().build();

        try {
            // ProductService checks ownership again and throws for a non-owner or an unknown user
            // or group. The message is returned as plain text with 400.
            productService.removeUserFromGroup(group, userManager.getRemoteUserKey().getStringValue(), userKey);
            // The group's cache entry is dropped only after a successful removal, so the next
            // listing does not show the removed user from the cache.
            delegatedGroupPaginationService.getUserCache().remove(group);
        } catch (Exception e) {
            logger.error("Error when removing user from group: [" + group + "] Error:" + e.getMessage());
            return Response.status(Response.Status.BAD_REQUEST).type(MediaType.TEXT_PLAIN).entity(e.getMessage()).build();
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
    @Produces({MediaType.APPLICATION_JSON})
    public Response bulkRemoveUsersFromGroup(Map<String, String> data) {
        Gson converter = new Gson();
        String group = data.get("group");
        String users = data.get("users");

        // The field checks run before the login and license checks, so a bad body gets 400 even
        // from an anonymous caller.
        if (group == null || group.isEmpty()) {
            return Response.status(Response.Status.BAD_REQUEST).entity("Missing or empty 'group' field").build();
        }
        if (users == null || users.isEmpty()) {
            return Response.status(Response.Status.BAD_REQUEST).entity("Missing or empty 'users' field").build();
        }

        Type listType = new TypeToken<List<String>>() {
        }.getType();
        // The users field holds a JSON array of user keys as a string, such as ["k1","k2"], which
        // Gson parses. A value that is not such an array throws before any check below.
        List<String> userKeyList = converter.fromJson(users, listType);

        if (userManager.getRemoteUserKey() == null) {
            return Response.status(Response.Status.FORBIDDEN).build();
        }

        if (isInValid()) {
            return Response.status(Response.Status.NO_CONTENT).build();
        }

        // The loop stops at the first failure. Users removed before it stay removed and their
        // cache clearing has run; later keys are not touched, and the answer is 400.
        for (String userKey : userKeyList) {
            try {
                productService.removeUserFromGroup(group, userManager.getRemoteUserKey().getStringValue(), userKey);
                delegatedGroupPaginationService.getUserCache().remove(group);
            } catch (Exception e) {
                return Response.status(Response.Status.BAD_REQUEST).type(MediaType.TEXT_PLAIN).entity(e.getMessage()).build();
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
    @Produces({MediaType.APPLICATION_JSON})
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
        // setOrUnset is matched ignoring case. Any other value, or no value, changes nothing and
        // still returns 200.
        if (StringUtils.isNotEmpty(setOrUnset) && setOrUnset.equalsIgnoreCase("set")) {
            delegationService.addFavoriteUserGroup(group, userKey);
        } else if (StringUtils.isNotEmpty(setOrUnset) && setOrUnset.equalsIgnoreCase("unset")) {
            delegationService.removeFavoriteUserGroup(group, userKey);
        }

        return Response.ok().build();

    }

    @Path("/configured-whitelist-groups")
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    public Response getWhiteListGroups() {
        // The setting is a comma-separated list of group names, and a blank setting gives 204.
        String whiteListGroupsFromDelegation = (String) pluginSettingsFactory.createGlobalSettings().get("norsabex.delegated.group.global.configuration.whiteListGroups");
        if (null == whiteListGroupsFromDelegation || whiteListGroupsFromDelegation.trim().isEmpty()) {
            return Response.status(Response.Status.NO_CONTENT).build();
        } else {
            // Each trimmed name is returned as both id and text: " a, b" gives
            // [{id:a,text:a},{id:b,text:b}].
            List<Map<String, String>> resultList = Arrays.stream(whiteListGroupsFromDelegation.split(","))
                    .map(group -> {
                        Map<String, String> map = new HashMap<>();
                        map.put("id", group.trim());
                        map.put("text", group.trim());
                        return map;
                    })
                    .collect(Collectors.toList());
            return Response.ok(resultList).build();
        }

    }

    /*
     * This is to add bulk set of users in a group
     * If any user provided is not a part of whitelisted groups configuration
     * Then they will not be added to the target group.
     */
    @Path("/my-group/bulk")
    @POST
    @Produces({MediaType.APPLICATION_JSON})
    @Consumes({MediaType.APPLICATION_JSON})
    public Response addBulkUsersToGroup(Map<String, String> data) {
        // Null or empty request body validation
        if (data == null || data.isEmpty()) {
            return buildErrorResponse(Response.Status.BAD_REQUEST, "Request body is missing.");
        }

        // safeTrim turns null, empty or whitespace-only values into null, so a blank field fails
        // the check below.
        String group = safeTrim(data.get("group"));
        String usersList = safeTrim(data.get("user"));

        if (group == null || usersList == null) {
            return buildErrorResponse(Response.Status.BAD_REQUEST,
                    "Missing or empty 'group' or 'user' parameters.");
        }

        if (userManager.getRemoteUserKey() == null) {
            return Response.status(Response.Status.FORBIDDEN).build();
        }

        if (isInValid()) {
            return Response.status(Response.Status.NO_CONTENT).build();
        }

        // The allowed set is built once, before the loop. An empty set means no whitelist applies,
        // so every user that can be resolved is accepted.
        Set<String> allowedUserKeys = getAllowedUserKeysFromWhitelistedGroups();
        List<String> unknownUsersList = new ArrayList<>();
        int validUserProfileCounter = 0;

        try {
            // The user field is a comma-separated list; blank entries, as in a,,b, are skipped.
            String[] userKeys = usersList.split(",");
            for (String rawUserKey : userKeys) {
                String userKey = safeTrim(rawUserKey);
                if (userKey == null) {
                    continue;
                }

                // Entries go to getUserProfile(String), which in SAL takes a username. The key
                // from the profile is what is passed on to the add.
                UserProfile userProfile = userManager.getUserProfile(userKey);

                if (userProfile != null && userProfile.getUserKey() != null) {
                    // The allowed set holds the usernames of the members of the whitelisted
                    // groups, and each entry is compared with it exactly as typed.
                    if (!allowedUserKeys.isEmpty() && !allowedUserKeys.contains(userKey)) {
                        unknownUsersList.add(userKey);
                    } else {
                        // ProductService checks ownership again for each add. An exception ends
                        // the loop and keeps the earlier adds, but skips the cache removal below,
                        // and the answer is 400.
                        productService.addUserToGroup(group,
                                userManager.getRemoteUserKey().getStringValue(),
                                userProfile.getUserKey().getStringValue());
                        validUserProfileCounter++;
                    }
                } else {
                    unknownUsersList.add(userKey);
                }
            }
            // The cache is cleared once for the group after all the adds.
            delegatedGroupPaginationService.getUserCache().remove(group);
        } catch (Exception e) {
            return buildErrorResponse(Response.Status.BAD_REQUEST,
                    "Error adding users to group: " + e.getMessage());
        }

        // The answer reports how many users were added and which entries were unknown or outside
        // the whitelist.
        return buildSuccessResponse(validUserProfileCounter, unknownUsersList);
    }

    /**
     * Adds user to a group that the logged in user can manage
     * @return Response
     *
     */
    @Path("/my-group")
    @POST
    @Produces({MediaType.APPLICATION_JSON})
    public Response addUserToGroup(Map<String, String> data) {
        String group = data.get("group");

        if (userManager.getRemoteUserKey() == null)
            return Response.status(403).build();

        if (isInValid())
            return Response.status(204).build();
        // The user field is resolved as a username. A missing field or an unknown user gives 200
        // without changing anything.
        String userKey = data.get("user");
        try {
            if(userKey != null && group != null && userManager.getRemoteUserKey() != null) {
                UserProfile userProfile = userManager.getUserProfile(userKey);
                if (userProfile != null && userProfile.getUserKey() != null && userManager.getRemoteUserKey() != null) {
                    productService.addUserToGroup(group, userManager.getRemoteUserKey().getStringValue(), userProfile.getUserKey().getStringValue());
                    // The cache entry is dropped only after a successful add.
                    delegatedGroupPaginationService.getUserCache().remove(group);
                }
            }
        } catch (Exception e) {
            return Response.status(Response.Status.BAD_REQUEST).type(MediaType.TEXT_PLAIN).entity(e.getMessage()).build();
        }
        return Response.ok().build();
    }

    /**
     * Gets users based on the search query sent by the logged in user
     * @return Response
     *
     */
    @Path("/find-user")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response findUser(@QueryParam("user") String user, @QueryParam("group") String group){
        if (userManager.getRemoteUserKey() == null)
            return Response.status(403).build();

        if (isInValid())
            return Response.status(204).build();

        // All users are searched with no limit. The result is then narrowed by the domain
        // whitelist and by existing membership of the group.
        return Response.ok(filterUsers(group, productService.finderUsers(user, null))).build();

    }
    /**
     *  Sets the users default view preference on the user's group.
     */
    @Path("/setAsPreferredView")
    @POST
    @Produces({MediaType.APPLICATION_JSON})
    public Response setAsPreferredForUser(Map<String, String> data){
        if (userManager.getRemoteUserKey() == null){
            return Response.status(403).build();
        }
        String userKey = userManager.getRemoteUserKey().getStringValue();
        if (userKey == null){
            return Response.status(403).build();
        }

        // Any non-empty setView value is stored as given, and my-preferred-view returns it later.
        String setView = data.get("setView");
        if(StringUtils.isNotEmpty(setView)){
            delegationService.setAsPreferredViewForUser(setView, userKey);
        }
        return Response.ok().build();
    }

    /**
     * Filter the found users by the email domain whitelist and drop those already in the group
     * @return filtered users
     *
     */
    private DelegatedUserDTO filterUsers(String group, List<DelegatedUser> finderUsers) {
        boolean flag = false;
        DelegatedUserDTO delegatedUserDTO = new DelegatedUserDTO();
        List<String> usernamesInDelegatedGroup = new ArrayList<String>();
        // Found users are compared with the group's members by username, not by user key.
        for(DelegatedUser userInDelegatedGroup : productService.getUsersInGroup(group)){
            usernamesInDelegatedGroup.add(userInDelegatedGroup.getName());
        }
        // The domain filter runs first, so a member outside the allowed domains is dropped there
        // and does not set the flag.
        finderUsers = getWhiteListedUsers(finderUsers);
        Iterator<DelegatedUser> finderUsersIter = finderUsers.iterator();
        while(finderUsersIter.hasNext()){
            DelegatedUser delegatedUser = finderUsersIter.next();
            if(usernamesInDelegatedGroup.contains(delegatedUser.getName())){
                flag = true;
                finderUsersIter.remove();
            }
        }
        delegatedUserDTO.setDelegatedUsers(finderUsers);
        // isUserExists is true only when at least one found user was already a member and no one
        // is left to add. When the search matched no one at all, it stays false.
        if(flag && finderUsers.isEmpty()){
            delegatedUserDTO.setIsUserExists(true);
        }
        return delegatedUserDTO;

    }

    private List<DelegatedUser> getWhiteListedUsers(List<DelegatedUser> finderUsers) {
        String whiteListedDomains = (String) pluginSettingsFactory.createGlobalSettings().get("norsabex.delegated.group.global.configuration.whiteListedDomains");
        String includeOrExclude = (String) pluginSettingsFactory.createGlobalSettings().get("norsabex.delegated.group.global.configuration.whitelist.whitelistRadio");
        // Both the domain list and the include or exclude mode must be set; otherwise every user
        // passes.
        if(StringUtils.isNotBlank(whiteListedDomains) && StringUtils.isNotBlank(includeOrExclude)){
            String email = "";
            String emailDomain = "";
            // All whitespace is removed, so "a.com, b.com" becomes two exact domains. The
            // comparison below is case-sensitive.
            whiteListedDomains = whiteListedDomains.replaceAll("\\s", "");
            String[] domainArr = whiteListedDomains.split(",");
            for(Iterator<DelegatedUser> finderUsersIterator = finderUsers.iterator(); finderUsersIterator.hasNext();){
                DelegatedUser delegatedUser = finderUsersIterator.next();
                email = delegatedUser.getEmail();
                emailDomain = "";
                if(StringUtils.isNotBlank(email) && email.contains("@")){
                    emailDomain = email.substring(email.indexOf("@") + 1);
                }
                // exclude removes users whose domain is listed, and include removes users whose
                // domain is not listed. Any other mode value removes no one.
                if(includeOrExclude.equalsIgnoreCase("exclude") && Arrays.asList(domainArr).contains(emailDomain) ||
                        includeOrExclude.equalsIgnoreCase("include") && !Arrays.asList(domainArr).contains(emailDomain)){
                    // Users are removed in place, so the list passed in must be mutable;
                    // finderUsers returns an ArrayList.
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
        // A missing license and an invalid one both count as invalid and are logged as errors.
        // Only a license that is present and valid returns false.
        if (pluginLicenseManager.getLicense().isDefined()) {
            if (pluginLicenseManager.getLicense().get().isValid()) {
                return false;
            }
            logger.error("Delegated groups license is invalid: " + pluginLicenseManager.getLicense().get().getError().get().toString());
            return true;
        }
        logger.error("Delegated groups license is not licensed");
        return true;
    }

    /**
     * Fetches all delegations
     */
    @Path("/getAll")
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    public Response listAllDelegatedGroups() throws Exception {

        if (userManager.getRemoteUserKey() == null) {
            return Response.status(403).build();
        }

        // Ensure only admins can access
        if (userManager.getRemoteUserKey() == null || !userManager.isAdmin(userManager.getRemoteUser().getUserKey())) {
            return Response.status(403).build();
        }

        if (isInValid()) {
            return Response.status(204).build();
        }

        List<String> allDelegatedGroups = delegationService.getAllDelegatedGroupNames();
        JSONArray delegatedGroupsJson = new JSONArray();
        for (String delegatedGroup : allDelegatedGroups) {
            // Each group is built as a JSON string and parsed back into a JSONObject so that it
            // can sit in the array.
            delegatedGroupsJson.put(new JSONObject(getDelegatedGroupAsStr(delegatedGroup)));
        }
        return Response.ok(delegatedGroupsJson.toString()).build();
    }

    /**
     * Fetch the delegated group definition for a given group.
     * @param groupName the group to look up
     * @return the group with its owners as JSON
     */
    @Path("/getGroup/{group}")
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    public Response getGroup(final @PathParam("group") String groupName) {
        Response validationResponse = validateRequest();
        if (validationResponse != null) {
            return validationResponse;
        }
        // The answer is the object built below, with the owner lists taken from the stored
        // delegations.
        return Response.ok(getDelegatedGroupAsStr(groupName)).build();
    }

    @Path("/groups")
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    public Response getGroupByQuery(@QueryParam("group") String groupName) {
        Response validationResponse = validateRequest();
        if (validationResponse != null) {
            return validationResponse;
        }
        if (groupName == null || groupName.trim().isEmpty()) {
            logger.warn("Group name is null or empty.");
            return Response.status(Response.Status.BAD_REQUEST).entity("{\"error\": \"Missing required query parameter: group\"}").build();
        }
        // The name is decoded again after the JAX-RS query decoding, so a plus sign left in the
        // value becomes a space.
        groupName = URLDecoder.decode(groupName, StandardCharsets.UTF_8);
        String groupResult = getDelegatedGroupAsStr(groupName);
        if (groupResult == null) {
            return Response.status(Response.Status.NO_CONTENT).build();
        }
        return Response.ok(groupResult).build();
    }

    /**
     * Returns null when the caller may go on, which means an administrator with a valid license.
     * Anonymous or non-administrator callers get 403, and an invalid license gets 204.
     */
    private Response validateRequest() {
        // Ensure only admins can access
        if (userManager.getRemoteUserKey() == null || !userManager.isAdmin(userManager.getRemoteUser().getUserKey()))
            return Response.status(Response.Status.FORBIDDEN).build();
        if (isInValid())
            return Response.status(Response.Status.NO_CONTENT).build();
        return null;
    }

    /**
     * Owners from every matching delegation group are gathered into comma-joined lists, and the
     * trailing comma is removed. An unknown group gives an object with empty owner lists.
     */
    private String getDelegatedGroupAsStr(final String groupName) {
        StringBuilder userOwners = new StringBuilder();
        StringBuilder groupOwners = new StringBuilder();
        for (DelegationGroup delegation : delegationService.getDelegatedGroup(groupName)) {
            for (GroupOwner groupOwner: delegation.getGroupOwners()) {
                groupOwners.append(groupOwner.getOwnerName() + ",");
            }
            for (UserOwner userOwner: delegation.getUserOwners()) {
                // User owners are stored by key and shown by username when a profile exists,
                // otherwise by the raw key.
                UserProfile userProfile = userManager.getUserProfile(new UserKey(userOwner.getOwnerKey()));
                if (userProfile != null)
                    userOwners.append(userProfile.getUsername() + ",");
                else {
                    userOwners.append(userOwner.getOwnerKey() + ",");
                }
            }
        }
        JSONObject delegatedGroupJson =  new JSONObject();
        try {
            delegatedGroupJson.put("group", groupName);
            // For example, the owner groups a and b give the string "a,b".
            delegatedGroupJson.put("groupOwners", StringUtils.removeEnd(groupOwners.toString(),","));
            delegatedGroupJson.put("userOwners", StringUtils.removeEnd(userOwners.toString(), ","));
        } catch (JSONException e) {
            logger.error("Error when constructing the JSON Object:" + e.getMessage());
        }
        logger.debug(delegatedGroupJson.toString());
        return delegatedGroupJson.toString();
    }

    @Path("/export-csv")
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    @GET
    public Response exportGroupUsersAsCSV(@QueryParam("group") final String groupName, @Context HttpServletResponse response) throws IOException {
        if (userManager.getRemoteUserKey() == null) {
            return Response.status(Response.Status.FORBIDDEN).build();
        }

        if (isInValid()) {
            return Response.status(Response.Status.NO_CONTENT).build();
        }

        if (!delegationService.hasGroupDelegation(groupName, userManager.getRemoteUserKey().getStringValue(), null)) {
            return Response.status(Response.Status.FORBIDDEN).build();
        }

        // The export only covers the users cached for the group; when the cache holds none for it,
        // the answer is 204.
        List<User> users = (List) delegatedGroupPaginationService.getUserCache().get(groupName);

        if (users == null || users.isEmpty()) {
            return Response.status(Response.Status.NO_CONTENT).build();
        }
        String remoteUserName = Optional.ofNullable(userManager.getRemoteUser())
                .map(UserProfile::getUsername)
                .orElse(null);
        // The caller must also be found by username among the exported users, so an owner who is
        // not a member of the group gets 403.
        boolean userNotFound = users.stream()
                .filter(Objects::nonNull)
                .map(Principal::getName)
                .filter(Objects::nonNull)  // skip null names in users
                .noneMatch(name -> name.equals(remoteUserName));
        if (userNotFound) {
            return Response.status(Response.Status.FORBIDDEN).build();
        }

        // The gzip-compressed CSV is written straight to the servlet response. Closing the writer
        // and the gzip stream writes the end of the gzip data.
        try(GZIPOutputStream gzipOutputStream = new GZIPOutputStream(response.getOutputStream());
            OutputStreamWriter osw = new OutputStreamWriter(gzipOutputStream, StandardCharsets.UTF_8); ) {
            response.setContentType("text/csv; charset=UTF-8");
            // The file name is the group name, then -users, then the current time in milliseconds:
            // a group devs gives devs-users followed by that number and .csv.
            response.setHeader("Content-Disposition", "attachment; filename=" + groupName.concat("-users")
                    + System.currentTimeMillis() + ".csv");
            response.setHeader("Content-Encoding", "gzip");

            CSVPrinter csvFilePrinter = delegatedGroupPaginationService.exportCSV(osw, users);
            if (csvFilePrinter != null) {
                csvFilePrinter.flush();
            }
        } catch (IOException e) {
            logger.error("users-export : Exception while export", e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity("Error exporting users").build();
        }
        // 200 is returned after the body has already been streamed through the servlet response.
        return Response.ok().build();
    }

    @Path("/users/{username}/delegated-groups")
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    public Response getAllDelegatedGroupsForUser(
            @QueryParam("filter") String filter,
            @QueryParam("paginate") boolean paginate,
            @QueryParam("start_page") Integer startPage,
            @QueryParam("page") Integer page,
            @QueryParam("end_page") Integer endPage,
            @PathParam("username") String userName) {

        // Validation runs before any lookup. Unlike the other admin checks, an invalid license
        // here gives 403 with a message.
        Response validationResponse = validateRequestData(userName);
        if (validationResponse != null) {
            // Missing username, no remote user, invalid license or no admin rights
            return validationResponse;
        }

        // The path segment is a username, which is turned into the user key that the group service
        // works with.
        UserProfile userProfile = userManager.getUserProfile(userName);
        // Check if user profile is valid
        if (userProfile == null) {
            return Response.status(Response.Status.NOT_FOUND)
                    .entity("User profile not found or invalid username")
                    .build();
        }

        String requestedUserKey = String.valueOf(userProfile.getUserKey());

        // This is the same paged listing as my-groups, but for the requested user instead of the
        // caller.
        Map<String, Object> paginatedGroups = delegatedGroupPaginationService.getPaginatedGroups(requestedUserKey, filter, paginate, startPage, endPage, page);
        return Response.ok(paginatedGroups).build();
    }

    private Response validateRequestData(String userName) {
        if (userName == null) {
            return Response.status(Response.Status.BAD_REQUEST).build();
        }

        // Validate user profile
        if (userManager.getRemoteUserKey() == null) {
            return Response.status(Response.Status.FORBIDDEN)
                    .entity("User profile is not valid")
                    .build();
        }

        // Validate license
        if (isInValid()) {
            return Response.status(Response.Status.FORBIDDEN)
                    .entity("Invalid license")
                    .build();
        }

        if (!userManager.isAdmin(userManager.getRemoteUserKey())) {
            return Response.status(Response.Status.FORBIDDEN)
                    .entity("User profile has no permission for viewing the groups")
                    .build();
        }

        return null;
    }

    private String safeTrim(String value) {
        // Returns null for null, empty or whitespace-only input, otherwise the trimmed value: " a
        // " gives "a".
        return (value != null && !value.trim().isEmpty()) ? value.trim() : null;
    }

    private Response buildErrorResponse(Response.Status status, String message) {
        // Errors are sent as the JSON object {"error": message} with the given status.
        ObjectNode errorNode = new ObjectMapper().createObjectNode();
        errorNode.put("error", message);
        return Response.status(status)
                .type(MediaType.APPLICATION_JSON)
                .entity(errorNode.toString())
                .build();
    }

    private Response buildSuccessResponse(int usersAdded, List<String> unknownUsersList) {
        ObjectMapper mapper = new ObjectMapper();
        ObjectNode responseNode = mapper.createObjectNode();
        responseNode.put("status", "success");
        responseNode.put("usersAdded", usersAdded);

        // Include unknown/filtered-out users when there are any, or when no users were added
        if (!unknownUsersList.isEmpty() || usersAdded == 0) {
            ArrayNode failedArray = mapper.createArrayNode();
            for (String user : unknownUsersList) {
                failedArray.add(user);
            }
            // The key is the single string unknownUsers/usersNotInWhitelistedGroups, slash
            // included, and clients must read it under that exact name.
            responseNode.set("unknownUsers/usersNotInWhitelistedGroups", failedArray);
        }

        return Response.ok(responseNode.toString(), MediaType.APPLICATION_JSON).build();
    }

    private Set<String> getAllowedUserKeysFromWhitelistedGroups() {
        Set<String> allowedUserKeys = new HashSet<>();

        // A setting that is not a string, or is blank, means no whitelist and gives an empty set.
        Object rawSetting = pluginSettingsFactory.createGlobalSettings().get("norsabex.delegated.group.global.configuration.whiteListGroups");
        if (!(rawSetting instanceof String)) {
            return allowedUserKeys;
        }

        String whiteListGroups = ((String) rawSetting).trim();
        if (whiteListGroups.isEmpty()) {
            return allowedUserKeys;
        }

        String[] groups = whiteListGroups.split(",");
        for (String group : groups) {
            String trimmedGroup = safeTrim(group);
            if (trimmedGroup == null) {
                continue;
            }
            try {
                // The member count sets the size of the fetch, so the service returns every member
                // of the whitelisted group.
                int totalUsers = productService.getUsersCountInGroup(trimmedGroup);
                List<DelegatedUser> users = delegatedGroupPaginationService.getAllUsersInGroup(trimmedGroup, totalUsers);

                for (DelegatedUser user : users) {
                    if (user != null && user.getName() != null) {
                        // Usernames are collected here, matching how the bulk add compares its
                        // entries.
                        allowedUserKeys.add(user.getName());
                    }
                }
            } catch (Exception e) {
                // A group that fails is logged and skipped, so the set can be smaller than the
                // configured whitelist suggests.
                logger.error("Error in getting users from group : Exception while retrieval", e);
            }
        }
        return allowedUserKeys;
    }


}
