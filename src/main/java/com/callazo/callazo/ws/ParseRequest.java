/*
 * Runs background Parse queries for the podcasts of one calendar month and for the ordered chunks
 * of one podcast, and reports each outcome to the listener in the field. On success the result
 * list goes out with code 55 for podcasts or 56 for chunks. A query error sends the connection
 * error string resource instead. The field is read when the callback fires, so a listener set
 * through setParsedResponseListener before then receives the result.
 */
package com.callazo.callazo.ws;

import android.util.Log;

import com.callazo.callazo.R;
import com.callazo.callazo.model.ParseChunks;
import com.callazo.callazo.model.ParsePodcast;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.LocalDate;

public class ParseRequest {

    /**
     * Must be non-null by the time a query finishes, because every callback calls it without a
     * check.
     */
    private ParsedResponseListener parsedResponseListener;

    public ParseRequest(ParsedResponseListener parsedResponseListener) {
        this.parsedResponseListener = parsedResponseListener;
    }

    public void setParsedResponseListener(ParsedResponseListener parsedResponseListener) {
        this.parsedResponseListener = parsedResponseListener;
    }

    public void getParsePodcast(int monthSum) {
        ParseQuery<ParsePodcast> query = ParseQuery.getQuery(ParsePodcast.class);
        // Only the month and year of this shifted date are used below.
        LocalDate today = new LocalDate().plusMonths(monthSum);
        // The window runs from midnight on the month's first day, inclusive, to midnight on the
        // next month's first day, exclusive. Example: monthSum = -1 covers the whole previous
        // month, and results come newest first.
        query.whereLessThan("fechaPodcast", today.dayOfMonth().withMaximumValue().plusDays(1).toDateTimeAtStartOfDay().toDate());
        query.whereGreaterThanOrEqualTo("fechaPodcast", today.dayOfMonth().withMinimumValue().toDateTimeAtStartOfDay().toDate());
        query.orderByDescending("fechaPodcast");
        query.findInBackground(new FindCallback<ParsePodcast>() {

            @Override
            public void done(List<ParsePodcast> results, ParseException e) {
                if (e == null) {
                    final ArrayList<ParsePodcast> podcasts = new ArrayList<ParsePodcast>(results);
                    parsedResponseListener.onParsedResponse(55, podcasts);
                } else {
                    parsedResponseListener.onErrorParsingReceivingResponse(R.string.conection_error);
                }
            }
        });

    }

    public void getChunks(ParsePodcast podcast) {
        ParseQuery<ParseChunks> query = ParseQuery.getQuery(ParseChunks.class);
        // Matches chunks whose "podcast" pointer is this object, sorted by ascending "position".
        query.whereEqualTo("podcast", podcast);
        query.orderByAscending("position");
        query.findInBackground(new FindCallback<ParseChunks>() {

            @Override
            public void done(List<ParseChunks> result, ParseException e) {
                if (e == null) {

                    final ArrayList<ParseChunks> chuncks = new ArrayList<ParseChunks>();


                    for (ParseChunks chunk : result) {
                        chuncks.add(chunk);
                    }
                    parsedResponseListener.onParsedResponse(56, chuncks);

                } else {

                    parsedResponseListener.onErrorParsingReceivingResponse(R.string.conection_error);

                }
            }
        });
    }

    public void getChunks(String podcastId) {
        Log.e("PODCASTID", " :" + podcastId);
        // A new ParsePodcast with only its objectId set acts as the pointer for the query, so the
        // podcast need not be fetched first.
        ParsePodcast parsePodcast = new ParsePodcast();
        parsePodcast.setObjectId(podcastId);
        ParseQuery<ParseChunks> query = ParseQuery.getQuery(ParseChunks.class);
        query.whereEqualTo("podcast", parsePodcast);
        query.orderByAscending("position");
        query.findInBackground(new FindCallback<ParseChunks>() {

            @Override
            public void done(List<ParseChunks> result, ParseException e) {
                if (e == null) {
                    Log.e("RESULT SIZE", "sice:" + result.size());
                    final ArrayList<ParseChunks> chuncks = new ArrayList<ParseChunks>(result.size());

                    for (ParseChunks chunk : result) {
                        chuncks.add(chunk);
                    }
                    parsedResponseListener.onParsedResponse(56, chuncks);

                } else {
                    Log.e("ERROR GETTING CHUNKS", "error: " + e.toString());
                    parsedResponseListener.onErrorParsingReceivingResponse(R.string.conection_error);

                }
            }
        });
    }

}
