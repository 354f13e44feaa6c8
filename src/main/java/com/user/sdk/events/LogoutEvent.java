/*
 * A custom event named logout that carries no data.
 */
package com.user.sdk.events;

import java.util.Collections;

public class LogoutEvent extends UserComEvent {
    public LogoutEvent() {
        super("logout", Collections.emptyMap());
    }
}
