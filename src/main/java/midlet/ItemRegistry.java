package midlet;

import java.util.Vector;

public final class ItemRegistry
{

    private Vector items = new Vector();

    public ItemRegistry()
    {
    }

    public final NearbyUser findByUid(String uid)
    {
        for(int i = 0; i < items.size(); i++)
        {
            NearbyUser p = (NearbyUser)items.elementAt(i);
            // Uids are matched ignoring case.
            if(p.getUid().equalsIgnoreCase(uid))
            {
                return p;
            }
        }

        return null;
    }

    public final void register(NearbyUser p)
    {
        NearbyUser known = findByUid(p.getUid());
        if(known == null)
        {
            items.insertElementAt(p, items.size());
        }
    }

    /**
     * A pin already in the user list keeps its profile, so one uid has one profile.
     */
    public final void addEntry(String pin, String nick)
    {
        if(findByUid(pin) == null)
        {
            NearbyUser p = AppController.instance.userList.findByUid(pin);
            register(p != null ? p : new NearbyUser(AppController.instance, pin, nick));
        }
    }

    public final String[] getNames()
    {
        String names[] = new String[items.size()];
        for(int i = 0; i < names.length; i++)
        {
            names[i] = ((NearbyUser)items.elementAt(i)).getUid();
        }

        return names;
    }

    /**
     * Marks every entry unavailable; the entries stay, so getNames still lists them after a
     * reconnect.
     */
    public final void clear()
    {
        for(int i = 0; i < items.size(); i++)
        {
            ((NearbyUser)items.elementAt(i)).setAvailability(false, false);
        }
    }

    public final Vector getModel()
    {
        return items;
    }
}
