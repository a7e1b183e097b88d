/*
 * Backs the group-administration screens: it pages and searches group members read from Crowd,
 * converts them into DelegatedUser views, writes users to CSV, and lists the groups delegated to a
 * user with user counts and favourite flags. getPaginatedGroups chains filterGroupNames,
 * adjustPagination, paginateGroups, positionThePager and buildGroupInfo, with 20 items per page
 * and a window of at most five pages. Member searches read a shared expiring cache that runs a
 * full Crowd query on a miss. The paged and bounded member lookups query Crowd directly on every
 * call.
 */
package com.norsabex.groupadmin.services;

import com.atlassian.cache.Cache;
import com.atlassian.cache.CacheLoader;
import com.atlassian.cache.CacheManager;
import com.atlassian.cache.CacheSettingsBuilder;
import com.atlassian.crowd.embedded.api.CrowdDirectoryService;
import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.OperationType;
import com.atlassian.crowd.embedded.api.Query;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.crowd.search.EntityDescriptor;
import com.atlassian.crowd.search.builder.QueryBuilder;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.google.common.collect.Lists;
import com.norsabex.groupadmin.Constants;
import com.norsabex.groupadmin.ao.DelegationService;
import com.norsabex.groupadmin.product.DelegatedUser;
import com.norsabex.groupadmin.product.ProductService;
import com.norsabex.groupadmin.rest.MyGroupEntity;
import com.norsabex.groupadmin.rest.PagerEntity;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DelegatedGroupCommonServiceImpl implements DelegatedGroupCommonService {
  /**
   * ListUserCacheLoader fills an entry on its first read, and the entry is dropped after
   * Constants.USER_CACHE_TIME minutes without access. Until then, membership changes in Crowd are
   * not seen by filterUsersInGroup.
   */
  private final Cache<String, List<User>> userCache;
  private final CacheManager cacheManager;
  private final ProductService productService;
  private final CrowdService crowdService;
  private final UserManager userManager;
  private final CrowdDirectoryService crowdDirectoryService;
  private final DelegationService delegationService;
  private static final Logger logger =
      LoggerFactory.getLogger(DelegatedGroupCommonServiceImpl.class);

  public DelegatedGroupCommonServiceImpl(
      CacheManager cacheManager,
      ProductService productService,
      CrowdService crowdService,
      UserManager userManager,
      CrowdDirectoryService crowdDirectoryService,
      DelegationService delegationService) {
    this.cacheManager = cacheManager;
    this.productService = productService;
    this.crowdService = crowdService;
    this.userManager = userManager;
    this.crowdDirectoryService = crowdDirectoryService;
    this.userCache =
        cacheManager.getCache(
            DelegatedGroupCommonServiceImpl.class.getName() + ".cache",
            new ListUserCacheLoader(),
            new CacheSettingsBuilder().expireAfterAccess(Constants.USER_CACHE_TIME, TimeUnit.MINUTES).build());
    this.delegationService = delegationService;
  }

  /**
   * Returns 0 at the middle, 1 or 2 right of it (2 at endPage), and -1 or -2 left of it (-2 at
   * startPage). The middle is the window's sum divided by 5: window 3..7 sums to 25, so the middle
   * is 5, page 6 gives 1, page 7 gives 2, page 4 gives -1 and page 3 gives -2. Null arguments fail
   * on unboxing.
   */
  @Override
  public int getPagePosition(Integer startPage, Integer page, Integer endPage) {
    int sum = 0;
    int middleNo = 0;

    for (int i = startPage; i <= endPage; i++) {
      sum = sum + i;
    }

    middleNo = sum / 5;

    if (page == middleNo) {
      return 0;
    } else if (page > middleNo && page == endPage) {
      return 2;
    } else if (page > middleNo && page < endPage) {
      return 1;
    } else if (page < middleNo && page == startPage) {
      return -2;
    } else if (page < middleNo && page > startPage) {
      return -1;
    } else {
      // Pages outside the window, such as one below startPage, also get 0, so positionThePager
      // keeps the window as it is.
      return 0;
    }
  }

  /**
   * updates the start and end pages given a set of start, page and end vaues
   *
   * @param startPage
   *            given start page number
   * @param page
   *            current page requested by the user
   * @param endPage
   *            given end page number
   * @param totalItems
   *            total number of users
   * @param pageSize
   *            number of user in a given page
   * @return a pageEntity encapsulated start, current, end page resources
   *         including total size, rest response size
   */
  @Override
  public PagerEntity positionThePager(
      int startPage, int page, int endPage, int totalItems, int pageSize) {
    // Float division rounded up: 42 items at 20 per page gives 2.1, so 3 pages.
    int totalPages = (int) Math.ceil((float) totalItems / pageSize);
    PagerEntity pager = new PagerEntity();
    pager.setTotalSize(totalItems);
    pager.setPage(page);

    // -1 means no window exists yet, so one is built from page 1 spanning up to five pages: 3
    // total pages give 1..3, and 12 give 1..5.
    if (endPage == -1) {
      endPage = totalPages >= 5 ? 5 : totalPages;
      pager.setStartPage(1);
      pager.setEndPage(endPage);

      return pager;
    }

    int position = getPagePosition(startPage, page, endPage);

    // The window moves only for an off-centre page that is neither the first nor the last. It
    // shifts by the position value, one step less when that would pass page 1 or totalPages. With
    // window 3..7 and page 7, 10 total pages give 5..9, but 8 total pages give 4..8.
    if (position != 0 && page != 1 && page != totalPages) {
      if (position == -1) {
        // Page 2 left of centre implies the window already starts at 1, so it stays rather than
        // starting at page 0.
        if ((page - 1) == 1) {
          pager.setStartPage(startPage);
          pager.setEndPage(endPage);
        } else {
          pager.setStartPage(startPage - 1);
          pager.setEndPage(endPage - 1);
        }
      } else if (position == -2) {
        if ((page - 1) == 1) {
          pager.setStartPage(startPage - 1);
          pager.setEndPage(endPage - 1);
        } else {
          pager.setStartPage(startPage - 2);
          pager.setEndPage(endPage - 2);
        }
      } else if (position == 1) {
        if ((page + 1) == totalPages) {
          pager.setStartPage(startPage);
          pager.setEndPage(endPage);
        } else {
          pager.setStartPage(startPage + 1);
          pager.setEndPage(endPage + 1);
        }
      } else if (position == 2) {
        if ((page + 1) == totalPages) {
          pager.setStartPage(startPage + 1);
          pager.setEndPage(endPage + 1);
        } else {
          pager.setStartPage(startPage + 2);
          pager.setEndPage(endPage + 2);
        }
      } else {
        pager.setStartPage(startPage);
        pager.setEndPage(endPage);
      }
    } else {
      pager.setStartPage(startPage);
      pager.setEndPage(endPage);
    }

    return pager;
  }

  @Override
  public List<DelegatedUser> filterUsersInGroup(String groupName, String searchTerm) {
    // On a miss, the loader runs the full Crowd member query for the group.
    List<User> users = userCache.get(groupName);
    // Matches a case-insensitive substring of the user name, display name or email. searchTerm
    // must not be null, and an empty term matches every non-null user. Each match is converted,
    // which costs a profile lookup, an avatar lookup and a directory lookup.
    return users.stream()
        .filter(
            user ->
                user != null
                    && (user.getName().toLowerCase().contains(searchTerm.toLowerCase())
                        || user.getDisplayName().toLowerCase().contains(searchTerm.toLowerCase())
                        || user.getEmailAddress().toLowerCase().contains(searchTerm.toLowerCase())))
        .map(user -> convert(user, groupName))
        .collect(Collectors.toList());
  }

  /**
   * Returns the shared cache instance itself, so entries a caller removes are reloaded on the next
   * filterUsersInGroup call.
   */
  @Override
  public Cache<String, List<User>> getUserCache() {
    return userCache;
  }

  private class ListUserCacheLoader implements CacheLoader<String, List<User>> {
    @Override
    public List<User> load(@Nonnull String groupName) {
      return loadUserList(groupName);
    }
  }

  /**
   * -1 lifts the result limit, so the cache holds every member of the group. The result is
   * copied into a new list, which is what gets cached.
   */
  List<User> loadUserList(String groupName) {
    Query<User> query =
        QueryBuilder.queryFor(User.class, EntityDescriptor.user())
            .childrenOf(EntityDescriptor.group())
            .withName(groupName)
            .returningAtMost(-1);
    Iterable<User> result = this.crowdService.search(query);
    return Lists.newArrayList(result);
  }

  /**
   * Pages are 1-based with a fixed size of 20, so page 3 skips 40 members and returns up to 20. No
   * cache is used.
   */
  @Override
  public List<DelegatedUser> getUsersInGroup(String group, int page) {
    List<DelegatedUser> delegatedUsers = new ArrayList<>();

    Query<User> query =
        QueryBuilder.queryFor(User.class, EntityDescriptor.user())
            .childrenOf(EntityDescriptor.group())
            .withName(group)
            .startingAt((page - 1) * 20)
            .returningAtMost(20);
    Iterable<User> result = crowdService.search(query);
    result.forEach(user -> delegatedUsers.add(convert(user, group)));
    return delegatedUsers;
  }

  @Override
  public List<DelegatedUser> getAllUsersInGroup(String group, int userCount) {
    List<DelegatedUser> delegatedUsers = new ArrayList<>();
    // A null or blank name yields an empty list without querying Crowd. The name is trimmed for
    // the query, but convert receives it untrimmed.
    if (group != null && !group.trim().isEmpty()) {
      try {
        Query<User> query =
            QueryBuilder.queryFor(User.class, EntityDescriptor.user())
                .childrenOf(EntityDescriptor.group())
                .withName(group.trim())
                .returningAtMost(userCount);

        Iterable<User> result = crowdService.search(query);

        if (result != null) {
          for (User user : result) {
            if (user != null) {
              DelegatedUser delegatedUser = convert(user, group);
              delegatedUsers.add(delegatedUser);
            }
          }
        }
      } catch (Exception e) {
        // Only the message is logged; the exception is rethrown unchanged.
        logger.error("Error retrieving users for group '" + group + "': " + e.getMessage());
        throw e;
      }
    }
    return delegatedUsers;
  }

  /**
   * Writes a header row and then one row per user. The printer is returned without being flushed
   * or closed, so the caller must flush or close it before the rows reach the stream.
   */
  @Override
  public CSVPrinter exportCSV(OutputStreamWriter osw, List<User> delegatedUsers) throws IOException {
    // Uses a bare \n record separator instead of the CRLF that CSVFormat.DEFAULT uses.
    CSVFormat csvFileFormat =
        CSVFormat.DEFAULT.withDelimiter(',').withRecordSeparator("\n");
    CSVPrinter csvFilePrinter = new CSVPrinter(osw, csvFileFormat);
    try {
      csvFilePrinter.printRecord("Username", "Name", "Email");
      for (User user : delegatedUsers) {
        csvFilePrinter.printRecord(user.getName(), user.getDisplayName(), user.getEmailAddress());
      }

    } catch (IOException e) {
        logger.error("Error while exporting CSV: {}", e.getMessage(), e);
        throw e;
    }
    return csvFilePrinter;
  }

  @Override
  public Map<String, Object> getPaginatedGroups(String requestedUserKey,
                                                String filterText, boolean paginate,
                                                Integer startPage, Integer endPage, Integer page) {

    // Names are filtered before counting, so total and the pager describe the filtered set.
    List<String> groupNames = delegationService.getGroupDelegation(requestedUserKey);
    List<String> filteredGroupNames = filterGroupNames(groupNames, filterText);

    Map<String, Object> paginatedGroups = new HashMap<>();
    int totalGroups = filteredGroupNames.size();

    if (paginate) {
      // The page and window are clamped before slicing, so paginateGroups and positionThePager
      // never get a window past the last page. Without paginate, every filtered name is returned
      // and there is no pageEntity.
      int[] adjusted = adjustPagination(totalGroups, startPage, endPage, page);
      startPage = adjusted[0];
      endPage = adjusted[1];
      page = adjusted[2];
      filteredGroupNames = paginateGroups(filteredGroupNames, page);
      paginatedGroups.put("pageEntity", positionThePager(startPage, page, endPage, totalGroups, 20));
    }

    String appName = productService.getApplicationType().toLowerCase();
    Map<String, Object> groupNamesWithUserCount = buildGroupInfo(requestedUserKey, filteredGroupNames, appName);

    paginatedGroups.put("delegatedGroups", filteredGroupNames);
    paginatedGroups.put("groupsInfo", groupNamesWithUserCount);
    paginatedGroups.put("appName", appName);
    paginatedGroups.put("total", totalGroups);
    paginatedGroups.put("viewPreference", "default");
    return paginatedGroups;

  }

  private List<String> filterGroupNames(List<String> groupNames, String filterText) {
    // Both null and the literal "undefined" mean no filter, and the input list itself is returned.
    // Otherwise the match is a case-sensitive substring test.
    filterText = (filterText != null && !filterText.equals("undefined")) ? filterText : "";

    if (StringUtils.isEmpty(filterText)) {
      return groupNames;
    }

    List<String> filteredGroupNames = new ArrayList<>();
    for (String grp : groupNames) {
      if (grp.contains(filterText)) {
        filteredGroupNames.add(grp);
      }
    }
    return filteredGroupNames;
  }

  /**
   * Returns {startPage, endPage, page} with 20 groups per page. For example, 45 groups make 3
   * pages, so a request for window 1..5 on page 5 becomes window 1..3 on page 3.
   */
  private int[] adjustPagination(int totalGroups, Integer startPage, Integer endPage, Integer page) {
    int totalPages = (int) Math.ceil(totalGroups / 20.0);

    if (totalPages < endPage) {
      if (page == endPage) {
        page = totalPages;
      }
      endPage = totalPages;
      startPage = Math.max(endPage - 4, 1);

      // A single-page window becomes -1, which makes positionThePager rebuild the window from page
      // 1.
      if (endPage == startPage) {
        endPage = -1;
      }
    } else if (endPage < startPage + 4) {
      int reqEndPage = startPage + 4;
      endPage = (reqEndPage < totalPages) ? reqEndPage : totalPages;
    }

    // With no groups at all, the pager is reset and page becomes 1, whatever the clamping above
    // produced.
    if (totalGroups == 0) {
      endPage = -1;
      page = 1;
    }
    return new int[] {startPage, endPage, page};
  }

  /**
   * Returns a view of the list, not a copy. Page 3 of 45 names covers indices 40 to 44. A start
   * index beyond the size throws IndexOutOfBoundsException.
   */
  private List<String> paginateGroups(List<String> filteredGroupNames, Integer page) {
    int startIndex = (page - 1) * 20;
    int endIndex = Math.min(startIndex + 20, filteredGroupNames.size());
    return filteredGroupNames.subList(startIndex, endIndex);
  }

  /**
   * The LinkedHashMap keeps the page order. Each group costs one favourites lookup and one
   * user-count call.
   */
  private Map<String, Object> buildGroupInfo(String requestedUserKey, List<String> filteredGroupNames, String appName) {
    Map<String, Object> groupNamesWithUserCount = new LinkedHashMap<>();
    for (String groupName : filteredGroupNames) {
      List<String> favUsersList = delegationService.getFavoriteGroupUsers(groupName);
      boolean isFavorite = favUsersList.contains(requestedUserKey);
      MyGroupEntity myGroupEntity = new MyGroupEntity();
      myGroupEntity.setGroupName(groupName);
      myGroupEntity.setUserCount(productService.getUsersCountInGroup(groupName));
      myGroupEntity.setIsFavorite(isFavorite);
      myGroupEntity.setAppName(appName);
      groupNamesWithUserCount.put(groupName, myGroupEntity);
    }
    return groupNamesWithUserCount;
  }

  /**
   * The key stays null when the user manager has no profile for the user. Jira takes its avatar by
   * key and adds a nested-group flag, while other products take the avatar by user name. Both
   * branches read the read-only flag from the user's directory and copy the active flag.
   */
  private DelegatedUser convert(User user, String groupName) {
    String key = null;
    UserProfile userProfile = userManager.getUserProfile(user.getName());
    if (userProfile != null) {
      key = userProfile.getUserKey().getStringValue();
    }
    DelegatedUser delegatedUser = null;
    if (productService.getApplicationType().equals(Constants.JIRA)) {
      String avatarUrl = productService.getAvatarUrl(key);
      boolean isFromNestedGroup = productService.isFromNestedGroup(key, groupName);
      delegatedUser =
          new DelegatedUser(
              key,
              user.getDisplayName(),
              user.getName(),
              user.getEmailAddress(),
              true,
              isUserReadOnly(user.getDirectoryId()),
              avatarUrl,
              isFromNestedGroup,
              true);
    } else {
      delegatedUser =
          new DelegatedUser(
              key,
              user.getDisplayName(),
              user.getName(),
              user.getEmailAddress(),
              true,
              isUserReadOnly(user.getDirectoryId()));
      delegatedUser.setUserAvatar(productService.getAvatarUrl(user.getName()));
    }
    delegatedUser.setActive(user.isActive());
    return delegatedUser;
  }

  /**
   * A user is read-only when their directory does not permit UPDATE_USER. An unknown directory id
   * returns false.
   */
  private boolean isUserReadOnly(long directoryId) {
    Directory directory = this.crowdDirectoryService.findDirectoryById(directoryId);
    if (directory != null) {
      return !directory.getAllowedOperations().contains(OperationType.UPDATE_USER);
    }
    return false;
  }
}
