/*
 * Base for event objects carrying a success flag and a set of receiver tags, both fixed at
 * construction and read through getters.
 */
package kz.melrano.ar.Helpers;

import java.util.Set;

public abstract class AbstractEvent {
    private boolean status;
    private Set<String> receiverTAG;


    protected  AbstractEvent(boolean isSuccessful,
                             Set<String> TAG) {
        this.status = isSuccessful;
        this.receiverTAG = TAG;
    }


    public boolean getStatus() {
        return this.status;
    }

    public Set<String> getReceiverTAG() {
        return this.receiverTAG;
    }
}
