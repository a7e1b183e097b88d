/* Stand-in for the host's user API: the directories of the user directory data file. */
package com.atlassian.crowd.embedded.api;

import host.UserDirectory;

public class CrowdDirectoryService {
    private final UserDirectory userDirectory;

    public CrowdDirectoryService(UserDirectory userDirectory) {
        this.userDirectory = userDirectory;
    }

    public Directory findDirectoryById(long id) {
        return userDirectory.directories.stream().filter(directory -> directory.id == id)
                .map(directory -> new Directory(directory.allowedOperations)).findFirst().orElse(null);
    }
}
