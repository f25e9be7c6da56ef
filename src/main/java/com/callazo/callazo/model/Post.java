package com.callazo.callazo.model;

import java.util.ArrayList;

/**
 * A full post (or site page): a list's fields and more. modified is "yyyy-MM-dd HH:mm:ss" text
 * and content is HTML. The parser sets the author, the comments and the categories from their
 * own JSON objects.
 */
public class Post extends PostHeader {

    private static final long serialVersionUID = -3637003410585011547L;
    private String modified;
    private Author author;
    private ArrayList<Comment> comments;
    private ArrayList<PostCategory> categories;

    public String getModified() {
        return modified;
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
