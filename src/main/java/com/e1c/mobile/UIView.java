/*
 * Mirrors a native view object, identified by a long handle, as an Android ViewGroup. The native
 * side creates instances through create and pushes property changes through doSync and
 * doSyncChildren. Geometry is kept as a centre position plus a size: before Lollipop it is applied
 * with layout(), and later with layout at the origin plus translation. Touches go to native code
 * with screen coordinates, and context-menu results go back the same way. Before Lollipop, a view
 * with a native handle draws its own subtree without recursion, through drawTree, drawView and
 * drawChildren, which share saveCount, childSaveCount, childIndex and drawParent.
 */
package com.e1c.mobile;

import android.annotation.SuppressLint;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.support.annotation.Keep;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.e1c.mobile.anim.AnimationSet;

public class UIView extends ViewGroup implements MenuItem.OnMenuItemClickListener, IView {

	/**
	 * Computed once when the class loads. It chooses between the manually laid-out, self-drawn
	 * path and the translation and GradientDrawable path throughout the class.
	 */
	static public boolean preLollipop = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP;
	// Before Lollipop rotation, alpha and scale are kept as resting animations that UIView draws itself.
	static public boolean nativeAnimations = preLollipop;
	// Colour animations report changing bounds unless this is set.
	static public boolean fixedBounds = false;

	/**
	 * Shared by drawBorder, drawBackground and draw so that no rectangle is allocated per frame.
	 * Its contents only hold until the next drawing call overwrites them.
	 */
	static RectF scratchRect = new RectF();
	/**
	 * Becomes false for the whole process the first time canvas.clipPath throws
	 * UnsupportedOperationException. After that, setCornerRadius ignores every request.
	 */
	static boolean cornerClipSupported = true;
	/**
	 * Created only by the pre-Lollipop branch of setBackgroundColor. On that path backgroundColor
	 * only becomes nonzero after this paint exists, so drawBackground uses it without a null
	 * check.
	 */
	static Paint fillPaint = null;
	/**
	 * Created by the first setBorderColor call that changes the colour. The border is drawn only
	 * when the border alpha is nonzero, which needs such a call to have run first.
	 */
	static Paint strokePaint = null;
	/**
	 * One shared WRAP_CONTENT instance, passed to every child that doSyncChildren adds or
	 * reattaches.
	 */
	static ViewGroup.LayoutParams defaultLayoutParams = new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

	/**
	 * Static scratch buffers sized for ten pointers and shared by all instances. onTouchEvent
	 * fills the first getPointerCount() entries before each native call.
	 */
	static int[] pointerIds = new int[10];
	static float[] pointerX = new float[10];
	static float[] pointerY = new float[10];

	/**
	 * Allocated only before Lollipop, where create passes it to setLayerType.
	 */
	static Paint layerPaint = preLollipop ? new Paint() : null;
	/**
	 * Set by resetLayerType. The next draw of a native-backed view then chooses layerType, which
	 * create applies to every view made after that.
	 */
	static boolean layerTypePending;
	static int layerType;

	/**
	 * Given by create and set back to zero by detachNative. The touch forwarding and the
	 * self-drawn tree path both require it to be nonzero.
	 */
	long nativeView;

	/**
	 * Set by doSync and passed to content drawing. The value 0x1000 also changes
	 * isEnabledRecursive, onLayout and startActionModeForChild.
	 */
	int modeFlags = 0;
	/**
	 * False by default, so dispatchTouchEvent rejects every event until doSync sets canTouch.
	 */
	boolean inputEnabled;

	/**
	 * When set, drawing is clipped to the border-inset rectangle, rounded if cornerRadius is
	 * positive.
	 */
	boolean clipRounded;
	/**
	 * Holds the canvas clip as it was at the start of drawView. drawBorder uses it to test
	 * visibility and to restore the clip before stroking.
	 */
	Rect clipBounds = new Rect();

	/**
	 * boundsLeft and boundsTop are a scroll offset, not a position. boundsWidth and boundsHeight
	 * are the size.
	 */
	float boundsLeft, boundsTop, boundsWidth, boundsHeight;
	float cornerRadius;
	/**
	 * The centre of the view in parent coordinates. The left edge is positionX minus boundsWidth /
	 * 2.
	 */
	float positionX, positionY;
	/**
	 * A MULTIPLY filter applied when the content image is drawn. Null means the image is drawn
	 * untinted.
	 */
	PorterDuffColorFilter tintFilter;
	int backgroundColor;
	int borderColor, borderWidth;
	float shadowRadius;
	int shadowColor;

