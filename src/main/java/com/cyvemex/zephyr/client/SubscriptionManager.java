/*
 * Keeps a set of current subscriptions in step with the server. subscribe sends a Subscribe notice
 * only for a subscription the set does not already contain, and unsubscribe drops the entry
 * locally before sending an Unsubscribe. Duplicates are found with the set's contains, so
 * Subscription's equality decides when a notice is skipped. getSaveInfo and setFromSaveInfo save
 * the set and replay it through subscribe.
 */
package com.cyvemex.zephyr.client;

import com.cyvemex.zephyr.client.notices.Subscribe;
import com.cyvemex.zephyr.client.notices.Unsubscribe;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Manages subscriptions to Zephyr. Keeps a Set of all current subscriptions
 * and sends the necessary <code>Subscribe</code> and <code>Unsubscribe</code>
 * notices when subscriptions are added or removed.
 */
public class SubscriptionManager {
    protected ServerConnection server;
    HashSet subscriptions = new HashSet();

    public SubscriptionManager(ServerConnection server) {
        this.server = server;
    }

    public void subscribe(String zClass, String instance, String recipient)
    throws ClientException {

        subscribe(new Subscription(zClass, instance, recipient));
    }

    public void subscribe(Subscription newSub) throws ClientException {

        if (!subscriptions.contains(newSub)) {
            try {
                server.send(new Subscribe(newSub.getZclass(),
                                          newSub.getInstance(),
                                          newSub.getRecipient()));
                // Added only after send returns, so a failed send leaves the set unchanged and a
                // later call tries again.
                subscriptions.add(newSub);
            } catch (Exception e) {
                throw new ClientException("Error trying to subscribe", e);
            }
        }
    }

    public void unsubscribe(String zClass, String instance, String recipient)
    throws ClientException {

        unsubscribe(new Subscription(zClass, instance, recipient));
    }

    public void unsubscribe(Subscription oldSub) throws ClientException {

        // The entry is removed before the send, so it is gone from the set even when the send
        // throws.
        subscriptions.remove(oldSub);
        try {
            server.send(new Unsubscribe(oldSub.getZclass(),
                                        oldSub.getInstance(),
                                        oldSub.getRecipient()));
        } catch (Exception e) {
            throw new ClientException("Error trying to unsubscribe", e);
        }
    }

    public Set getSaveInfo() {
        // Returns the live set itself, so changes made through it change this manager's state.
        return subscriptions;
    }

    public void setFromSaveInfo(Set subs) throws ClientException {

        // Each entry goes through subscribe, so entries already held are skipped and only new ones
        // are sent; a failed send throws and stops the loop, leaving later entries unsent.
        Iterator it = subs.iterator();
        while(it.hasNext()) {
            subscribe((Subscription) it.next());
        }
    }
}
