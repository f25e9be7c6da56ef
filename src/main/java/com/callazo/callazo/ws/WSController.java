/*
 * Fetches site content over HTTP and returns parsed models. Each public fetch builds a RestClient
 * for one endpoint, runs a GET, screens the status with checkResponseCode and hands the body to
 * the matching JsonParser method. Any failure propagates as an exception. getPodcast first
 * computes a time window into two static fields that the request then reads. isSiteUrl classifies
 * links by host.
 */
package com.callazo.callazo.ws;

import android.app.Activity;
import android.net.Uri;
import android.util.Log;

import com.callazo.callazo.http.RequestMethod;
import com.callazo.callazo.http.RestClient;
import com.callazo.callazo.model.Category;
import com.callazo.callazo.model.CategoryPosts;
import com.callazo.callazo.model.Event;
import com.callazo.callazo.model.EventWithComments;
import com.callazo.callazo.model.LiveTextComment;
import com.callazo.callazo.model.Podcast;
import com.callazo.callazo.model.Post;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;

import org.joda.time.DateTime;
import org.joda.time.DurationFieldType;

public class WSController {

    private static String URL_CATEGORIES = "http://www.sports-news.example/api/get_menu_categories/";
    private static String URL_TRENDING = "http://www.sports-news.example/api/get_tag_posts/?tag=portada,destacado&count=21";
    private static String URL_POST = "http://www.sports-news.example/api/get_post/?post_id=";
    private static String URL_WIMI = "http://www.sports-news.example/mi/?json=1";
    private static String AUTHORS_URL = "http://www.sports-news.example/autores/?json=1";
    private static String AUTHOR_POSTS_URL ="http://www.sports-news.example/author/";
    private static String POSDCASTS_URL = "http://www.sports-news.example/podcasts/?json=1";
    public static String RADIO_NOTES ="http://www.sports-news.example/articulos/apuntes-radio/?json=1";
    public static String ANONIMOUS_FOOTBALL_PLAYER = "http://www.sports-news.example/articulos/futbolista-anonimo/?json=1";
    public static String CATERGORY_POSTS = "http://www.sports-news.example/api/get_category_posts/?category_id=";

    private static String LIVETEXT_URL = "http://www.sports-news.example/api/livetext/events.php";
    private static String LIVETEXT_DETAILS_URL = "http://www.sports-news.example/api/livetext/comment.php?id=";
    private static String PODCAST_URL = "http://www.sports-news.example/api/podcasts/list.php";

    private static final String URL_UWHISP = "/whisps.json/{whisp_id}/eventlogger";
    /**
     * Written by getPodcastStartDate and read straight after by getPodcast; both hold Unix
     * seconds.
     */
    private static Long startPodcastTime;
    private static Long endPodcastTime;

    public static void sendUWhispEvent(String eventName, String trackingCode, String startPosition, String endPosition) {
    }

    /**
     * synchronized holds the class lock while the shared window fields are computed and sent, so
     * concurrent calls cannot send each other's dates.
     */
    public static synchronized ArrayList<Podcast> getPodcast(int month, Activity activity) throws Exception {
        getPodcastStartDate(month);
        RestClient restClient = new RestClient(PODCAST_URL);
        restClient.addParam("start_date",""+startPodcastTime);
        restClient.addParam("end_date",""+endPodcastTime);
        restClient.execute(RequestMethod.GET);
        checkResponseCode(restClient);
        return JsonParser.getPodcasts(restClient.getResponse(), activity);
    }

    public static EventWithComments getLiveTextComentsWEvent(String id, Activity activity) throws Exception {
        // The id is appended without URL encoding, so it must not need escaping.
        RestClient restClient = new RestClient(LIVETEXT_DETAILS_URL + id);
        restClient.execute(RequestMethod.GET);
        checkResponseCode(restClient);
        return JsonParser.getLiveTextDetailsEC(restClient.getResponse(), activity);
    }

    /**
     * This overload reads the same details endpoint as getLiveTextComentsWEvent but returns only
     * the comments.
     */
    public static ArrayList<LiveTextComment> getLivetextEvents(String id, Activity activity) throws Exception {
        RestClient restClient = new RestClient(LIVETEXT_DETAILS_URL + id);
        restClient.execute(RequestMethod.GET);
        checkResponseCode(restClient);
        ArrayList<LiveTextComment> comments = JsonParser.getLiveTextDetails(restClient.getResponse(), activity);
        return comments;
    }


    public static ArrayList<Event> getLivetextEvents(Activity activity) throws Exception {
        RestClient restClient = new RestClient(LIVETEXT_URL);
        restClient.execute(RequestMethod.GET);
        checkResponseCode(restClient);
        ArrayList<Event>    events = JsonParser.getEvents(restClient.getResponse(), activity);
        return events;
    }

