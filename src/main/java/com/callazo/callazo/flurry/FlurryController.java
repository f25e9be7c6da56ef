/*
 * Sends analytics events to Flurry through FlurryAgent.logEvent, using static methods that callers
 * can invoke from anywhere without an instance. Each method logs either a bare event name or a
 * name plus a one-entry parameter map holding a title.
 */
package com.callazo.callazo.flurry;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

public class FlurryController {

	private static final String BOOKING_SHARE_EVENT = "Reserva Compartida";

	private static final String RESULT_SEARCH = "B\u00fasqueda con resultado";

	private static final String NO_RESULT_SEARCH = "B\u00fasqueda sin resultado";

	private static final String ZOOZ_RESPONSE = "Repuesta Zooz ";

	/**
	 * Suffix appended to a section name to form a visit event, so liveTextVisited logs "Live Text
	 * visitado" and podcastVisited logs "Podcast visitado".
	 */
	private static final String USER_ENTER_IN = " visitado";

	private static final String BOOKING_COMPLETE_EVENT = "Reserva Completada";

	private static final String EXTRA_EVENT = "Extra Reservado";

	public static void liveTextVisited(){
		FlurryAgent.logEvent("Live Text"+USER_ENTER_IN);
	}
	public static void selectedCategory(String title){
		// A fresh single-entry map is built per call, so each event carries only the title passed
		// in; a null title is stored as is.
		Map<String, String> selectedCategory = new HashMap<String, String>();
		selectedCategory.put("T\u00edtulo: ", title);
		FlurryAgent
		.logEvent ("Categor\u00eda seleccionada", selectedCategory);
	}
	
	public static void podcastVisited(){
		FlurryAgent.logEvent("Podcast"+USER_ENTER_IN);
	}

	public static void readedArticle(String title){
		Map<String, String> article = new HashMap<String, String>();
		article.put("T\u00edtulo: ", title);
		FlurryAgent
		.logEvent ("Art\u00edculo leido", article);
	}
	public static void sharedArticle(){
		FlurryAgent.logEvent("Articulo compartido");
	}
	
	public static void onClickPremium(){
		FlurryAgent.logEvent("Premium clicked");
	}
}