    /**
     * Created on demand by setContentImage or by a content update in doSync.
     */
    StretchBitmapDrawer contentImage;

/******
  Code for native animation drawing optimization
 */

	int saveCount, childSaveCount, childIndex;
	/**
	 * Links a view to the view whose drawChildren returned it, which lets drawTree climb back up
	 * without a call stack.
	 */
	UIView drawParent;

	/**
	 * Allocated, together with transformation, the first time a child with an animation is drawn,
	 * and reused for every later frame.
	 */
	RectF animRect;
	Transformation transformation;
	/**
	 * Holds an animation cancelled on detach so that onAttachedToWindow can reinstall it.
	 */
	Animation pendingAnimation;

	/********/

	ActionMode actionMode;

	/**
	 * Receives the masked action, the id (not the index) of the pointer that caused it, the
	 * pointer count and the filled pointer arrays. isMouse is always false from this class.
	 */
	public static native void NativeOnTouchEvent(long nativeView, int action, int index, int count,
		int[] pointerIds, float[] pointerX, float[] pointerY, boolean isMouse);
	public static native void NativeOnAnimationEnd(long nativeView, boolean isCompleted);

	private native static void NativeActionItemClicked(long nativeView, int actionId);

	/**
	 * Called once per child animation, right after Animation.initialize, with the child's width
	 * and height.
	 */
	private native static void initAnimation(Animation animation, View view, int width, int height);

	/**
	 * drawView uses the result to decide whether anything is drawn. drawChildren ignores it.
	 */
	private native static boolean setDrawn(View view);

	private native static void clearInvalidateRequiredFlag(ViewGroup view);
	private native static boolean isInvalidateRequired(ViewGroup view);
	/**
	 * When this returns true, a child whose animation does not change bounds gets its current
	 * rectangle invalidated for the next frame.
	 */
	private native static boolean optimizedInvalidate(ViewGroup view);
	private native static void invalidateRegion(ViewGroup view, Animation animation,
		int width, int height, RectF animRect, Transformation transformation);

	/**
	 * Re-arms layer-type detection before Lollipop. On later versions nothing stays pending and
	 * layerType remains 0.
	 */
	public static void resetLayerType() {
		layerTypePending = preLollipop;
		layerType = 0;
	}

	/**
	 * Factory called from native code. Before Lollipop it applies the layer type detected so far,
	 * then stores the handle.
	 */
	@Keep
	static public IView create(long nativeView) {
		UIView ref = new UIView();
		if (preLollipop) {
			ref.setLayerType(layerType, layerPaint);
		}
		ref.nativeView = nativeView;
		return ref;
	}

	/**
	 * Differs from View.getDefaultSize under AT_MOST, where it returns the larger of the two
	 * sizes. For example, size 300 with AT_MOST 200 gives 300. UNSPECIFIED keeps the size and
	 * EXACTLY takes the spec size.
	 */
	static public int getDefaultSize(int size, int measureSpec) {
		int result = size;
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);

