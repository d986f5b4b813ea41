package com.renlevik.android.sayhitranslate.image;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import app.language.LanguageManager;

import com.renlevik.android.networking.image.Block;
import com.renlevik.android.networking.image.BoundingBox;
import com.renlevik.android.sayhitranslate.R;
import com.renlevik.android.utils.LanguageCatalogEntry;
import com.renlevik.android.utils.SpanTextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Custom view for showing text recognition block overlays.
 */
public class TextOverlay extends View {
	/**
	 * Replaced, not copied, by setBlocks; onDraw reads whatever list is held at draw time.
	 */
	private List<Block> blocks = new ArrayList<>();
	private boolean displayTranslations = true;

	private final TextPaint textPaint;
	private final Paint backgroundPaint;

	/**
	 * Null until setTextDisplayMode is called; any value other than "outline" draws text.
	 */
	private String textDisplayMode;

	public TextOverlay(Context context, AttributeSet attrs) {
		super(context, attrs);

		textPaint = new TextPaint();
		textPaint.setColor(getResources().getColor(R.color.white));

		backgroundPaint = new Paint();
		backgroundPaint.setColor(getResources().getColor(R.color.black));
	}

	/**
	 * This algorithm computes the largest text size we can use for the available box
	 * size. The algorithm uses a kind of binary search to find the larget text
	 * size that fits.
	 *
	 * @param text Text to fit.
	 * @param paint Paint used to measure the text.
	 * @param box Box the text has to fit in.
	 * @param defaultSize Default text size.
	 * @return Returns the largest possible text size, or the default size if none fits.
	 */
	private float fitTextSize(String text, TextPaint paint, RectF box, float defaultSize) {
		// Negative values mean "not set yet"; sizes are always positive, so -5 can't clash with a
		// real bound.
		float hi = -5.0f;
		float low = -5.0f;
		float size = defaultSize;
		final int MAX_ITERATIONS = 8;

		// Eight steps bound the work per block; the result is the largest fitting size seen, not
		// an exact optimum.
		for(int i = 0; i < MAX_ITERATIONS; i++)
		{
			paint.setTextSize(size);
			boolean fits = new StaticLayout(text, 0, text.length(), paint, (int)box.width(), Layout.Alignment.ALIGN_NORMAL, 1.0f, 0, true).getHeight() <= (box.bottom - box.top);
			if(fits)
			{
				// Keeps the largest size known to fit.
				if(low < 0 || low > 0 && low < size)
					low = size;

				// With no failing size yet, grow by half; otherwise move halfway toward the
				// smallest failing size. For example, default 20 fits, so try 30; 30 fails, so try
				// 25.
				if(hi < 0)
					size = (size * 1.5f);
				else
					size = (hi + size) * 0.5f;
			}
			else
			{
				// Keeps the smallest size known not to fit.
				if(hi < 0 || hi > 0 && hi > size)
					hi = size;

				// With no fitting size yet, shrink to 60%; otherwise move halfway toward the
				// largest fitting size.
				if(low < 0)
					size = (size * 0.6f);
				else
					size = (low + size) * 0.5f;
			}
		}

		// If no tried size fitted, the default is returned even though it overflows.
		if(low < 0)
			size = defaultSize;
		else
			size = low;

		return size;
	}

	public List<Block> getBlocks() {
		return blocks;
	}

