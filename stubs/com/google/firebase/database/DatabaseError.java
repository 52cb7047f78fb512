// Stand-in for Firebase Realtime Database: a failed read (see Query).
package com.google.firebase.database;

public class DatabaseError {

    DatabaseError() {
    }
}
