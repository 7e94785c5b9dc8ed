// Stand-in for the vento.example portal's data: accounts, profiles with photo, favourites and ad statistics,
// kept in memory and, if -Dportal.state=<file> is given, saved to that file after every change.
package portal;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class Store implements Serializable {
    private static final long serialVersionUID = 1L;

    /** The profile as ServiceSearchManager.buildSettingsRecord orders it (PortalProfile on the wire). */
    static final class Profile implements Serializable {
        private static final long serialVersionUID = 1L;
        byte day, month;          // kind, level
        short year, height;       // width, height
        String phone = "0";       // decimal
        byte[] bytes = new byte[6]; // goal, eye, hair, education, module flags, gender
        String nick = "", description = "", interests = "";
        int photoVersion;
        String photoExt = "";
        byte[] photo = new byte[0];
    }

    /** One favourite as UserStore.collectAddresses sends it: uid, phone, group flags, name. */
    static final class Favourite implements Serializable {
        private static final long serialVersionUID = 1L;
        String uid, phone, name;
        byte groupFlags;
    }

    static final class Account implements Serializable {
        private static final long serialVersionUID = 1L;
        String login, pwHash, email;
        Profile profile = new Profile();
        List<Favourite> favourites = new ArrayList<>();
    }

    private final Map<String, Account> accounts = new HashMap<>();
    /** ad name -> {shown, clicks}, summed over every upload. */
    private final Map<String, long[]> adStats = new HashMap<>();
    private transient File file;

    static Store open(String path) throws Exception {
        Store s = new Store();
        if (path != null) {
            File f = new File(path);
            if (f.length() > 0) {
                try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(f))) {
                    s = (Store) in.readObject();
                }
            }
            s.file = f;
        }
        return s;
    }

    synchronized Account find(String login) {
        return login == null ? null : accounts.get(login.toLowerCase());
    }

    /** The account if login and password hash match, else null. */
    synchronized Account check(String login, String pwHash) {
        Account a = find(login);
        return a != null && a.pwHash.equalsIgnoreCase(pwHash) ? a : null;
    }

    /** Creates the account; false if the login is taken. */
    synchronized boolean create(String login, String pwHash, String email) {
        if (find(login) != null) {
            return false;
        }
        Account a = new Account();
        a.login = login;
        a.pwHash = pwHash;
        a.email = email;
        accounts.put(login.toLowerCase(), a);
        save();
        return true;
    }

    synchronized void addStats(List<Object[]> stats) {
        for (Object[] s : stats) {
            long[] v = adStats.computeIfAbsent((String) s[0], k -> new long[2]);
            v[0] += (Integer) s[1];
            v[1] += (Integer) s[2];
        }
        if (!stats.isEmpty()) {
            System.out.println("portal: ad stats " + stats.get(0)[0] + "=" + java.util.Arrays.toString(adStats.get(stats.get(0)[0]))
                    + (stats.size() > 1 ? " and " + (stats.size() - 1) + " more" : ""));
            save();
        }
    }

    synchronized long[] stats(String ad) {
        long[] v = adStats.get(ad);
        return v == null ? new long[2] : v.clone();
    }

    synchronized void save() {
        if (file == null) {
            return;
        }
        try {
            File tmp = new File(file.getPath() + ".tmp");
            try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(tmp))) {
                out.writeObject(this);
            }
            if (!tmp.renameTo(file)) {
                throw new java.io.IOException("rename to " + file);
            }
        } catch (Exception e) {
            System.err.println("portal: cannot save state: " + e);
        }
    }
}
