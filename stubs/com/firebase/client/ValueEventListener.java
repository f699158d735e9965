// Stand-in for the Firebase client's ValueEventListener (not available here): told a location's value, at once and on each change.
package com.firebase.client;

public interface ValueEventListener {
    void onDataChange(DataSnapshot snapshot);

    void onCancelled(FirebaseError error);
}
