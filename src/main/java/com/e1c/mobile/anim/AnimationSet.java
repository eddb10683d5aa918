/*
 * Groups a view's property animations so each property has at most one running animation. Native
 * code drives it through the @Keep entry points: a create method builds an animation that starts
 * from what the view currently shows, the static addAnimation configures and attaches it, and a
 * remove method stops it and returns its native id. Property setters write the view directly
 * unless an animation of that type is running; in that case they store a resting value, which an
 * apply method writes back. When nativeAnimations is set, resting alpha, rotation and scale are
 * themselves held as fill-after child animations, which cancel and the apply methods re-add.
 */
package com.e1c.mobile.anim;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;
import android.support.annotation.Keep;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import com.e1c.mobile.IView;
import com.e1c.mobile.UIView;

import java.util.List;

/**
 * Keeps at most one animation per property type on a view, tracking the types in the type bits of
 * flags, and restores each property's resting value when its animation ends.
 */
public class AnimationSet extends android.view.animation.AnimationSet implements android.view.animation.Animation.AnimationListener {

    /**
     * Read once when the class initializes. When true, resting alpha, rotation and scale live in
     * fill-after child animations. When false, they live in the View's own properties.
     */
    static boolean nativeAnimations = UIView.nativeAnimations;

    /**
     * Shared instances, chosen by index in the static addAnimation.
     */
    static LinearInterpolator linearInterpolator = new LinearInterpolator();
    static AccelerateDecelerateInterpolator accelerateDecelerateInterpolator = new AccelerateDecelerateInterpolator();
    static AccelerateInterpolator accelerateInterpolator = new AccelerateInterpolator();
    static DecelerateInterpolator decelerateInterpolator = new DecelerateInterpolator();
    static SigmoidInterpolator sigmoidInterpolator = new SigmoidInterpolator();

    /**
     * Cast to View throughout, so the object must be both a View and an IView.
     */
    IView view;
    /**
     * These three are resting-value animations, used only in native mode. Each is null while its
     * property sits at its identity value: scale 1, rotation 0, alpha 1.
     */
    ViewScaleAnimation scaleAnimation;
    RotationAnimation rotateAnimation;
    FadeAnimation alphaAnimation;
    BitmapFrameAnimation frameAnimation;

    /**
     * Scratch objects shared by every instance; each create call overwrites them before reading.
     */
    static RectF tmpBounds = new RectF();
    static PointF tmpPoint = new PointF();

    /**
     * Bits 0x01..0x40 name active animation types (alpha, background, border, bounds, position,
     * rotation, scale) and 0x2000 frames; 0x80, 0x200 and 0x100 mark cached answers as stale, and 0x400, 0x1000 and
     * 0x800 hold the cached answers.
     */
    int flags; // animation type bits (0x207f) and cached state bits

    /**
     * Resting values saved while an animation of the matching type runs, written back by the
     * matching apply method.
     */
    float rotation;
    float boundsLeft, boundsTop, boundsRight, boundsBottom;
    float positionX, positionY;
    int backgroundColor, borderColor;

    //Fade
    float mAlpha;

    //Scale
    float scaleX, scaleY;

    /**
     * false lets each child keep the interpolator that the static addAnimation gives it.
     */
    public AnimationSet(IView view) {
        super(false);
        this.view = view;
    }

    /**
     * While any type bit is set, the set's last transformation stays on the view after its own
     * clock ends. This is what keeps the resting animations in effect.
     */
    @Override
    public boolean getFillAfter() {
        return (flags & 0x207f) != 0;
    }

    @Override
    public void onAnimationStart(android.view.animation.Animation animation) {

    }

    @Override
    public void onAnimationRepeat(android.view.animation.Animation animation) {

    }

    /**
     * The child is removed first so that its type bit is cleared and it is gone from the list.
     * Otherwise finish, through an apply method, would call addAnimation, and
     * removeAnimationOfType would find this same ending child and finish it a second time.
     */
    @Override
    public void onAnimationEnd(android.view.animation.Animation animation) {
        removeAnimation(animation);
        ((NativeAnimation) animation).finish(this, true);
    }

