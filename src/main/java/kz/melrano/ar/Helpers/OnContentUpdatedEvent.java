/*
 * Event reporting a content update: it keeps an integer content type, while the success flag and
 * tag set go to the superclass.
 */
package kz.melrano.ar.Helpers;

import java.util.Set;

public class OnContentUpdatedEvent extends AbstractEvent {

    private int contentType;

    public OnContentUpdatedEvent(boolean isSuccessful, int contentType, Set<String> TAG) {
        super(isSuccessful, TAG);
        this.contentType = contentType;
    }

    public int getContentType() {
        return contentType;
    }

}
