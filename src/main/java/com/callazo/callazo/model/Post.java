package com.callazo.callazo.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A full post (or site page). modified is "yyyy-MM-dd HH:mm:ss" text and content is HTML. The
 * parser sets the author, the comments and the categories from their own JSON objects.
 */
public class Post implements Serializable {

    private static final long serialVersionUID = -3637003410585011547L;
    private int id;
    private String title;
    private String content;
    private String modified;
    private String thumbnail;
    private Author author;
    private ArrayList<Comment> comments;
    private ArrayList<PostCategory> categories;

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public String getModified() {
        return modified;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public Author getAuthor() {
        return author;
    }

    public void setAuthor(Author author) {
        this.author = author;
    }

    public ArrayList<Comment> getComents() {
        return comments;
    }

    public void setComents(ArrayList<Comment> comments) {
        this.comments = comments;
    }

    public ArrayList<PostCategory> getCategories() {
        return categories;
    }

    public void setCategories(ArrayList<PostCategory> categories) {
        this.categories = categories;
    }

}