    /**
     * Evaluated lazily. While the stale bit is set, the children are scanned once and the result
     * is kept; later calls read only the bit. For example, adding a matrix-changing child to a set
     * whose answer was false marks it stale, and the next call scans, sets the answer and stops at
     * the first match.
     */
    @Override
    public boolean willChangeTransformationMatrix() {
        if ((flags & 0x80) != 0) {
            flags &= ~0x80;
            flags &= ~0x400;
            List<android.view.animation.Animation> animations = getAnimations();
            int size = animations.size();
            for (int i = 0; i < size; i++) {
                if (animations.get(i).willChangeTransformationMatrix()) {
                    flags |= 0x400;
                    break;
                }
            }
        }
        return (flags & 0x400) == 0x400;
    }

    /**
     * Same lazy scheme as willChangeTransformationMatrix, applied to child bounds changes.
     */
    @Override
    public boolean willChangeBounds() {
        if ((flags & 0x200) != 0) {
            flags &= ~0x200;
            flags &= ~0x1000;
            List<android.view.animation.Animation> animations = getAnimations();
            int size = animations.size();
            for (int i = 0; i < size; i++) {
                if (animations.get(i).willChangeBounds()) {
                    flags |= 0x1000;
                    break;
                }
            }
        }
        return (flags & 0x1000) == 0x1000;
    }

    /**
     * The null check matters because cancel and the apply methods pass resting animations that may
     * be null. Every child must implement NativeAnimation, since its type is read through that
     * interface.
     */
    @Override
    public void addAnimation(android.view.animation.Animation animation) {
        if (animation == null) return;

        final int animationFlags = ((NativeAnimation) animation).getType();

        // Keeps one animation per type. An animation of the same class that is already running is
        // finished with end=false, so its native side hears that it was interrupted.
        removeAnimationOfType(animationFlags, animation.getClass());

        // Without native mode, the view's current value becomes the resting value and the property
        // is reset to its identity. This stops the child's transformation from combining with it.
        // For example, with view alpha 0.5 a fade would otherwise be multiplied by 0.5. Only one
        // branch runs because each child has a single type.
        if (!nativeAnimations) {
            //Текущие значение сохраняем обратно в свойстве
            if ((animationFlags & 1) != 0) {
                float cAlpha = ((View)view).getAlpha();
                mAlpha = cAlpha;
                if (cAlpha != 1) {
                    ((View)view).setAlpha(1);
                }
            } else if ((animationFlags & 0x20) != 0) {
                float cRotation = ((View) view).getRotation();
                rotation = cRotation;
                if (cRotation != 0) {
                    ((View) view).setRotation(0);
                }
            } else if ((animationFlags & 0x40) != 0) {
                float cScaleX = ((View) view).getScaleX();
                float cScaleY = ((View) view).getScaleY();
                scaleX = cScaleX;
                scaleY = cScaleY;
                if (cScaleX != 1 || cScaleY != 1) {
                    ((View) view).setScaleX(1);
                    ((View) view).setScaleY(1);
                }
            }
        }

        flags |= animationFlags;
        super.addAnimation(animation);
        // The cache is marked stale only when the cached answer is false and this child could make
        // it true. A true answer cannot change when a child is added.
        if ((flags & 0x400) == 0 && animation.willChangeTransformationMatrix())
            flags |= 0x80;
        if ((flags & 0x1000) == 0 && animation.willChangeBounds())
            flags |= 0x200;
        if ((flags & 0x800) == 0 && ((NativeAnimation)animation).hasAlpha())
            flags |= 0x100;

        // A set newly created by the static addAnimation is attached to the view here on its first
        // child.
        if (view.getAnimation() != this)
            view.setAnimation(this);
        animation.start();
    }

    /**
     * Uses the same type mask as getFillAfter, so the set counts as empty when it holds no typed
     * children.
     */
    public boolean isEmpty() {
        return (flags & 0x207f) == 0;
    }

