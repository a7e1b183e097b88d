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
import com.norsabex.groupadmin.product.DelegatedUser;
import com.norsabex.groupadmin.product.ProductService;
import com.norsabex.groupadmin.rest.PagerEntity;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DelegatedGroupCommonServiceImpl implements DelegatedGroupCommonService {

    private final Cache<String, List<User>> userCache;
    private final CacheManager cacheManager;
    private final ProductService productService;
    private final CrowdService crowdService;
    private final UserManager userManager;
    private final CrowdDirectoryService crowdDirectoryService;

    private static final Logger logger = LoggerFactory.getLogger(DelegatedGroupCommonServiceImpl.class);

    public DelegatedGroupCommonServiceImpl(CacheManager cacheManager, ProductService productService,
                                           CrowdService crowdService, UserManager userManager, CrowdDirectoryService crowdDirectoryService) {
        this.cacheManager = cacheManager;
        this.productService = productService;
        this.crowdService = crowdService;
        this.userManager = userManager;
        this.crowdDirectoryService = crowdDirectoryService;
        // Entries expire only after five minutes without access, so a group read more often than
        // that keeps its cached member list and does not see membership changes. A miss runs the
        // loader, which fetches the whole group.
        this.userCache = cacheManager.getCache(
                DelegatedGroupCommonServiceImpl.class.getName() + ".cache",
                new ListUserCacheLoader(),
                new CacheSettingsBuilder().expireAfterAccess(5, TimeUnit.MINUTES).build()
        );
    }

    @Override
    public int getPagePosition(Integer startPage, Integer page,
                               Integer endPage) {
        int sum = 0;
        int middleNo = 0;
        for (int i = startPage; i <= endPage; i++)
            sum += i;

        // This is the middle page only when the window spans exactly five consecutive pages: 3..7
        // sums to 25, and 25 / 5 gives 5. Results are 0 for the middle, -1 or 1 for a page inside
        // the window, and -2 or 2 for an edge; negative means left of the middle. Null arguments
        // fail on unboxing.
        middleNo = sum / 5;
        if (page == middleNo)
            return 0;
        else if (page > middleNo && page.equals(endPage)) // we are at the right
            // edge of the pager with
            // most right
            return 2;
        else if (page > middleNo && page < endPage)
            return 1;
        else if (page < middleNo && page.equals(startPage)) // we are at the left
            // edge of the pager with
            // most left
            return -2;
        else if (page < middleNo && page > startPage)
            return -1;
        else
            return 0;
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
    public PagerEntity positionThePager(int startPage, int page, int endPage,
                                        int totalItems, int pageSize) {
        // Float division rounds a partial page up: 45 items at 20 per page gives 3 pages. With
        // pageSize 0 the cast yields Integer.MAX_VALUE, or 0 when totalItems is also 0.
        int totalPages = (int) Math.ceil((float) totalItems / pageSize);
        PagerEntity pager = new PagerEntity();
        pager.setTotalSize(totalItems);
        pager.setPage(page);
        // An endPage of -1 marks the first request. The window starts at 1 and spans at most five
        // pages: 3 total pages gives 1..3.
        if (endPage == -1) {
            endPage = totalPages >= 5 ? 5 : totalPages;
            pager.setStartPage(1);
            pager.setEndPage(endPage);
            return pager;
        }
        int position = getPagePosition(startPage, page, endPage);
        // On the first or last page the window stays where it is, whatever the position.
        if (position == 0 || page == 1 || page == totalPages) // position at the
            // center, or
            // first or last page:
            // keep the pager as is
            {
                pager.setStartPage(startPage);
                pager.setEndPage(endPage);
            }
        else if (position == -1) {
            // Position -1 on page 2 implies the window starts at 1, so shifting left would show
            // page 0.
            if (page - 1 == 1) {
                pager.setStartPage(startPage);
                pager.setEndPage(endPage);
            } else {
                pager.setStartPage(startPage - 1);
                pager.setEndPage(endPage - 1);
            }
        } else if (position == -2) {
            // At the left edge the window shifts two to centre the page, for example 4..8 on page
            // 4 becomes 2..6. On page 2 it shifts only one, so the start stays at 1.
            if (page - 1 == 1) {
                pager.setStartPage(startPage - 1);
                pager.setEndPage(endPage - 1);
            } else {
                pager.setStartPage(startPage - 2);
                pager.setEndPage(endPage - 2);
            }
        } else if (position == 1) {
            // Here endPage must be the last page, so shifting right would pass it.
            if (page + 1 == totalPages) {
                pager.setStartPage(startPage);
                pager.setEndPage(endPage);
            } else {
                pager.setStartPage(startPage + 1);
                pager.setEndPage(endPage + 1);
            }
        } else if (position == 2) {
            // At the right edge the window shifts two, for example 3..7 on page 7 becomes 5..9. On
            // the second-last page it shifts one, so the end stays on the last page.
            if (page + 1 == totalPages) {
                pager.setStartPage(startPage + 1);
                pager.setEndPage(endPage + 1);
            } else {
                pager.setStartPage(startPage + 2);
                pager.setEndPage(endPage + 2);
            }
        } else // safety net
            // and
            // shouldn't
            // ever
            // be
            // here...
            {
                pager.setStartPage(startPage);
                pager.setEndPage(endPage);
            }
        return pager;
    }

    @Override
    public List<DelegatedUser> filterUsersInGroup(String groupName, String username) {
        // Matches case-insensitively against username, display name or email over the cached full
        // group. The search term must not be null. Null list entries are skipped.
        final List<User> users = userCache.get(groupName);

        List<DelegatedUser> collectDelegatedUsers = users.stream()
                .filter(user -> {
                    if (user != null) {
                        return (user.getName().toLowerCase().contains(username.toLowerCase())
                                || user.getDisplayName().toLowerCase().contains(username.toLowerCase())
                                || user.getEmailAddress().toLowerCase().contains(username.toLowerCase()));
                    } else {
                        return false;
                    }
                })
                .map(user -> convert(user, groupName))
                .collect(Collectors.toList());
        return collectDelegatedUsers;
    }

    @Override
    public Cache<String, List<User>> getUserCache() {
        return userCache;
    }

    private class ListUserCacheLoader implements CacheLoader<String, List<User>> {

        @Nonnull
        @Override
        public List<User> load(@Nonnull final String groupName) {
            return renderUserList(groupName);
        }
    }

    /**
     * A limit of -1 asks Crowd for all matching users, not a page. The result is copied into a new
     * list, which is what gets cached.
     */
    List<User> renderUserList(String 	groupName) {
        final Query<User> query = QueryBuilder
                .queryFor(User.class, EntityDescriptor.user())
                .childrenOf(EntityDescriptor.group())
                .withName(groupName)
                .returningAtMost(-1);

        final Iterable<User> result = crowdService.search(query);
        return Lists.newArrayList(result);
    }

    @Override
    public List<DelegatedUser> getUsersInGroup(String 	group, int 	page) {
        final List<DelegatedUser> delegatedUsers = new ArrayList<>();
        // The page size is fixed at 20 here, independent of any pageSize given to
        // positionThePager; page 3 returns users 40 to 59. This bypasses the cache and queries the
        // directory on every call.
        final Query<User> query = QueryBuilder
                .queryFor(User.class, EntityDescriptor.user())
                .childrenOf(EntityDescriptor.group())
                .withName(group)
                .startingAt((page-1) *20)
                .returningAtMost(20);

        final Iterable<User> result = crowdService.search(query);
        result.forEach(user -> {
            delegatedUsers.add(convert(user, group));
        });

        return delegatedUsers;
    }

    @Override
    public CSVPrinter exportCSV(OutputStreamWriter osw, List<User> users) throws IOException {

        // Writes a header row, then one row per user. The printer is returned open and unflushed;
        // the caller owns it and must flush or close it, or rows may stay buffered. On an
        // IOException the error is logged and rethrown, and the printer is not closed.
        final CSVFormat csvFileFormat = CSVFormat.DEFAULT.withDelimiter(',').withRecordSeparator("\n");
        final CSVPrinter csvFilePrinter = new CSVPrinter(osw, csvFileFormat	);
        try {
            csvFilePrinter.printRecord("Username", "Name", "Email");


            for (final User user: users) {
                csvFilePrinter.printRecord(user.getName(),user.getDisplayName(), user.getEmailAddress() );
            }
        } catch (IOException e) {
            logger.error("Error while exporting CSV: {}", e.getMessage(),e);
            throw e;
        }
        return csvFilePrinter;
    }



    private DelegatedUser convert(User user, String groupName) {
        // The key stays null when the user has no profile.
        String key = null;

        final UserProfile userProfile = userManager.getUserProfile(user.getName());
        if (userProfile != null) {
            key = userProfile.getUserKey().getStringValue();
        }

        final DelegatedUser delegatedUser;
        // The "JIRA" match is case-sensitive. Only in that branch is the avatar looked up by user
        // key and nested-group membership resolved. Other products look the avatar up by username.
        if (productService.getApplicationType().equals("JIRA")) {
            String avatarUrl = productService.getAvatarUrl(key);
            boolean isFromNestedGroup = productService.isFromNestedGroup(key, groupName);
            delegatedUser = new DelegatedUser(key, user.getDisplayName(), user.getName(), user.getEmailAddress(), true, isUserReadOnly(user.getDirectoryId()), avatarUrl, isFromNestedGroup, true);
        } else {
            delegatedUser = new DelegatedUser(key, user.getDisplayName(), user.getName(), user.getEmailAddress(), true, isUserReadOnly(user.getDirectoryId()));
            delegatedUser.setUserAvatar(productService.getAvatarUrl(user.getName()));
        }

        delegatedUser.setActive(user.isActive());
        return delegatedUser;
    }

    // A user is read only when its directory doesn't allow updating users
    private boolean isUserReadOnly(long directoryId) {
        Directory directory = crowdDirectoryService.findDirectoryById(directoryId);
        if (directory != null) {
            return !directory.getAllowedOperations().contains(OperationType.UPDATE_USER);
        }

        return false;
    }


}
