/*
 * Runs a single Android activity whose UI and logic live in native libraries, and exposes static
 * entry points marked @Keep that native code reaches through the static sActivity reference. On
 * first creation it shows a splash view while a background thread loads the libraries and runs
 * native initialization on the UI thread; native code later calls show() to put its content view
 * under a shared root view. A re-created instance takes the splash, root, content and listeners
 * from the previous instance and finishes it. Lifecycle, orientation, locale, back and low-memory
 * events go to registered listeners and native callbacks. Permission requests and external
 * activity launches report back through NativeOnPermission or a blocking ResultWaiter.
 */
package com.e1c.mobile;

import android.Manifest;
import android.accounts.Account;
import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.location.Address;
import android.location.Location;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.webkit.MimeTypeMap;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Set;

/**
 * Client application class.
 * Keeps the instance of the current activity.
 * Controls activity lifecycle.
 */
@SuppressWarnings("deprecation")
public class App extends Activity implements Runnable {

  /**
   * The current activity.
   */
  @Keep
  @SuppressLint("StaticFieldLeak")
  static App sActivity;

  /**
   * Set to null by the first attachContent(), which moves the splash inside the content view;
   * onConfigurationChanged() rebuilds it while no content exists yet.
   */
  View splashView; // Current splash view
  /**
   * Created lazily by attachContent(). A re-created App reuses the same instance, which is why
   * onCreate detaches it from the old activity's window first.
   */
  UIView rootView; // Root view, parent of the content view
  /**
   * Null until native code first calls show(). Back handling, orientation commits, lifecycle state
   * reports and pending commands all check it to decide whether the native UI can take events yet.
   */
  ViewGroup contentView; // Current content view, the last show() argument
  /**
   * Moved to a newer instance in onCreate; the old instance gets an empty list, so its remaining
   * lifecycle callbacks reach no listener.
   */
  ArrayList<LifecycleListener> lifecycleListeners = new ArrayList<LifecycleListener>();
  /**
   * At most one popup action mode exists, because startActionModeCompat finishes any previous one
   * before creating the next.
   */
  private PopupActionMode actionMode;
  private ActionModeHelper actionModeHelper;
  /**
   * The view whose tree observer holds preDrawListener; clearActionModeViews() clears the two
   * together so the listener is removed from the observer it was added to.
   */
  private View actionModeView;
  private ViewTreeObserver.OnPreDrawListener preDrawListener;

  /**
   * Маппированный код ориентации устройства. Может быть:<br/>
   * ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE<br/>
   * ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE<br/>
   * ActivityInfo.SCREEN_ORIENTATION_PORTRAIT<br/>
   * ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT<br/>
   */
  static int deviceOrientation = -1;

  /**
   * Ориентация, последняя полученная от датчика и ожидающая подтверждения.
   */
  static int pendingOrientation = -1;

  /**
   * Passes the intent from launchIntent() to the UI-thread runnable that starts it for a result;
   * that runnable clears it after the attempt.
   */
  static Intent pendingIntent;

  /**
   * Интервал в мс, в течение которого происходит определение ориентации устройства.
   * Необходимо устранить дребезг ориентации.
   */
  static final int DEFAULT_ORIENTATION_DELAY = 555;

  /**
   * Вызывается при повороте устройства.
   * Показывает, что повернуто и когда.
   */
  private class OrientationListener extends OrientationEventListener {
    OrientationListener(Activity activity) {
      super(activity);
      // The committed and pending orientation start from the same current rotation, so the
      // debounce in onOrientationChanged begins with nothing pending, and the activity is locked
      // to that orientation.
      deviceOrientation = pendingOrientation = Utils.getMappedRotation();
      setRequestedOrientation(deviceOrientation);
      // An ACCELEROMETER_ROTATION value of 0, or a missing setting (default 0), counts as
      // auto-rotate switched off.
      rotationLocked =
          Settings.System.getInt(
                  getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0)
              == 0;
      // The observer tracks later changes to the auto-rotate setting and enables or disables this
      // listener to match.
      getContentResolver()
          .registerContentObserver(
              Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION),
              true,
              accelerometerObserver);
      if (rotationLocked) disable();
    }

    /**
     * Вызывается при повороте устройства, если автоповорот экрана не отключен.
     */
    @Override
    public void onOrientationChanged(int degrees) {
      if (degrees != ORIENTATION_UNKNOWN) {
        // Turns sensor degrees into a rotation index with 90-degree buckets centred on 0, 90, 180
        // and 270, then maps it. For example, 90 degrees gives (405-90)%360/90 = 315/90 = 3, 270
        // gives 135/90 = 1, and 20 gives 385%360/90 = 25/90 = 0.
        int newOrientation = Utils.mapRotationToOrientation((405 - degrees) % 360 / 90);
        // Each new candidate restarts the debounce timer, so a reading that keeps changing is
        // never committed.
        if (pendingOrientation != newOrientation) {
          orientationChangeTime = System.currentTimeMillis();
          pendingOrientation = newOrientation;
        }
      } else if (pendingOrientation != deviceOrientation) {
        // An unknown reading (for example, the device lying flat) pulls the candidate back to the
        // committed orientation and restarts the timer, which cancels a change still pending.
        orientationChangeTime = System.currentTimeMillis();
        pendingOrientation = deviceOrientation;
      }

      // A commit happens only on a later sensor callback more than 555 ms after the last candidate
      // change, and 0 in orientationChangeTime means nothing is pending. Example: a change at
      // t=1000 is not committed by a callback at 1300 (300 ms) but is by one at 1600 (600 ms).
      if (orientationChangeTime != 0
          && System.currentTimeMillis() - orientationChangeTime > DEFAULT_ORIENTATION_DELAY) {
        orientationChangeTime = 0;
        // ориентация устоялась - посылаем нотификацию
        if (deviceOrientation != pendingOrientation) {
          // Once native content exists, native code decides how to rotate; before that the
          // activity itself is turned to the new orientation.
          deviceOrientation = pendingOrientation;
          // если интерфейс уже показан - уведомляем его, иначе поворачиваем activity
          if (contentView != null)
          NativeOnOrientationChanged(deviceOrientation);
          else setInterfaceOrientation(deviceOrientation);
        }
      }
    }

