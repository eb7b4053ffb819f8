package kz.melrano.ar.Model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The poi answer as Gson reads it: {"meta": {...}, "results": {"poi": [...]}}, reached as
 * markers.markers.
 */
public class MarkerWrap {
    @SerializedName("results")
    public Results markers;

    public static class Results {
        @SerializedName("poi")
        public List<Markers> markers;
    }
}