    public static ArrayList<Category> getCategories(Activity activity) throws Exception {
        RestClient restClient = new RestClient(URL_CATEGORIES);
        restClient.execute(RequestMethod.GET);
        checkResponseCode(restClient);
        ArrayList<Category> categories = JsonParser.getCategories(restClient.getResponse(), activity);
        return categories;
    }

    public static CategoryPosts getTrending(Activity activity) throws Exception {
        RestClient restClient = new RestClient(URL_TRENDING);
        restClient.execute(RequestMethod.GET);
        checkResponseCode(restClient);
        CategoryPosts catPosts = JsonParser.getCategoryPosts(restClient.getResponse(), activity);
        return catPosts;
    }

    public static Post getPost(int postId, Activity activity) throws Exception {
        RestClient restClient = new RestClient(URL_POST + postId);
        restClient.execute(RequestMethod.GET);
        checkResponseCode(restClient);
        Post post = JsonParser.getPost(restClient.getResponse(), activity);
        return post;
    }

    /**
     * Any URL is accepted, but the body must hold a "post" or "page" object or getPost throws.
     */
    public static Post getPostFromURL(String url, Activity activity) throws Exception{
        RestClient restClient = new RestClient(url);
        restClient.execute(RequestMethod.GET);
        checkResponseCode(restClient);
        Post post = JsonParser.getPost(restClient.getResponse(), activity);
        return post;
    }

    public static Post getWhatItsMePost(Activity activity) throws Exception{
        RestClient restClient = new RestClient(URL_WIMI);
        restClient.execute(RequestMethod.GET);
        checkResponseCode(restClient);
        Post post = JsonParser.getPost(restClient.getResponse(), activity);
        return post;
    }

    /**
     * The podcasts page is read as one Post, not as a list of Podcast items.
     */
    public static Post getPodcastsPost(Activity activity) throws Exception{
        RestClient restClient = new RestClient(POSDCASTS_URL);
        restClient.execute(RequestMethod.GET);
        checkResponseCode(restClient);
        Post post = JsonParser.getPost(restClient.getResponse(), activity);
        return post;
    }

    public static Post getAuthorsPost(Activity activity) throws Exception{
        RestClient restClient = new RestClient(AUTHORS_URL);
        restClient.execute(RequestMethod.GET);
        checkResponseCode(restClient);
        Post post = JsonParser.getPost(restClient.getResponse(), activity);
        return post;
    }

    public static CategoryPosts getUrlPosts(String url, int page, Activity activity) throws Exception {
        // "&page=" is appended, so url must already carry a query string. The public constants
        // here do, and CATERGORY_POSTS does once a category id is added.
        RestClient restClient = new RestClient(url+"&page="+page);
        restClient.execute(RequestMethod.GET);
        checkResponseCode(restClient);
        CategoryPosts catPosts = JsonParser.getCategoryPosts(restClient.getResponse(), activity);
        return catPosts;
    }

    /**
     * Whether a link is one of the site's own pages, on either of the hosts the app uses.
     */
    public static boolean isSiteUrl(String url) {
        String host = Uri.parse(url).getHost();
        // getHost returns null for a link with no host, such as a relative path, and equals then
        // gives false. Matching is exact, so another subdomain or different letter case does not
        // count.
        return "www.sports-news.example".equals(host) || "www.news-site.example".equals(host);
    }

    private static void checkResponseCode(RestClient restClient) throws IOException {
        int responseCode = restClient.getResponseCode();
        // Only 200, 404, 500 and 503 pass; any other code, such as a redirect or 403, throws an
        // IOException. A passing error body still goes to JsonParser, which throws JSONException
        // if it is not the expected JSON.
        if (responseCode != 500 && responseCode != 503 && responseCode != 404 && responseCode != 200) {
            throw new IOException();
        }
    }

    // Podcast window: from one week before the target month to one week after it, in Unix seconds
    private static void getPodcastStartDate(int month) {
        Calendar cal = Calendar.getInstance();
	        Log.i("MONTHS ADDED:", "" + month);
        DateTime dateTime = new DateTime(cal.getTime());
        // Midnight on the first day of the current month in the default time zone; the month
        // offset is applied afterwards.
        DateTime firstDayMonth = new DateTime(dateTime.getYear(), dateTime.getMonthOfYear(), 1, 0, 0);
	        // With month = 1 this is one week before the first day of next month; dividing by 1000
	        // turns milliseconds into seconds.
	        startPodcastTime = firstDayMonth
                    .withFieldAdded(DurationFieldType.months(), month)
                    .minusWeeks(1)
                    .getMillis() / 1000;
	        // The offset is added after the extra month and week. With month = 1 the end is
	        // midnight on the 8th of the month after next, one week past the target month.
	        endPodcastTime = firstDayMonth
                    .plusMonths(1)
                    .plusWeeks(1)
                    .withFieldAdded(DurationFieldType.months(), month)
                    .getMillis() / 1000;
	    }
}
