package com.callazo.callazo.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One page of a post list (category, tag, author or section). Gson fills the posts; the parser
 * sets the tag, the author and the categories afterwards.
 */
public class CategoryPosts implements Serializable {

    private static final long serialVersionUID = -6017249655462031594L;
    private ArrayList<PostHeader> posts;
    private ArrayList<PostCategory> categories;
    private Author author;
    private Tag tag;

    public ArrayList<PostHeader> getPosts() {
        return posts;
    }

    public ArrayList<PostCategory> getCategories() {
        return categories;
    }

    public void setCategories(ArrayList<PostCategory> categories) {
        this.categories = categories;
    }

    public Author getAuthor() {
        return author;
    }

    public void setAuthor(Author author) {
        this.author = author;
    }

    public void setTag(Tag tag) {
        this.tag = tag;
    }

}