    /**
     * Works on the list returned by getAnimations in place. The listener is cleared so the removed
     * child no longer reports its end to this set.
     */
    public void removeAnimation(android.view.animation.Animation animation) {
        if (animation == null)
            return;
        animation.setAnimationListener(null);
        getAnimations().remove(animation);
        flags &= ~((NativeAnimation) animation).getType();
        // The reverse of the rule in addAnimation: a cached true answer goes stale only if the
        // removed child contributed to it. The next query then rescans the remaining children.
        if ((flags & 0x400) == 0x400
                && animation.willChangeTransformationMatrix())
            flags |= 0x80;
        if ((flags & 0x1000) == 0x1000
                && animation.willChangeBounds())
            flags |= 0x200;
        if ((flags & 0x800) == 0x800
                && ((NativeAnimation) animation).hasAlpha())
            flags |= 0x100;
    }

    /**
     * Every child except the three resting animations is finished with end=false. The loop runs
     * backwards because removeAnimation deletes from the same list. Any resting animation missing
     * from the list is then re-added; null ones are skipped inside addAnimation. If children
     * remain, the set stays attached so the resting transforms hold. Otherwise, including when no
     * type bit was set, the view's animation is cleared.
     */
    @Override
    public void cancel() {
        if ((flags & 0x207f) != 0) {
            List<android.view.animation.Animation> animations = getAnimations();
            boolean foundAlpha = false, foundRotation = false, foundScale = false;
            for (int i = animations.size() - 1; i >= 0; i--) {
                android.view.animation.Animation animation = animations.get(i);
                if (animation == alphaAnimation)
                    foundAlpha = true;
                else if (animation == rotateAnimation)
                    foundRotation = true;
                else if (animation == scaleAnimation)
                    foundScale = true;
                else {
                    //Для всех остальных анимаций для их обработка в методе notifyEnd
                    removeAnimation(animation);
                    ((NativeAnimation)animation).finish(this, false);
                }
            }
            if (!foundAlpha)
                addAnimation(alphaAnimation);
            if (!foundRotation)
                addAnimation(rotateAnimation);
            if (!foundScale)
                addAnimation(scaleAnimation);
            if (animations.size() != 0)
                return;
        }
        ((View)view).clearAnimation();
    }

    /**
     * Scans only when a bit of flag is set. It matches the exact class, not subclasses, and
     * returns the first match. In alpha, rotation and scale slots the match may be the resting
     * animation.
     */
    public android.view.animation.Animation findAnimation(int flag, Class<? extends android.view.animation.Animation> type) {
        if ((flags & flag) != 0) {
            for (android.view.animation.Animation animation : getAnimations()) {
                if (type.equals(animation.getClass()))
                    return animation;
            }
        }
        return null;
    }

    /**
     * The parameter flags hides the field, which is read here as this.flags. Only the first child
     * of that class is removed and finished.
     */
    public void removeAnimationOfType(int flags, Class<? extends android.view.animation.Animation> type) {
        if ((this.flags & flags) != 0) {
            for (android.view.animation.Animation animation : getAnimations()) {
                if (type.equals(animation.getClass())) {
                    removeAnimation(animation);
                    ((NativeAnimation) animation).finish(this, false);
                    break;
                }
            }
        }
    }

