package ru.telrenor.exhibition.event.service.Notifications;

import android.os.Bundle;

import java.util.AbstractMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

/**
 * Process-wide queue of pushes waiting to be shown, shared by the notification service, the
 * broadcast receiver and the menu activity.
 */
public class MessageHolder {
    private static MessageHolder sInstance;

    private final LinkedList<Map.Entry<Integer, Bundle>> mQueue = new LinkedList<>();

    public static synchronized MessageHolder getInstance() {
        if (sInstance == null) {
            sInstance = new MessageHolder();
        }
        return sInstance;
    }

    public synchronized void offerMessage(int messageId, Bundle extras) {
        mQueue.addLast(new AbstractMap.SimpleEntry<Integer, Bundle>(messageId, extras));
    }

    /**
     * Makes the message with this id the next one polled; an unknown id changes nothing.
     */
    public synchronized void moveToHead(int messageId) {
        Iterator<Map.Entry<Integer, Bundle>> it = mQueue.iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, Bundle> entry = it.next();
            if (entry.getKey() == messageId) {
                it.remove();
                mQueue.addFirst(entry);
                return;
            }
        }
    }

    /**
     * Removes and returns the head, or null when the queue is empty.
     */
    public synchronized Map.Entry<Integer, Bundle> pollMessage() {
        return mQueue.pollFirst();
    }
}
