package com.e1c.mobile;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.support.annotation.Keep;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.e1c.mobile.anim.AnimationSet;

import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Method;

/**
 * Представляет платформенный веб-компонент Android.
 */
class UIWeb extends WebView implements IView {

	/**
	 * True - компонент размещается через layout(), иначе через смещение (translation).
	 */
	static boolean layoutByBounds = UIView.preLollipop;

	/**
	 * True для скругления углов WebView.
	 */
	static boolean cornerClipEnabled = true;

	/**
	 * Буфер для чтения файлов.
	 */
	static char[] readBuffer = new char[10000];

	/**
	 * Кисть для отрисовки границ.
	 */
	static Paint borderPaint = null;

	/**
	 * Граница для отрисовки границ.
	 */
	static RectF borderRect = new RectF();

	/**
	 * Идентификаторы активных указателей.
	 */
	static int[] pointerIds = new int[10];

	/**
	 * Координаты X активных указателей.
	 */
	static float[] pointerXs = new float[10];

	/**
	 * Координаты Y активных указателей.
	 */
	static float[] pointerYs = new float[10];

	//Собственный native-объект приложения
	long nativeView;

	//Текущее заданное значение activeContents
	boolean userEnabled;

	//Цвет заднего фона
	int backgroundColor;

	//Ширина границы
	int borderWidth;

	//Цвет границы
	int borderColor;

	//Радиус закругления углов WebView
	float cornerRadius;

	//Границы для вьюхи
	float boundsLeft;
	float boundsTop;
	float boundsWidth;
	float boundsHeight;

	//Позиция центра
	float positionX;
	float positionY;

	boolean touchConsumed;
	boolean scrolling;

	float lastTouchX;
	float lastTouchY;
	int activePointerId = MotionEvent.INVALID_POINTER_ID;
	boolean scrollEnabled = true;
	boolean clipToBounds = true;
	boolean locationChanged;
	boolean cancelPending;
	long touchDownTime;
	int touchSlop;
	int[] screenLocation = new int[2];

	/**
	 * Анимация, сохраненная при отсоединении от окна.
	 */
	Animation savedAnimation;

	static private native void NativeOnLoadStarting(long nativeView, String url);
	static private native void NativeOnLoadComplete(long nativeView, String url);
	static private native void NativeOnFocusChanged(long nativeView, boolean hasFocus);
	static private native void NativeOnJSResult(long nativeView, String result);

	/**
	 * Создает веб-компонент.
	 * @param nativeView Собственный native-объект приложения.
	 * @return Веб-компонент.
	 */
	@Keep
	public static IView create(long nativeView) {
		return new UIWeb(nativeView);
	}

	/**
	 * UIWeb.
	 * @param view Собственный native-объект приложения.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	public UIWeb(long view) {
		super(App.sActivity);
		touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
		nativeView = view;
		WebSettings settings = getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setBuiltInZoomControls(true);
		try {
			// This is looked up by reflection because the method may be missing on old API levels.
			// If it fails, the zoom controls stay in their default state.
			Method setDisplayZoomControls = WebSettings.class.getMethod("setDisplayZoomControls", boolean.class);
			setDisplayZoomControls.invoke(settings, false);
		} catch (Throwable ex) {
		}
		setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				NativeOnLoadStarting(nativeView, url);
				// Returning true keeps the WebView from navigating by itself. The native side is
				// told about the URL and decides what happens.
				return true;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
			}

			@Override
			public void onPageFinished(WebView view, String url) {
			}

			@Override
			public void onPageCommitVisible(WebView view, String url) {
				notifyLoadComplete(url);
			};
		});
		setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int progress) {
				// onPageCommitVisible exists only from API 23. Below that, reaching 100% progress
				// counts as load complete.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M && progress == 100)
					notifyLoadComplete(view.getUrl());
			}
		});
		setPadding(0, 0, 0, 0);
		GradientDrawable drawable = new GradientDrawable();
		drawable.setShape(GradientDrawable.RECTANGLE);
		drawable.setColor(Color.TRANSPARENT);
		setBackgroundDrawable(drawable);
		setEnabled(true);
		setClipChildren(false);
		setClipToPadding(false);
		setVerticalScrollBarEnabled(false);
		setHorizontalScrollBarEnabled(false);
		setVisibility(VISIBLE);
		addJsResultBridge();
		getSettings().setSupportZoom(true);
		this.setOverScrollMode(View.OVER_SCROLL_ALWAYS);
	}

	@SuppressLint("AddJavascriptInterface")
	void addJsResultBridge() {
		// From API 19 on, evaluateJavascript returns results directly, so the JavaScript bridge is
		// added only on older versions; below API 17 a page could reach any Java method through it,
		// so it is not added there either.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT || Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1)
			return;
		addJavascriptInterface(new JsResultBridge(), "jsResults");
	}

	void notifyLoadComplete(String url) {
		NativeOnLoadComplete(nativeView, url);
	}

	/*
	 * (non-Javadoc)
	 * @see com.e1c.mobile.IView#getNativeView()
	 */
	public long getNativeView() {
		return nativeView;
	}

