/*
 * Realm model for a news category keyed by categoryID; this class only sets its values and exposes
 * none of them.
 */
package kz.melrano.ar.Model;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * A news category, as stored in Realm. Two categories are equal when their ids are.
 */
public class NewsCategoryItem extends RealmObject {
    @PrimaryKey
    private int categoryID;
    private String title;
    private String color;
    private String description;
    private int display_order;

    public void setCategoryID(int categoryID) {
        this.categoryID = categoryID;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setDisplay_order(int display_order) {
        this.display_order = display_order;
    }

    /**
     * Equality uses only categoryID, so two copies with different titles count as the same
     * category in sets and maps. Because hashCode returns that same id, the two methods stay
     * consistent.
     */
    @Override
    public boolean equals(Object other) {
        return other instanceof NewsCategoryItem && ((NewsCategoryItem) other).categoryID == categoryID;
    }

    @Override
    public int hashCode() {
        return categoryID;
    }
}