    /**
     * A negative repeatCount means infinite. 0 plays once and 2 plays three times. repeatMode true
     * plays alternate runs in reverse. Interpolator indexes 0 to 3 pick linear, accelerate,
     * decelerate and accelerate-decelerate, and any other value picks the sigmoid curve. The set
     * already on the view is reused; otherwise a new one is made and attached by the instance
     * addAnimation. The listener is set before adding so the child's end reaches the set.
     */
    @Keep
    public static void addAnimation(IView view, android.view.animation.Animation animation, long duration, long startOffset,
                                    int repeatCount, boolean repeatMode, int interpolator, long nativeHandle) {
        android.view.animation.Animation currentAnimation = view.getAnimation();
        final boolean isCustomAnimation = currentAnimation instanceof AnimationSet;

        ((NativeAnimation)animation).setNativeId(nativeHandle);

        animation.setDuration(duration);
        animation.setStartOffset(startOffset);
        animation.setRepeatCount(repeatCount < 0 ? android.view.animation.Animation.INFINITE : repeatCount);
        animation.setRepeatMode(repeatMode ? android.view.animation.Animation.REVERSE : android.view.animation.Animation.RESTART);
        switch (interpolator) {
            case 0: animation.setInterpolator(linearInterpolator); break;
            case 1: animation.setInterpolator(accelerateInterpolator); break;
            case 2: animation.setInterpolator(decelerateInterpolator); break;
            case 3: animation.setInterpolator(accelerateDecelerateInterpolator); break;
            default: animation.setInterpolator(sigmoidInterpolator); break;
        }

        AnimationSet as = isCustomAnimation ? (AnimationSet)currentAnimation : new AnimationSet(view);
        animation.setAnimationListener(as);
        as.addAnimation(animation);
    }

    /**************************************************************/
    // Rotation
    public static AnimationSet getOrCreateSet(View view) {
        android.view.animation.Animation animation = view.getAnimation();

        if (!(animation instanceof AnimationSet)) {
            animation = new AnimationSet((IView)view);
            view.setAnimation(animation);
            animation.start();
        } else if (animation.hasEnded())
            animation.start();

        return (AnimationSet) animation;
    }

    /**
     * In native mode, rotation 0 drops the resting animation, removing it only when it occupies
     * the rotation slot, since a transient rotation may hold that slot instead. Otherwise the
     * resting animation is created or retargeted and added at once unless a rotation is running. A
     * later applyRotation with a null resting animation adds nothing, so the view then ends at 0.
     * Without native mode the property is written directly unless a rotation runs, in which case
     * the value is kept for applyRotation.
     */
    @SuppressLint("NewApi")
    public static void setRotation(View view, float rotation) {
        if (nativeAnimations) {
            //Получаем или создаем
            AnimationSet as = getOrCreateSet(view);

            if (rotation == 0) {
                if (as.rotateAnimation != null) {
                    if (as.findAnimation(0x20, RotationAnimation.class) == as.rotateAnimation)
                        as.removeAnimation(as.rotateAnimation);
                    as.rotateAnimation = null;
                }
            } else {
                if (as.rotateAnimation == null)
                    as.rotateAnimation = new RotationAnimation((IView)view, rotation);
                else
                    as.rotateAnimation.resetAngle(rotation);
                if ((as.flags & 0x20) == 0)
                    as.applyRotation();
            }
        } else {
            AnimationSet as = (AnimationSet)view.getAnimation();
            if (as == null || (as.flags & 0x20) == 0)
                view.setRotation(rotation);
            else
                as.rotation = rotation;
        }
    }

    public void applyRotation() {
        if (nativeAnimations)
            addAnimation(rotateAnimation);
        else
            ((View)view).setRotation(rotation);
    }

    /**
     * With anim true, the start angle continues from what is shown. It comes from the running
     * rotation's current angle, else the resting animation's angle, else (without native mode) the
     * view's rotation. In native mode with neither animation present, the caller's startAngle
     * stays. The result is not attached; the static addAnimation attaches it.
     */
    @SuppressLint("NewApi")
    @Keep
    public static android.view.animation.Animation createRotateAnimation(boolean anim, float startAngle, float endAngle, final View view) {
        if (anim) {
            AnimationSet as = (AnimationSet) view.getAnimation();
            if (as != null) {
                RotationAnimation ra = (RotationAnimation)as.findAnimation(0x20, RotationAnimation.class);
                if (ra == null)
                    ra = as.rotateAnimation;
                if (ra != null)
                    startAngle = ra.currentAngle;
                else if (!nativeAnimations)
                    startAngle = view.getRotation();
            } else if (!nativeAnimations)
                startAngle = view.getRotation();
        }

        return new RotationAnimation((IView)view, startAngle, endAngle);
    }