		switch (specMode) {
			case MeasureSpec.UNSPECIFIED:
				result = size;
				break;
			case MeasureSpec.AT_MOST:
				result = Math.max(size, specSize);
				break;
			case MeasureSpec.EXACTLY:
				result = specSize;
				break;
			}
		return result;
	}

	public UIView() {
		// The context comes from App.sActivity.
		super(App.sActivity);

		// A ViewGroup skips onDraw by default, and this call re-enables it. setClipChildren(false)
		// lets children draw outside this view's rectangle.
		setWillNotDraw(false);
		setWillNotCacheDrawing(!preLollipop);
		setAnimationCacheEnabled(false);
		setClipChildren(false);

		setVisibility(View.VISIBLE);
	}

	@Override
	public long getNativeView() {
		return nativeView;
	}

	@Override
	public void setVisible(boolean visible) {
		setVisibility(visible ? VISIBLE : INVISIBLE);
	}

    private native void updateOpaqueFlags(boolean opaque);

	/**
	 * Does nothing when the radius is unchanged or corner clipping has failed before. On Lollipop
	 * and later the radius goes into a GradientDrawable background, made on demand with a
	 * transparent colour and shared with setBackgroundColor; the cast expects any existing
	 * background to be that type. Before Lollipop only the field is stored, and drawBackground and
	 * drawBorder read it.
	 */
	void setCornerRadius(float radius) {
		if (cornerClipSupported && cornerRadius != radius) {
			cornerRadius = radius;
			if (!preLollipop) {
				GradientDrawable d = (GradientDrawable)getBackground();
				if (d == null) {
					d = new GradientDrawable();
					d.setShape(GradientDrawable.RECTANGLE);
					d.setColor(0);
					setBackgroundDrawable(d);
				}
				d.setCornerRadius(cornerRadius);
			}
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (pendingAnimation != null) {
			setAnimation(pendingAnimation);
			pendingAnimation = null;
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		pendingAnimation = getAnimation();
		if (pendingAnimation != null) {
			pendingAnimation.cancel();
		}
		if (actionMode != null) {
			actionMode.finish();
		}
		super.onDetachedFromWindow();
	}

	@Override
	public void removeFromParent() {
		ViewParent parent = getParent();
		if (parent != null) {
			if (actionMode != null) {
				actionMode.finish();
			}
			((ViewGroup)parent).removeView(this);
		}
	}

	@Override
	public void detachNative() {
		Animation a = getAnimation();
		if (a != null) {
			a.cancel();
			setAnimation(null);
		}
		nativeView = 0;
		removeAllViewsInLayout();
		removeFromParent();
	}

	@Override
	public boolean isEnabledRecursive() {
		if (inputEnabled && getVisibility() == VISIBLE &&
			(preLollipop || getAlpha() >= 0.1f)) {

			ViewParent parent = getParent();
			if (parent != null) {
				if (parent instanceof IView) {
					return ((IView)parent).isEnabledRecursive();
				} else if (modeFlags == 0x1000) {
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public int getBackgroundColor() {
		return backgroundColor;
	}

	@Override
	public void setBackgroundColor(int color) {
		if (backgroundColor != color) {
			if (preLollipop) {
				if (fillPaint == null) {
					fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
					fillPaint.setStyle(Paint.Style.FILL);
				}
				backgroundColor = color;
				updateOpaqueFlags(Color.alpha(color) == 255);
				invalidate();
			} else {
				GradientDrawable d = (GradientDrawable)getBackground();
				if (d == null) {
					d = new GradientDrawable();
					d.setShape(GradientDrawable.RECTANGLE);
					d.setColor(0);
					setBackgroundDrawable(d);
				}
				backgroundColor = color;
				d.setColor(color);
			}
		}
	}

	@Override
	public int getBorderColor() {
		return borderColor;
	}

	@Override
	public void setBorderColor(int color) {
		if (borderColor != color) {
			if (strokePaint == null) {
				strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
				strokePaint.setStyle(Paint.Style.STROKE);
			}
			borderColor = color;
			invalidate();
		}
	}

	@Override
	public void setBounds(float left, float top, float width, float height) {
		if (boundsWidth != width || boundsHeight != height) {
			boundsWidth = width;
			boundsHeight = height;
			if (preLollipop) {
				int x = Math.round(positionX - width / 2);
				int y = Math.round(positionY - height / 2);
				layout(x, y, x + Math.round(width), y + Math.round(height));
			} else {
				layout(0, 0, Math.round(width), Math.round(height));
				setTranslationX(positionX - width / 2);
				setTranslationY(positionY - height / 2);
			}
		}
		boundsLeft = left;
		boundsTop = top;
		scrollTo(Math.round(left), Math.round(top));
	}

	@Override 
	public void setPosition(float x, float y) {
		if (positionX != x || positionY != y) {
			positionX = x;
			positionY = y;
			if (preLollipop) {
				int left = Math.round(x - boundsWidth / 2);
				int top = Math.round(y - boundsHeight / 2);
				layout(left, top, left + Math.round(boundsWidth), top + Math.round(boundsHeight));
			} else {
				setTranslationX(x - boundsWidth / 2);
				setTranslationY(y - boundsHeight / 2);
			}
		}
	}

	@Override 
	public void getBounds(RectF bounds) {
		bounds.left = boundsLeft;
		bounds.top = boundsTop;
		bounds.right = boundsWidth;
		bounds.bottom = boundsHeight;
	}

	@Override 
	public void getPosition(PointF pos) {
		pos.x = positionX;
		pos.y = positionY;
	}

	@Override 
	public void getPivot(PointF pivot) {
		if (preLollipop) {
			pivot.x = boundsWidth/2;
			pivot.y = boundsHeight/2;
		} else {
			pivot.x = positionX;
			pivot.y = positionY;
		}
	}

	/**
	 * Builds a new filter on each call and does not redraw; its callers invalidate.
	 */
	void setTintColor(int color) {
		tintFilter = new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY);
	}

	@Override
	public void doSyncChildren(IView[] subviews) {
		if (subviews != null) {
			int count = 0;
			for (IView subview : subviews) {
				View v = (View)subview;
				if (v.getParent() == this) {
					if (getChildAt(count) != v) {
						detachViewFromParent(v);
						attachViewToParent(v, count, defaultLayoutParams);
					}
				} else {
					addView(v, count, defaultLayoutParams);
				}
				++count;
			}
			// remove surplus children from the end so that removal does not shift the remaining ones
			count = getChildCount();
			while (subviews.length < count--) {
				View v = getChildAt(count);
				if (v instanceof IView) {
					((IView)v).removeFromParent();
				} else {
					removeView(v);
				}
			}
		}
	}

	/**
	 * Sets only the bitmap, leaving padding, patch data and tint as they are.
	 */
	public void setContentImage(Bitmap b) {
		if (contentImage == null) {
			contentImage = new StretchBitmapDrawer();
		}
		contentImage.setBitmap(b);
		invalidate();
	}

	/**
	 * Each value is applied only when its update flag is set. Border colour, background colour,
	 * bounds, position, rotation, scale and alpha go through AnimationSet helpers. Afterwards, an
	 * animation left unstarted is started, and a started AnimationSet that is empty is removed.
	 */
	@Override
	public void doSync(
		boolean updateCanTouch, boolean canTouch, 
		boolean updateEnabled, boolean isEnabled, 
		boolean updateBorder, int color, int borderWidth, 
		boolean updateCornerRadius, float cornerRadius,
		boolean updateBackColor, int backColor, 
		boolean updateBounds, float left, float top, float width, float height, 
		boolean updatePosition, float x, float y,
		boolean updateRotation, float angle,
		boolean updateScale, float xs, float ys, 
		boolean updateAlpha, float alpha, 
		boolean updateContent, Object content, int[] intervals, 
		boolean updateTint, int tintColor, int paddingLeft, int paddingTop, int paddingRight, int paddingBottom,
		boolean updatePatchFlag, int patchLeft, int patchTop, int patchRight, int patchBottom, 
		boolean updateModeFlags, int modeFlags,
		boolean updateClipRounded, boolean clipRounded, 
		boolean updateShadow, float shadowRadius, int shadowColor,
		boolean updateClipChildren, boolean clipChildren)
	{
		if (updateClipChildren) {
			setClipChildren(clipChildren);
		}
		if (updateCanTouch) {
			this.inputEnabled = canTouch;
		}
		if (updateEnabled) {
			setEnabled(isEnabled);
		}
		if (updateClipRounded) {
			this.clipRounded = clipRounded;
			invalidate();
		}
		if (updateBorder) {
			this.borderWidth = borderWidth;
			AnimationSet.setBorderColor2(this, color);
		}
		if (updateCornerRadius) {
			setCornerRadius(cornerRadius);
		}
		if (updateBackColor) {
			AnimationSet.setBackgroundColor2(this, backColor);
		}
		if (updateBounds) {
			AnimationSet.setBounds2(this, left, top, width, height);
		}
		if (updatePosition) {
			AnimationSet.setPosition2(this, x, y);
		}
		if (updateRotation) {
			AnimationSet.setRotation(this, angle);
		}
		if (updateScale) {
			AnimationSet.setScale(this, xs, ys);
		}
		if (updateAlpha) {
			AnimationSet.setAlpha(this, alpha);
		}
		if (updateShadow) {
			this.shadowRadius = shadowRadius;
			this.shadowColor = shadowColor;
			invalidate();
		}
		if (updateContent) {
			if (contentImage == null) {
				contentImage = new StretchBitmapDrawer();
			}
			// Without the patch flag, the stored patch data is dropped. The content rectangle
			// padding is applied on every content update.
			if (updatePatchFlag) {
				contentImage.setPadding(patchLeft, patchTop, patchRight, patchBottom);
			} else {
				contentImage.patchData = null;
			}
			contentImage.setRect(paddingLeft, paddingTop, paddingRight, paddingBottom);
			// A content update without updateTint also removes any existing tint.
			if (updateTint) {
				setTintColor(tintColor);
			} else {
				tintFilter = null;
			}
			// With intervals, content is a Bitmap array. The frames go to the frame animation, and
			// frame 0 is shown at once.
			if (intervals != null) {
				Bitmap[] frames = (Bitmap[])content;
				AnimationSet.setFrameAnimation(this, frames, intervals);
				contentImage.setBitmap(frames[0]);
			} else {
				contentImage.setBitmap((Bitmap)content);
			}
			invalidate();
		} else if ((tintFilter != null) && updateTint) {
			setTintColor(tintColor);
			invalidate();
		}
		if (updateModeFlags) {
			this.modeFlags = modeFlags;
			invalidate();
		}

		// The cast expects any animation set on this view to be an AnimationSet.
		Animation anim = getAnimation();
		if (anim != null) {
			if (!anim.hasStarted()) {
				startAnimation(anim);
			} else if (((AnimationSet)anim).isEmpty()) {
				clearAnimation();
			}
		}
	}

	@Keep
	public void syncHourglass(boolean updateAlpha, float alpha) {
		if (updateAlpha) {
			AnimationSet.setAlpha(this, alpha);
		}
		Animation anim = getAnimation();
		if (anim != null) {
			if (!anim.hasStarted()) {
				startAnimation(anim);
			} else if (((AnimationSet)anim).isEmpty()) {
				clearAnimation();
			}
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		return inputEnabled && super.dispatchTouchEvent(ev);
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (nativeView != 0) {
			int numPointers = event.getPointerCount();
			int action = event.getActionMasked();
			int index = event.getActionIndex();
			float offsetX = event.getRawX() - event.getX();
			float offsetY = event.getRawY() - event.getY() - Utils.getStatusBarHeight();
			for (int i = 0; i < numPointers; i++) {
				pointerIds[i] = event.getPointerId(i);
				pointerX[i] = event.getX(i) + offsetX;
				pointerY[i] = event.getY(i) + offsetY;
			}
			NativeOnTouchEvent(nativeView, action, pointerIds[index], numPointers, pointerIds, pointerX, pointerY, false);
			return true;
		}
		return false;
	}

	@Override
	protected void onMeasure(int widthSpec, int heightSpec) {
		int w = getWidth();
		int h = getHeight();
		super.setMeasuredDimension(getDefaultSize(w, widthSpec), getDefaultSize(h, heightSpec));
	}

	/**
	 * Depth-first and pre-order, with the start view checked first. Returns null if nothing
	 * matches.
	 */
	View findDescendantById(View parent, int id) {
		if (parent.getId() == id) {
			return parent;
		}
		if (parent instanceof ViewGroup) {
			ViewGroup vg = (ViewGroup)parent;
			int count = vg.getChildCount();
			for (int i = 0; i < count; i++) {
				View v = findDescendantById(vg.getChildAt(i), id);
				if (v != null) {
					return v;
				}
			}
		}
		return null;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		if (changed && modeFlags == 0x1000) {
			int w = right - left;
			int h = bottom - top; 
			View dv = App.sActivity.getWindow().getDecorView();
			View v = findDescendantById(dv, android.R.id.content);
			int pb = 0;
			do {
				pb += v.getPaddingBottom();
				v = (View)v.getParent();
			} while (dv != v);

 			h += pb;
			// while an edit field has focus, ignore size changes caused by the navigation bar
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				if (findFocus() instanceof UIEdit) {
					int orientation = Utils.getMappedRotation();
					boolean portrait = (orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) || (orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
					int expectedH = portrait ? Utils.getNavigationBarHeight() : Utils.getNavigationBarHeightLandscape();
					int expectedW = portrait ? 0 : Utils.getNavigationBarWidth();
					// For example, in portrait with a navigation bar height of 48 and boundsHeight
					// 1000, a new height of 1040 differs by 40, which is at most 48, so 1000 is
					// kept. The width must differ by exactly the expected bar width, which is 0 in
					// portrait, to be kept.
					if (Math.abs(h - (int)boundsHeight) <= expectedH) {
						h = (int)boundsHeight;
					}
					if (Math.abs(w - (int)boundsWidth) == expectedW) {
						w = (int)boundsWidth;
					}
				}
			}

			App.NativeOnDesktopVisibleAreaChanged(w, h, pb);
			// Stored so the next layout compares against the size just reported.
			boundsWidth = w;
			boundsHeight = h;
		}
	}

	@Override
	public void traceViews(int indent) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < indent; i++) {
			sb.append("|");
		}
		Utils.logInfo(sb.toString() + indent + ": " + this + ", NView=0x" + Long.toHexString(nativeView) +
			" vis=" + getVisibility() + ", rect=" + getLeft() + "," + getTop() +
			"," + getRight() + "," + getBottom());

		int count = getChildCount();
		for (int i = 0; i < count; ++i) {
			((IView)getChildAt(i)).traceViews(indent + 1);
		}
	}

	/**
	 * Called only from drawTree, after the children. The clip captured in drawView is restored
	 * with REPLACE so the rounded clip does not cut the stroke. The rectangle is inset by half the
	 * stroke width: with width 100 and border 4 it spans 2 to 98, which keeps the stroke inside
	 * the view.
	 */
	protected void drawBorder(Canvas canvas) {
		if (Color.alpha(borderColor) != 0 && !clipBounds.isEmpty() &&
			clipBounds.intersects(0, 0, getWidth(), getHeight())) {

			float rw = borderWidth / 2.0f;
			strokePaint.setStrokeWidth(borderWidth);
			strokePaint.setColor(borderColor);
			scratchRect.set(rw, rw, boundsWidth - rw, boundsHeight - rw);
			canvas.clipRect(clipBounds, Region.Op.REPLACE);
			if (cornerRadius > 0) {
				canvas.drawRoundRect(scratchRect, cornerRadius, cornerRadius, strokePaint);
			} else {
				canvas.drawRect(scratchRect, strokePaint);
			}
		}
	}

	/**
	 * The shadow layer is set on the shared paint only for this draw and cleared afterwards so
	 * other views do not inherit it. Its radius grows by borderWidth / 2 in integer division, so a
	 * border of 3 adds 1.
	 */
	protected void drawBackground(Canvas canvas) {
		if (Color.alpha(backgroundColor) != 0) {
			fillPaint.setColor(backgroundColor);
			scratchRect.set(0, 0, boundsWidth, boundsHeight);
			boolean hasShadow = (shadowRadius > 0.0f) && (Color.alpha(shadowColor) != 0);

			if (hasShadow) {
				fillPaint.setShadowLayer(shadowRadius + borderWidth / 2, 0, 0, shadowColor);
			}
			if (cornerRadius > 0) {
				canvas.drawRoundRect(scratchRect, cornerRadius, cornerRadius, fillPaint);
			} else {
				canvas.drawRect(scratchRect, fillPaint);
			}
			if (hasShadow) {
				fillPaint.setShadowLayer(0, 0, 0, 0);
			}
		}
	}

	@Override
	public void onDraw(Canvas canvas) {
		if (contentImage != null) {
			contentImage.drawWithScaleMode(canvas, getWidth() - 2 * borderWidth, getHeight() - 2 * borderWidth,
				modeFlags, tintFilter, borderWidth);
		}
	}

	@SuppressLint("WrongCall")
	void drawView(Canvas canvas) {
		int scrollX = getScrollX();
		int scrollY = getScrollY();
		boolean drawAnimation = setDrawn(this);
		saveCount = canvas.getSaveCount();
		childIndex = -1;
		clearInvalidateRequiredFlag(this);
		if (drawAnimation) {
			canvas.getClipBounds(clipBounds);
			if (clipRounded) {
				if (cornerRadius > 0) {
					float rw = borderWidth / 2.0f;
					try {
						canvas.clipPath(Utils.createRoundedRectPath(rw+scrollX, rw+scrollY, 
							getWidth()-rw+scrollX, getHeight()-rw+scrollY, cornerRadius));
					} catch(UnsupportedOperationException ex) {
						setCornerRadius(0);
						cornerClipSupported = false;
						canvas.clipRect(rw+scrollX, rw+scrollY, getWidth()-rw+scrollX, getHeight()-rw+scrollY);
					}
				} else {
					float rw = borderWidth / 2.0f;
					canvas.clipRect(rw+scrollX, rw+scrollY, getWidth()-rw+scrollX, getHeight()-rw+scrollY);
				}
			}
			if (clipBounds.isEmpty() || !clipBounds.intersects(scrollX, scrollY,
				scrollX + getWidth(), scrollY + getHeight())) {
				// nothing to draw
			} else {
				if (backgroundColor != 0) {
					// The background is drawn in unscrolled view coordinates, so the canvas is
					// shifted by the scroll and back again.
					if ((scrollX | scrollY) == 0) {
						drawBackground(canvas);
					} else {
						canvas.translate(scrollX, scrollY);
						drawBackground(canvas);
						canvas.translate(-scrollX, -scrollY);
					}
				}
				onDraw(canvas);
			}
		}
	}

	@SuppressLint("WrongConstant")
	UIView drawChildren(Canvas canvas) {
		int count = getChildCount();

		while (++childIndex < count) {
			View v = getChildAt(childIndex);
			if (v.getVisibility() == View.VISIBLE) {
				Transformation transform = null;
				int checkLeft = v.getLeft();
				int checkTop = v.getTop();
				int checkRight = v.getRight();
				int checkBottom = v.getBottom();

				Animation anim = v.getAnimation();
				boolean matrix = false;
				if (anim != null) {
					if (animRect == null) {
						animRect = new RectF();
						transformation = new Transformation();
					}

					RectF rect = animRect;

					// An animation must be initialized with the child and parent sizes before its
					// first getTransformation.
					if (!anim.isInitialized()) {
						anim.initialize(checkRight - checkLeft, checkBottom - checkTop, getWidth(), getHeight());
						initAnimation(anim, v, checkRight - checkLeft, checkBottom - checkTop);
					}

					transform = transformation;
					boolean more = anim.getTransformation(super.getDrawingTime(), transformation);
					matrix = anim.willChangeTransformationMatrix();
					// The bounds are read again because getTransformation runs animation code that
					// may move the child.
					checkLeft = v.getLeft();
					checkTop = v.getTop();
					checkRight = v.getRight();
					checkBottom = v.getBottom();
					// While frames remain, a bounds-changing animation invalidates the region
					// computed natively, offset by the child position and rounded up in size. A
					// finished animation without fillAfter is removed from the child.
					if (more) {
						if (anim.willChangeBounds()) {
							invalidateRegion(this, anim, checkRight - checkLeft, checkBottom - checkTop, rect, transform);
							int invalidLeft = checkLeft + (int)rect.left;
							int invalidTop = checkTop + (int)rect.top;
							invalidate(invalidLeft, invalidTop, invalidLeft + (int)(rect.width() + 0.5f),
								invalidTop + (int)(rect.height() + 0.5f));
						} else if (optimizedInvalidate(this)) {
							invalidate(checkLeft, checkTop, checkRight, checkBottom);
						}
					} else {
						if (!anim.getFillAfter()) {
							v.clearAnimation();
						}
					}
				}
				setDrawn(v);
				v.computeScroll();

				int scrollX = v.getScrollX();
				int scrollY = v.getScrollY();
				if (transform != null) {
					float alpha = transform.getAlpha();
					// A fully transparent animated child is skipped before any save, so nothing
					// needs restoring.
					if (alpha == 0) {
						continue;
					}

					childSaveCount = canvas.save();

					canvas.translate(checkLeft - scrollX, checkTop - scrollY);
					// The matrix is applied around the child's scroll origin.
					if (matrix) {
						canvas.translate(scrollX, scrollY);
						canvas.concat(transform.getMatrix());
						canvas.translate(-scrollX, -scrollY);
						transformation.clear();
					}
					if (alpha < 1.0f) {
						transformation.clear();
						canvas.saveLayerAlpha(scrollX, scrollY, scrollX + checkRight - checkLeft,
							scrollY + checkBottom - checkTop, (int)(alpha * 255), 4);
					}
				} else {		
					childSaveCount = canvas.save();
					canvas.translate(checkLeft - scrollX, checkTop - scrollY);
				}
				// Returned with childSaveCount still open; drawTree restores it after this child's
				// subtree is drawn.
				if (v instanceof UIView) {
					return (UIView)v;
				} else {
					v.draw(canvas);
				}
				canvas.restoreToCount(childSaveCount);
			}
		}
		
		return null;
	}

	/**
	 * Walks the tree depth-first through the drawParent links. When a view runs out of children,
	 * its save is restored and its border is drawn over them. The walk then climbs to the parent,
	 * restores that parent's child save, and invalidates the parent if native code asks for it. It
	 * stops when the starting view is finished.
	 */
	public void drawTree(Canvas canvas) {
		UIView parent = this;
		UIView view = null;
		// Clearing the link makes the walk stop at this view even if it was drawn as someone's
		// child before.
		drawParent = null;

		parent.drawView(canvas);

		for (;;) {
			view = parent.drawChildren(canvas);
			if (view == null) {
				canvas.restoreToCount(parent.saveCount);
				if (parent.borderWidth > 0) {
					parent.drawBorder(canvas);
				}
				parent = parent.drawParent;
				if (parent != null) {
					canvas.restoreToCount(parent.childSaveCount);
					if (isInvalidateRequired(parent)) {
						parent.invalidate();
					}
				} else{
					break;
				}
			} else {
				view.drawParent = parent;
				parent = view;
				view.drawView(canvas);
			}
		}
	}

	@Override
	public void draw(Canvas canvas) {
		if (nativeView != 0 && preLollipop) {
			if (layerTypePending) {
				// LAYER_TYPE_SOFTWARE is chosen for a hardware-accelerated canvas and
				// LAYER_TYPE_NONE otherwise, for views created after this point.
				layerType = canvas.isHardwareAccelerated() ? LAYER_TYPE_SOFTWARE : LAYER_TYPE_NONE;
				layerTypePending = false;
			}
			drawTree(canvas);
		} else {
			if (clipRounded && !preLollipop) {
				int scrollX = getScrollX();
				int scrollY = getScrollY();
				float rw = borderWidth / 2.0f;
				if ((borderWidth > 0) && (Color.alpha(borderColor) != 0)) {
					saveCount = canvas.save();
				}
				if (cornerRadius > 0) {
					try {
						canvas.clipPath(Utils.createRoundedRectPath(rw+scrollX, rw+scrollY,
							getWidth()-rw+scrollX, getHeight()-rw+scrollY, cornerRadius));
					} catch(UnsupportedOperationException ex) {
						setCornerRadius(0);
						cornerClipSupported = false;
						canvas.clipRect(rw+scrollX, rw+scrollY, getWidth()-rw+scrollX, getHeight()-rw+scrollY);
					}
				} else {
					canvas.clipRect(rw+scrollX, rw+scrollY, getWidth()-rw+scrollX, getHeight()-rw+scrollY);
				}
			}
			super.draw(canvas);
			if (!preLollipop && (borderWidth > 0) && (Color.alpha(borderColor) != 0)) {
				if (clipRounded) {
					canvas.restoreToCount(saveCount);
				}
				strokePaint.setStrokeWidth(borderWidth);
				strokePaint.setColor(borderColor);
				int scrollX = getScrollX();
				int scrollY = getScrollY();
				float rw = borderWidth / 2.0f;
				scratchRect.set(scrollX + rw, scrollY + rw, scrollX + getWidth() - rw, scrollY + getHeight() - rw);
				if (cornerRadius > 0) {
					canvas.drawRoundRect(scratchRect, cornerRadius, cornerRadius, strokePaint);
				} else {
					canvas.drawRect(scratchRect, strokePaint);
				}
			}
		}
	}

	@SuppressLint("InlinedApi")
	@Override
	public ActionMode startActionModeForChild(View originalView, ActionMode.Callback callback) {
		// Views with modeFlags 0x1000 start their children's action modes through
		// App.sActivity.startActionModeCompat. All other views use the default lookup.
		if (modeFlags == 0x1000) {
			return App.sActivity.startActionModeCompat(originalView, callback);
		} else
			return super.startActionModeForChild(originalView, callback);
	}

	@Override
	public ActionMode startActionModeForChild(View originalView, ActionMode.Callback callback, int type) {
		if (modeFlags == 0x1000) {
			return App.sActivity.startActionModeCompat(originalView, callback);
		} else
			return super.startActionModeForChild(originalView, callback, type);
	}

	@Keep
	public void showContextMenu(String[] labels, int[] ids, int[] rect) {
		actionMode = startActionMode(new ContextMenuCallback(labels, ids, rect));
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		NativeActionItemClicked(nativeView, item.getItemId());
		return true;
	}

	/**
	 * One instance per menu. It reports at most one result to native code: the clicked item id, or
	 * -1 when the mode is destroyed with no click.
	 */
	private class ContextMenuCallback implements ActionMode.Callback, App.ContentRectCallback {

		String[] menuLabels;
		int[] menuIds;
		int[] contentRect;
		boolean itemClicked;

		ContextMenuCallback(String[] labels, int[] ids, int[] rect) {
			menuLabels = labels;
			menuIds = ids;
			contentRect = rect;
		}

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			// ids is indexed by the length of labels, so it needs at least as many entries.
			for (int i = 0; i < menuLabels.length; i++) {
				MenuItem item = menu.add(0, menuIds[i], 0, menuLabels[i]);
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
			}
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			return true;
		}

		private void notifyItemClicked(int itemId) {
			if (!itemClicked) {
				UIView.NativeActionItemClicked(nativeView, itemId);
				itemClicked = true;
			}
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			notifyItemClicked(item.getItemId());
			mode.finish();
			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			notifyItemClicked(-1);
			actionMode = null;
		}

		@Override
		public void onGetContentRect(ActionMode mode, View view, Rect outRect) {
			if (contentRect != null) {
				outRect.set(contentRect[0], contentRect[1], contentRect[2], contentRect[3]);
			} else if (view != null) {
				outRect.set(0, 0, view.getWidth(), view.getHeight());
			} else {
				outRect.set(0, 0, 0, 0);
			}
		}
	}
}
