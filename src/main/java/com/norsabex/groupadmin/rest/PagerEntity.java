package com.norsabex.groupadmin.rest;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;

/**
 * The pager under a paged list: the total number of items, the current page and the window of
 * page numbers shown.
 */
@JsonAutoDetect(fieldVisibility = Visibility.ANY)
public class PagerEntity {
    private int totalSize;
    private int page;
    private int startPage;
    private int endPage;

    public void setTotalSize(int totalSize) {
        this.totalSize = totalSize;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public void setStartPage(int startPage) {
        this.startPage = startPage;
    }

    public void setEndPage(int endPage) {
        this.endPage = endPage;
    }
}