    /**
     * The comparison with rotateAnimation leaves the resting animation in place. After a transient
     * rotation is removed, the resting value is restored, and the removed animation's native id is
     * returned; 0 means nothing was removed.
     */
    @Keep
    public static long removeRotateAnimation(IView view) {
        AnimationSet as = (AnimationSet) view.getAnimation();
        if (as != null) {
            RotationAnimation ra = (RotationAnimation) as.findAnimation(0x20, RotationAnimation.class);
            if (ra != as.rotateAnimation) {
                as.removeAnimation(ra);
                as.applyRotation();
                return ra.getNativeId();
            }
        }
        return 0;
    }

    /**************************************************************/
    // Alpha
    @SuppressLint("NewApi")
    public static void setAlpha(View view, float alpha) {
        if (nativeAnimations) {
            AnimationSet as = getOrCreateSet(view);

            if (alpha == 1) {
                if (as.alphaAnimation != null) {
                    if (as.findAnimation(1, FadeAnimation.class) == as.alphaAnimation)
                        as.removeAnimation(as.alphaAnimation);
                    as.alphaAnimation = null;
                }
            } else {
                if (as.alphaAnimation == null)
                    as.alphaAnimation = new FadeAnimation(alpha);
                else
                    as.alphaAnimation.reset(alpha);
                if ((as.flags & 1) == 0)
                    as.applyAlpha();
            }
        } else {
            AnimationSet as = (AnimationSet) view.getAnimation();
            if (as == null || (as.flags & 1) == 0)
                view.setAlpha(alpha);
            else
                as.mAlpha = alpha;
        }
    }

    public void applyAlpha() {
        if (nativeAnimations)
            addAnimation(alphaAnimation);
        else
            ((View)view).setAlpha(mAlpha);
    }

    /**
     * With anim true, the start alpha is the last alpha applied by the running fade or the resting
     * fade. Otherwise, without native mode, it is the view's alpha.
     */
    @SuppressLint("NewApi")
    @Keep
    public static android.view.animation.Animation createAlphaAnimation(boolean anim, float fromAlpha, float toAlpha, final View view) {
        if (anim) {
            AnimationSet as = (AnimationSet)view.getAnimation();
            if (as != null) {
                FadeAnimation fa = (FadeAnimation)as.findAnimation(1, FadeAnimation.class);
                if (fa == null)
                    fa = as.alphaAnimation;
                if (fa != null)
                    fromAlpha = fa.mAlpha;
                else if (!nativeAnimations)
                    fromAlpha = view.getAlpha();
            } else if (!nativeAnimations)
                fromAlpha = view.getAlpha();
        }

        return new FadeAnimation(fromAlpha, toAlpha);
    }

    /**
     * Same contract as removeRotateAnimation: it returns the removed fade's handle, or 0.
     */
    @Keep
    public static long removeAlphaAnimation(IView view) {
        AnimationSet as = (AnimationSet) view.getAnimation();
        if (as != null) {
            FadeAnimation fa = (FadeAnimation) as.findAnimation(1, FadeAnimation.class);
            if (fa != as.alphaAnimation) {
                as.removeAnimation(fa);
                as.applyAlpha();
                return fa.getNativeHandle();
            }
        }
        return 0;
    }

    /**************************************************************/
    // Position
    public static void setPosition2(View view, float x, float y) {
        AnimationSet as = (AnimationSet) view.getAnimation();
        if (as == null || (as.flags & 0x10) == 0)
            ((IView)view).setPosition(x, y);
        else {
            PositionAnimation pa = (PositionAnimation)as.findAnimation(0x10, PositionAnimation.class);
            if (pa.getStartOffset() == 0)
                ((IView)view).setPosition(pa.currentX, pa.currentY);
            as.positionX = x;
            as.positionY = y;
        }
    }

    public void applyPosition() {
        view.setPosition(positionX, positionY);
    }

