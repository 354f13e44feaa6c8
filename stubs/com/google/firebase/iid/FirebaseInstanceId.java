// Stand-in for the push-token service, whose servers can't be reached here: it hands out a token
// made at random once and then kept, through a real play-services Task.
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();
    private final String token = UUID.randomUUID().toString();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public Task<InstanceIdResult> getInstanceId() {
        // This Task is already complete when returned, unlike Firebase's, which completes after a
        // network call.
        return Tasks.forResult(new InstanceIdResult(token));
    }
}
