package com.qiniu.pianpian.entity;

/**
 * The logged-in customer.
 */
public class User {

    /** The customer id, sent as custId. */
    private String id;
    private String thumb;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getThumb() {
        return thumb;
    }

    public void setThumb(String thumb) {
        this.thumb = thumb;
    }
}
