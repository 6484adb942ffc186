/*
 * Draws a text string into a new bitmap, white over a grey shadow copy, sized to the measured text
 * plus padding.
 */
package com.teltario.photoframe.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

public class PhotoFrameTextRenderer {

	/**
	 * Baseline as a fraction of text size; size 40 puts it at y 37.2.
	 */
	private static float baselineRatio = 0.93F;

	public static Bitmap createTextBitmap(Context context,
			String text, float textSize) {

		// Loads the font again on each call and stores it in the provider's shared static field.
		PhotoFrameWidgetProvider.typeface = Typeface.createFromAsset(
				context.getAssets(), "fonts/Roboto-Medium.ttf");
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setTextSize(textSize);
		paint.setTypeface(PhotoFrameWidgetProvider.typeface);
		// Width adds 11 px on each side and height adds 6 px, so text measuring 100 at size 40
		// gives a 122 by 46 bitmap.
		int width = (int) paint.measureText(text) + 22;
		int height = (int) textSize + 6;
		Bitmap.Config config = Bitmap.Config.ARGB_4444;

		Bitmap bitmap = Bitmap.createBitmap(width, height, config);
		Canvas canvas = new Canvas(bitmap);
		// Size 40 gives 0 + 1 = 1 px, and size 250 gives 3 px.
		int shadowOffset = (int) (textSize / 100.0F) + 1;

		paint.setColor(Color.parseColor("#4b4b4b"));
		paint.setShadowLayer(2.0F, 0.0F, 0.0F,
				Color.parseColor("#4b4b4b"));
		// The grey copy is drawn first, shifted down and right, so the white pass lands on top of
		// it.
		canvas.drawText(text, shadowOffset + 11, shadowOffset + baselineRatio
				* textSize, paint);
		paint.setColor(Color.WHITE);
		canvas.drawText(text, 11.0F, baselineRatio * textSize,
				paint);
		return bitmap;
	}
}