    /**
     * With anim true, the start point is the running animation's current point, else the view's
     * present position read through tmpPoint.
     */
    @Keep
    public static android.view.animation.Animation createPositionAnimation(boolean anim, float startX, float endX, float startY, float endY, IView view) {
        if (anim) {
            AnimationSet as = (AnimationSet) view.getAnimation();
            if (as != null) {
                PositionAnimation pa = (PositionAnimation)as.findAnimation(0x10, PositionAnimation.class);
                if (pa != null) {
                    startX = pa.currentX;
                    startY = pa.currentY;
                } else {
                    view.getPosition(tmpPoint);
                    startX = tmpPoint.x;
                    startY = tmpPoint.y;
                }
            } else {
                view.getPosition(tmpPoint);
                startX = tmpPoint.x;
                startY = tmpPoint.y;
            }
        }

        return new PositionAnimation(startX, endX, startY, endY, view);
    }

    /**
     * Returns the removed animation's native id after restoring the stored position, or 0 if no
     * position animation ran.
     */
    @Keep
    public static long removePositionAnimation(IView view) {
        AnimationSet as = (AnimationSet) view.getAnimation();
        if (as != null) {
            PositionAnimation pa = (PositionAnimation) as.findAnimation(0x10, PositionAnimation.class);
            if (pa != null) {
                as.removeAnimation(pa);
                as.applyPosition();
                return pa.getNativeId();
            }
        }
        return 0;
    }

    /**************************************************************/
    // Scale
    @SuppressLint("NewApi")
    public static void setScale(View view, float x, float y) {
        if (nativeAnimations) {
            AnimationSet as = getOrCreateSet(view);

            if (x == 1 && y == 1) {
                if (as.scaleAnimation != null) {
                    if (as.findAnimation(0x40, ViewScaleAnimation.class) == as.scaleAnimation)
                        as.removeAnimation(as.scaleAnimation);
                    as.scaleAnimation = null;
                }
            } else {
                if (as.scaleAnimation == null)
                    as.scaleAnimation = new ViewScaleAnimation((IView)view, x, y);
                else
                    as.scaleAnimation.resetScale(x, y);
                if ((as.flags & 0x40) == 0)
                    as.applyScale();
            }
        } else {
            AnimationSet as = (AnimationSet) view.getAnimation();
            if (as == null || (as.flags & 0x40) == 0) {
                view.setScaleX(x);
                view.setScaleY(y);
            } else {
                as.scaleX = x;
                as.scaleY = y;
            }
        }
    }

    @SuppressLint("NewApi")
    public void applyScale() {
        if (nativeAnimations)
            addAnimation(scaleAnimation);
        else {
            ((View)view).setScaleX(scaleX);
            ((View)view).setScaleY(scaleY);
        }
    }

    /**
     * With anim true, the start factors come from the running scale, else the resting one.
     * Otherwise, without native mode, they come from the view's scale properties.
     */
    @SuppressLint("NewApi")
    @Keep
    public static android.view.animation.Animation createScaleAnimation(boolean anim, float startScaleX, float endScaleX, float startScaleY, float endScaleY, View view) {
        if (anim) {
            AnimationSet as = (AnimationSet) view.getAnimation();
            if (as != null) {
                ViewScaleAnimation sa = (ViewScaleAnimation)as.findAnimation(0x40, ViewScaleAnimation.class);
                if (sa == null)
                    sa = as.scaleAnimation;
                if (sa != null) {
                    startScaleX = sa.currentScaleX;
                    startScaleY = sa.currentScaleY;
                } else if (!nativeAnimations) {
                    startScaleX = view.getScaleX();
                    startScaleY = view.getScaleY();
                }
            } else if (!nativeAnimations) {
                startScaleX = view.getScaleX();
                startScaleY = view.getScaleY();
            }
        }

        return new ViewScaleAnimation((IView)view, startScaleX, endScaleX, startScaleY, endScaleY);
    }

    @Keep
    public static long removeScaleAnimation(IView view) {
        AnimationSet as = (AnimationSet) view.getAnimation();
        if (as != null) {
            ViewScaleAnimation sa = (ViewScaleAnimation) as.findAnimation(0x40, ViewScaleAnimation.class);
            if (sa != as.scaleAnimation) {
                as.removeAnimation(sa);
                as.applyScale();
                return sa.getNativeId();
            }
        }
        return 0;
    }

