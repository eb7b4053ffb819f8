/*
 * Declares matching realmGet$ and realmSet$ accessor pairs for a question record: an int id, title
 * and answer text, int status and order, and long creation and update timestamps.
 */
package io.realm;

public interface QuestionsRealmProxyInterface {
    public int realmGet$QuestionsId();
    public void realmSet$QuestionsId(int value);
    public String realmGet$title();
    public void realmSet$title(String value);
    public String realmGet$answer();
    public void realmSet$answer(String value);
    public int realmGet$status();
    public void realmSet$status(int value);
    public int realmGet$order();
    public void realmSet$order(int value);
    public long realmGet$created_at();
    public void realmSet$created_at(long value);
    public long realmGet$updated_at();
    public void realmSet$updated_at(long value);
}