	public boolean getDisplayTranslations() {
		return displayTranslations;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		for (Block block : getBlocks()) {

			BoundingBox boundingBox = block.getBoundingBox();
			// Only ratio boxes are drawn; boxes in any other format are skipped.
			if (boundingBox.getValueFormat() == BoundingBox.ValueFormat.Ratio) {

				// we need to get current view bounds; the canvas is the view's own, so its origin is 0
				float left = 0f;
				float top = 0f;
				int height = getHeight();
				int width = getWidth();

				RectF rectF = new RectF();
				// Ratios scale to the view size. A left of 0.25 on a 400 px wide view gives 100.
				rectF.left = left + boundingBox.getLeft() * width;
				rectF.top = top + boundingBox.getTop() * height;
				rectF.right = left + boundingBox.getRight() * width;
				rectF.bottom = top + boundingBox.getBottom() * height;

				LanguageCatalogEntry language = LanguageManager.findLanguage(getDisplayTranslations() ? block.getTranslationLanguageCode() : block.getTextLanguageCode());
				boolean isHidden = language != null && language.isHidden();

				// Shrink the background rectangle by 5%
				rectF.bottom = rectF.bottom - (0.05f * (rectF.bottom - rectF.top));
				// The 5% trim comes off the right edge, or off the left edge when the language
				// entry is hidden.
				if (!isHidden)
					rectF.right = rectF.right - (0.05f * (rectF.right - rectF.left));
				else
					rectF.left = rectF.left + (0.05f * (rectF.right - rectF.left));

				canvas.drawRect(rectF, backgroundPaint);

				// Splits the trimmed height evenly per line and keeps 90% of it. A 100 px box with
				// 2 lines starts at 45.
				float targetSize = (rectF.bottom - rectF.top) / block.getNumLines() * 0.9f;
				textPaint.setTextSize(targetSize);

				// if original language is from right to left
				if (isHidden)
					textPaint.setTextAlign(Paint.Align.RIGHT);
				else
					textPaint.setTextAlign(Paint.Align.LEFT);

				String text = getDisplayTranslations() ? block.getTranslationText() : block.getText();

				// if original language is from right to left
				left = isHidden ? rectF.right : rectF.left;

				// if the text mode is not outline
				if (!Objects.equals(textDisplayMode, "outline")) {

					if (SpanTextUtils.isNotEmpty(text)) {

						// Find the best size of text to display
						targetSize = fitTextSize(text, textPaint, rectF, targetSize);
						textPaint.setTextSize(targetSize);

						StaticLayout layout;
						// StaticLayout.Builder exists only from API 23, so older devices use the
						// constructor.
						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
							layout = new StaticLayout(text, 0, text.length(), textPaint, (int)rectF.width(), Layout.Alignment.ALIGN_NORMAL, 1.0f, 0, true);
						} else {
							layout = StaticLayout.Builder.obtain(text, 0, text.length(), textPaint, (int)rectF.width()).build();
						}

						canvas.save();
						// StaticLayout draws from the origin, so the canvas is moved to the box
						// and restored afterwards for the next block.
						canvas.translate(left, rectF.top);
						layout.draw(canvas);
						canvas.restore();
					}
				}
			}
		}
	}

	public void setBlocks(List<Block> blocks) {
		this.blocks = blocks;
	}

	public void setDisplayTranslations(boolean displayTranslations) {
		this.displayTranslations = displayTranslations;
	}

	public void setTextDisplayMode(String textDisplayMode) {
		this.textDisplayMode = textDisplayMode;

		// textDisplayMode must not be null, because a switch on a null String throws
		// NullPointerException. Unknown modes leave both paints unchanged.
		switch (textDisplayMode) {
			case "blackBackground": {
				this.textPaint.setColor(getResources().getColor(R.color.white));
				this.textPaint.setStyle(Paint.Style.FILL);

				this.backgroundPaint.setColor(getResources().getColor(R.color.black));

				this.backgroundPaint.setStyle(Paint.Style.FILL);
				break;

			} case "whiteBackground": {
				this.textPaint.setColor(getResources().getColor(R.color.black));
				this.textPaint.setStyle(Paint.Style.FILL);

				this.backgroundPaint.setColor(getResources().getColor(R.color.white));

				this.backgroundPaint.setStyle(Paint.Style.FILL);
				break;

			} case "totalOverlay": {
				// Only this mode sets the view background, and the other modes never reset it.
				this.setBackgroundColor(getResources().getColor(R.color.transparentBlack));
				this.textPaint.setColor(getResources().getColor(R.color.white));
				this.textPaint.setStyle(Paint.Style.FILL);

				this.backgroundPaint.setColor(getResources().getColor(R.color.transparent));

				this.backgroundPaint.setStyle(Paint.Style.FILL);
				break;

			} case "outline": {
				// Outline changes only the background paint; the text paint keeps its previous
				// colour and style.
				this.backgroundPaint.setStyle(Paint.Style.STROKE);
				this.backgroundPaint.setStrokeWidth(3f);
				this.backgroundPaint.setColor(Color.RED);
				break;

			} case "alphaBlack": {
				this.textPaint.setColor(getResources().getColor(R.color.white));
				this.textPaint.setStyle(Paint.Style.FILL);

				this.backgroundPaint.setColor(getResources().getColor(R.color.lightTransparentBlack));

				this.backgroundPaint.setStyle(Paint.Style.FILL);
				break;
			}
		}
	}
}
