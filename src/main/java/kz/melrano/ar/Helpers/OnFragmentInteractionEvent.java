/*
 * Wraps a Bundle of fragment parameters together with a success flag and a tag set, which the
 * superclass constructor receives; the Bundle is kept as given.
 */
package kz.melrano.ar.Helpers;

import android.os.Bundle;

import java.util.Set;

/**
 * OnFragmentInteractionEvent carries data sent from a fragment
 */
public class OnFragmentInteractionEvent extends AbstractEvent {

    private Bundle fragmentData;

    public OnFragmentInteractionEvent(boolean isSuccessful, Set<String> TAG, Bundle params) {
        super(isSuccessful, TAG);
        this.fragmentData = params;
    }

    public Bundle getFragmentData() {
        return fragmentData;
    }
}