	/**
	 * Возвращает строку с агентом пользователя.
	 * @return Строка с агентом пользователя.
	 */
	@Keep
	public String getUserAgent() {
		return getSettings().getUserAgentString();
	}

	/**
	 * Загружает строку HTML в веб-компонент.
	 * @param html Строка HTML.
	 */
	@Keep
	public void loadHTMLString(String html) {
		// Scrollbars are switched off while the content is replaced and switched back on
		// afterwards.
		super.setVerticalScrollBarEnabled(false);
		super.setHorizontalScrollBarEnabled(false);
		super.loadDataWithBaseURL(null, html, "text/html", null, null);
		super.setVerticalScrollBarEnabled(true);
		super.setHorizontalScrollBarEnabled(true);
	}

	/**
	 * Вовращает MIME тип по расширению файла.
	 * @param extension расширение файла.
	 * @return MIME тип файла.
	 */
	static String getMimeTypeFromExtension(String extension) {
		String mimeType = MimeTypeMap.getSingleton()
		                                      .getMimeTypeFromExtension(extension);
		// An unknown or empty extension falls back to text/html.
		if (mimeType == null || mimeType.length() == 0)
			mimeType = "text/html";

		return mimeType;
	}

	/**
	 * Загружает блок данных в веб-компонент.
	 * @param html Блок данных.
	 * @param extension Расширение файла.
	 */
	@Keep
	public void loadData(String html, String extension) {
		super.setVerticalScrollBarEnabled(false);
		super.setHorizontalScrollBarEnabled(false);
		String mimeType = getMimeTypeFromExtension(extension);
		super.loadDataWithBaseURL(null, html, mimeType, "utf-8", null);
		super.setVerticalScrollBarEnabled(true);
		super.setHorizontalScrollBarEnabled(true);
	}

	/**
	 * Загружает файл в веб-компонент.
	 * @param filename Имя загружаемого файла.
	 * @param extension Расширение файла.
	 * @return True - файл загружен.
	 */
	@Keep
	public boolean loadFile(String filename, String extension) {
		FileReader rd = null;
		try {
			rd = new FileReader(filename);
			StringBuilder buffer = new StringBuilder();
			int read;
			// The shared static buffer reads the file in blocks of 10000 chars. The content is
			// always read as text.
			while ((read = rd.read(readBuffer)) != -1) {
				buffer.append(readBuffer, 0, read);
			}
			rd.close();
			loadData(buffer.toString(), extension);
			return true;
		}
		catch (Exception ex) {
		}
		// This is reached only after an exception, and closes the reader if it was opened. The
		// result is then false.
		try {
			if (rd != null)
				rd.close();
		}
		catch (IOException ex2) {
		}

		return false;
	}

