// Stands in for Firebase Cloud Messaging's topic registry: subscribed topics are kept in the
// app's preferences "firebase" (string set "topics") for the push transport to read.
package com.google.firebase.messaging;

import android.app.ActivityThread;
import android.content.SharedPreferences;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public synchronized void subscribeToTopic(String topic) {
        SharedPreferences prefs = ActivityThread.currentApplication().getSharedPreferences("firebase", 0);
        Set<String> topics = new HashSet<>(prefs.getStringSet("topics", Collections.<String>emptySet()));
        topics.add(topic);
        prefs.edit().putStringSet("topics", topics).commit();
    }
}
