package midlet;

import java.util.Vector;

public final class ItemRegistry
{

    public ItemRegistry()
    {
    }

    // the backing list is never created, so these calls operate on null
    public final UserProfile2 findByName(String s)
    {
        for(int i = 0; i < ((Vector) null).size(); i++)
        {
            UserProfile2 p = (UserProfile2)((Vector) null).elementAt(i);
            // Uids are matched ignoring case.
            if(p.getUid().equalsIgnoreCase(s))
            {
                return p;
            }
        }

        return null;
    }

    public final void register(UserProfile2 p)
    {
        UserProfile2 p1 = findByName(p.getUid());
        if(p1 == null)
        {
            ((Vector) null).insertElementAt(p, ((Vector) null).size());
        }
    }
}
