/*
 * A TextView that shortens overflowing text in the middle with "..." so it fits maxLines. Outside
 * text changes store the full text in originalText and set needsEllipsize. The next onDraw lays
 * that text out at the inner width, trims it and writes it back under the settingText guard so the
 * trimmed text is not taken as new original text. Every Callback in listeners is told when the
 * ellipsized state flips.
 */
package com.teltario.photoframe.picker;

import android.content.Context;
import android.graphics.Canvas;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class EllipsizingTextView extends TextView {

	private boolean ellipsized;
	/**
	 * Read back after TextView's constructor, which may already have set it from the layout. -1
	 * means no limit, and ellipsizing is then skipped.
	 */
	private int maxLines = super.getMaxLines();
	private boolean needsEllipsize;
	private float lineSpacingMult = 1.0F;
	private float lineSpacingAdd = 0.0F;

	private final List listeners = new ArrayList();

	/**
	 * True only while ellipsizeText calls setText, which makes onTextChanged ignore that change.
	 */
	private boolean settingText;
	private String originalText;

	public EllipsizingTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public EllipsizingTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public EllipsizingTextView(Context context) {
		super(context);
	}

	/**
	 * Lays out the given text at the view's inner width.
	 */
	private Layout buildEllipsizedLayout(String text) {
		// Uses the stored line spacing so line counts match what the view draws; the width
		// excludes padding.
		return new StaticLayout(text, getPaint(), 
				getWidth() - getPaddingLeft() - getPaddingRight(), 
				Layout.Alignment.ALIGN_NORMAL, lineSpacingMult, lineSpacingAdd, false);
	}

	/**
	 * Ellipsize text
	 */
	private void ellipsizeText() {
		Layout layout;
		String text;
		int totalLine;
		boolean ellipsized = false;

		totalLine = getMaxLines();
		text = originalText;

		if (totalLine != -1) {
			layout = buildEllipsizedLayout(text);
			if (layout.getLineCount() > totalLine) {
				// Counts the characters that fall after the last allowed line. Example: with 100
				// chars and line maxLines-1 ending at 60, charAvailable is 40, start keeps the
				// first 30 chars, end starts at min(30+40+3,100)=73, and the loop then trims start
				// until the result fits.
				int charAvailable = text.length() -
						layout.getLineEnd(totalLine - 1);
				String mark = "...";
				String start;
				String end;

				int strLen = originalText.length();
				start = originalText.substring(0, (strLen - charAvailable) / 2);
				end = originalText.substring(Math.min(
						(strLen - charAvailable) / 2 + charAvailable + 3, strLen), originalText.length());

				// Only the head shrinks, and the loop stops once start is empty even if the text
				// still overflows.
				while (buildEllipsizedLayout(start + mark + end)
						.getLineCount() > totalLine
						&& start.length() > 0) {
					start = start.substring(0, start.length() - 1);
				}

				text = start + mark + end;

				ellipsized = true;
			}
		}

		// Skipping an unchanged text avoids a needless text change and relayout.
		if (!text.equals(getText())) {
			settingText = true;

			try {
				setText(text);
			} finally {
				settingText = false;
			}
		}
		needsEllipsize = false;
		// Listeners hear only flips of the state, not every pass.
		if (ellipsized != this.ellipsized) {
			this.ellipsized = ellipsized;
			for (Iterator iterates = listeners.iterator(); iterates.hasNext();) {
				Callback callback = (Callback) iterates.next();
				callback.onStateChanged(ellipsized);
			}
		}
	}

	public int getMaxLines() {
		return maxLines;
	}

	/**
	 * @see android.view.View#onDraw(android.graphics.Canvas)
	 */
	protected void onDraw(Canvas canvas) {
		if (needsEllipsize) {
			// Built-in ellipsizing is turned off so it cannot cut the text a second time; this
			// class's own setEllipsize ignores every call.
			super.setEllipsize(null);
			ellipsizeText();
		}
		super.onDraw(canvas);
	}

	/**
	 * @see android.widget.TextView#onTextChanged(java.lang.CharSequence, int, int, int)
	 */
	protected void onTextChanged(CharSequence s, int start, int before, int after) {
		super.onTextChanged(s, start, before, after);
		if (!settingText) {
			originalText = s.toString();
			needsEllipsize = true;
		}
	}

	public void setEllipsize(TextUtils.TruncateAt truncateAt) {
	}

	public void setLineSpacing(float add, float mult) {
		lineSpacingAdd = add;
		lineSpacingMult = mult;
		super.setLineSpacing(add, mult);
	}

	public void setMaxLines(int maxlines) {
		super.setMaxLines(maxlines);
		// Kept here because getMaxLines is overridden to return this copy.
		maxLines = maxlines;
		needsEllipsize = true;
	}
}
