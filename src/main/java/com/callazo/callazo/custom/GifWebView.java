/*
 * A View that paints a black background and, when it holds a Movie, draws it looping in step with
 * elapsed uptime, then invalidates itself to request the next frame.
 */
package com.callazo.callazo.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Movie;
import android.graphics.Paint;
import android.os.Build;
import android.os.SystemClock;
import android.view.View;

import java.io.InputStream;

public class GifWebView extends View {

	InputStream is = null;

	InputStream is1 = null;

	Movie movie1;

	long moviestart;

	Movie movie = Movie.decodeStream(is);

	public GifWebView(Context context) {
		super(context);

	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(Color.BLACK);
		Paint p = new Paint();
		p.setAntiAlias(true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			setLayerType(GifWebView.LAYER_TYPE_SOFTWARE, p);

		}
		super.onDraw(canvas);
		if (movie == null) {
			return;
		}
		long now = SystemClock.uptimeMillis();
		System.out.println("now=" + now);
		if (moviestart == 0) { // first time
			moviestart = now;
		}

		// Clamping the duration to at least 1 keeps the modulo from dividing by zero; with a 1200
		// ms movie and 2500 ms elapsed, relTime is 100.
		int duration = Math.max(movie.duration(), 1);
		int relTime = (int) ((now - moviestart) % duration);
		System.out.println("time=" + relTime + "\treltime=" + duration);
		movie.setTime(relTime);

		// Centres the movie horizontally, pinned to the left edge when the movie is wider than the
		// view.
		float x = ((float) this.getWidth() - (float) movie.width())
				/ 2.0f;
		if (x < 0) {
			x = 0;
		}
		float y = ((float) getHeight() / movie.height());
		movie.draw(canvas, x, y, p);
		this.invalidate();

	}
}
