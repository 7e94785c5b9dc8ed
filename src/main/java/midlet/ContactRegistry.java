/*
 * Keeps peers in one Vector and guards every access with the instance lock. getOrCreate looks for
 * a peer whose key equals the host taken from a URL and appends a new ChatPeer when none is found.
 * Lookups are linear scans that return the first match in insertion order, or null. update is
 * getOrCreate with the result discarded.
 */
package midlet;

import java.util.Vector;

/**
 * Known Bluetooth peers, found by device address (key) or by user id (username).
 */
public final class ContactRegistry {
    private Vector peers = new Vector();

    /**
     * Both arguments are ignored, and the registry starts empty.
     */
    public ContactRegistry(AppController app, ServiceSearchManager manager) {
    }

    public final synchronized int count() {
        return peers.size();
    }

    public final synchronized ChatPeer entryAt(int index) {
        return (ChatPeer) peers.elementAt(index);
    }

    /**
     * An empty uid keeps the username the peer already has.
     */
    public final synchronized ChatPeer getOrCreate(String uid, String url) {
        // The lookup and the append run under one lock, so no other registry call can add a peer
        // between them.
        ChatPeer peer = findByAddress(ChatPeer.extractHost(url));
        if (peer == null) {
            peer = new ChatPeer(url);
            peers.addElement(peer);
        }
        // A null uid throws NullPointerException here, after a new peer may already have been
        // appended.
        if (uid.length() > 0) {
            peer.username = uid;
        }
        return peer;
    }

    public final synchronized ChatPeer findByAddress(String address) {
        for (int i = 0; i < peers.size(); i++) {
            ChatPeer peer = (ChatPeer) peers.elementAt(i);
            if (peer.key.equals(address)) {
                return peer;
            }
        }
        return null;
    }

    public final synchronized ChatPeer findByUsername(String uid) {
        for (int i = 0; i < peers.size(); i++) {
            ChatPeer peer = (ChatPeer) peers.elementAt(i);
            if (peer.username.equals(uid)) {
                return peer;
            }
        }
        return null;
    }

    /**
     * This method is not synchronized itself; getOrCreate takes the lock.
     */
    public final void update(String uid, String url) {
        getOrCreate(uid, url);
    }
}
