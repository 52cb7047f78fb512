// Stand-in for Firebase Realtime Database: a path in the JSON document (see FirebaseDatabase).
package com.google.firebase.database;

public class DatabaseReference extends Query {

    DatabaseReference(String path) {
        super(path, null);
    }
}
