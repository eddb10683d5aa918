/*
 * Wraps an EditText as a text-input view driven by a native peer, identified by the long handle
 * nativeView. The native side pushes view and edit state through doSync and doEditSync. Typed
 * input flows back in three ways: through the filter chain, where MaxLengthFilter runs first and
 * then this class's own filter asks NativeOnFilter; through the TextWatcher, which reports
 * NativeOnTextChanged; and through run(), which is coalesced on the main-looper handler and
 * reports scroll, selection and layout metrics. Text pushed from native is held as pending and
 * applied inside run() while the watcher is detached, so it does not echo back. Touches are
 * forwarded to UIView.NativeOnTouchEvent until a scroll drag takes over, and the context menu
 * shows items fetched from native.
 */
package com.e1c.mobile;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Keep;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Layout;
import android.text.Selection;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Scroller;
import android.widget.TextView;

import com.e1c.mobile.anim.AnimationSet;

import java.lang.reflect.Method;

@SuppressLint("AppCompatCustomView")
public class UIEdit
        extends EditText
    implements InputFilter, TextView.OnEditorActionListener, IView, Runnable{

    /**
     * When true, the view is placed by calling layout() with a computed left and top. When false,
     * it is laid out at the origin and moved with translation. The value comes from
     * UIView.preLollipop.
     */
    static boolean sBoundsLayout = UIView.preLollipop;
    /**
     * A scratch rectangle for the border stroke in draw, shared by every instance.
     */
    static RectF sStrokeRect = new RectF();
    /**
     * Cleared for the whole process once clipPath throws in draw. From then on setCornerRadius
     * ignores every request in every instance.
     */
    static boolean sRoundedClip = true;
    /**
     * Filled lazily on the first call to create and then reused.
     */
    static LayoutInflater sInflater;
    static Handler sHandler = new Handler(Looper.getMainLooper());
    /**
     * Created lazily the first time setBorderColor sees a colour change. draw only uses it when
     * borderWidth is above zero and the border colour is not fully transparent.
     */
    static Paint sBorderPaint;

    /**
     * Scratch pointer arrays with ten slots each. onTouchEvent fills the first pointer-count
     * entries before passing them to native.
     */
    static int[] sPointerIds = new int[10];
    static float[] sPointerX = new float[10];
    static float[] sPointerY = new float[10];

    /**
     * Scratch objects that run() uses to measure the bounds of a selected range.
     */
    static Path    sSelectionPath = new Path();
    static Rect    sLineBounds = new Rect();
    static RectF   sSelectionBounds = new RectF();

    /**
     * Installed while the watcher is detached, so text set in code skips the length limit and the
     * native filter.
     */
    static final InputFilter[] NO_FILTERS = new InputFilter[0];

    /**
     * Handle to the native peer. It is set to 0 by detachNative, and focus, touch and key
     * callbacks check for 0 before calling native.
     */
    long nativeView;
    /**
     * Kept separate from setEnabled. It gates dispatchTouchEvent and isEnabledRecursive.
     */
    boolean viewEnabled;
    /**
     * boundsLeft and boundsTop are content scroll offsets that setBounds passes to scrollTo.
     * boundsWidth and boundsHeight are the view size.
     */
    float boundsLeft;
    float boundsTop;
    float boundsWidth;
    float boundsHeight;
    /**
     * posX and posY give the centre of the view. With a position of (100,50) and a size of 40x20,
     * the left edge is 80 and the top edge is 40.
     */
    float posX;
    float posY;
    /**
     * Holds the animation that was cancelled on detach, so it can be reattached when the view is
     * attached to a window again.
     */
    Animation pendingAnimation;
    int backgroundColor;
    int borderColor;
    int borderWidth;
    float cornerRadius;
    boolean clipToBounds;
    boolean scrollable = true;
    boolean multiLine;
    boolean noSuggestions;
    /**
     * These input settings are cached so computeInputType can rebuild the whole input type when
     * any one of them changes. A correctionMode of 2 means auto-correct.
     */
    int keyboardType        = 0;
    int capitalizationMode  = 0;
    boolean passwordMode    = false;
    int correctionMode      = 2;
    /**
     * A maxLength of 0 means there is no limit.
     */
    MaxLengthFilter maxLengthFilter = new MaxLengthFilter(0);
    /**
     * Order matters: the length limit trims the text first, and only then does the native filter
     * see it. The array is swapped out while the watcher is detached.
     */
    InputFilter[] filterChain = { maxLengthFilter, this };
    /**
     * Set by MaxLengthFilter when a single-line insert of more than two characters ends in a
     * newline.
     */
    boolean newlineTyped;

    @SuppressLint("InflateParams")
    @Keep
    private static IView create(long nativeView) {
        if (sInflater == null) {
            sInflater = (LayoutInflater)App.sActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        UIEdit edit = (UIEdit) sInflater.inflate(R.layout.uiedit, null);
        edit.bindNative(nativeView);
        return edit;
    }

    /**
     * Replaces the background with a transparent GradientDrawable, because setBackgroundColor and
     * setCornerRadius cast getBackground to that type. It then creates the touch-slop value,
     * scroller and fling tracker that onTouchEvent relies on. The watcher is attached last, which
     * raises watcherDepth from 0 to 1, so none of the setup above triggers filter or text
     * callbacks.
     */
    void bindNative(long nativeView) {
        GradientDrawable def = new GradientDrawable();
        def.setShape(GradientDrawable.RECTANGLE);
        def.setColor(Color.TRANSPARENT);
        setBackgroundDrawable(def);
        setPadding(0,0,0,0);
        setLineSpacing(0f, 1f);

        Context context = getContext();
        ViewConfiguration conf = ViewConfiguration.get(context);
        touchSlop = conf.getScaledTouchSlop();
        scroller = new Scroller(context);
        scrollTracker = new FlingTracker(conf);

        setVerticalScrollBarEnabled(false);
        setVerticalFadingEdgeEnabled(false);
        setHorizontalFadingEdgeEnabled(true);
        setOnEditorActionListener(this);

        this.nativeView = nativeView;
        attachWatcher();
    }

    @Override
    public long getNativeView() {
        return nativeView;
    }

    void setCornerRadius(float radius) {
        // Does nothing after sRoundedClip has been cleared. Otherwise it only touches the drawable
        // when the radius really changes.
        if (sRoundedClip) {
            if (cornerRadius != radius) {
                GradientDrawable def = (GradientDrawable)getBackground();
                cornerRadius = radius;
                def.setCornerRadius(radius);
            }
        }
    }

    @Override
    public void setVisible(boolean visible) {
        // Uses INVISIBLE rather than GONE, so the view keeps its layout while hidden.
        setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Restores the animation saved by onDetachedFromWindow.
        if (pendingAnimation != null) {
            setAnimation(pendingAnimation);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Saves and cancels the current animation so a later attach can restart it. It also ends
        // any open action mode so the menu does not outlive the window.
        pendingAnimation = getAnimation();
        if (pendingAnimation != null) {
            pendingAnimation.cancel();
        }

        if (activeActionMode != null) {
            activeActionMode.finish();
        }

        super.onDetachedFromWindow();
    }

    @Override
    public void removeFromParent() {
        // Drops any pending run(), so no metrics are posted after removal. resetFocus also hides
        // the soft keyboard first.
        sHandler.removeCallbacks(this);
        resetFocus();
        ViewParent parent = getParent();
        if (parent != null) {
            if (activeActionMode != null) {
                activeActionMode.finish();
            }
            ((ViewGroup)parent).removeView(this);
        }
    }

    @Override
    public void detachNative() {
        // The handle is set to 0 before removal, so focus callbacks fired by the removal skip
        // their native calls.
        nativeView = 0;
        removeFromParent();
    }

    @Override
    public boolean isEnabledRecursive() {
        // Returns true only when viewEnabled is set, the view is visible, the alpha is at least
        // 0.1 (the alpha check is skipped in bounds-layout mode), and the parent is an IView that
        // is itself enabled. A null parent or a parent that is not an IView gives false.
        if (viewEnabled && getVisibility() == VISIBLE && (sBoundsLayout || getAlpha() >= 0.1f)) {
            ViewParent parent = getParent();
            if (parent != null && (parent instanceof IView)) {
                return ((IView)parent).isEnabledRecursive();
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
        // The cast relies on the GradientDrawable that bindNative installed.
        GradientDrawable def = (GradientDrawable)getBackground();
        backgroundColor = color;
        def.setColor(color);
    }

    @Override
    public int getBorderColor() {
        return borderColor;
    }

    @Override
    public void setBorderColor(int color) {
        // Redraws only on a real change. The paint is shared, and draw sets its width and colour
        // each time it is used.
        if (borderColor != color) {
            if (sBorderPaint == null) {
                sBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                sBorderPaint.setStyle(Paint.Style.STROKE);
            }
            borderColor = color;
            invalidate();
        }
    }

    @Override
    public void setBounds(float x, float y, float width, float height) {
        // The view is laid out again only when its size changes. Sizes are rounded, so a width of
        // 100.6 gives right = left + 101.
        boolean resize = boundsWidth != width || boundsHeight != height;
        if (resize) {
            boundsWidth = width;
            boundsHeight = height;
            if (sBoundsLayout) {
                int left = (int) (posX - boundsWidth / 2.0f);
                int top  = (int) (posY - boundsHeight / 2.0f);
                layout(left, top, left + Math.round(boundsWidth), top + Math.round(boundsHeight));
            } else {
                layout(0,0, Math.round(width), Math.round(height));
                setTranslationX(posX - width / 2.0f);
                setTranslationY(posY - height / 2.0f);
            }
        }

        // The unrounded offsets are stored, and the rounded ones go to super.scrollTo. Calling the
        // superclass skips this class's scrollTo guard, so the offset applies even when a
        // multi-line view is not scrollable.
        boundsLeft = x;
        x = Math.round(x);
        boundsTop = y;
        y = Math.round(y);
        super.scrollTo((int) x, (int) y);
    }

    @Override
    public void setPosition(float x, float y) {
        // Moves the view so its centre lands at (x,y). It uses layout() or translation, depending
        // on sBoundsLayout.
        if (posX != x || posY != y) {
            posX = x;
            posY = y;
            if (sBoundsLayout) {
                int left = (int)(x - boundsWidth / 2.0f);
                int top  = (int)(y - boundsHeight / 2.0f);
                layout(left, top, left + Math.round(boundsWidth), top + Math.round(boundsHeight));
            } else {
                setTranslationX(x - boundsWidth / 2.0f);
                setTranslationY(y - boundsHeight / 2.0f);
            }
        }
    }

    @Override
    public void getBounds(RectF out) {
        // right and bottom carry the width and height rather than edge coordinates.
        out.left = boundsLeft;
        out.top = boundsTop;
        out.right = boundsWidth;
        out.bottom = boundsHeight;
    }

    @Override
    public void getPosition(PointF out) {
        out.x = posX;
        out.y = posY;
    }

    @Override
    public void getPivot(PointF out) {
        // In bounds-layout mode the pivot is the centre in local coordinates. Otherwise it is the
        // stored centre position.
        if (sBoundsLayout) {
            out.x = boundsWidth / 2.0f;
            out.y = boundsHeight / 2.0f;
        } else {
            out.x = posX;
            out.y = posY;
        }
    }

    @Override
    public void doSyncChildren(IView[] children) {}

    @Override
    public void doSync(boolean setViewEnabled, boolean viewEnabled,
                       boolean setEnabled, boolean enabled,
                       boolean setBorder, int borderColor, int borderWidth,
                       boolean setCornerRadius, float cornerRadius,
                       boolean setBackground, int backgroundColor,
                       boolean setBounds, float boundsX, float boundsY, float boundsWidth, float boundsHeight,
                       boolean setPosition, float posX, float posY,
                       boolean setRotation, float rotation,
                       boolean setScale, float scaleX, float scaleY,
                       boolean setAlpha, float alpha,
                       boolean setContent, Object content,
                       int[] layers,
                       boolean setWrap, int type, int layerOffset, int layerSpacing, int paddingTop, int paddingLeft,
                       boolean setContentPadding, int left, int top, int right, int bottom,
                       boolean setClip, int clipPadding,
                       boolean setClipToBounds, boolean clipToBounds,
                       boolean setValue, float value, int valueStep,
                       boolean setContinuous, boolean continuous) {
        if (setViewEnabled) {
            this.viewEnabled = viewEnabled;
        }

        if (setEnabled) {
            setEnabled(enabled);
        }

        if (setClipToBounds) {
            this.clipToBounds = clipToBounds;
            invalidate();
        }

        if (setBorder) {
            // The width is stored before the colour call, so any redraw that follows uses the new
            // width.
            this.borderWidth = borderWidth;
            AnimationSet.setBorderColor2(this, borderColor);
        }

        if (setCornerRadius) {
            setCornerRadius(cornerRadius);
        }

        if (setBackground) {
            AnimationSet.setBackgroundColor2(this, backgroundColor);
        }

        if (setBounds) {
            AnimationSet.setBounds2(this, boundsX, boundsY, boundsWidth , boundsHeight);
        }

        if (setPosition) {
            AnimationSet.setPosition2(this, posX, posY);
        }

        if (setRotation) {
            AnimationSet.setRotation(this, rotation);
        }

        if (setScale) {
            AnimationSet.setScale(this, scaleX, scaleY);
        }

        if (setAlpha) {
            AnimationSet.setAlpha(this, alpha);
        }

        // After the updates, an animation that has not started is started, and an animation that
        // has started but is empty is cleared. The cast assumes any animation on this view is an
        // AnimationSet.
        Animation animation = getAnimation();
        if (animation != null) {
            if (!animation.hasStarted()) {
                startAnimation(animation);
            } else if (((AnimationSet)animation).isEmpty()) {
                clearAnimation();
            }
        }
    }

    /**
     * When the gravity changes, this re-measures at the current size and lays the view out again
     * with the same placement rules as setBounds. That way the text is realigned at once.
     */
    public void setGravityInternal(int gravity) {
        if (super.getGravity() != gravity) {
            super.setGravity(gravity);
            int widthSpec = MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY);
            int heightSpec = MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY);
            measure(widthSpec, heightSpec);

            if (sBoundsLayout) {
                int left = (int)(posX - boundsWidth / 2.0f);
                int top  = (int)(posY - boundsHeight / 2.0f);
                layout(left, top, left + Math.round(boundsWidth), top + Math.round(boundsHeight));
            } else {
                layout(0, 0, Math.round(boundsWidth), Math.round(boundsHeight));
            }
        }
    }

    public void setMaxLength(int value) {
        // Zero or a negative value turns the limit off.
        maxLengthFilter.maxLength = value > 0 ? value : 0;
    }

    private void showKeyboard(boolean show) {
        // Only showing is handled here; hiding goes through resetFocus. On Ice Cream Sandwich and
        // later, the hidden viewClicked method is called through reflection first, and any failure
        // there is ignored before showSoftInput runs.
        if (show) {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    try {
                        Method m = InputMethodManager.class.getMethod("viewClicked", View.class);
                        m.invoke(imm, this);
                    } catch (Throwable e) {
                    }
                }
                imm.showSoftInput(this, 0);
            }
        }
    }

    /**
     * Stores the focus request that requestFocus refused. getFocus uses it and then resets it to
     * FOCUS_DOWN and null.
     */
    int pendingFocusDirection = FOCUS_DOWN;
    Rect pendingFocusRect;

    @Override
    public boolean requestFocus(int direction, Rect previouslyFocusedRect) {
        if (isFocused()) {
            boolean res = super.requestFocus(direction, previouslyFocusedRect);
            showKeyboard(res);
            return res;
        }
        pendingFocusDirection = direction;
        pendingFocusRect = previouslyFocusedRect;
        return false;
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction,
                                  Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        // The caret is visible only while the view is focused. Native is told about the change
        // only while it is still attached.
        if (nativeView != 0) {
            setCursorVisible(focused);
            NativeOnFocusChanged(nativeView, focused);
        }
    }

    public boolean getFocus() {
        // Takes focus with the stored direction and rectangle, then clears them so a later call
        // falls back to the defaults.
        boolean res = super.requestFocus(pendingFocusDirection, pendingFocusRect);
        pendingFocusDirection = FOCUS_DOWN;
        pendingFocusRect = null;
        showKeyboard(res);
        return res;
    }

    /**
     * Builds the input type as class, flags and variation combined. noSuggestions is read from the
     * field, not passed in. For example, keyboard type 3, capitalization 2, no password,
     * correction 2 and a single line give TEXT | EMAIL_ADDRESS | CAP_SENTENCES | AUTO_CORRECT.
     */
    int computeInputType(boolean multiLine, int keyboardType, int capitalizationMode, boolean passwordMode, int correctionMode) {
        int inputClass;
        int flags = 0;
        int variation = 0;
        switch (keyboardType) {
            case 1:
                inputClass = InputType.TYPE_CLASS_TEXT;
                variation = InputType.TYPE_TEXT_VARIATION_LONG_MESSAGE;
                break;
            case 2:
                inputClass = InputType.TYPE_CLASS_TEXT;
                variation = InputType.TYPE_TEXT_VARIATION_URI;
                break;
            case 3:
                inputClass = InputType.TYPE_CLASS_TEXT;
                variation = InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
                break;
            case 4:
                inputClass = InputType.TYPE_CLASS_PHONE;
                break;
            case 5:
                inputClass = InputType.TYPE_CLASS_NUMBER;
                flags = InputType.TYPE_NUMBER_FLAG_SIGNED;
                variation = 0x50;
                break;
            // Keyboard type 0 and any unknown value fall back to the same long-message text type
            // as type 1.
            default:
                inputClass = InputType.TYPE_CLASS_TEXT;
                variation = InputType.TYPE_TEXT_VARIATION_LONG_MESSAGE;
                break;
        }

        // Capitalization flags only apply to the text class. They are dropped for the phone and
        // number classes.
        if (inputClass == InputType.TYPE_CLASS_TEXT) {
            switch (capitalizationMode) {
                case 1:
                    flags |= InputType.TYPE_TEXT_FLAG_CAP_WORDS;
                    break;
                case 2:
                    flags |= InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
                    break;
                case 3:
                    flags |= InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS;
                    break;
                default:
                    break;
            }
        }

        // The multi-line flag is added whatever the input class is.
        if (multiLine) {
            flags |= InputType.TYPE_TEXT_FLAG_MULTI_LINE;
        }

        // Password mode replaces the variation for text and number input, leaves phone input
        // unchanged, and skips the suggestion flags.
        if (passwordMode) {
            if (inputClass == InputType.TYPE_CLASS_TEXT) {
                variation = InputType.TYPE_TEXT_VARIATION_PASSWORD;
            } else if (inputClass == InputType.TYPE_CLASS_NUMBER) {
                variation = InputType.TYPE_NUMBER_VARIATION_PASSWORD;
            }
        } else if (inputClass == InputType.TYPE_CLASS_TEXT) {
            // noSuggestions takes priority over correctionMode. Modes other than 1 and 2 add no
            // correction flag.
            if (noSuggestions || correctionMode == 1) {
                flags |= InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
            } else if (correctionMode == 2) {
                flags |= InputType.TYPE_TEXT_FLAG_AUTO_CORRECT;
            }
        }

        return inputClass | flags | variation;
    }

    /**
     * Maps the native return-key code to an IME action, and clears only the action bits so the
     * other IME options are kept. Codes 3 and 7 both give NEXT. Codes 0, 2 and any unknown value
     * give UNSPECIFIED.
     */
    void setReturnKeyAction(int returnKeyAction) {
        int options = getImeOptions();
        int action;
        switch (returnKeyAction) {
            case 1:
                action = EditorInfo.IME_ACTION_GO;
                break;
            case 3:
            case 7:
                action = EditorInfo.IME_ACTION_NEXT;
                break;
            case 4:
                action = EditorInfo.IME_ACTION_SEARCH;
                break;
            case 5:
                action = EditorInfo.IME_ACTION_SEND;
                break;
            case 6:
                action = EditorInfo.IME_ACTION_DONE;
                break;
            default:
                action = EditorInfo.IME_ACTION_UNSPECIFIED;
                break;
        }
        setImeOptions(options & ~EditorInfo.IME_MASK_ACTION | action);
    }

    @Keep
    public void doEditSync(boolean setTextColor, int textColor,
                           String text,
                           Typeface typeface, float textSize,
                           boolean setGravity, int gravity,
                           boolean selectionChange, int selectionStart, int selectionEnd,
                           boolean maxLengthChange, int maxLength,
                           boolean setFocus, boolean focus,
                           boolean setMultiLine, boolean multiLine,
                           boolean setPasswordMode, boolean passwordMode,
                           String placeholder,
                           boolean setScrollable, boolean scrollable,
                           boolean setNoSuggestions, boolean noSuggestions,
                           int capitalizationMode,
                           int correctionMode,
                           int autocompleteType,
                           int keyboardType,
                           int returnKeyAction) {

        detachWatcher();

        if (setTextColor) {
            setTextColor(textColor);
        }

        // A non-null typeface also triggers the text size, which is applied in pixels.
        if (typeface != null) {
            setTypeface(typeface);
            setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        }

        if (setGravity) {
            setGravityInternal(gravity);
        }

        if (returnKeyAction != -1) {
            setReturnKeyAction(returnKeyAction);
        }

        boolean inputTypeChange = false;

        if (setNoSuggestions) {
            this.noSuggestions = noSuggestions;
            inputTypeChange = true;
        }

        if (keyboardType != -1) {
            this.keyboardType = keyboardType;
            inputTypeChange = true;
        }

        if (capitalizationMode != -1) {
            this.capitalizationMode = capitalizationMode;
            inputTypeChange = true;
        }

        if (setPasswordMode) {
            this.passwordMode = passwordMode;
            inputTypeChange = true;
        }

        if (correctionMode != -1) {
            this.correctionMode = correctionMode;
            inputTypeChange = true;
        }

        if (setMultiLine) {
            this.multiLine = multiLine;
            inputTypeChange = true;
            // Multi-line mode turns off horizontal fading and select-all-on-focus. Single-line
            // mode turns both back on.
            setHorizontalFadingEdgeEnabled(!multiLine);
            setSelectAllOnFocus(!multiLine);
        }

        // The input type is rebuilt from all the cached settings and applied only when it differs
        // from the current one.
        if (inputTypeChange) {
            int oldInputType = getInputType();
            int newInputType = computeInputType(this.multiLine, this.keyboardType, this.capitalizationMode, this.passwordMode, this.correctionMode);
            if (newInputType != oldInputType) {
                setInputType(newInputType);
            }
        }

        // The scrollable flag is only updated while multiLine is set; otherwise the previous
        // value stays.
        if (setScrollable && this.multiLine) {
            this.scrollable = scrollable;
        }

        // Vertical scroll bars and fading appear only when the view is both scrollable and
        // multi-line.
        if (setMultiLine || setScrollable) {
            setVerticalScrollBarEnabled(this.scrollable && this.multiLine);
            setVerticalFadingEdgeEnabled(this.scrollable && this.multiLine);
        }

        if (maxLengthChange) {
            setMaxLength(maxLength);
        }

        // Because the filters are removed at this point, text set here is neither cut to maxLength
        // nor passed to NativeOnFilter.
        if (text != null) {
            setText(text);
        }

        if (placeholder != null) {
            if (placeholder.length() > 0) {
                setHint(placeholder);
                setHintTextColor(0xFFC8C8C8); // placeholder color
            } else {
                setHint(null);
            }
        }

        if (selectionChange) {
            // An out-of-range selection makes setSelection throw. The exception is printed and the
            // rest of the sync goes on.
            try {
                setSelection(selectionStart, selectionEnd);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Focus comes last, so the keyboard opens with the input type and text that were just
        // applied.
        if (setFocus) {
            if (focus) {
                getFocus();
            } else {
                resetFocus();
            }
        }

        attachWatcher();
    }

    @Override
    public void traceViews(int level) {
        String space = "";
        for(int i=0;i<level;i++) {
            space += "|";
        }
        Utils.logInfo(space+level+": "+this+", NView=0x"+ Long.toHexString(nativeView)+" vis="+getVisibility()+", rect="+getLeft()+","+getTop()+","+getRight()+","+getBottom());
    }

    @Override
    public void draw(Canvas canvas) {
        int restoreCount = 0;
        int scrollX, scrollY;
        float offset;

        if (clipToBounds) {
            scrollX = getScrollX();
            scrollY = getScrollY();

            if (borderWidth > 0 && Color.alpha(borderColor) != 0) {
                restoreCount = canvas.save();
            }

            if (cornerRadius > 0) {
                offset = borderWidth / 2.0f;
                try {
                    canvas.clipPath(Utils.createRoundedRectPath(offset + scrollX, offset + scrollY, getWidth() - offset + scrollX, getHeight() - offset + scrollY, cornerRadius));
                } catch (UnsupportedOperationException e) {
                    setCornerRadius(0);
                    sRoundedClip = false;
                    canvas.clipRect(offset + scrollX, offset + scrollY, getWidth() - offset + scrollX, getHeight() - offset + scrollY);
                }
            } else {
                offset = borderWidth / 2.0f;
                canvas.clipRect(offset + scrollX, offset + scrollY, getWidth() - offset + scrollX, getHeight() - offset + scrollY);
            }
        }

        super.draw(canvas);

        if (borderWidth > 0 && Color.alpha(borderColor) != 0) {
            if (clipToBounds) {
                canvas.restoreToCount(restoreCount);
            }

            sBorderPaint.setStrokeWidth(borderWidth);
            sBorderPaint.setColor(borderColor);

            scrollX = getScrollX();
            scrollY = getScrollY();
            // The stroke is centred on a rectangle inset by half its width, so the whole stroke
            // stays inside the view. With a 2-pixel border the inset is 1.
            offset = borderWidth / 2.0f;
            sStrokeRect.set(scrollX + offset, scrollY + offset, scrollX + getWidth() - offset, scrollY + getHeight() - offset);

            if (cornerRadius > 0) {
                canvas.drawRoundRect(sStrokeRect, cornerRadius, cornerRadius, sBorderPaint);
            } else {
                canvas.drawRect(sStrokeRect, sBorderPaint);
            }
        }
    }

    boolean resetFocus() {
        // Hides the keyboard only if the IME is active for this view. It returns true only when
        // the view had focus and App.clearRootFocus returned true.
        InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && imm.isActive(this)) {
            imm.hideSoftInputFromWindow(getWindowToken(), 0);
        }
        return hasFocus() && App.clearRootFocus(this);
    }

    /**
     * Handles only single-line, enabled views and the listed actions. The IME action is sent to
     * native as a synthesized ENTER key, and its action comes from the event, or is ACTION_UP when
     * there is no event. The key is posted rather than sent directly.
     */
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // the return key is left to the multi-line text view
        if (!(actionId == EditorInfo.IME_ACTION_DONE ||
                actionId == EditorInfo.IME_ACTION_NEXT ||
                actionId == EditorInfo.IME_ACTION_GO ||
                actionId == EditorInfo.IME_ACTION_SEARCH ||
                actionId == EditorInfo.IME_ACTION_SEND ||
                actionId == EditorInfo.IME_ACTION_UNSPECIFIED) ||
                !isEnabled() || multiLine) {
            return false;
        }
        sHandler.post(new KeyPressTask(event != null ? event.getAction() : KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER, 0));
        return true;
    }

    @Override
    public boolean onKeyShortcut(int keyCode, KeyEvent event) {
        // ignore copy/cut shortcuts if not possible
        if (KeyEvent.metaStateHasNoModifiers(event.getMetaState() & ~KeyEvent.META_CTRL_MASK) &&
                (keyCode == KeyEvent.KEYCODE_C || keyCode == KeyEvent.KEYCODE_X) &&
                !NativeCanCopy(nativeView)) {
            return false;
        }
        return super.onKeyShortcut(keyCode, event);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // BACK clears focus. On an enabled single-line view, ESCAPE, TAB and ENTER are consumed
        // before the IME sees them, and both key down and key up are posted to native.
        boolean res = super.onKeyPreIme(keyCode, event);
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            res |= resetFocus();
        } else if (isEnabled() && !multiLine && (keyCode == KeyEvent.KEYCODE_ESCAPE
                || keyCode == KeyEvent.KEYCODE_TAB || keyCode == KeyEvent.KEYCODE_ENTER)) {
            res = true;
            sHandler.post(new KeyPressTask(event.getAction(), keyCode, event.getMetaState()));
        }
        return res;
    }

    /**
     * onTextChanged reports the inserted substring, its start offset and how many characters it
     * replaced. afterTextChanged then applies any text that native has queued.
     */
    TextWatcher textWatcher = new TextWatcher() {
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
            NativeOnTextChanged(nativeView, TextUtils.substring(s, start, start + count), start, before);
        }

        public void afterTextChanged(Editable editable) {
            applyPendingText(editable);
        }
    };

    /**
     * A nesting counter. bindNative leaves it at 1. Only the outermost detach (to 0) and reattach
     * (back from 0) change the filters and the listener. From 1, two nested detaches give 0 and
     * then -1, and two attaches give 0 and then 1, which reinstalls everything.
     */
    int watcherDepth;

    void detachWatcher() {
        if (--watcherDepth == 0) {
            // Saves whatever filters are present at detach time, so attach puts exactly those
            // back.
            filterChain = getFilters();
            setFilters(NO_FILTERS);
            removeTextChangedListener(textWatcher);
        }
    }

    void attachWatcher() {
        if (watcherDepth++ == 0) {
            setFilters(filterChain);
            addTextChangedListener(textWatcher);
        }
    }

    /**
     * Replaces the whole buffer with the pending text, with the editable's own filters lifted
     * around the clear and append. It then sets the pending selection and tells the IME.
     * pendingText is cleared before the selection is set. Any exception is printed, and the
     * watcher is reattached either way.
     */
    void applyPendingText(Editable editable) {
        if (pendingText != null) {
            detachWatcher();
            try {
                InputFilter[] filters = editable.getFilters();
                editable.setFilters(NO_FILTERS);
                editable.clear();
                editable.append(pendingText);
                editable.setFilters(filters);
                pendingText = null;
                Selection.setSelection(editable, pendingSelStart, pendingSelEnd);

                InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.displayCompletions(this, null);
                    // A value of -1 for both composing bounds tells the IME there is no composing
                    // region.
                    imm.updateSelection(this,pendingSelStart, pendingSelEnd, -1, -1);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            attachWatcher();
        }
    }

    @Override
    public void run() {
        applyPendingText(getEditableText());
        int x = getScrollX();
        int y = getScrollY();
        int s = getSelectionStart();
        int e = getSelectionEnd();

        if (s > e) {
            int t = s;
            s = e;
            e = t;
        }

        Layout layout = getLayout();
        if (layout != null) {
            int line1 = layout.getLineForOffset(s);
            int height1 = layout.getLineTop(line1 + 1) - layout.getLineTop(line1);
            int line2 = layout.getLineForOffset(e);
            int height2 = layout.getLineTop(line2 + 1) - layout.getLineTop(line2);
            int w = layout.getWidth();
            int h = layout.getHeight();

            // A caret reports the bounds of its whole line. A range reports the bounds of the
            // selection path.
            if (s == e) {
                layout.getLineBounds(line1, sLineBounds);
                NativePostChanges(nativeView, x, y, s, e, w, h, sLineBounds.left, sLineBounds.top, sLineBounds.right, sLineBounds.bottom, height1, height2);
            } else {
                sSelectionPath.reset();
                layout.getSelectionPath(s, e, sSelectionPath);
                sSelectionPath.computeBounds(sSelectionBounds, true);
                NativePostChanges(nativeView, x, y, s, e, w, h, sSelectionBounds.left, sSelectionBounds.top, sSelectionBounds.right, sSelectionBounds.bottom, height1, height2);
            }
        }
    }

    @Override
    public void onSelectionChanged(int selStart, int selEnd) {
        super.onSelectionChanged(selStart, selEnd);
        sHandler.removeCallbacks(this);
        sHandler.post(this);
    }

    /**
     * Text edits schedule run() in the same coalesced way as selection changes.
     */
    public void onTextChanged(CharSequence s, int start, int before,
                              int count) {
        sHandler.removeCallbacks(this);
        sHandler.post(this);
    }

    public CharSequence filter(CharSequence source, int start, int end,
                               Spanned dest, int dstart, int dend) {
        return NativeOnFilter(nativeView, TextUtils.substring(source, start, end), dstart, dend) ? null : "";
    }

    @Keep
    public void setText(String text, int selStart, int selEnd) {
        pendingText = text;
        pendingSelStart = selStart;
        pendingSelEnd = selEnd;
        sHandler.removeCallbacks(this);
        sHandler.post(this);
    }

    /**
     * Limits the total length while keeping surrogate pairs whole. A maxLength of 0 lets
     * everything through.
     */
    private class MaxLengthFilter implements InputFilter {
        int maxLength;

        MaxLengthFilter(int maxLength) {
            this.maxLength = maxLength;
        }

        public CharSequence filter(CharSequence source, int start, int end,
                                   Spanned dest, int dstart, int dend) {
            if (this.maxLength == 0) {
                return null;
            }

            // The room left is the limit minus the characters that remain after the replaced span
            // is removed. With a limit of 10, a length of 8 and 2 characters replaced, the room is
            // 10 - 6 = 4.
            int maxInsertLength = maxLength - (dest.length() - (dend - dstart));
            newlineTyped = !multiLine && (end - start > 2) && source.charAt(end - 1) == '\n';
            if (maxInsertLength <= 0) {
                return "";
            }

            if (maxInsertLength >= (end - start)) {
                // When the whole insert fits, a trailing newline flagged above is removed from it.
                return newlineTyped ? source.subSequence(start, end - 1) : null;
            }

            // adjust for surrogates
            end = start + maxInsertLength;
            if (Character.isHighSurrogate(source.charAt(end - 1))) {
                if (--end == start) {
                    return "";
                }
            }

            return source.subSequence(start, end);
        }
    }

    /**
     * Touch state set on ACTION_DOWN. dragDistanceX and dragDistanceY accumulate until the slop is
     * passed. dragConsumed marks that scrolling has taken over. cancelTouch asks for one
     * ACTION_CANCEL to go to native. touchAborted is set once the view has moved on screen.
     */
    int activePointerId = MotionEvent.INVALID_POINTER_ID;
    int touchSlop;
    long downTime;
    float lastTouchX;
    float lastTouchY;
    float dragDistanceX;
    float dragDistanceY;
    boolean dragConsumed;
    Scroller scroller;
    FlingTracker scrollTracker;
    boolean touchTracking;
    boolean cancelTouch; // reset touch events
    boolean touchAborted;
    int[] screenLocation = new int[2];

    @Override
    public boolean onPreDraw() {
        // Re-applies this class's own placement whenever a layout is pending, so a framework
        // layout pass does not override the bounds and position.
        if (isLayoutRequested()) {
            if (sBoundsLayout) {
                int left = (int)(posX - boundsWidth / 2.0f);
                int top  = (int)(posY - boundsHeight / 2.0f);
                layout(left, top, left + Math.round(boundsWidth), top + Math.round(boundsHeight));
            } else {
                layout(0, 0, Math.round(boundsWidth), Math.round(boundsHeight));
            }
        }
        return super.onPreDraw();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // While viewEnabled is false, touches are not dispatched and false is returned.
        return viewEnabled && super.dispatchTouchEvent(ev);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int count = ev.getPointerCount();
        int action = ev.getActionMasked();
        int actionIndex = ev.getActionIndex();
        long time = ev.getEventTime();
        // The offset from local to raw coordinates, with the status bar height subtracted. It is
        // measured on the primary pointer and applied to every pointer.
        final float dx = ev.getRawX() - ev.getX();
        final float dy = ev.getRawY() - ev.getY() - Utils.getStatusBarHeight();

        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                lastTouchX = ev.getX() + dx;
                lastTouchY = ev.getY() + dy;
                activePointerId = ev.getPointerId(0);
                downTime = time;
                dragDistanceX = 0;
                dragDistanceY = 0;
                scrollTracker.reset(time);
                // A new touch stops any fling that is still running.
                if (!scroller.isFinished()) {
                    scroller.abortAnimation();
                }

                touchAborted = false;
                cancelTouch = false;
                dragConsumed = false;
                touchTracking = true;
                getLocationOnScreen(screenLocation);

                break;
            }
            case MotionEvent.ACTION_POINTER_DOWN:
                break;
            case MotionEvent.ACTION_POINTER_UP:
                onPointerUp(ev);
                break;
            case MotionEvent.ACTION_MOVE: {
                if (activePointerId != MotionEvent.INVALID_POINTER_ID) {
                    int pointerIndex = ev.findPointerIndex(activePointerId);
                    float x = ev.getX(pointerIndex) + dx;
                    float y = ev.getY(pointerIndex) + dy;
                    scrollByTouch(x - lastTouchX, y - lastTouchY, time);
                    scrollTracker.addMovement(time, x - lastTouchX, y - lastTouchY);

                    lastTouchX = x;
                    lastTouchY = y;
                }
                break;
            }
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP: {
                // Only ACTION_UP starts a fling. The velocity is negated because content scrolls
                // in the opposite direction to the finger.
                if (action == MotionEvent.ACTION_UP && activePointerId != MotionEvent.INVALID_POINTER_ID) {
                    int pointerIndex = ev.findPointerIndex(activePointerId);
                    float x = ev.getX(pointerIndex) + dx;
                    float y = ev.getY(pointerIndex) + dy;
                    scrollTracker.addMovement(time, x - lastTouchX, y - lastTouchY);
                    flingScroll(-(int) scrollTracker.getVelocityX(), -(int) scrollTracker.getVelocityY(), time);
                    lastTouchX = x;
                    lastTouchY = y;
                }

                this.activePointerId = MotionEvent.INVALID_POINTER_ID;
                scrollTracker.stop();
                dragConsumed = false;
                break;
            }
        }

        // Forwards the event while no drag has been consumed, when the view is not scrollable, or
        // when a cancel is pending. A pending cancel turns this event into ACTION_CANCEL and stops
        // tracking, so the rest of the gesture is not forwarded.
        if (nativeView != 0 && touchTracking) {
            if (!dragConsumed || !scrollable || cancelTouch) {
                for (int i = 0; i < count; i++) {
                    sPointerIds[i] = ev.getPointerId(i);
                    sPointerX[i] = ev.getX(i) + dx;
                    sPointerY[i] = ev.getY(i) + dy;
                }

                if (cancelTouch) {
                    action = MotionEvent.ACTION_CANCEL;
                    cancelTouch = false;
                    touchTracking = false;
                }
                UIView.NativeOnTouchEvent(nativeView, action, sPointerIds[actionIndex], count, sPointerIds, sPointerX, sPointerY, false);
            }
        }

        if (!touchAborted) {
            int[] location = new int[2];
            getLocationOnScreen(location);
            try {
                // Abort on location change
                if (!touchTracking || (screenLocation[0] == location[0] && screenLocation[1] == location[1])) {
                    return super.onTouchEvent(ev);
                }
                activePointerId = MotionEvent.INVALID_POINTER_ID;
                scrollTracker.stop();
                dragConsumed = false;
                touchAborted = true;

                MotionEvent cancelEvent = MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0);
                super.onTouchEvent(cancelEvent);
                cancelEvent.recycle();
            } catch (Throwable e) {
            }
        }
        return false;
    }

    protected void onPointerUp(MotionEvent ev) {
        // When the active pointer lifts, tracking moves to the other pointer (index 1 if index 0
        // lifted, otherwise index 0). The last position is rebased and the tracker is reset so the
        // velocity does not jump.
        int pointerIndex = (ev.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        if (ev.getPointerId(pointerIndex) == activePointerId) {
            // Pick a new pointer to pick up the slack.
            int newPointerIndex = pointerIndex == 0 ? 1 : 0;
            lastTouchX = ev.getX(newPointerIndex) + ev.getRawX() - ev.getX();
            lastTouchY = ev.getY(newPointerIndex) + ev.getRawY() - ev.getY() - Utils.getStatusBarHeight();
            activePointerId = ev.getPointerId(newPointerIndex);
            scrollTracker.reset(ev.getEventTime());
        }
    }

    /**
     * Claims the movement only when the content can still move that way: vertical for multi-line,
     * horizontal for single-line. It does not change the scroll position itself. With maxScrollY
     * 200, scrollY 200 and dy -5, the room left is 0, so the movement is not claimed.
     */
    boolean consumeScroll(float dx, float dy, int maxScrollX, int maxScrollY, long time) {
        boolean consumed = false;
        if (multiLine && maxScrollY > 0 && dy != 0) {
            consumed = dy > 0 ? getScrollY() > 0 : maxScrollY - getScrollY() > 0;
        } else if (!multiLine && maxScrollX > 0 && dx != 0) {
            consumed = dx > 0 ? getScrollX() > 0 : maxScrollX - getScrollX() > 0;
        }
        // Once claimed, the parent is stopped from intercepting. Passing the slop or the tap
        // timeout then sets dragConsumed and asks onTouchEvent to cancel native's view of the
        // gesture.
        if (consumed && scrollable) {
            ViewParent parent = getParent();
            if (parent != null) {
                parent.requestDisallowInterceptTouchEvent(true);
            }

            if (!dragConsumed) {
                dragDistanceX += dx;
                dragDistanceY += dy;
                boolean moved = Math.abs(dragDistanceX) > touchSlop || Math.abs(dragDistanceY) > touchSlop;
                boolean pastTapTimeout = time - downTime > ViewConfiguration.getTapTimeout();
                if (moved || pastTapTimeout) {
                    cancelTouch = true;
                    dragConsumed = true;
                }
            }
            return true;
        }
        dragConsumed = false;
        return false;
    }

    void scrollByTouch(float dx, float dy, long time) {
        Layout layout = getLayout();
        if (layout != null) {
            int paddingX = getWidth() - this.getPaddingRight() - this.getPaddingLeft();
            int lineWidth = multiLine ? layout.getWidth() : (int)layout.getLineWidth(0);
            int maxScrollX = lineWidth - paddingX;

            int paddingY = getHeight() - this.getPaddingBottom() - this.getPaddingTop();
            int maxScrollY = layout.getHeight() - paddingY;

            consumeScroll(dx, dy, maxScrollX, maxScrollY, time);
        }
    }

    /**
     * The velocities are passed to consumeScroll as the movement. If it claims them, a fling
     * starts, clamped to the range 0 to the maximum scroll, and computeScroll moves it forward.
     */
    void flingScroll(int velocityX, int velocityY, long time) {
        if (velocityX != 0 || velocityY != 0) {
            Layout layout = getLayout();
            if (layout != null) {
                int paddingX = getWidth() - this.getPaddingRight() - this.getPaddingLeft();
                int lineWidth = multiLine ? layout.getWidth() : (int) layout.getLineWidth(0);
                int maxScrollX = lineWidth - paddingX;
                int paddingY = getHeight() - this.getPaddingBottom() - this.getPaddingTop();
                int maxScrollY = layout.getHeight() - paddingY;
                if (consumeScroll(velocityX, velocityY, maxScrollX, maxScrollY, time)) {
                    scroller.fling(getScrollX(), getScrollY(), velocityX, velocityY,
                            0, Math.max(0, maxScrollX),
                            0, Math.max(0, maxScrollY));
                    invalidate();
                }
            }
        }
    }

    @Override
    public void scrollTo(int x, int y) {
        // Scrolling is blocked only when multiLine is set and scrollable is off.
        if (scrollable || !multiLine) {
            super.scrollTo(x, y);
        }
    }

    @Override
    public void computeScroll() {
        // Each frame moves the fling one step and requests another frame until the scroller
        // finishes.
        if (scrollable || !multiLine) {
            super.computeScroll();
            if (scroller.computeScrollOffset()) {
                super.scrollTo(scroller.getCurrX(), scroller.getCurrY());
                postInvalidate();
            }
        }
    }

    /**
     * Wraps the framework's action-mode callback. The delegate still creates and destroys the
     * mode, but the menu holds only native items, clicks go to native, and the content rectangle
     * is computed here when the delegate cannot supply one.
     */
    private class ContextMenuCallback implements ActionMode.Callback, App.ContentRectCallback {
        private final ActionMode.Callback delegate;
        private final Path selectionPath = new Path();
        private final RectF selectionBounds = new RectF();
        private final int extraHeight;

        ContextMenuCallback(ActionMode.Callback delegate) {
            this.delegate = delegate;
            // Extra height of 22dp added below the selected area when the content rectangle is
            // computed.
            extraHeight = Utils.dpToPx(getContext(), 22);
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Recorded so that detaching or removing the view can finish the mode.
            activeActionMode = mode;
            if (delegate != null) {
                delegate.onCreateActionMode(mode, menu);
            }
            // The menu is cleared after the delegate fills it, so only native items remain, with
            // '&' characters removed from their titles. The ID array must have at least as many
            // entries as the text array.
            menu.clear();
            String[] items = NativeGetContextMenuItemsText(UIEdit.this.nativeView);
            if (items != null) {
                int[] ids = NativeGetContextMenuItemsID(UIEdit.this.nativeView);
                for(int i=0; i<items.length; i++) {
                    menu.add(Menu.NONE, ids[i], Menu.NONE, items[i].replaceAll("&", "")).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
                }
            }
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // Sends the item ID to native and then closes the menu.
            NativeActionItemClicked(UIEdit.this.nativeView, item.getItemId());
            mode.finish();
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            if (delegate != null) {
                delegate.onDestroyActionMode(mode);
            }
            activeActionMode = null;
        }

        @Override
        public void onGetContentRect(ActionMode mode, View view, Rect outRect) {
            if (UIEdit.this.equals(view)) {
                if (delegate != null) {
                    try {
                        delegate.getClass().getMethod("onGetContentRect", new Class[]{ActionMode.class, View.class, Rect.class})
                                .invoke(delegate, mode, view, outRect);
                        return;
                    } catch (Throwable e) {
                    }
                }
                Layout layout = UIEdit.this.getLayout();
                if (layout != null) {
                    if (UIEdit.this.getSelectionStart() != UIEdit.this.getSelectionEnd()) {
                        selectionPath.reset();
                        layout.getSelectionPath(UIEdit.this.getSelectionStart(), UIEdit.this.getSelectionEnd(), selectionPath);
                        selectionPath.computeBounds(selectionBounds, true);
                        selectionBounds.bottom += extraHeight;
                    } else {
                        int line = layout.getLineForOffset(UIEdit.this.getSelectionStart());
                        float x = UIEdit.this.clampHorizontal(layout.getPrimaryHorizontal(UIEdit.this.getSelectionStart()));
                        selectionBounds.set(x, layout.getLineTop(line), x, layout.getLineTop(line + 1) + extraHeight);
                    }
                    int offsetX = UIEdit.this.getCompoundPaddingLeft() - UIEdit.this.getScrollX();
                    int offsetY = UIEdit.this.getExtendedPaddingTop() - UIEdit.this.getScrollY();
                    outRect.set(
                            (int) Math.floor(selectionBounds.left + offsetX),
                            (int) Math.floor(selectionBounds.top + offsetY),
                            (int) Math.ceil(selectionBounds.right + offsetX),
                            (int) Math.ceil(selectionBounds.bottom + offsetY)
                    );
                    return;
                }
            }
            // Used for other views, or when there is no layout: the whole view, or an empty
            // rectangle when the view is null.
            if (view != null) {
                outRect.set(0, 0, view.getWidth(), view.getHeight());
            } else {
                outRect.set(0, 0, 0, 0);
            }
        }
    }

    /**
     * Moves x back half a pixel, with a minimum of 0.5. It returns the right visible edge when the
     * caret is at or past it, and the scroll position when the caret is within a pixel of it. With
     * empty text, one more case on the scroll position and x <= 1 also returns the scroll
     * position. Otherwise it returns x truncated: with scroll 0 and width 300, a caret at 120.3
     * gives 119.
     */
    private int clampHorizontal(float x) {
        x = Math.max(0.5f, x - 0.5f);
        int viewWidth = getWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();
        int horizontal = getScrollX();

        float tx = x - horizontal;
        if (tx >= +viewWidth - 1.0f) {
            horizontal = viewWidth + horizontal;
        } else if (!(Math.abs(tx) <= 1.0f || TextUtils.isEmpty(getText()) && (1048576 - horizontal <= viewWidth + 1.0f) && x <= 1.0f)) {
            horizontal = (int)x;
        }

        return horizontal;
    }

    @Override
    public ActionMode startActionMode(ActionMode.Callback callback) {
        return super.startActionMode(new ContextMenuCallback(callback));
    }

    @Override
    public ActionMode startActionMode(ActionMode.Callback callback, int type) {
        return super.startActionMode(new ContextMenuCallback(callback), type);
    }

    /**
     * Native callbacks. Each takes the peer handle as its first argument.
     */
    private static native void NativeOnFocusChanged(long view, boolean focus);
    private static native boolean NativeOnKeyPressed(long view, int action, int keyCode, int metaState);
    private static native boolean NativeOnFilter(long view, String text, int dstart, int dend);
    private static native void NativeOnTextChanged(long view, String text, int start, int before);
    private static native void NativePostChanges(long view, int x, int y, int start, int end, int width, int height
            , float left, float top, float right, float bottom, int height1, int height2);
    private static native String[] NativeGetContextMenuItemsText(long view);
    private static native int[] NativeGetContextMenuItemsID(long view);
    private static native void NativeActionItemClicked(long view, int itemID);
    private static native boolean NativeCanCopy(long view);

    /**
     * Carries a key to native later through the handler. It is skipped if the view was detached
     * before it runs.
     */
    class KeyPressTask implements Runnable {
        int action;
        int keyCode;
        int metaState;

        KeyPressTask(int action, int keyCode, int metaState) {
            this.action = action;
            this.keyCode = keyCode;
            this.metaState = metaState;
        }

        @Override
        public void run() {
            if (nativeView != 0) {
                UIEdit.NativeOnKeyPressed(nativeView, action, keyCode, metaState);
            }
        }
    }

    /**
     * Not null while the custom menu is showing.
     */
    ActionMode activeActionMode;
    /**
     * Text and selection queued by setText(String,int,int). The text is cleared once
     * applyPendingText has used it.
     */
    String pendingText;
    int pendingSelStart;
    int pendingSelEnd;

    /**
     * Used for inflation. The view is not usable until bindNative has created the scroller,
     * tracker and touch slop that onTouchEvent needs.
     */
    public UIEdit(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public UIEdit(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public UIEdit(Context context) {
        super(context);
    }
}
