/*
 * Stand-in for the host's user directory: users, groups (a group may hold groups), directories,
 * administrators and the delegations to add at the start, read from the data file
 * stubs/directory.json. The Crowd and SAL user stand-ins read and change it.
 */
package host;

import com.atlassian.crowd.embedded.api.OperationType;
import com.google.gson.Gson;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class UserDirectory {
    public static class Account {
        public String key;
        public String name;
        public String displayName;
        public String email;
        public String password;
        public boolean active = true;
        public long directoryId = 1;
    }

    public static class Members {
        public List<String> users = new ArrayList<>();
        public List<String> groups = new ArrayList<>();
    }

    public static class DirectoryEntry {
        public long id;
        public String name;
        public Set<OperationType> allowedOperations;
    }

    public static class DelegationEntry {
        public String group;
        public List<String> userOwners = new ArrayList<>();
        public List<String> groupOwners = new ArrayList<>();
    }

    public List<Account> users = new ArrayList<>();
    public Map<String, Members> groups = new TreeMap<>();
    public List<DirectoryEntry> directories = new ArrayList<>();
    public List<String> administrators = new ArrayList<>();
    public List<DelegationEntry> delegations = new ArrayList<>();

    public static UserDirectory load(String resource) throws Exception {
        try (Reader reader = new InputStreamReader(UserDirectory.class.getResourceAsStream("/" + resource), StandardCharsets.UTF_8)) {
            return new Gson().fromJson(reader, UserDirectory.class);
        }
    }

    public Account account(String name) {
        return users.stream().filter(account -> account.name.equals(name)).findFirst().orElse(null);
    }

    public Account accountByKey(String key) {
        return users.stream().filter(account -> account.key.equals(key)).findFirst().orElse(null);
    }

    /** A member directly, or through a group that the group holds. */
    public boolean isMember(String userName, String group) {
        Members members = groups.get(group);
        return members != null && (members.users.contains(userName)
                || members.groups.stream().anyMatch(child -> isMember(userName, child)));
    }
}
