// Stands in for VMware's vSphere Web Services SDK (vim25) data object HostDatastoreBrowserSearchSpec: a plain bean with only
// the properties this project reads or writes. Not VMware code; no server is contacted.
package com.vmware.vim25;

public class HostDatastoreBrowserSearchSpec {

    public FileQuery[] query;

    public FileQueryFlags details;

    public Boolean searchCaseInsensitive;

    public String[] matchPattern;

    public Boolean sortFoldersFirst;

    public FileQuery[] getQuery() {
        return query;
    }

    public void setQuery(FileQuery[] query) {
        this.query = query;
    }

    public FileQueryFlags getDetails() {
        return details;
    }

    public void setDetails(FileQueryFlags details) {
        this.details = details;
    }

    public Boolean isSearchCaseInsensitive() {
        return searchCaseInsensitive;
    }

    public void setSearchCaseInsensitive(Boolean searchCaseInsensitive) {
        this.searchCaseInsensitive = searchCaseInsensitive;
    }

    public String[] getMatchPattern() {
        return matchPattern;
    }

    public void setMatchPattern(String[] matchPattern) {
        this.matchPattern = matchPattern;
    }

    public Boolean isSortFoldersFirst() {
        return sortFoldersFirst;
    }

    public void setSortFoldersFirst(Boolean sortFoldersFirst) {
        this.sortFoldersFirst = sortFoldersFirst;
    }
}