    /**
     * Не включается, если автоповорот экрана отключен.
     */
    @Override
    public void enable() {
      // Keeps the sensor off while auto-rotate is locked, even when onStart calls enable();
      // accelerometerObserver calls this again once the lock is lifted.
      if (!rotationLocked) super.enable();
    }
  }

  public static native void NativeOnDesktopVisibleAreaChanged(int width, int height, int paddingBottom);

  /**
   * Called from attachContent and from onStart/onStop, but only once a content view exists, so
   * native code learns the started state only after it has shown UI.
   */
  private static native void NativeApplicationStateChanged(boolean started);

  static native boolean NativeLoadLibs();

  static native void NativeUnLoadLibs();

  static native void NativeAppInit(String odataCmd);

  static native void NativeAppTerm();

  static native void NativeOnOrientationChanged(int orientation);

  static native void NativeOnBack();

  static native void NativeOnLowMemory();

  static native void NativeOnLocaleChanged();

  /**
   * Shared by launchIntent() and onActivityResult() so a calling thread can block until an awaited
   * activity result, or a failed start, is signalled.
   */
  static final ResultWaiter resultWaiter = new ResultWaiter();

  /**
   * True between onStart and onStop; attachContent sends it to native code so content shown while
   * the activity is stopped reports the right state.
   */
  boolean started;
  OrientationListener orientationListener;

  /**
   * true, если системный автоповорот экрана отключен.
   */
  boolean rotationLocked;

  /**
   * Ориентация из последней конфигурации.
   */
  int orientation;

  /**
   * Время, когда был произведен поворот.
   */
  static long orientationChangeTime;

  /**
   * Battery level is re-read at most once every 30 000 ms; between reads isLowBattery answers from
   * lastBatteryPercent.
   */
  private static final long BATTERY_CHECK_INTERVAL = 30000;
  static long batteryCheckTime;
  static float lastBatteryPercent;

  /**
   * Текущий язык и регион в ОС.
   * Если каким-то образом происходит изменение - надо подать соответствующую нотификацию.
   */
  Locale locale;

  /**
   * Listeners are called in insertion order. Adding one twice makes it get each event twice, and
   * removeLifecycleListener drops only its first occurrence.
   */
  public void addLifecycleListener(LifecycleListener listener) {
    lifecycleListeners.add(listener);
  }

  public void removeLifecycleListener(LifecycleListener listener) {
    lifecycleListeners.remove(listener);
  }

  @Keep
  public static int getDeviceOrientation() {
    // -1 means no reading yet, so the first call reads the current mapped rotation and caches it;
    // the orientation listener keeps it up to date after that.
    if (deviceOrientation == -1) {
      deviceOrientation = Utils.getMappedRotation();
    }
    return deviceOrientation;
  }

  @Keep
  public static boolean isInterfaceOrientationSupported(int orientation) {
    // The orientation argument is not consulted: any orientation counts as supported whenever an
    // activity instance exists.
    return sActivity != null;
  }

  @Keep
  public static void setInterfaceOrientation(int orientation) {
    // Does nothing when no activity exists.
    if (isInterfaceOrientationSupported(orientation)) sActivity.setRequestedOrientation(orientation);
  }

  /**
   * Создание приветственного окна.
   */
  @SuppressLint("SetTextI18n")
  static View createSplashView(Activity activity) {
    // Sizes the splash to the work area from Utils and lets chooseSplash pick an asset for those
    // dimensions; with no asset, a black text view is shown instead.
    Rect workArea = Utils.getWorkArea();
    assert workArea != null;
    int w = workArea.width();
    int h = workArea.height();
    String assetName = Utils.chooseSplash(w, h);
    View view;
    if (assetName != null) {
      UIView uiView = (UIView) UIView.create(0L);
      Bitmap bitmap = Utils.loadBitmapFromAssets(activity, assetName);
      uiView.setContentImage(bitmap);
      uiView.modeFlags = 13;
      view = uiView;
    } else {
      TextView textView = new TextView(activity);
      textView.setText("There is no logo image.");
      textView.setBackgroundColor(Color.BLACK);
      textView.setTextColor(Color.WHITE);
      view = textView;
    }
    // The explicit layout gives the view its size right away; attachContent later reads it through
    // splashView.getWidth/getHeight to size the first content view.
    view.layout(0, 0, w, h);
    return view;
  }

  /**
   * Заменяет текущий контент внутри компоненты.
   */
  void attachContent(ViewGroup view) {
    if (contentView != null) {
      // Any animation still running on the outgoing content is cancelled before that view is
      // removed from the root.
      Animation animation = contentView.getAnimation();
      if (animation != null) animation.cancel();
    }

    // The root is built once and reused by every later call, including across re-created activity
    // instances.
    if (rootView == null) {
      rootView = (UIView) UIView.create(0L);
      rootView.setScrollContainer(true);
      rootView.inputEnabled = true;
      rootView.modeFlags = 4096;
      rootView.setClipChildren(true);
    }

    // The root holds exactly one child, the newest view.
    rootView.removeAllViews();
    rootView.addView(view);
    // On the first show the root replaces the splash as window content, the new view takes the
    // splash's size, and the splash is re-parented into the new view so it stays drawn over it.
    // This relies on splashView still being set, and it is nulled right after so later calls skip
    // this block.
    if (contentView == null) {
      setContentView(rootView);
      view.layout(0, 0, splashView.getWidth(), splashView.getHeight());
      View oldSplash = splashView;
      view.addView(oldSplash);
      oldSplash.layout(0, 0, splashView.getWidth(), splashView.getHeight());
      splashView = null;
    }
    contentView = view;

    // Each newly shown view triggers a state report with the current started flag.
    if (view != null) {
      NativeApplicationStateChanged(started);
    }
  }

  @Keep
  public static void show(IView view) {
    // Native entry point. It needs sActivity to exist, and the view must be a ViewGroup because of
    // the cast.
    sActivity.attachContent((ViewGroup) view);
  }

  @Override
  @SuppressLint("InlinedApi")
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // обрабатывает команду, переданную в запускающем intent
    Intent intent = getIntent();
    Utils.logInfo(this + ".onCreate() " + intent);
    // A VIEW intent carrying a URI delivers a command in its query string; it waits in
    // Starter.pendingCommand until run() passes it to NativeAppInit.
    Uri uri = intent.getData();
    if (Intent.ACTION_VIEW.equals(intent.getAction()) && uri != null) {
      Starter.pendingCommand = uri.getQuery();
    }

    // Hardware acceleration is requested only when UIView does not flag the platform as
    // pre-Lollipop.
    if (!UIView.preLollipop) {
      getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
    }

    Configuration config = getResources().getConfiguration();
    orientation = config.orientation; // сохраняем ориентацию для onConfigurationChanged()
    locale = config.locale; // сохраняем текущие язык и регион

    // First instance in the process: it becomes the global activity, shows a fresh splash and
    // starts run() on a new thread to load the native side.
    if (sActivity == null) {
      UIView.resetLayerType();
      sActivity = this;
      setContentView(splashView = createSplashView(this));
      new Thread(this).start();
    } else {
      // A new instance while an older one exists: it takes over the older instance's views and
      // listeners instead of loading native code again.
      App oldActivity = sActivity;
      // Setting an empty View as the old activity's content detaches rootView or splashView from
      // the old window, because an Android view can have only one parent.
      View view = new View(oldActivity);
      oldActivity.setContentView(view);
      splashView = oldActivity.splashView;
      rootView = oldActivity.rootView;
      contentView = oldActivity.contentView;
      lifecycleListeners = oldActivity.lifecycleListeners;
      oldActivity.lifecycleListeners = new ArrayList<LifecycleListener>();

      // новый экземпляр забирает данные у старого, старый закрывается
      sActivity = this;
      // A non-null root means attachContent has already run, so native code is up: the launch
      // intent's notification and any pending command are handled now, since run() is started only
      // for the first instance.
      if (rootView != null) {
        setContentView(rootView);
        PushNotificationService.storeNotificationFromIntent(getIntent());
        if (Starter.pendingCommand != null) {
          Starter.startCmd(Starter.pendingCommand);
          Starter.pendingCommand = null;
        }
      } else {
        setContentView(splashView);
      }
      // Because sActivity already points at this instance, the old one's onDestroy skips the
      // global cleanup.
      oldActivity.finish();
    }
    // создание контроллера ориентации
    orientationListener = new OrientationListener(this);
  }

  @Override
  protected void onNewIntent(Intent intent) {
    Utils.logInfo(this + ".onNewIntent() " + intent);
    // The NativeFake probe decides the path: if it throws, the intent is re-sent as a new task
    // instead of being handled here, and super.onNewIntent is skipped.
    try {
      // NativeFake бросает исключение, если нативная часть PushNotificationService недоступна
      PushNotificationService.NativeFake();
    } catch (Throwable t) {
      // иначе перезапускаем activity с этим intent
      setIntent(intent);
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      startActivity(intent);
      return;
    }
    super.onNewIntent(intent);

    // Notification data is passed on before any command in the intent is checked.
    PushNotificationService.processNotificationFromIntent(intent);

    Uri uri = intent.getData();
    if (Intent.ACTION_VIEW.equals(intent.getAction()) && uri != null) {
      Starter.pendingCommand = uri.getQuery();

      // With content shown, the command runs at once; otherwise it stays pending for NativeAppInit
      // in run() to pick up.
      if (contentView != null) {
        Starter.startCmd(Starter.pendingCommand);
        Starter.pendingCommand = null;
      }
    }
  }

  @Override
  protected void onPause() {
    // Listeners get the pause before the framework's onPause, and onResume notifies them only
    // after super.onResume, so the two calls mirror each other.
    for (LifecycleListener listener : lifecycleListeners) listener.onPause();
    super.onPause();
  }

  @Override
  protected void onResume() {
    super.onResume();
    for (LifecycleListener listener : lifecycleListeners) listener.onResume();
  }

  @Override
  protected void onStop() {
    // The orientation sensor stays off while the activity is stopped; onStart turns it back on
    // unless rotation is locked.
    if (orientationListener != null) orientationListener.disable();
    for (LifecycleListener listener : lifecycleListeners) listener.onStop();
    started = false;
    if (contentView != null) NativeApplicationStateChanged(false);
    super.onStop();
  }

  @Override
  @SuppressLint("InlinedApi")
  protected void onStart() {
    // Listeners run after super.onStart; native code hears about the start only when content
    // exists, otherwise attachContent reports it later.
    super.onStart();
    for (LifecycleListener listener : lifecycleListeners) listener.onStart();
    if (orientationListener != null) orientationListener.enable();
    started = true;
    if (contentView != null) NativeApplicationStateChanged(true);
  }

  /**
   * Выход из приложения.
   */
  @Keep
  public static void exit() {
    // Does nothing without an activity. The teardown is posted to the UI thread, so it runs after
    // the caller returns.
    if (sActivity != null) {
      sActivity.runOnUiThread(
          new Runnable() {
            @Override
            public void run() {
              // Native termination comes first, before the UI thread is stopped and the native
              // libraries unloaded, so native code still has its libraries while it shuts down.
              NativeAppTerm();
              UIThread.exit();
              NativeUnLoadLibs();
              GraphicsImpl.clearPool();
              sActivity.finish(); // Закрыть приложение
              UIEdit.sInflater = null;
            }
          });
    }
  }

  /**
   * Runs on the main thread via a Handler created with the field, and reacts only when the lock
   * state actually flips.
   */
  ContentObserver accelerometerObserver = new ContentObserver(new Handler()) {
    @Override
    public void onChange(boolean selfChange) {
      super.onChange(selfChange);
      if (orientationListener != null) {
        boolean locked =
            Settings.System.getInt(
                    getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0)
                == 0;
        if (rotationLocked != locked) {
          rotationLocked = locked;
          if (locked) orientationListener.disable();
          else orientationListener.enable();
        }
      }
    }
  };

  @Override
  protected void onDestroy() {
    // The orientation listener is dropped and the settings observer unregistered for every
    // instance.
    if (orientationListener != null) orientationListener.disable();
    orientationListener = null;
    getContentResolver().unregisterContentObserver(accelerometerObserver);
    for (LifecycleListener listener : lifecycleListeners) listener.onDestroy();
    // Only the current global instance clears shared state; an instance already replaced in
    // onCreate skips this.
    if (sActivity == this) {
      TelephonyToolsImpl.unregisterAll();
      CryptoStore.clearKeyStore();
      sActivity = null;
    }

    super.onDestroy();
  }

  @Override
  public void onBackPressed() {
    // Back first dismisses an open action mode helper, and otherwise goes to native code once
    // content exists. super is never called, so Back does not finish the activity here.
    if (actionModeHelper != null) {
      actionModeHelper.dismiss();
      actionModeHelper = null;
    } else if (contentView != null) {
      NativeOnBack();
    }
  }

  @Override
  public void onConfigurationChanged(Configuration config) {
    super.onConfigurationChanged(config);

    // While only the splash exists, it is rebuilt to fit the new screen size.
    if (contentView == null) setContentView(splashView = createSplashView(this)); // update resolution

    // Если произошло изменение ориентации -> рассылаем нотификацию
    if (orientation != config.orientation) {
      for (LifecycleListener listener : lifecycleListeners) listener.onOrientationChange();
      orientation = config.orientation;
    }

    // Если локаль изменилось - рассылаем нотификацию
    if (locale != null && !locale.equals(config.locale)) {
      // Locale changes are reported only if a locale was recorded in onCreate.
      locale = config.locale;
      NativeOnLocaleChanged();
    }
  }

  /**
   * Показывает ошибку загрузки библиотек.
   */
  public void showLibraryError() {
    // Posted to the UI thread because run() calls it from the background thread; the single button
    // finishes the activity.
    runOnUiThread(
        new Runnable() {
          @Override
          public void run() {
            AlertDialog dialog =
                new AlertDialog.Builder(App.this)
                    .setTitle(R.string.error)
                    .setMessage(R.string.err_libs)
                    .setNegativeButton(
                        R.string.exit,
                        new DialogInterface.OnClickListener() {
                          public void onClick(DialogInterface dialogInterface, int i) {
                            finish();
                          }
                        })
                    .create();
            dialog.show();
          }
        });
  }

  /**
   * Загружает нативные библиотеки и инициализирует приложение в фоновом потоке.
   */
  @Override
  public void run() {
    try {
      Thread.sleep(100); // это новый поток - можно погрузить его сном
    } catch (InterruptedException ignore) {
    }

    try {
      // The starter library loads first and NativeLoadLibs then decides whether the main native
      // library can be loaded; a false result shows the library error.
      System.loadLibrary("starter");

      if (NativeLoadLibs()) {
        System.loadLibrary("1cem");
        // объект для ожидания инициализации в UI-потоке
        final Object lock = new Object();
        final boolean[] initialized = {false};
        runOnUiThread(
            new Runnable() {
              @Override
              public void run() {
                UIThread.start();
                NativeAppInit(Starter.pendingCommand);
                Starter.pendingCommand = null;

                // после создания UIThread обрабатываем запускающий intent
                PushNotificationService.storeNotificationFromIntent(App.this.getIntent());

                // снимаем ожидание фонового потока
                synchronized (lock) {
                  initialized[0] = true;
                  lock.notify();
                }
              }
            });
        // The flag is checked before each wait, so a notify that fires before this thread reaches
        // wait() is not lost; an interrupt ends the wait early.
        synchronized (lock) {
          try {
            while (!initialized[0])
              lock.wait();
          } catch (InterruptedException e) {
          }
        }
      } else {
        showLibraryError();
      }
    } catch (Throwable e) {
      // Any Throwable during loading, including a missing or unloadable library, ends in the same
      // error dialog.
      showLibraryError();
    }
  }

  @Override
  public void onLowMemory() {
    // Native code is told before the framework handles the event.
    NativeOnLowMemory();
    super.onLowMemory();
  }

  /**
   * Передает результат запроса разрешений в нативную часть.
   */
  native void NativeOnPermission(long nativeHandle, boolean success);

  /**
   * A pending request ties the request code passed to requestPermissions to the native handle that
   * gets the answer.
   */
  interface PermissionRequest {
    int getRequestId();
    long getNativeHandle();
  }

  /**
   * Ожидающие запросы разрешений
   */
  static ArrayList<PermissionRequest> permissionRequests = new ArrayList<PermissionRequest>();

  @Override
  @SuppressLint("NewApi")
  public void onRequestPermissionsResult(
      int requestCode,
      @NonNull String[] permissions,
      @NonNull int[] grantResults) {
    // The first pending request with a matching code gets the answer, so two requests of the same
    // type queued together are answered one per result.
    for (PermissionRequest request : permissionRequests) {
      if (requestCode == request.getRequestId()) {
        long nativeHandle = request.getNativeHandle();
        // A request counts as granted only if at least one result exists and all are GRANTED: an
        // empty array (a cancelled request) gives false, as does [GRANTED, DENIED].
        boolean granted = grantResults.length > 0;
        for (int grantResult : grantResults) {
          if (grantResult != PackageManager.PERMISSION_GRANTED) {
            granted = false;
            break;
          }
        }
        NativeOnPermission(nativeHandle, granted);
        // Removing during the loop is followed right away by a return, so iteration never
        // continues over the changed list.
        permissionRequests.remove(request);
        return;
      }
    }
    // Codes that match no pending request go to the framework.
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
  }

  /**
   * Проверяет разрешения и при необходимости запрашивает их.
   */
  @SuppressLint("NewApi")
  private static boolean requestPermission( final long nativeHandle, final String[] permissions, final String rationaleKey, final int requestCode) {
    // True means everything is already granted and native code can proceed; false means a request
    // was queued and the answer arrives later through NativeOnPermission.
    boolean permissionGranted = true;
    // Если API23+, то проверяем права каждый раз
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      boolean shouldShowRationale = false;
      // каждое разрешение проверяем
      for (String permission : permissions) {
        // Every permission is checked; if any one is missing the whole set is requested, and a
        // rationale is shown if any missing one asks for it.
        if (sActivity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
          permissionGranted = false;
          if (sActivity.shouldShowRequestPermissionRationale(permission)) {
            shouldShowRationale = true;
          }
        }
      }
      // если какое-то разрешение не выдано - запрашиваем
      if (!permissionGranted) {
        // запоминаем запрос до получения результата
        PermissionRequest permissionRequest =
            new PermissionRequest() {
              @Override
              public int getRequestId() {
                return requestCode;
              }

              @Override
              public long getNativeHandle() {
                return nativeHandle;
              }
            };
        // Queued before any dialog or system request, so the result callback always finds it.
        permissionRequests.add(permissionRequest);
        // сначала показываем пояснение
        if (shouldShowRationale) {
          // With a rationale, the system request is made only after the user accepts the dialog;
          // the dialog cannot be cancelled, so one of its two buttons always ends it.
          Utils.logInfo("App.requestPermission() shouldShowRequestPermissionRationale = true");
          sActivity.runOnUiThread(
              new Runnable() {
                @Override
                public void run() {
                  Utils.logInfo("creating AlertDialog");
                  AlertDialog dialog =
                      new AlertDialog.Builder(sActivity)
                          .setTitle(Utils.NativeLoadString("IDS_PERMISSION_TITLE"))
                          .setMessage(Utils.NativeLoadString(rationaleKey))
                          .setPositiveButton(
                              Utils.NativeLoadString("IDS_PERMISSION_CMD_ALLOW"),
                              new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialogInterface, int i) {
                                  // The whole permission set is requested again under the same
                                  // code, and onRequestPermissionsResult matches it to the queued
                                  // entry.
                                  sActivity.requestPermissions(permissions, requestCode);
                                }
                              })
                          .setNegativeButton(
                              Utils.NativeLoadString("IDS_PERMISSION_CMD_DENY"),
                              new DialogInterface.OnClickListener() {
                                // Declining sends a single DENIED result through the normal
                                // callback, so the queued request is removed and native code gets
                                // false.
                                public void onClick(DialogInterface dialogInterface, int i) {
                                  // имитируем отказ
                                  sActivity.onRequestPermissionsResult(
                                      requestCode, permissions, new int[]{PackageManager.PERMISSION_DENIED});
                                }
                              })
                          .setCancelable(false)
                          .create();
                  dialog.show();
                }
              });
        } else { // если не надо объяснять, зачем запрашиваем доступ:
          Utils.logInfo("App.requestPermission() shouldShowRequestPermissionRationale = false");
          // сразу вызываем запрос
          sActivity.requestPermissions(permissions, requestCode);
        }
      }
    }
    return permissionGranted;
  }

  @Keep
  static boolean requestCameraPermission(long nativeHandle) {
    // Each request type has its own code, 12345 through 12352, so onRequestPermissionsResult can
    // match an answer to the right pending request.
    return requestPermission(
        nativeHandle,
        new String[]{Manifest.permission.CAMERA},
        "IDS_PERMISSION_REQUEST_CAMERA",
        12345);
  }

  @Keep
  static boolean requestMicrophonePermission(long nativeHandle) {
    return requestPermission(
        nativeHandle,
        new String[]{Manifest.permission.RECORD_AUDIO},
        "IDS_PERMISSION_REQUEST_MICROPHONE",
        12346);
  }

  @Keep
  static boolean requestCalendarPermission(long nativeHandle) {
    return requestPermission(
        nativeHandle,
        new String[]{Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR,
            Manifest.permission.GET_ACCOUNTS},
        "IDS_PERMISSION_REQUEST_CALENDAR",
        12347);
  }

  @Keep
  static boolean requestContactsPermission(long nativeHandle) {
    return requestPermission(
        nativeHandle,
        new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS,
            Manifest.permission.GET_ACCOUNTS},
        "IDS_PERMISSION_REQUEST_CONTACTS",
        12348);
  }

  @Keep
  static boolean requestGeolocationPermission(long nativeHandle) {
    return requestPermission(
        nativeHandle,
        new String[]{"com.google.android.providers.gsf.permission.READ_GSERVICES",
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
            "android.permission.ACCESS_LOCATION_EXTRA_COMMANDS", "android.permission.INTERNET",
            Manifest.permission.ACCESS_NETWORK_STATE, "android.permission.ACCESS_WIFI_STATE"},
        "IDS_PERMISSION_REQUEST_GEOLOCATION",
        12349);
  }

  @Keep
  static boolean requestSMSPermission(long nativeHandle) {
    return requestPermission(
        nativeHandle,
        new String[]{Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS,
            Manifest.permission.READ_SMS},
        "IDS_PERMISSION_REQUEST_SMS",
        12350);
  }

  @Keep
  static boolean requestPhonePermission(long nativeHandle) {
    return requestPermission(
        nativeHandle,
        new String[]{Manifest.permission.CALL_PHONE, "android.permission.READ_CALL_LOG",
            "android.permission.PROCESS_OUTGOING_CALLS", Manifest.permission.READ_PHONE_STATE},
        "IDS_PERMISSION_REQUEST_PHONE",
        12351);
  }

  @Keep
  static boolean requestStoragePermission(long nativeHandle) {
    return requestPermission(
        nativeHandle,
        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE},
        "IDS_PERMISSION_REQUEST_STORAGE",
        12352);
  }

  /**
   * Request codes passed to startActivityForResult; onActivityResult uses them to route each
   * result.
   */
  private static final int ACTIVITY_REQUEST = 1000;
  private static final int BT_CONNECTION_REQUEST= 2000;
  private static final int PURCHASE_REQUEST= 3000;

  /**
   * Single static result slots: only one launched activity's outcome is stored at a time, and each
   * new launch overwrites the previous one.
   */
  private static boolean activityNotFound;
  private static int activityRequestCode;
  private static int activityResultCode;
  private static String activityResultData;
  private static android.os.Bundle activityResultExtras;

  /**
   * Lets one thread block until another signals, with a pending flag so that a signal sent before
   * the wait starts is not lost.
   */
  public static class ResultWaiter {
    boolean pending;

    synchronized void markPending() {
      pending = true;
    }

    /**
     * Does nothing unless a wait is pending, so results that no one awaits cannot wake a later
     * waiter by mistake.
     */
    synchronized void signalWaiter() {
      if (pending) {
        pending = false;
        super.notify();
      }
    }

    /**
     * Returns at once if the signal already came, because signalWaiter cleared pending. It must
     * not run on the UI thread while the signal itself depends on that thread.
     */
    synchronized void awaitSignal() {
      if (pending) {
        try {
          super.wait();
        } catch (InterruptedException e) {
        }
        pending = false;
      }
    }
  }

  /**
   * Listeners receive the activity lifecycle events in the order the activity gets them, plus a
   * notice when the configuration orientation changes.
   */
  interface LifecycleListener {
    void onPause();

    void onResume();

    void onStop();

    void onStart();

    void onDestroy();

    void onOrientationChange();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Result code and data are stored only for ACTIVITY_REQUEST. Data and extras are left
    // untouched when the returned intent is null, which is why startDeviceApplication clears them
    // before each launch.
    if (requestCode == ACTIVITY_REQUEST) {
      activityResultCode = resultCode;
      if (data != null) {
        activityResultData = data.getDataString();
        activityResultExtras = data.getExtras();
      }
    }
    else if (requestCode == BT_CONNECTION_REQUEST) {
      BluetoothConnection.onEnableBluetoothResult();
    }
    else if (requestCode == PURCHASE_REQUEST) {
      IabHelper.onActivityResult(requestCode, resultCode, data);
    }
    // Every result, whatever its code, releases a launchIntent call that is waiting.
    resultWaiter.signalWaiter();
  }

  /**
   * Returns false only when no activity can handle the intent. With waitResult, the caller blocks
   * until onActivityResult or a failed start signals, so it must run off the UI thread.
   */
  public static boolean launchIntent(Intent next, boolean waitResult, int requestCode) {
    activityNotFound = false;
    if (waitResult) {
      pendingIntent = next;
      activityRequestCode = requestCode;
      // Marked pending before the start is posted, so a result arriving before awaitSignal still
      // releases the wait.
      resultWaiter.markPending();
      sActivity.runOnUiThread(
          new Runnable() {
            @Override
            public void run() {
              try {
                sActivity.startActivityForResult(pendingIntent, App.activityRequestCode);
              } catch (ActivityNotFoundException e) {
                System.out.println("Activity not found: " + pendingIntent);
                App.activityNotFound = true;
                // A failed start signals the waiter itself, because no result will ever arrive.
                App.resultWaiter.signalWaiter();
              }
              pendingIntent = null;
            }
          });
      resultWaiter.awaitSignal();
    } else {
      try {
        sActivity.startActivity(next);
        // Without waiting, a successful start is reported as result code 1.
        activityResultCode = 1;
      } catch (ActivityNotFoundException e) {
        System.out.println("Activity not found: " + next);
        activityNotFound = true;
      }
    }
    return !activityNotFound;
  }

  /**
   * Открывает URL во внешнем приложении.
   */
  @SuppressLint("DefaultLocale")
  @Keep
  public static boolean openURLWithType(String url, String urlType, boolean waitResult) {
    if (sActivity != null) {
      Intent next = new Intent();
      // A "tel" type opens the dialer; every other type uses VIEW.
      next.setAction(urlType.equalsIgnoreCase("tel") ? Intent.ACTION_DIAL : Intent.ACTION_VIEW);
      next.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
      // The URL goes through ExFileProvider so that other apps can read the URI with the granted
      // permission flags.
      Uri uri = ExFileProvider.toShareableUri(sActivity, url);

      if (urlType.equalsIgnoreCase("file")) {
        // For files the MIME type comes from the extension: "report.PDF" gives "pdf" and the type
        // MimeTypeMap maps to it. A name with no dot, or only a leading dot, sets the data alone.
        int dotIndex = url.lastIndexOf('.');
        if (dotIndex > 0) {
          String ext = url.substring(dotIndex + 1).toLowerCase();
          MimeTypeMap mime = MimeTypeMap.getSingleton();
          String mimeType = mime.getMimeTypeFromExtension(ext);
          next.setDataAndType(uri, mimeType);
        } else {
          next.setData(uri);
        }
      } else {
        next.setData(uri);
      }

      // Request code 0 matches none of the routed codes, so a waited result only releases the wait
      // and is not stored.
      return launchIntent(next, waitResult, 0);
    }
    return false;
  }

  /**
   * выгружает все ключи Bundle, производит преобразование Set() в массив
   */
  @Keep
  public static String[] getElementsKeys(Bundle bundle) {
    // Keys come out in the bundle's own iteration order; an empty bundle gives an empty array.
    Set<String> keys = bundle.keySet();
    String[] elements = new String[keys.size()];
    keys.toArray(elements);
    return elements;
  }

  /**
   * возвращает значение Bundle по ключу
   */
  @Keep
  public static Object getElementValue(Bundle bundle, String key) {
    return bundle.get(key);
  }

  /**
   * возвращает код типа значения
   */
  @Keep
  public static int getElementTypeCode(Object element) {
    // The element must be non-null. Codes match exact classes, so a subclass of a listed type
    // (other than Uri) gets -1.
    Class<?> type = element.getClass();

    if (type.equals(Byte.class)) return 0;
    if (type.equals(Character.class)) return 1;
    if (type.equals(Double.class)) return 2;
    if (type.equals(Float.class)) return 3;
    if (type.equals(Integer.class)) return 4;
    if (type.equals(Long.class)) return 5;
    if (type.equals(Short.class)) return 6;
    if (type.equals(Boolean.class)) return 7;
    if (type.equals(String.class)) return 8;
    if (type.equals(Bundle.class)) return 9;
    // Uri is tested with instanceof because Uri objects are instances of its subclasses.
    if (element instanceof Uri) return 10;
    if (type.equals(Bitmap.class)) return 11;
    if (type.equals(Account.class)) return 12;
    if (type.equals(Address.class)) return 13;
    if (type.equals(Location.class)) return 14;

    // Array types use codes from 20 up, in the same order as their scalar types (byte 0 to 20 ...
    // String 8 to 28).
    if (type.equals(byte[].class)) return 20;
    if (type.equals(char[].class)) return 21;
    if (type.equals(double[].class)) return 22;
    if (type.equals(float[].class)) return 23;
    if (type.equals(int[].class)) return 24;
    if (type.equals(long[].class)) return 25;
    if (type.equals(short[].class)) return 26;
    if (type.equals(boolean[].class)) return 27;
    if (type.equals(String[].class)) return 28;

    // Any other type, such as a list or a custom Parcelable, gives -1.
    return -1;
  }

  /**
   * Extras результата, полученного от внешнего приложения.
   */
  @Keep
  public static Bundle getActivityResultExtrasData() {
    return activityResultExtras;
  }

  /**
   * Строка-результат, полученная от внешнего приложения.
   */
  @Keep
  public static String getActivityResultData() {
    return activityResultData;
  }

  /**
   * Запускает внешнее приложение и возвращает код результата.
   */
  @Keep
  public static int startDeviceApplication(
      String action,
      String uri,
      String package_name,
      String class_name,
      String category,
      String type,
      Bundle extras,
      boolean waitResult) {
    // Results are reset first so a launch that fails or returns no data never exposes an earlier
    // launch's values.
    activityResultCode = Activity.RESULT_CANCELED;
    activityResultData = null;
    activityResultExtras = null;

    if (sActivity != null) {
      Intent next = new Intent();
      next.setAction(action);
      next.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

      // package_name, class_name and category must be non-null; an empty string means not set. A
      // class is used only together with a package.
      if (!package_name.isEmpty()) {
        if (class_name.isEmpty()) next.setPackage(package_name);
        else next.setClassName(package_name, class_name);
      }

      if (!category.isEmpty()) {
        next.addCategory(category);
      }

      // A null or empty type or uri counts as absent. Both present means they are set together,
      // because setData and setType each clear the other.
      boolean hasType = type != null && !type.isEmpty();
      boolean hasUri = uri != null && !uri.isEmpty();
      if (hasType && hasUri) {
        next.setDataAndType(ExFileProvider.toShareableUri(sActivity, uri), type);
      } else if (hasType) {
        next.setType(type);
      } else if (hasUri) {
        next.setData(ExFileProvider.toShareableUri(sActivity, uri));
      }

      if (extras != null && extras.size() > 0) {
        next.putExtras(extras);
      }

      // Gives 0 when there is no activity or no handler for the intent, RESULT_CANCELED if a
      // waited launch returned nothing, or 1 after a successful launch without waiting.
      return launchIntent(next, waitResult, ACTIVITY_REQUEST) ? activityResultCode : 0;
    }
    return 0;
  }

  /**
   * Makes the root focusable and briefly blocks its descendants, so clearing focus on the view
   * cannot pass focus to another child; the old descendant focusability is then restored. Returns
   * false when there is no root yet.
   */
  static boolean clearRootFocus(View view) {
    if (sActivity != null && sActivity.rootView != null) {
      ViewGroup rootView = sActivity.rootView;

      rootView.setFocusableInTouchMode(true);
      rootView.setFocusable(true);
      final int descendantFocusability = rootView.getDescendantFocusability();
      rootView.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
      view.clearFocus();
      rootView.setDescendantFocusability(descendantFocusability);

      return true;
    }

    return false;
  }

  /**
   * Создает снимок экрана - текущий контекст
   */
  @Keep
  public static Bitmap createSnapshot() {
    // The content view must already have a non-zero size, since Bitmap.createBitmap rejects zero
    // dimensions.
    if (sActivity == null || sActivity.contentView == null) return null;
    Bitmap bitmap =
        Bitmap.createBitmap(
            sActivity.contentView.getWidth(),
            sActivity.contentView.getHeight(),
            Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bitmap);
    sActivity.contentView.draw(canvas);
    return bitmap;
  }

  /**
   * Проверяет уровень заряда батареи
   */
  @Keep
  public static boolean isLowBattery() {
    long now = System.currentTimeMillis();

    // A reading is taken on the first call and then at most once per interval.
    if (sActivity != null && (batteryCheckTime == 0 || now - batteryCheckTime >= BATTERY_CHECK_INTERVAL)) {
      // With a null receiver, registerReceiver just returns the last sticky battery broadcast and
      // registers nothing.
      Intent intent = sActivity.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

      if (intent != null) {
        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // A reading missing level or scale leaves the previous value and time in place, so the
        // next call tries again.
        if (level >= 0 && scale >= 0) {
          // The level is stored as a fraction of the scale: level 10 with scale 100 gives 0.10.
          lastBatteryPercent = (float) level / scale;
          batteryCheckTime = now;
          Utils.logInfo("App.isLowBattery() sLastBatteryPercent = " + lastBatteryPercent);
        }
      }
    }

    // 0.11 or below counts as low, so 0.10 from the example above gives true.
    return lastBatteryPercent <= 0.11f;
  }

  /**
   * Скрывает контекстное меню
   */
  @Keep
  public static void hideContextMenu() {
    if (sActivity != null) {
      // The "context menu" here is the activity's action bar, hidden only if the window has one.
      ActionBar actionBar = sActivity.getActionBar();
      if (actionBar != null) actionBar.hide();
    }
  }

  // Запускает собственный action mode для view
  ActionMode startActionModeCompat(View view, final ActionMode.Callback wrappedCallback) {
    // The wrapper adds content-rect and system-window handling around the caller's callback.
    ActionModeCallbackWrapper callback = new ActionModeCallbackWrapper(wrappedCallback);
    Window window = getWindow();
    boolean isDestroyed = false;

    try {
      // isDestroyed is looked up by reflection; if the lookup or call fails the window is treated
      // as not destroyed.
      isDestroyed = (Boolean) Window.class.getMethod("isDestroyed").invoke(window);
    } catch (Throwable t) {
    }

    // The previous mode is finished and its helper and draw listener removed before the new popup
    // is built.
    if (actionMode != null) actionMode.finish();
    this.clearActionModeViews();
    final PopupActionMode newMode = new PopupActionMode(this, callback, view);
    actionModeView = view;
    // On every pre-draw pass of the anchor view's tree the popup moves to follow the view.
    this.preDrawListener =
        new ViewTreeObserver.OnPreDrawListener() {
          public boolean onPreDraw() {
            newMode.updatePosition();
            return true;
          }
        };
    ActionMode mode = newMode;
    // When the callback declines, nothing is attached and null is returned; only an accepted mode
    // gets a helper, an invalidate pass and the pre-draw listener.
    if (callback.onCreateActionMode(mode, mode.getMenu())) {
      actionMode = newMode;
      actionModeHelper = new ActionModeHelper(this, window, rootView);
      actionMode.attachHelper(actionModeHelper);
      actionMode.invalidate();
      actionModeView.getViewTreeObserver().addOnPreDrawListener(this.preDrawListener);
    } else {
      mode = null;
    }
    // The window callback hears about the start only for an accepted mode on a live window;
    // callbacks that lack the method throw AbstractMethodError, which is ignored.
    if (mode != null && window.getCallback() != null && !isDestroyed) {
      try {
        window.getCallback().onActionModeStarted(mode);
      } catch (AbstractMethodError ame) {
      }
    }
    return mode;
  }

  /**
   * notify'ит ActionMode о том, что фокус изменился
   */
  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    // Focus changes go to the popup so it can react to the window losing or gaining focus.
    if (actionMode != null) actionMode.onWindowFocusChanged(hasFocus);
  }

  /**
   * Завершаем action-mode. Уничтожаем
   */
  void dismissActionMode() {
    // Finishing leads to the wrapper's onDestroyActionMode, which also clears the helper and the
    // draw listener.
    if (actionMode != null) {
      actionMode.finish();
      actionMode = null;
    }
  }

  @Override
  public void onDetachedFromWindow() {
    // The popup is dismissed when the activity's window goes away.
    this.dismissActionMode();
    super.onDetachedFromWindow();
  }

  /**
   * Убирает вспомогательное окно action mode и слушатель отрисовки.
   */
  private void clearActionModeViews() {
    // Safe to call repeatedly; each part is cleared only if present, and the listener is removed
    // from the same view it was added to.
    if (actionModeHelper != null) {
      actionModeHelper.dismiss();
      actionModeHelper = null;
    }
    if (actionModeView != null) {
      if (this.preDrawListener != null) {
        actionModeView.getViewTreeObserver().removeOnPreDrawListener(this.preDrawListener);
        this.preDrawListener = null;
      }
      actionModeView = null;
    }
  }

  /**
   * Callback action mode, сообщающий область контента.
   */
  interface ContentRectCallback extends ActionMode.Callback {
    /**
     * Возвращает область контента для размещения action mode.
     */
    void onGetContentRect(ActionMode mode, View view, Rect outRect);
  }

  /**
   * Forwards the four standard callback methods to the wrapped callback and adds system-window
   * refits and a content-rect fallback.
   */
  private class ActionModeCallbackWrapper implements ContentRectCallback {
    private final ActionMode.Callback wrappedCallback;
    private Method contentRectMethod;
    private Method fitSystemWindowsMethod;

    ActionModeCallbackWrapper(ActionMode.Callback wrapped) {
      wrappedCallback = wrapped;
      try {
        // Both reflective lookups happen once per wrapper; a failed lookup leaves null and turns
        // the feature off.
        fitSystemWindowsMethod = View.class.getMethod("requestFitSystemWindows");
      } catch (Throwable e) {
        fitSystemWindowsMethod = null;
      }
      try {
        // Only a public onGetContentRect with exactly these parameter types is found; otherwise
        // onGetContentRect falls back to the view's bounds.
        contentRectMethod =
            wrappedCallback
                .getClass()
                .getMethod(
                    "onGetContentRect", new Class[]{ActionMode.class, View.class, Rect.class});
      } catch (Throwable t) {
        contentRectMethod = null;
      }
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
      return wrappedCallback.onCreateActionMode(mode, menu);
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
      // Asks the decor view to refit system windows before each prepare; failures are only logged.
      if (fitSystemWindowsMethod != null) {
        try {
          fitSystemWindowsMethod.invoke(getWindow().getDecorView());
        } catch (Throwable e) {
          e.printStackTrace();
        }
      }
      return wrappedCallback.onPrepareActionMode(mode, menu);
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
      return wrappedCallback.onActionItemClicked(mode, item);
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
      // The wrapped callback runs first, then the helper and listener are removed and the mode
      // cleared, so a later startActionModeCompat finds no stale mode.
      wrappedCallback.onDestroyActionMode(mode);
      clearActionModeViews();
      actionMode = null;

      Window window = getWindow();
      boolean isDestroyed = false;
      try {
        isDestroyed = (Boolean) Window.class.getMethod("isDestroyed").invoke(window);
      } catch (Throwable t) {
      }
      if (window.getCallback() != null && !isDestroyed) {
        try {
          window.getCallback().onActionModeFinished(mode);
        } catch (AbstractMethodError ame) {
        }
      }
      if (fitSystemWindowsMethod != null) {
        try {
          fitSystemWindowsMethod.invoke(window.getDecorView());
        } catch (Throwable e) {
          e.printStackTrace();
        }
      }
    }

    @Override
    public void onGetContentRect(ActionMode mode, View view, Rect outRect) {
      // Without a reflected method the whole view is used, for example (0, 0, 320, 48) for a
      // 320x48 view; with no view the rect is empty.
      if (contentRectMethod != null) {
        try {
          contentRectMethod.invoke(wrappedCallback, mode, view, outRect);
        } catch (Throwable t) {
          t.printStackTrace();
        }
      } else if (view != null) {
        outRect.set(0, 0, view.getWidth(), view.getHeight());
      } else {
        outRect.set(0, 0, 0, 0);
      }
    }
  }
}