	/**
	 * Запускает текст JavaScript в веб-компоненте.
	 * @param script Текст JavaScript.
	 * @param waitResult  True, если необходимо ожидание результата.
	 */
	@Keep
	@SuppressLint("NewApi")
	public void runJSScript(final String script, boolean waitResult) {
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				Method evaluate = WebView.class.getMethod("evaluateJavascript", String.class, ValueCallback.class);
				final ValueCallback<String> cb;
				if (!waitResult)
					cb = null;
				else {
					cb = new ValueCallback<String>() {
						public void onReceiveValue(String value) {
							NativeOnJSResult(nativeView, value);
						}
					};
				}
				evaluate.invoke(this, script, cb);
			}
			else {
				String s;
				// The script is assigned to a global variable, and then the bridge method passes
				// that variable to the native side. This means the script must be an expression.
				// Below API 17 there is no bridge, so the script just runs and its result is "false".
				if (waitResult && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
					s = "javascript:" + JsResultBridge.SCRIPT_VAR + "=" + script + ";jsResults." + JsResultBridge.METHOD_NAME + "(" + JsResultBridge.SCRIPT_VAR + ")";
				else
					s = "javascript:" + script;
				super.loadUrl(s);
				if (waitResult && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1)
					NativeOnJSResult(nativeView, "false");
			}
		}
		catch (Throwable e) {
			e.printStackTrace();
			// Any failure, including the reflective call, is reported to the native side as the
			// result "false".
			NativeOnJSResult(nativeView, "false");
		}
	}

	/*
	 *  (non-Javadoc)
	 * @see com.e1c.mobile.IView#setVisible(boolean)
	 */
	public void setVisible(boolean visible) {
		setVisibility(visible
			? VISIBLE
			: INVISIBLE);
	}

	/*
	 *  (non-Javadoc)
	 * @see com.e1c.mobile.IView#traceViews(int)
	 */
	public void traceViews(int level) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < level; i++) {
			sb.append('|');
		}
		sb.append(level);
		sb.append(": ");
		sb.append(this);
		Utils.logInfo(sb.toString());
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (savedAnimation != null)
			setAnimation(savedAnimation);
	}

	@Override
	protected void onDetachedFromWindow() {
		// The running animation is kept across detaching and reattached in onAttachedToWindow.
		savedAnimation = getAnimation();
		if (savedAnimation != null)
			savedAnimation.cancel();
		super.onDetachedFromWindow();
	}

	/* (non-Javadoc)
	 * @see com.e1c.mobile.IView#removeFromParent()
	 */
	public void removeFromParent() {
		ViewParent parent = getParent();
		if (parent != null)
			((ViewGroup)parent).removeView(this);
	}

	/* (non-Javadoc)
	 * @see com.e1c.mobile.IView#detachNative()
	 */
	public void detachNative() {
		// A zero handle stops the touch and focus callbacks to the native side.
		nativeView = 0;
		removeFromParent();
	}

	/* (non-Javadoc)
	 * @see com.e1c.mobile.IView#isEnabledRecursive()
	 */
	public boolean isEnabledRecursive() {
		// The alpha test applies only with translation-based placement. A parent that is not an
		// IView makes the view count as disabled.
		if (!userEnabled || getVisibility() != VISIBLE || !layoutByBounds && getAlpha() < 0.1f)
			return false;
		ViewParent parent = getParent();
		return parent == null || !(parent instanceof IView)
			? false
			: ((IView)parent).isEnabledRecursive();
	}

	/**
	 * Устанавливает радиус скругления углов вью.
	 * @param value - радиус скругления углов.
	 */
	void setCornerRadius(float value) {
		// Once corner clipping has been disabled globally, new radius values are ignored and the
		// radius stays 0.
		if (cornerClipEnabled && cornerRadius != value) {
			cornerRadius = value;
			((GradientDrawable)getBackground()).setCornerRadius(value);
		}
	}

	/*
	 *  (non-Javadoc)
	 * @see com.e1c.mobile.IView#setBackgroundColor(int)
	 */
	public void setBackgroundColor(int value) {
		((GradientDrawable)getBackground()).setColor(backgroundColor = value);
	}

	/*
	 *  (non-Javadoc)
	 * @see com.e1c.mobile.IView#getBackgroundColor()
	 */
	public int getBackgroundColor() {
		return backgroundColor;
	}

	/*
	 *  (non-Javadoc)
	 * @see com.e1c.mobile.IView#setBorderColor(int)
	 */
	public void setBorderColor(int value) {
		if (borderColor == value)
			return;
		// The paint is static and created the first time a border color is set. It is shared by
		// all instances, and each draw sets its width and color.
		if (borderPaint == null) {
			borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			borderPaint.setStyle(Paint.Style.STROKE);
		}
		borderColor = value;
		invalidate();
	}

	/*
	 * (non-Javadoc)
	 * @see com.e1c.mobile.IView#getBorderColor()
	 */
	public int getBorderColor() {
		return borderColor;
	}

	/*
	 * (non-Javadoc)
	 * @see com.e1c.mobile.IView#setBounds(float, float, float, float)
	 */
	public void setBounds(float left, float top, float width, float height) {
		if (boundsWidth != width || boundsHeight != height) {
			boundsWidth = width;
			boundsHeight = height;
			if (layoutByBounds) {
				// The position is the center of the view. For example, positionX 100 and width 50
				// give a left of 75 and a right of 125.
				int boundsX = (int)(positionX - width / 2);
				int boundsY = (int)(positionY - height / 2);
				layout(boundsX, boundsY, boundsX + Math.round(width), boundsY + Math.round(height));
			}
			else {
				setLayoutParams(new ViewGroup.LayoutParams(Math.round(width), Math.round(height)));
				layout(0, 0, Math.round(width), Math.round(height));
				setTranslationX(positionX - width / 2);
				setTranslationY(positionY - height / 2);
			}
		}
		boundsLeft = left;
		// The bounds left and top are used as the scroll offset of the content, not as the view's
		// own location.
		int boundsX = Math.round(left);
		boundsTop = top;
		int boundsY = Math.round(top);
		scrollTo(boundsX, boundsY);
	}

	/*
	 * (non-Javadoc)
	 * @see com.e1c.mobile.IView#setPosition(float, float)
	 */
	public void setPosition(float x, float y) {
		if (positionX != x || positionY != y) {
			positionX = x;
			positionY = y;
			if (layoutByBounds) {
				int boundsX = (int)(x - boundsWidth / 2);
				int boundsY = (int)(y - boundsHeight / 2);
				layout(boundsX, boundsY, boundsX + Math.round(boundsWidth), boundsY + Math.round(boundsHeight));
			}
			else {
				setTranslationX(x - boundsWidth / 2);
				setTranslationY(y - boundsHeight / 2);
			}
		}
	}

	/**
	 * Возвращает границы компонента.
	 *
	 * @param bounds Поле "Границы".
	 */
	public void getBounds(RectF bounds) {
		bounds.left = boundsLeft;
		bounds.top = boundsTop;
		// right and bottom receive the width and height, not edge coordinates.
		bounds.right = boundsWidth;
		bounds.bottom = boundsHeight;
	}

	/**
	 * Возвращает позицию компонента.
	 *
	 * @param position Поле "Позиция".
	 */
	public void getPosition(PointF position) {
		position.x = positionX;
		position.y = positionY;
	}

	/*
	 * (non-Javadoc)
	 * @see com.e1c.mobile.IView#getPivot(android.graphics.PointF)
	 */
	public void getPivot(PointF pivot) {
		// With layout-based placement the pivot is the local center. Otherwise it is the stored
		// center position.
		if (layoutByBounds) {
			pivot.x = boundsWidth / 2;
			pivot.y = boundsHeight / 2;
		}
		else {
			pivot.x = positionX;
			pivot.y = positionY;
		}
	}

	/*
	 * (non-Javadoc)
	 * @see android.view.View#draw(android.graphics.Canvas)
	 */
	@Override
	public void draw(Canvas canvas) {
		int saveCount = 0;
		if (clipToBounds) {
			int offsetX = getScrollX();
			int offsetY = getScrollY();
			// The canvas state is saved only when a border will be drawn, so the clip can be
			// removed before the border is painted outside it. Otherwise saveCount stays 0 and is
			// never used.
			if (borderWidth > 0 && Color.alpha(borderColor) != 0)
				saveCount = canvas.save();
			if (cornerRadius > 0)
				try {
					float halfLine = borderWidth / 2f;
					// The canvas is in scrolled coordinates, so the clip is shifted by the scroll
					// offset. It is also inset by half the border width so the content ends at the
					// middle of the border stroke.
					canvas.clipPath(Utils.createRoundedRectPath(halfLine + offsetX, halfLine + offsetY, getWidth() - halfLine + offsetX, getHeight() - halfLine + offsetY, cornerRadius));
				}
				catch (UnsupportedOperationException ex) {
					setCornerRadius(0);
					cornerClipEnabled = false;
					float halfLine = borderWidth / 2f;
					canvas.clipRect(halfLine + offsetX, halfLine + offsetY, getWidth() - halfLine + offsetX, getHeight() - halfLine + offsetY);
				}
			else {
				float halfLine = borderWidth / 2f;
				canvas.clipRect(halfLine + offsetX, halfLine + offsetY, getWidth() - halfLine + offsetX, getHeight() - halfLine + offsetY);
			}
		}
		super.draw(canvas);
		if (borderWidth > 0 && Color.alpha(borderColor) != 0) {
			if (clipToBounds)
				canvas.restoreToCount(saveCount);
			borderPaint.setStrokeWidth(borderWidth);
			borderPaint.setColor(borderColor);
			int offsetX = getScrollX();
			int offsetY = getScrollY();
			float halfLine = borderWidth / 2f;
			borderRect.set(offsetX + halfLine, offsetY + halfLine, offsetX + getWidth() - halfLine, offsetY + getHeight() - halfLine);
			if (cornerRadius > 0)
				canvas.drawRoundRect(borderRect, cornerRadius, cornerRadius, borderPaint);
			else
				canvas.drawRect(borderRect, borderPaint);
		}
	}

	/**
	 * Сбрасывает фокус с Web-компонента.
	 * @return true - фокус сброшен.
	 */
	@Keep
	public boolean resetFocus() {
		InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null && imm.isActive(this))
			imm.hideSoftInputFromWindow(getWindowToken(), 0);
		// Returns true only if the view had focus and the root accepted clearing it.
		return hasFocus() && App.clearRootFocus(this);
	}

	/*
	 *  (non-Javadoc)
	 * @see android.view.View#onKeyPreIme(int, android.view.KeyEvent)
	 */
	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		boolean result = super.onKeyPreIme(keyCode, event);
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The back key also drops the focus and the keyboard, and reports the key as handled
			// if that succeeded.
			result |= resetFocus();
		}
		return result;
	}

	/**
	 * Устанавливает разрешение использования масштабирования.
	 * @param value Значение разрешения.
	 */
	@Keep
	public void setSupportZoom(boolean value) {
		getSettings().setSupportZoom(value);
	}

	/**
	 * Сбрасывает состояние прокрутки веб-компонента.
	 */
	public void resetTouchState() {
		scrolling = false;
		activePointerId = MotionEvent.INVALID_POINTER_ID;
	}

	/*
	 * (non-Javadoc)
	 * @see android.view.ViewGroup#dispatchTouchEvent(android.view.MotionEvent)
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent e) {

		if (!userEnabled)
			return false;

		// The copy is taken before the super dispatch so the replay does not depend on what
		// dispatch does to e. It must be recycled on every path.
		MotionEvent clone = MotionEvent.obtain(e);
		int action = e.getActionMasked();

		touchConsumed = false;
		boolean result = super.dispatchTouchEvent(e);

		// If the WebView handled the event without reaching our onTouchEvent while a scroll is
		// active, the saved copy is replayed through onTouchEvent. This keeps the scroll state and
		// the native notifications up to date for MOVE and UP.
		if (!touchConsumed && scrolling && scrollEnabled && (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_MOVE))
			result = onTouchEvent(clone);

		clone.recycle();
		return result;
	}

	protected void onPointerUp(MotionEvent ev) {
		// Extract the index of the pointer that left the touch sensor
		final int pointerIndex = (ev.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK)
				>> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		final int pointerId = ev.getPointerId(pointerIndex);
		if (pointerId == activePointerId) {
			// This was our active pointer going up. Choose a new
			// active pointer and adjust accordingly.
			final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
			lastTouchX = ev.getX(newPointerIndex);
			lastTouchY = ev.getY(newPointerIndex);
			activePointerId = ev.getPointerId(newPointerIndex);
		}
	}

	void handleScrollMove(MotionEvent ev) {

		if (!scrollEnabled)
			return;

		int dx;
		int dy;
		int offset;
		if (activePointerId != MotionEvent.INVALID_POINTER_ID && !scrolling) {

				final int pointerIndex = ev.findPointerIndex(activePointerId);
				final float x = ev.getX(pointerIndex);
				final float y = ev.getY(pointerIndex);
				int scrollableWidth = computeHorizontalScrollRange() - computeHorizontalScrollExtent();
				int scrollableHeight = computeVerticalScrollRange() - computeVerticalScrollExtent();
				if (scrollableHeight > 0) {
					offset = computeVerticalScrollOffset();
					dy = (int)(y - lastTouchY);
					if (dy != 0) {
						// A scroll starts only if the content can still move the way the finger
						// goes. Moving down needs offset > 0, and moving up needs the offset to be
						// below its maximum. At an edge, lastTouchY moves with the finger, so the
						// slop is counted again from the edge.
						if (dy > 0 && offset > 0 || dy < 0 && offset < scrollableHeight - 1) {
							// The movement must exceed touchSlop in pixels. With slop 16, a 10 px
							// drag leaves the touch to the page as a tap.
							if (Math.abs(dy) > touchSlop) {
								cancelPending = true;
								scrolling = true;
							}
						}
						else
							lastTouchY = y;
					}
				}
				if (scrollableWidth > 0) {
					offset = computeHorizontalScrollOffset();
					dx = (int)(x - lastTouchX);
					if (dx != 0) {
						if (dx > 0 && offset > 0 || dx < 0 && offset < scrollableWidth - 1) {
							if (Math.abs(dx) > touchSlop) {
								cancelPending = true;
								scrolling = true;
							}
						}
						else
							lastTouchX = x;
					}
				}
		}

		// While scrolling, the parent is told not to intercept, so outer containers do not take
		// over the drag.
		if (scrolling) {
			ViewParent parent = getParent();
			if (parent != null)
				parent.requestDisallowInterceptTouchEvent(true);
		}
	}
	/*
	 *  (non-Javadoc)
	 * @see android.view.ViewGroup#onInterceptTouchEvent(android.view.MotionEvent)
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		boolean scrolled = scrolling;
		int action = ev.getActionMasked();

		// Once a scroll is under way, MOVE events skip handleScrollMove, because its detection
		// step only runs while scrolling is false.
		if (action == MotionEvent.ACTION_MOVE && scrolled)
			return super.onInterceptTouchEvent(ev);
		switch (action) {
			case MotionEvent.ACTION_MOVE:
			case MotionEvent.ACTION_UP:
				handleScrollMove(ev);
				break;
			case MotionEvent.ACTION_CANCEL:
				resetTouchState();
				break;
				case MotionEvent.ACTION_DOWN: {
						// Remember where the motion event started
						lastTouchX = ev.getX();
						lastTouchY = ev.getY();
						activePointerId = ev.getPointerId(0);
						touchDownTime = ev.getEventTime();
						scrolling = false;
						locationChanged = false;
						getLocationOnScreen(screenLocation);
						break;
				}
			case MotionEvent.ACTION_POINTER_UP:
				onPointerUp(ev);
				break;
		}
		// An ACTION_UP that ends an own scroll is intercepted, so no child receives a click for a
		// finger that was dragging.
		return super.onInterceptTouchEvent(ev) || (scrolled && MotionEvent.ACTION_UP == action);
	}

	/*
	 *  (non-Javadoc)
	 * @see android.view.ViewGroup#onTouchEvent(android.view.MotionEvent)
	 */
	@Override
	@SuppressLint("ClickableViewAccessibility")
	public boolean onTouchEvent(MotionEvent ev) {
		 final int pointerCount = ev.getPointerCount();
		int action = ev.getActionMasked();

		int pointerIndex = ev.getActionIndex();
		float statusBarHeight = Utils.getStatusBarHeight();
		float offsetX = ev.getRawX() - ev.getX();
		// offsetX and offsetY turn local coordinates into screen coordinates minus the status bar.
		// For example, rawY 500, getY 120 and a status bar of 24 give offsetY = 356.
		float offsetY = ev.getRawY() - ev.getY() - statusBarHeight;

		touchConsumed = true;
		switch (action) {
			case MotionEvent.ACTION_MOVE:
				handleScrollMove(ev);
				break;
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				if (scrolling)
					resetTouchState();
				break;
			case MotionEvent.ACTION_POINTER_UP:
				onPointerUp(ev);
				break;
			case MotionEvent.ACTION_DOWN: {
					// Remember where the motion event started
					lastTouchX = ev.getX();
					lastTouchY = ev.getY();
					activePointerId = ev.getPointerId(0);
					touchDownTime = ev.getEventTime();
					locationChanged = false;
					getLocationOnScreen(screenLocation);
				}
				break;
		}
		// Touches go to the native side only while no scroll is active, when scrolling is
		// disabled, or once more when a scroll has just started (cancelPending). In that last case
		// the action becomes ACTION_CANCEL, so the native side drops the gesture that the WebView
		// now owns.
		if (nativeView != 0 && (!scrolling || !scrollEnabled || cancelPending)) {
			for (int i = 0; i < pointerCount; i++) {
				// Передаем координаты в глобальной системе, для
				// корректной конверсии в координаты компонента
				pointerIds[i] = ev.getPointerId(i);
				pointerXs[i] = ev.getX(i) + offsetX;
				pointerYs[i] = ev.getY(i) + offsetY;
			}
			if(cancelPending){
				action = MotionEvent.ACTION_CANCEL;
				cancelPending = false;
			}
			// The id of the pointer that caused the action is looked up through the action index.
			// The shared static arrays hold at most 10 pointers.
			UIView.NativeOnTouchEvent(nativeView, action, pointerIds[pointerIndex], pointerCount, pointerIds, pointerXs, pointerYs, true);
		}
		// Принудительно отменяем тач, если поменялась позиция компонента на экране
		if (!locationChanged) {
			int[] location = new int[2];
			getLocationOnScreen(location);
			try {
				if (screenLocation[0] != location[0] || screenLocation[1] != location[1]) {
					resetTouchState();
					locationChanged = true;
					// This is a minimal cancel event with zero times and coordinates. Only its
					// action matters to the WebView here.
					MotionEvent cancelEvent = MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0);
					super.onTouchEvent(cancelEvent);
					cancelEvent.recycle();
					return false;
				}
				return super.onTouchEvent(ev);
			}
			catch (Throwable ex) {
				return false;
			}
		}
		return false;
	}

	/**
	 * Синхронизирует список дочерних компонентов с собственным представлением.
	 *
	 * @param components Список дочерних компонентов.
	 */
	@Override
	public void doSyncChildren(IView[] components) {
	}

	/* (non-Javadoc)
	 * @see com.e1c.mobile.IView#doSync(boolean, boolean, boolean, boolean, boolean, int, int, boolean, float, boolean, int, boolean, float, float, float, float, boolean, float, float, boolean, float, boolean, float, float, boolean, float, boolean, java.lang.Object, int[], boolean, int, int, int, int, int, boolean, int, int, int, int, boolean, int, boolean, boolean, boolean, float, int, boolean, boolean)
	 */
	@SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	public void doSync(
			boolean syncUserEnabled, boolean userEnabled,
			boolean syncEnabled, boolean enabled,
			boolean syncBorder, int borderColor, int borderWidth,
			boolean syncCornerRadius, float cornerRadius,
			boolean syncBackground, int backgroundColor,
			boolean syncBounds, float left, float top, float right,	float bottom,
			boolean syncPosition, float positionX, float positionY,
			boolean syncRotation, float rotation,
			boolean syncScale, float scaleX, float scaleY,
			boolean syncAlpha, float alpha,
			boolean syncExtra, Object extra,
			int[] extraFrames, boolean extraLooping, int extraId, int extraSrcX, int extraSrcY, int extraSrcWidth, int extraSrcHeight, boolean extraFlipH, int extraDestWidth, int extraDestHeight,
			int extraSrcLeft, int extraSrcTop, boolean extraFlipV, int extraSteps,
			boolean syncClipToBounds, boolean clipToBounds,
			boolean scrollEnabled,
			float maxZoomScale, int visibleRect,
			boolean hasActiveContents, boolean root) {

		if (syncUserEnabled)
			this.userEnabled = userEnabled;
		if (syncEnabled)
			this.setEnabled(enabled);
		if (syncClipToBounds) {
			this.clipToBounds = clipToBounds;
			invalidate();
		}
		if (syncBorder) {
			this.borderWidth = borderWidth;
			AnimationSet.setBorderColor2(this, borderColor);
		}
		if (syncCornerRadius) {
			setCornerRadius(cornerRadius);
		}
		if (syncBackground) {
			AnimationSet.setBackgroundColor2(this, backgroundColor);
		}
		if (syncBounds)
			AnimationSet.setBounds2(this, left, top, right, bottom);
		if (syncPosition)
			AnimationSet.setPosition2(this, positionX, positionY);
		if (syncRotation)
			AnimationSet.setRotation(this, rotation);
		if (syncScale)
			AnimationSet.setScale(this, scaleX, scaleY);
		if (syncAlpha)
			AnimationSet.setAlpha(this, alpha);

		Animation animation = getAnimation();
		if (animation != null) {
			// An animation put in place by the AnimationSet calls is started here. An empty one
			// that has already started is removed.
			if (!animation.hasStarted())
				startAnimation(animation);
			else if (((AnimationSet)animation).isEmpty())
				clearAnimation();
		}
	}

	/*
	 *  (non-Javadoc)
	 * @see android.view.View#onFocusChanged(boolean, int, android.graphics.Rect)
	 */
	@Override
	protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
		super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
		if (nativeView != 0)
			NativeOnFocusChanged(nativeView, gainFocus);
	}

	/**
	 * Скрывает/показывает клавиатуру.
	 * @param visible - Описывает необходимость отображения клавиатуры.
	 */
	@Keep
	public void setVisibleKeyboard(boolean visible) {
		InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null && imm.isActive(this))
			if (!visible)
				imm.hideSoftInputFromWindow(getWindowToken(), 0);
			else {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
					try {
						// viewClicked is called by reflection before showSoftInput. Failures are
						// ignored, and showSoftInput runs anyway.
						Method viewClicked = InputMethodManager.class.getMethod("viewClicked", View.class);
						viewClicked.invoke(imm, this);
					}
					catch (Throwable t) {
					}

				imm.showSoftInput(this, 0);
			}
	}

	/**
	 * Используется как обработчик результата вызова JavaScript, когда evaluateJavascript
	 * недоступен (API ниже 19). Получает результат, присвоенный глобальной
	 * переменной "stAndroidResult", и передает его в нативный компонент.
	 */
	private class JsResultBridge {

		public static final String SCRIPT_VAR = "stAndroidResult";
		public static final String METHOD_NAME = "returnResult";

		/**
		 * Передает значение переменной "stAndroidResult" в нативный компонент.
		 */
		@JavascriptInterface
		public void returnResult(String value) {
			NativeOnJSResult(nativeView, value);
		}
	}
}
