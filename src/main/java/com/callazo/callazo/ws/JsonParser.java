/*
 * Turns JSON response text from the site's web API into model objects. Most methods use org.json
 * to pick out a named array or object, then give each element's JSON text to Gson to map the
 * fields. getCategoryPosts and getPost first map the whole object with Gson, then overwrite the
 * nested author, tag, comments or categories with values parsed on their own. The methods share no
 * state, and each builds its own Gson. Malformed text or an absent required key surfaces as
 * JSONException.
 */
package com.callazo.callazo.ws;

import android.app.Activity;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.callazo.callazo.model.Author;
import com.callazo.callazo.model.Category;
import com.callazo.callazo.model.CategoryPosts;
import com.callazo.callazo.model.Comment;
import com.callazo.callazo.model.Event;
import com.callazo.callazo.model.EventWithComments;
import com.callazo.callazo.model.LiveTextComment;
import com.callazo.callazo.model.Page;
import com.callazo.callazo.model.Podcast;
import com.callazo.callazo.model.Post;
import com.callazo.callazo.model.PostCategory;
import com.callazo.callazo.model.PostHeader;
import com.callazo.callazo.model.Tag;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonParser {

    public static ArrayList<Podcast> getPodcasts(String response, Activity activity) throws org.json.JSONException {
        ArrayList<Podcast> podcasts = new ArrayList<>();
        JSONObject jsonObject = new JSONObject(response);
        Gson gson = new Gson();
        // The text search runs over the whole re-serialized object, so "podcasts" anywhere, even
        // inside a value, passes it. isNull is true for a missing key and for JSON null, so either
        // gives an empty list. A non-array value still makes getJSONArray throw.
        if (jsonObject.toString().contains("podcasts") && !jsonObject.isNull("podcasts")) {
            JSONArray podcastsArray = jsonObject.getJSONArray("podcasts");
            for (int i = 0; i < podcastsArray.length(); i++) {
                // getString yields each element's JSON text, which Gson then maps onto Podcast.
                podcasts.add(gson.fromJson(podcastsArray.getString(i), Podcast.class));
            }
        }
        return podcasts;
    }

    public static EventWithComments getLiveTextDetailsEC(String response, Activity activity) throws JsonSyntaxException, org.json.JSONException {
        ArrayList<LiveTextComment> comments = new ArrayList<>();
        JSONObject jsonObject = new JSONObject(response);
        Gson gson = new Gson();
        // There is no null check here. No "comments" anywhere in the text gives an empty list. If
        // the word appears but there is no top-level "comments" array, getJSONArray throws
        // JSONException.
        if (jsonObject.toString().contains("comments")) {
            JSONArray commentsArray = jsonObject.getJSONArray("comments");
            for (int i = 0; i < commentsArray.length(); i++) {
                comments.add(gson.fromJson(commentsArray.getString(i), LiveTextComment.class));
            }
        }
        // The "event" object is required: without it getJSONObject throws, and the comments parsed
        // above are lost.
        Event event = gson.fromJson(jsonObject.getJSONObject("event").toString(), Event.class);
        EventWithComments eventWComments = new EventWithComments(event, comments);
        return eventWComments;
    }

    public static ArrayList<LiveTextComment> getLiveTextDetails(String response, Activity activity) throws JsonSyntaxException, org.json.JSONException {
        ArrayList<LiveTextComment> comments = new ArrayList<>();
        JSONObject jsonObject = new JSONObject(response);
        Gson gson = new Gson();
        if (jsonObject.toString().contains("comments")) {
            JSONArray commentsArray = jsonObject.getJSONArray("comments");
            for (int i = 0; i < commentsArray.length(); i++) {
                comments.add(gson.fromJson(commentsArray.getString(i), LiveTextComment.class));
            }
        }
        return comments;
    }

    public static ArrayList<Event> getEvents(String response, Activity activity) throws org.json.JSONException {
        ArrayList<Event> events = new ArrayList<>();
        JSONObject jsonObject = new JSONObject(response);
        Gson gson = new Gson();
        // Same rule: the word absent gives an empty list, and the word present without a top-level
        // "events" array throws.
        if (jsonObject.toString().contains("events")) {
            JSONArray eventsArray = jsonObject.getJSONArray("events");
            for (int i = 0; i < eventsArray.length(); i++) {
                events.add(gson.fromJson(eventsArray.getString(i), Event.class));
            }
        }
        return events;
    }

    public static ArrayList<Category> getCategories(String response, Activity activity) throws org.json.JSONException {

        JSONObject jsonObject = new JSONObject(response);
        ArrayList<Category> categories = new ArrayList<>();
        Gson gson = new Gson();

        // There is no guard: a missing or non-array "categories" throws rather than returning an
        // empty list.
        JSONArray jsonArray = jsonObject.getJSONArray("categories");

        for (int i = 0; i < jsonArray.length(); i++) {
            categories.add(gson.fromJson(jsonArray.get(i).toString(), Category.class));
        }
        return categories;
    }

    public static CategoryPosts getCategoryPosts(String response, Activity activity) throws org.json.JSONException {
        JSONObject jsonObject = new JSONObject(response);
        Gson gson = new Gson();
        // Gson maps the whole body first; tag, author and categories are then replaced from their
        // own parses below.
        CategoryPosts categoryPost = gson.fromJson(jsonObject.toString(), CategoryPosts.class);
        JSONObject jsonTag = null;
        // setTag runs only when "tag" is a JSON object. A string, array or null there, or the word
        // found only elsewhere in the text, makes getJSONObject throw; that is caught, and the tag
        // is left alone.
        if (jsonObject.toString().contains("tag")) {
            boolean hasTagObject = true;
            try {
                jsonTag = jsonObject.getJSONObject("tag");
            } catch (JSONException e) {
                hasTagObject = false;
            }
            if (hasTagObject)
                categoryPost.setTag(gson.fromJson(jsonTag.toString(), Tag.class));
        }
        // has() is also true for a JSON null, and in that case getJSONObject throws.
        if (jsonObject.has("author"))
            categoryPost.setAuthor(gson.fromJson(jsonObject.getJSONObject("author").toString(), Author.class));
        // "posts" is required; without it getJSONArray throws and nothing is returned.
        JSONArray jsonPosts = jsonObject.getJSONArray("posts");
        ArrayList<PostHeader> posts = new ArrayList<>();

        for (int i = 0; i < jsonPosts.length(); i++) {
            PostHeader post = gson.fromJson(jsonPosts.get(i).toString(), PostHeader.class);
            posts.add(post);
        }
        if (jsonObject.has("categories")) {
            JSONArray jsonArray = jsonObject.getJSONArray("categories");
            ArrayList<PostCategory> categories = new ArrayList<>();

            for (int i = 0; i < jsonArray.length(); i++) {

                PostCategory category = gson.fromJson(jsonArray.get(i).toString(), PostCategory.class);
                categories.add(category);
            }
            categoryPost.setCategories(categories);
        }
        return categoryPost;
    }

    public static Post getPost(String response, Activity activity) throws org.json.JSONException {
        JSONObject jsonObj = new JSONObject(response);
        Gson gson = new Gson();
        JSONObject jsonObject = null;
        if (jsonObj.has("post"))
            jsonObject = jsonObj.getJSONObject("post");
        // The raw text is searched, so "page" anywhere leads here. A top-level "page" object
        // replaces any "post" object. Otherwise the trace is printed and the "post" value, or
        // null, is kept. Example: {"post":{"content":"see page 2"}} prints a trace and still
        // returns the post.
        if (response.contains("page")) {
            try {
                jsonObject = jsonObj.getJSONObject("page");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Reached when there is neither a "post" object nor a readable "page" object.
        if (jsonObject == null)
            throw new JSONException("No post or page in the answer");
        Post post = gson.fromJson(jsonObject.toString(), Post.class);
        if (jsonObject.has("author")) {

            JSONObject jsonObjectAuthor = jsonObject.getJSONObject("author");
            post.setAuthor(gson.fromJson(jsonObjectAuthor.toString(), Author.class));
        }
        // Comments, and the categories below, replace what Gson filled in only when their key
        // exists. A non-array value there throws JSONException.
        if (jsonObject.has("comments")) {

            JSONArray jsonArray = jsonObject.getJSONArray("comments");
            ArrayList<Comment> comments = new ArrayList<>();

            for (int i = 0; i < jsonArray.length(); i++) {

                Comment comment = gson.fromJson(jsonArray.get(i).toString(), Comment.class);
                comments.add(comment);
            }
            post.setComents(comments);
        }
        if (jsonObject.has("categories")) {

            JSONArray jsonArray = jsonObject.getJSONArray("categories");
            ArrayList<PostCategory> categories = new ArrayList<>();

            for (int i = 0; i < jsonArray.length(); i++) {

                PostCategory category = gson.fromJson(jsonArray.get(i).toString(), PostCategory.class);
                categories.add(category);
            }
            post.setCategories(categories);
        }
        return post;
    }

    public static Page getPage(String response, Activity activity) throws org.json.JSONException {
        JSONObject jsonObj = new JSONObject(response);
        Gson gson = new Gson();

        // The whole body maps straight onto Page, with no unwrapping of "post" or "page".
        Page page = gson.fromJson(jsonObj.toString(), Page.class);
        return page;
    }
}
