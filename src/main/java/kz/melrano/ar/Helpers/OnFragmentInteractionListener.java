package kz.melrano.ar.Helpers;

import android.os.Bundle;

/**
 * This interface describes communication methods between activities & fragments
 */
public interface OnFragmentInteractionListener {
    /**
     * method used to activity get's message from fragment based on string key
     *
     * @param key message key
     * @param fragmentData data sent by the fragment
     */
    void onFragmentMessage(String key, Bundle fragmentData);
}
