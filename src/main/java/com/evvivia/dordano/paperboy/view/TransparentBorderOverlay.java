/*
 * Draws a translucent white frame over the whole view except a strip at the bottom the height of
 * the bottom toolbar. init sizes the view to the display and caches the toolbar height. onMeasure
 * then uses those minimums. onDraw strokes a wide faint margin along the edges and then a thin,
 * more opaque line along the margin's inner edge.
 */
package com.evvivia.dordano.paperboy.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import com.calbera.shortcut.unbound.R;

public class TransparentBorderOverlay extends View {
  /**
   * Static, so all instances share it and each init overwrites it with the same dimension.
   */
  private static int bottomBarHeight;

  public TransparentBorderOverlay(final Context context) {
    super(context);
    init(context);
  }

  public TransparentBorderOverlay(Context context, final AttributeSet attrs) {
    super(context, attrs);
    init(context);
  }

  @SuppressWarnings("deprecation")
  private void init(Context context) {
    WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();

    int screenWidth = display.getWidth();
    int screenHeight = display.getHeight();

    final DisplayMetrics dm = new DisplayMetrics();
    display.getMetrics(dm);

    // These minimums reach onMeasure through getSuggestedMinimumHeight.
    setMinimumHeight(screenHeight);
    setMinimumWidth(screenWidth);
    setFocusable(false);
    
    bottomBarHeight = getContext().getResources().getDimensionPixelSize(R.dimen.bottom_toolbar); 
  }

  /*
   * Use the screen height for both width and height
   */
  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // Parent constraints are ignored; a display 800 pixels high gives an 800 by 800 view.
    setMeasuredDimension(getSuggestedMinimumHeight(), getSuggestedMinimumHeight());
  }

  /**
   * Alpha values on the 0 to 255 scale; the border is more opaque than the margin.
   */
  private static final int BORDER_ALPHA = 200;
  private static final int MARGIN_ALPHA = 120;
  private static final int BORDER_SIZE = 2;

  @Override
  protected void onDraw(Canvas canvas) {
    canvas.drawColor(Color.TRANSPARENT);

    Paint paint = new Paint();
    paint.setStyle(Paint.Style.STROKE);
    paint.setColor(Color.WHITE);
    paint.setAlpha(MARGIN_ALPHA);

    int frameMarginSize = getContext().getResources().getDimensionPixelSize(R.dimen.frame_margin); 
    paint.setStrokeWidth(frameMarginSize);

    int frameWidth = canvas.getWidth();
    int frameHeight = canvas.getHeight() - bottomBarHeight;
    // A stroke is centred on the rectangle edge, so only half of frameMarginSize shows inside the
    // canvas: a 20 pixel margin leaves a 10 pixel visible band.
    canvas.drawRect(0, 0, frameWidth, frameHeight, paint);

    paint.setColor(Color.WHITE);
    paint.setAlpha(BORDER_ALPHA);
    paint.setStrokeWidth(BORDER_SIZE);

    // Insetting by half the margin puts the thin border on the inner edge of the visible band:
    // with a 20 pixel margin it runs from (10, 10) to (width - 10, frameHeight - 10).
    canvas.drawRect(frameMarginSize / 2, frameMarginSize / 2, frameWidth - frameMarginSize / 2,
        frameHeight - frameMarginSize / 2, paint);
  }
}
