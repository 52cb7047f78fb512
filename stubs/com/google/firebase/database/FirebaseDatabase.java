// Stand-in for Firebase Realtime Database (a server not to be had here): reads the whole database as
// one JSON document from the URL in the system property firebase.database.url (file: or http on
// this machine).
package com.google.firebase.database;

public class FirebaseDatabase {

    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();

    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(path);
    }
}
