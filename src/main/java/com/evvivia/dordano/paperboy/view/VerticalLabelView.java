package com.evvivia.dordano.paperboy.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.TextView;

import com.calbera.shortcut.unbound.PaperboyApplication;

import java.util.Vector;

/**
 * A custom text view that draw vertical text. The input text is always
 * horizontally centered. If the input text consist of a single word and is too long to
 * fit in the master window (!horizontally!), it will be cut off. If the input text
 * consists of several words and is too long to fit entirely in the master window
 * it will be split in lines.
 */
public class VerticalLabelView extends TextView {

  static final int DEFAULT_TEXT_SIZE = 15;
  static final int INNER_TOP_PADDING = 2;
  private int mAscent; // distance above the baseline
  private String mText;
  private TextPaint mTextPaint;
  private Rect text_bounds;
  private Vector<String> text_lines;

  public VerticalLabelView(final Context context) {
    super(context);
    text_bounds = new Rect();
    text_lines = new Vector<String>();
    initLabelView();
  }

  public VerticalLabelView(final Context context, final AttributeSet attrs) {
    super(context, attrs);
    text_bounds = new Rect();
    text_lines = new Vector<String>();
    initLabelView();

    // The superclass constructor applies XML text before the fields exist. Reapplying it through
    // setText(String) fills mText and text_lines, which onMeasure and onDraw need non-null.
    CharSequence s = getText();

    if (s != null) {
      setText(s.toString());
    }

    // Copies the XML color and size onto mTextPaint, which is what onDraw actually uses.
    setTextColor(getCurrentTextColor());

    int textSize = (int) getTextSize();
    if (textSize > 0) {
      setTextSize(textSize);
    }
  }

  /**
   * Greedy wrap against the screen height. A word moves to a new line only if the line already
   * holds words, so an overlong single word stays alone and is cut off when drawn. Each line keeps
   * a trailing space.
   */
  private void splitTextByLines() {

    text_lines.clear();
    String[] words = mText.split(" ");
    int current_line_no = 0;

    StringBuilder current_line = new StringBuilder();

    // don't treat particular case when input text has just one word
    // we want to cut the word when it doesn't fit in the master window

    for (int i = 0; i < words.length; i++) {

      String previous_words = current_line.toString();
      current_line.append(words[i]).append(" ");
      if (isLineFilled(current_line.toString()) && previous_words.length() > 0) {

        // the word goes to the next line
        text_lines.add(previous_words);

        // init the next line
        current_line_no++;
        current_line = new StringBuilder().append(words[i]).append(" ");
      }
    }

    if (current_line.length() > 0) {
      text_lines.add(current_line.toString());
    }
  }

  // check if the current line is "full" so we can split
  // the input text in lines that fill the master window

  private boolean isLineFilled(String line) {

    Paint paint = new Paint();

    // using current text size in pixels
    float scaledPx = getTextSize();
    paint.setTextSize(scaledPx);

    float size = paint.measureText(line);

    DisplayMetrics dm = PaperboyApplication.getApplication().getResources().getDisplayMetrics();

    // only used for vertical text:
    // vertical text is made by rotating (-90 screen degrees) a TextView
    // therefore the TextView's width is compared to the screen height

    if (size > dm.heightPixels)
      return true;

    return false;
  }

  /**
   * Center alignment makes the x passed to drawText the middle of each line.
   */
  private final void initLabelView() {
    mTextPaint = new TextPaint();
    mTextPaint.setAntiAlias(true);
    mTextPaint.setTextSize(DEFAULT_TEXT_SIZE);
    mTextPaint.setColor(Color.BLACK);
    mTextPaint.setTextAlign(Paint.Align.CENTER);
    mTextPaint.setShadowLayer(1, 1, 1, Color.WHITE);
  }

  /**
   * Must run before the first measure, because onMeasure reads mText.
   */
  public void setText(final String text) {
    mText = text;
    splitTextByLines();
    requestLayout();
    invalidate();
  }

  public void setTextSize(final int size) {
    mTextPaint.setTextSize(size);
    requestLayout();
    invalidate();
  }

  @Override
  public void setTextColor(final int color) {
    mTextPaint.setColor(color);
    invalidate();
  }

  @Override
  protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
    mTextPaint.getTextBounds(mText, 0, mText.length(), text_bounds);
    setMeasuredDimension(measureWidth(widthMeasureSpec), measureHeight(heightMeasureSpec));
  }

  private int measureWidth(final int measureSpec) {
    int result = 0;
    int specMode = MeasureSpec.getMode(measureSpec);
    int specSize = MeasureSpec.getSize(measureSpec);
    if (specMode == MeasureSpec.EXACTLY) {
      return specSize;
    } else {
      // The text is drawn rotated, so the view's width comes from text height and its height from
      // text width.
      result = text_bounds.height() + getPaddingLeft() + getPaddingRight();
      if (specMode == MeasureSpec.AT_MOST) {
        result = Math.min(result, specSize);
      }
    }

    // Width is one line box per line, for example 3 lines at 20px gives 60 + paddingTop + 2.
    return text_lines.size() * result + getPaddingTop() + INNER_TOP_PADDING;
  }

  private int measureHeight(final int measureSpec) {
    int result = 0;
    int specMode = MeasureSpec.getMode(measureSpec);
    int specSize = MeasureSpec.getSize(measureSpec);
    // Ascent is negative; onDraw uses it to place the first baseline.
    mAscent = (int) mTextPaint.ascent();
    if (specMode == MeasureSpec.EXACTLY) {
      result = specSize;
    } else {
      result = text_bounds.width() + getPaddingTop() + getPaddingBottom();
      if (specMode == MeasureSpec.AT_MOST) {
        result = Math.min(result, specSize);
      }
    }
    return result;
  }

  @Override
  protected void onDraw(final Canvas canvas) {

    DisplayMetrics dm = PaperboyApplication.getApplication().getResources().getDisplayMetrics();
    int windowWidth = dm.heightPixels;

    float text_horizontally_centered_origin_y = getPaddingTop() - mAscent;

    float text_horizontally_centered_origin_x;

    if (text_lines.size() == 1) // text is horizontally center aligned
    {
      text_horizontally_centered_origin_x = getPaddingLeft() + (text_bounds.width() / 2.0f);
    } else {
      text_horizontally_centered_origin_x = windowWidth / 2;
    }

    // Translate before rotating -90 degrees, so text runs bottom to top from this origin.
    canvas.translate(text_horizontally_centered_origin_y, text_horizontally_centered_origin_x);
    canvas.rotate(-90);

    for (int i = 0; i < text_lines.size(); i++) {
      // After rotation, local y points right on screen, so each line sits one ascent plus 2px
      // further right; an ascent of -12 gives offsets 0, 14, 28.
      canvas.drawText(text_lines.get(i), 0, (-mAscent + INNER_TOP_PADDING) * i, mTextPaint);
    }
  }
}
