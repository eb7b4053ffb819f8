/*
 * Realm model for one map point. Gson fills it from a poi entry, and Realm stores it keyed by
 * markerId.
 */
package kz.melrano.ar.Model;

import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * A service point, as stored in Realm and as Gson reads it from the poi JSON. Latitude and
 * longitude are kept as the strings the server sends.
 */
public class Markers extends RealmObject {
    /**
     * The JSON "id" fills markerId, and because it is the primary key, storing the same marker
     * again replaces the earlier copy. The other fields map by their own names.
     */
    @PrimaryKey
    @SerializedName("id")
    private int markerId;
    private String title;
    /**
     * Coordinates stay as strings here, so callers parse them into numbers before using them.
     */
    private String latitude;
    private String longitude;
    private String address;
    private String mode;
    private int typeId;
    /**
     * created_at and updated_at are filled from JSON by name and have setters, but this class
     * offers no getters for them.
     */
    private long created_at;
    private long updated_at;

    public int getMarkerId() {
        return markerId;
    }

    public void setMarkerId(int markerId) {
        this.markerId = markerId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public int getTypeId() {
        return typeId;
    }

    public void setTypeId(int typeId) {
        this.typeId = typeId;
    }

    public void setCreated_at(long created_at) {
        this.created_at = created_at;
    }

    public void setUpdated_at(long updated_at) {
        this.updated_at = updated_at;
    }
}
