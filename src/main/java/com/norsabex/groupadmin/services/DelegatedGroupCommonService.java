/*
 * Declares operations for pager windows, listing and searching group members, a per-group member
 * cache, CSV export of users, and paged listings of the groups delegated to a user.
 */
package com.norsabex.groupadmin.services;

import com.atlassian.cache.Cache;
import com.atlassian.crowd.embedded.api.User;
import com.norsabex.groupadmin.product.DelegatedUser;
import com.norsabex.groupadmin.rest.PagerEntity;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.List;
import java.util.Map;

import org.apache.commons.csv.CSVPrinter;

public interface DelegatedGroupCommonService {

  /**
   * Returns where page sits inside the startPage..endPage window, from -2 to 2; positionThePager
   * uses this value to shift the window.
   */
  int getPagePosition(Integer startPage, Integer page, Integer endPage);

  PagerEntity positionThePager(
      int startPage, int page, int endPage, int totalItems, int pageSize);

  List<DelegatedUser> filterUsersInGroup(String group, String searchTerm);

  /**
   * The cache is keyed by group name and holds that group's full member list.
   */
  Cache<String, List<User>> getUserCache();

  List<DelegatedUser> getUsersInGroup(String group, int page);

  CSVPrinter exportCSV(OutputStreamWriter osw, List<User> delegatedUsers) throws IOException;

  Map<String, Object> getPaginatedGroups(String requestedUserKey,
                                         String filterText, boolean paginate,
                                         Integer startPage, Integer endPage, Integer page);
  List<DelegatedUser> getAllUsersInGroup(String group, int userCount);
}
