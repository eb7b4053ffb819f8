/*
 * Holds one question-and-answer record as a Realm object with an int primary key. Each public
 * getter and setter goes through the matching realmGet$ or realmSet$ method of the Realm proxy
 * interface, and those methods read or write the plain field. Status, order and the two timestamps
 * have public setters only, so their values are read back through the realmGet$ methods.
 */
package kz.melrano.ar.Model;

import io.realm.QuestionsRealmProxyInterface;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * A question with its answer, as stored in Realm. The list shows those with status 1 by "order".
 */
public class Questions extends RealmObject implements QuestionsRealmProxyInterface {
    /**
     * Realm keeps at most one stored row per id value, so two records with the same QuestionsId
     * cannot both be stored.
     */
    @PrimaryKey
    private int QuestionsId;
    private String title;
    private String answer;
    private int status;
    private int order;
    /**
     * The two timestamps are kept exactly as the setters pass them in, with no conversion and no
     * check of order between created_at and updated_at.
     */
    private long created_at;
    private long updated_at;

    public int getQuestionsId() {
        // Getters read through the proxy method rather than the field, so whatever realmGet$
        // returns is what callers see.
        return realmGet$QuestionsId();
    }

    public void setQuestionsId(int value) {
        realmSet$QuestionsId(value);
    }

    public String getTitle() {
        return realmGet$title();
    }

    public void setTitle(String value) {
        realmSet$title(value);
    }

    public String getAnswer() {
        return realmGet$answer();
    }

    public void setAnswer(String value) {
        realmSet$answer(value);
    }

    public void setStatus(int value) {
        realmSet$status(value);
    }

    public void setOrder(int value) {
        realmSet$order(value);
    }

    public void setCreated_at(long value) {
        realmSet$created_at(value);
    }

    public void setUpdated_at(long value) {
        realmSet$updated_at(value);
    }

    /**
     * The proxy-interface methods below are the only code in this class that touches the fields
     * directly.
     */
    @Override
    public int realmGet$QuestionsId() {
        return QuestionsId;
    }

    @Override
    public void realmSet$QuestionsId(int value) {
        this.QuestionsId = value;
    }

    @Override
    public String realmGet$title() {
        return title;
    }

    @Override
    public void realmSet$title(String value) {
        this.title = value;
    }

    @Override
    public String realmGet$answer() {
        return answer;
    }

    @Override
    public void realmSet$answer(String value) {
        this.answer = value;
    }

    @Override
    public int realmGet$status() {
        return status;
    }

    @Override
    public void realmSet$status(int value) {
        this.status = value;
    }

    @Override
    public int realmGet$order() {
        return order;
    }

    @Override
    public void realmSet$order(int value) {
        this.order = value;
    }

    @Override
    public long realmGet$created_at() {
        return created_at;
    }

    @Override
    public void realmSet$created_at(long value) {
        this.created_at = value;
    }

    @Override
    public long realmGet$updated_at() {
        return updated_at;
    }

    @Override
    public void realmSet$updated_at(long value) {
        this.updated_at = value;
    }
}