    /**************************************************************/
    // BackgroundColor
    public static void setBackgroundColor2(View view, int backgroundColor) {
        AnimationSet as = (AnimationSet) view.getAnimation();
        if (as == null || (as.flags & 2) == 0)
            view.setBackgroundColor(backgroundColor);
        else {
            BackgroundColorAnimation bca = (BackgroundColorAnimation)as.findAnimation(2, BackgroundColorAnimation.class);
            if (bca.getStartOffset() == 0)
                view.setBackgroundColor(bca.currentColor);
            as.backgroundColor = backgroundColor;
        }
    }

    public void applyBackgroundColor() {
        view.setBackgroundColor(backgroundColor);
    }

    /**
     * With anim true, the start color comes from the running animation's current color, else from
     * the view's present background color.
     */
    @Keep
    public static android.view.animation.Animation createBackgroundColorAnimation(boolean anim, int startColor, int endColor, IView view) {
        if (anim) {
            AnimationSet as = (AnimationSet) view.getAnimation();
            if (as != null) {
                BackgroundColorAnimation bca = (BackgroundColorAnimation)as.findAnimation(2, BackgroundColorAnimation.class);
                if (bca != null)
                    startColor = bca.currentColor;
                else
                    startColor = view.getBackgroundColor();
            } else
                startColor = view.getBackgroundColor();
        }

        return new BackgroundColorAnimation(startColor, endColor, view);
    }

    @Keep
    public static long removeBackgroundColorAnimation(IView view) {
        AnimationSet as = (AnimationSet) view.getAnimation();
        if (as != null) {
            BackgroundColorAnimation bca = (BackgroundColorAnimation) as.findAnimation(2, BackgroundColorAnimation.class);
            if (bca != null) {
                as.removeAnimation(bca);
                as.applyBackgroundColor();
                return bca.getNativeId();
            }
        }
        return 0;
    }

    /**************************************************************/
    // BorderColor
    public static void setBorderColor2(View view, int borderColor) {
        AnimationSet as = (AnimationSet) view.getAnimation();
        if (as == null || (as.flags & 4) == 0)
            ((IView)view).setBorderColor(borderColor);
        else {
            BorderColorAnimation bca = (BorderColorAnimation)as.findAnimation(4, BorderColorAnimation.class);
            if (bca.getStartOffset() == 0)
                ((IView)view).setBorderColor(bca.currentColor);
            as.borderColor = borderColor;
        }
    }

    public void applyBorderColor() {
        view.setBorderColor(borderColor);
    }

    @Keep
    public static android.view.animation.Animation createBorderColorAnimation(boolean anim, int startColor, int endColor, IView view) {
        if (anim) {
            AnimationSet as = (AnimationSet) view.getAnimation();
            if (as != null) {
                BorderColorAnimation bca = (BorderColorAnimation)as.findAnimation(4, BorderColorAnimation.class);
                if (bca != null)
                    startColor = bca.currentColor;
                else
                    startColor = view.getBorderColor();
            } else
                startColor = view.getBorderColor();
        }

        return new BorderColorAnimation(startColor, endColor, view);
    }

    @Keep
    public static long removeBorderColorAnimation(IView view) {
        AnimationSet as = (AnimationSet) view.getAnimation();
        if (as != null) {
            BorderColorAnimation bca = (BorderColorAnimation) as.findAnimation(4, BorderColorAnimation.class);
            if (bca != null) {
                as.removeAnimation(bca);
                as.applyBorderColor();
                return bca.getNativeId();
            }
        }
        return 0;
    }

    /**************************************************************/
    // Bounds

