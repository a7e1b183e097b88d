package com.norsabex.groupadmin.services;

import com.atlassian.cache.Cache;
import com.atlassian.crowd.embedded.api.User;
import com.norsabex.groupadmin.product.DelegatedUser;
import com.norsabex.groupadmin.rest.PagerEntity;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.List;

import org.apache.commons.csv.CSVPrinter;

public interface DelegatedGroupCommonService {


    int getPagePosition(Integer startPage, Integer page, Integer endPage);

    PagerEntity positionThePager(int startPage, int page, int endPage,
                                 int totalItems, int pageSize);

    List<DelegatedUser> filterUsersInGroup(String groupName, String searchTerm);

    /**
     * Returns the same cache instance the service reads from, so callers see and affect the same
     * entries.
     */
    Cache<String, List<User>> getUserCache();

    /**
     * Page numbers are one-based; page 1 starts at the first member.
     */
    List<DelegatedUser> getUsersInGroup(String group, int page);

    CSVPrinter exportCSV(OutputStreamWriter osw, List<User> delegatedUsers) throws IOException;
}