    public static void setBounds2(View view, float left, float top, float right, float bottom) {
        AnimationSet as = (AnimationSet) view.getAnimation();
        if (as == null || (as.flags & 8) == 0)
            ((IView)view).setBounds(left, top, right, bottom);
        else {
            BoundsAnimation ba = (BoundsAnimation)as.findAnimation(8, BoundsAnimation.class);
            if (ba.getStartOffset() == 0)
                ((IView)view).setBounds(ba.currentLeft, ba.currentTop, ba.currentRight, ba.currentBottom);
            as.boundsLeft = left;
            as.boundsTop = top;
            as.boundsRight = right;
            as.boundsBottom = bottom;
        }
    }

    public void applyBounds() {
        view.setBounds(boundsLeft, boundsTop, boundsRight, boundsBottom);
    }

    /**
     * With anim true, the four start edges come from the running animation, else from the view's
     * bounds read through tmpBounds.
     */
    @Keep
    public static android.view.animation.Animation createBoundsAnimation(boolean anim, float startLeft, float startTop, float startRight, float startBottom,
                                                                float endLeft, float endTop, float endRight, float endBottom, IView view) {
        if (anim) {
            AnimationSet as = (AnimationSet) view.getAnimation();
            if (as != null) {
                BoundsAnimation ba = (BoundsAnimation)as.findAnimation(8, BoundsAnimation.class);
                if (ba != null) {
                    startLeft = ba.currentLeft;
                    startTop = ba.currentTop;
                    startRight = ba.currentRight;
                    startBottom = ba.currentBottom;
                } else {
                    view.getBounds(tmpBounds);
                    startLeft = tmpBounds.left;
                    startTop = tmpBounds.top;
                    startRight = tmpBounds.right;
                    startBottom = tmpBounds.bottom;
                }
            } else {
                view.getBounds(tmpBounds);
                startLeft = tmpBounds.left;
                startTop = tmpBounds.top;
                startRight = tmpBounds.right;
                startBottom = tmpBounds.bottom;
            }
        }

        return new BoundsAnimation(startLeft, startTop, startRight, startBottom, endLeft, endTop, endRight, endBottom, view);
    }

    @Keep
    public static long removeBoundsAnimation(IView view) {
        AnimationSet as = (AnimationSet) view.getAnimation();
        if (as != null) {
            BoundsAnimation ba = (BoundsAnimation)as.findAnimation(8, BoundsAnimation.class);
            if (ba != null) {
                as.removeAnimation(ba);
                as.applyBounds();
                return ba.getNativeId();
            }
        }
        return 0;
    }

    /**************************************************************/
    // Frame

    public static void setFrameAnimation(UIView uiView, Bitmap[] frames, int[] durations) {
        AnimationSet as = getOrCreateSet(uiView);

        if (frames != null) {
            as.frameAnimation = new BitmapFrameAnimation(uiView, frames, durations);
            as.addAnimation(as.frameAnimation);
        } else if (as.frameAnimation != null) {
            as.removeAnimation(as.frameAnimation);
            as.frameAnimation = null;
        }
    }

    // Easing curve sampled at 21 points, interpolated linearly between samples
    public static class SigmoidInterpolator implements Interpolator {
        /**
         * Curve values at v = 0, 0.05, ... 1, one sample every 1/20.
         */
        static float samples[] = new float[]{
                0.0000f,0.0329f,0.0947f,0.1854f,0.2952f,0.4084f,0.5132f,0.6047f,0.6824f,0.7478f,
                0.8023f,0.8477f,0.8852f,0.9159f,0.9407f,0.9604f,0.9756f,0.9867f,0.9943f,0.9986f,
                1.0000f
        };

        /**
         * Input at or above 1, or below 0, is clamped before indexing, so low + 1 stays within the
         * table. For example, v = 0.125 scales to 2.5, so low is 2 and both weights are 0.5. The
         * result is 0.5 * 0.0947 + 0.5 * 0.1854 = 0.14005.
         */
        @Override
        public float getInterpolation(float v) {
            if (v >= 1)
                return samples[samples.length - 1];
            if (v < 0)
                return samples[0];
            v *= samples.length - 1;
            final int low = (int)(Math.floor(v));
            float part2 = (v - low);
            float part1 = (1 - part2);
            return part1 * samples[low] + part2 * samples[low + 1];
        }
    }
}
