/*
 * Bridges native code to Android location services: it lists providers, streams filtered location
 * updates and provider on/off events, and manages Play services geofences, reporting every result
 * through the static native methods with the shared nativeContext value. Geofences are kept twice,
 * in the monitoredGeofences list and as Base64-encoded serialized SimpleGeofence strings in the
 * geofences.dat preferences, keyed by geofence ID. connectGoogleApiClient must reach onConnected,
 * which reloads that list from preferences, before add, remove, clear or listing work; until then
 * they fail or return null. Boundary crossings arrive through GeofenceTransitionsIntentService,
 * which calls the static handleGeofenceEvent; it reads geofences straight from preferences, so it
 * also runs with no instance.
 */
package com.e1c.mobile;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.support.v4.content.ContextCompat;
import android.util.Base64;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

class LocationTools
{
	/**
	 * Receives accepted locations together with the nativeId the native side gave startProvider,
	 * so several handlers can be told apart.
	 */
	static native void NativeOnLocationChanged(long context, long listener, Location location);
	static native void NativeOnProviderStatusChanged(long context, String provider, boolean enabled); // Нативный метод, получающий изменения состояния провайдера местоположения.
	static native void NativeOnOperationFinished(long context, boolean success, int operationType); // Нативный коллбэк о завершении длительной операции: подключения GoogleApiClient, добавления-удаления геозон.
	static native void NativeOnGeofenceBorderCrossed(long context, SimpleGeofence simpleGeofence, int geofenceTransition, String geofenceData); // Нативный коллбэк о пересечении границы геозоны.
	
	//----------------------------------------------------------------------
	// Обработчик обновлений местоположения, создаваемый в startProvider.
	class LocationChangeHandler implements LocationListener
	{
		private long nativeId;
		private float minDistance;
		private long minTime;
		private Location lastLocation;
		private boolean mStarted;
		
		@Keep
		public LocationChangeHandler(long nativeId)
		{
			this.nativeId = nativeId;
		}
		
		/**
		 * Seeds lastLocation with the provider's last known location, so even the first new update
		 * must clear the time and distance thresholds against it; with no last known location the
		 * first update is always reported.
		 */
		public void start2(float minDistance, long minTime, Location lastLocation)
		{
			this.minDistance = minDistance;
			this.minTime = minTime;
			this.lastLocation = lastLocation;
			mStarted = true;
		}
		
		/**
		 * Clearing mStarted makes any callback that still arrives do nothing.
		 */
		public void stop()
		{
			lastLocation = null;
			mStarted = false;
		}
		
		@Override
		public void onLocationChanged(Location location)
		{
			if (mStarted)
			{
				// Both thresholds must hold at once. Example: with minTime 5000 ms and minDistance
				// 10 m, an update 3000 ms later is dropped even if it is 50 m away, and one 6000
				// ms later but only 4 m away is dropped too.
				if (lastLocation == null || (location.getTime() - lastLocation.getTime() >= minTime && location.distanceTo(lastLocation) >= minDistance))
				{
					lastLocation = location;
					NativeOnLocationChanged(nativeContext, nativeId, location);
				}
			}
		}
		@Override
		public void onProviderDisabled(String provider) {}
		@Override
		public void onProviderEnabled(String provider) {}
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {}
	}
		
	//----------------------------------------------------------------------
	// Внутрений класс, отслеживающий изменения состояния провайдеров (включение/отключение службы определения местоположения)
	class ProviderStatusListener implements LocationListener
	{
		/**
		 * Filled once in the constructor, so providers that appear later are not watched.
		 */
		List<String> providers;
		
		public ProviderStatusListener()
		{
			providers = locationManager.getProviders(false); // все провайдеры, включая отключенные
		}
		
		public void start()
		{
			// Registers this same listener object with each provider in the list, including
			// disabled ones, so enabling any of them later fires onProviderEnabled.
			for (int i=0; i < providers.size(); i++)
				locationManager.requestLocationUpdates(providers.get(i), 1000*60*60, 1000, this); // редкие обновления: нужны только события включения/отключения
		}
		
		public void stop()
		{
			// One removeUpdates call drops this listener from every provider it was registered
			// with.
			locationManager.removeUpdates(this);
		}
		
		//------------------------------------------------------------------
		@Override
		public void onLocationChanged(Location location) {}
		@Override
		public void onProviderDisabled(String provider)
		{
			NativeOnProviderStatusChanged(nativeContext, provider, false);
		}
			
		@Override
		public void onProviderEnabled(String provider)
		{
			NativeOnProviderStatusChanged(nativeContext, provider, true);
		}
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {}
	}
	
	//----------------------------------------------------------------------
	// Описание геозоны, сохраняемое в SharedPreferences в сериализованном виде
	public static class SimpleGeofence implements Serializable
	{
		/**
		 * The fields make up the form stored by Java serialization. Changing them can make strings
		 * saved earlier unreadable, which deserializeGeofence turns into null, so such entries are
		 * skipped on load.
		 */
		public SimpleGeofence(String geofenceID, double latitude, double longitude, float radius, String geofenceData, String geofencePresentation, String base) {
			this.geofenceId = geofenceID;
			this.latitude = latitude;
			this.longitude = longitude;
			this.radius = radius;
			this.geofenceData = geofenceData;
			this.geofencePresentation = geofencePresentation;
			this.base = base;
		}
		
		private String geofenceId;
		private double latitude;
		private double longitude;
		private float radius;
		private String geofenceData;
		private String geofencePresentation;
		private String base;
		
		/**
		 * @return A {@link Geofence} object from the SimpleGeofence criteria.
		 */
		public Geofence toGeofence() {
			// Registers a circle that never expires and fires only on entry and exit; dwell
			// transitions are not requested here.
			return new Geofence.Builder().setRequestId(geofenceId).setCircularRegion(latitude, longitude, radius)
			.setExpirationDuration(Geofence.NEVER_EXPIRE).setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER
			| Geofence.GEOFENCE_TRANSITION_EXIT).build();
		}
		
		@Keep
		public String getGeofenceID() {
			return geofenceId;
		}
		@Keep
		public String getGeofenceData() {
			return geofenceData;
		}
		@Keep
		public String getGeofencePresentation() {
			return geofencePresentation;
		}
		public String getBase() {
			return base;
		}
		@Keep
		public double getLatitude() {
			return latitude;
		}
		@Keep
		public double getLongitude() {
			return longitude;
		}
		@Keep
		public float getRadius() {
			return radius;
		}
	}
	
	//----------------------------------------------------------------------
	
	private static long nativeContext;
	/**
	 * Taken from App.sActivity in the constructor, so that activity must exist when an instance is
	 * built.
	 */
	private LocationManager locationManager;
	/**
	 * Created on the first start and reused afterwards, so its provider list is the one seen at
	 * that moment.
	 */
	private ProviderStatusListener providerStatusListener;
	private List<SimpleGeofence> monitoredGeofences; // ранее добавленные геозоны
	private SimpleGeofence pendingGeofence; // объект геозоны, которую нужно добавить к прежним
	private List<SimpleGeofence> geofencesToRemove; // список геозон, которые нужно удалить из прежних
	private GoogleApiClient googleApiClient; //объект для вызова Google Mobile Services
	private SharedPreferences geofencePreferences; //сохраненные геозоны в сериализованном виде
	
	//----------------------------------------------------------------------
	// Конструктор класса LocationTools
	
	@Keep
	public LocationTools(long context)
	{
		// nativeContext is static, so the value from the latest instance is the one every callback
		// and handleGeofenceEvent use.
		nativeContext = context;
		locationManager = (LocationManager)App.sActivity.getSystemService(Context.LOCATION_SERVICE);
	}

	//----------------------------------------------------------------------
	// Установление связи с клиентом, через который на устройстве работает взаимодействие с сервисами Google Mobile Services.
	
	@Keep
	public void connectGoogleApiClient()
	{
		GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
		int resultCode = googleAPI.isGooglePlayServicesAvailable(App.sActivity);
		
		// Without usable Play services no client is built and failure with operation type 0 is
		// reported at once. In that case monitoredGeofences stays null if it was never loaded, and
		// the geofence calls keep failing.
		if(resultCode == ConnectionResult.SUCCESS)
		{
			googleApiClient = new GoogleApiClient.Builder(App.sActivity) //конструируем объект клиента
			.addApi(LocationServices.API)
			.addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
				
				// Suspension is ignored: the list stays loaded and no native callback is made.
				@Override
				public void onConnectionSuspended(int cause)
				{
					
				}
				
				@Override
				public void onConnected(Bundle bundle)
				{
					// A fresh list is built on each connection from preferences. Its being
					// non-null is what the geofence methods check to decide the client is ready.
					monitoredGeofences = new ArrayList<SimpleGeofence>();
					geofencePreferences = App.sActivity.getSharedPreferences("geofences.dat",Context.MODE_PRIVATE); //получаем сохраненные геозоны
					
					Set<?> set = geofencePreferences.getAll().entrySet();
					for (Iterator<?> iter = set.iterator(); iter.hasNext();)
					{
						Map.Entry<String,?> me =  (Map.Entry<String, ?>) iter.next();
						// Each stored value is decoded by its key; values that fail to decode give
						// null and are left out of the list rather than aborting the load.
						SimpleGeofence geofence = deserializeGeofence(geofencePreferences.getString(me.getKey(), null)); //десериализация каждой геозоны из set
						
						if(geofence != null)
							monitoredGeofences.add(geofence);
					}
					NativeOnOperationFinished(nativeContext, true, 0); //нативный метод - об успешном подключении GoogleApiClient
				}
			})
			.addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener()
			{
				@Override
				public void onConnectionFailed(ConnectionResult result)
				{
					NativeOnOperationFinished(nativeContext, false, 0); //нативный метод - об ошибке подключения GoogleApiClient
				}
			})
			.build();
			
			// Connection is asynchronous; the outcome reaches native code only through the
			// callbacks above, with operation type 0.
			googleApiClient.connect();
		}
		else
			NativeOnOperationFinished(nativeContext, false, 0);
	}
	
	//----------------------------------------------------------------------
	// Отключение от клиента.
	
	@Keep
	public void disconnectGoogleApiClient()
	{
		// Tolerates a client that was never built or is not connected. Nulling the list afterwards
		// makes add, remove, clear and the adding check fail until the next onConnected.
		if (googleApiClient != null && googleApiClient.isConnected())
			googleApiClient.disconnect();
		
		monitoredGeofences = null;
	}
	
	//----------------------------------------------------------------------
	// Получение провайдеров местоположения
	
	@Keep
	public Object[] getProviders(boolean enabledOnly)
	{
		List<String> names = locationManager.getProviders(enabledOnly); // true - только включенные провайдеры, false - все
		// The result is an Object[] whose elements are LocationProvider objects, in the order of
		// the names from getProviders.
		LocationProvider[] result = new LocationProvider[names.size()];
		for (int i=0; i < names.size(); i++)
			result[i] = locationManager.getProvider(names.get(i));
		
		return result;
	}
	
	//----------------------------------------------------------------------
	// Получение статуса провайдера местоположений.
	
	@Keep
	public boolean getProviderEnabled(String provider)
	{
		return locationManager.isProviderEnabled(provider);
	}
	
	//------------------------------------------------------------------------------------------------------------
	// Проверка разрешения на получение точного местоположения
	
	public boolean checkFineLocationPermission()
	{
		// Only fine location permission is checked; getEnabled requires it together with either
		// the GPS or the network provider being on.
		return (ContextCompat.checkSelfPermission(App.sActivity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);
	}
	
	//------------------------------------------------------------------------------------------------------------
	// Доступно ли определение местоположения: есть разрешение и включен GPS или сетевой провайдер
	
	@Keep
	public boolean getEnabled() { return checkFineLocationPermission() && (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));}
	
	//------------------------------------------------------------------------------------------------------------
	// Запуск получения обновлений местоположения от провайдера
	
	@Keep
	@SuppressLint("getLastKnownLocation")
	public LocationChangeHandler startProvider(long  nativeId, String provider, double minDistance, double minTime)
	{
		LocationChangeHandler handler = new LocationChangeHandler(nativeId);
		// minTime is taken as seconds. The cast binds before the multiply, so 2.5 becomes 2000 ms
		// for the handler's own filter, while the request below uses 2500 ms.
		handler.start2((float)minDistance, (long)minTime*1000, locationManager.getLastKnownLocation(provider));
		// Distance 0 lets the system deliver every update at the interval; the distance threshold
		// is applied only inside the handler.
		locationManager.requestLocationUpdates(provider, (long)Math.max(1000.0, minTime * 1000), 0, handler); // интервал обновлений не меньше 1 секунды
		return handler;
	}
	
	//------------------------------------------------------------------------------------------------------------
	// Остановка получения обновлений местоположения
	
	@Keep
	public void stopProvider(LocationChangeHandler changeHandler)
	{
		// A null handler is ignored; otherwise updates are removed before the handler is stopped
		// and its last location cleared.
		if (changeHandler != null)
		{
			locationManager.removeUpdates(changeHandler);
			changeHandler.stop();
		}
	}
	
	//------------------------------------------------------------------------------------------------------------
	// Запуск отслеживания состояния провайдеров
	
	@Keep
	public void startProviderStatusListener()
	{
		if (providerStatusListener == null)
			providerStatusListener = new ProviderStatusListener();
		
		providerStatusListener.start();
	}
	
	//----------------------------------------------------------------------
	// Остановка отслеживания состояния провайдеров
	
	@Keep
	public void stopProviderStatusListener()
	{
		// Stops only a listener created earlier by startProviderStatusListener. The listener is
		// not cleared, so a later start reuses it.
		providerStatusListener.stop();
	}
	
	//------------------------------------------------------------------------------------------------------------
	// Последнее известное местоположение от провайдера
	
	@Keep
	public Location getLastLocation(String provider)
	{
		return locationManager.getLastKnownLocation(provider);
	}
				
	//----------------------------------------------------------------------
	// Получение ТОЧНОГО провайдера
	
	@Keep
	public String getMostAcurateProvider(boolean requiresEnabled)
	{
		// Returns the name getBestProvider picks for fine accuracy, limited to enabled providers
		// when requiresEnabled is true.
		Criteria criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_FINE);
		return locationManager.getBestProvider(criteria, requiresEnabled);
	}
	
	//----------------------------------------------------------------------
	// Получение ЭНЕРГОЭКОНОМНОГО провайдера.
	
	@Keep
	public String getMostPowerSavingProvider(boolean requiresEnabled)
	{
		// Same lookup as above, but ranked by low power use instead of accuracy.
		Criteria criteria = new Criteria();
		criteria.setPowerRequirement(Criteria.POWER_LOW);
		return locationManager.getBestProvider(criteria, requiresEnabled);
	}
	
	//----------------------------------------------------------------------
	// Добавить геозону
	
	@Keep
	public void addMonitoredRegion(String geofenceID, double latitude, double longitude, double radius, String geofenceData, String geofencePresentation, String base)
	{
		// Before onConnected, or after a disconnect, the add fails right away with operation type
		// 1.
		if (monitoredGeofences == null)
		{
			NativeOnOperationFinished(nativeContext, false, 1);
			return;
		}
		else
		{
			// Kept in a field because both createGeofencingRequest and the result callback read it
			// after this method returns.
			pendingGeofence = new SimpleGeofence(geofenceID, latitude, longitude, (float)radius, geofenceData, geofencePresentation, base);
			
			// Сервис, получающий события пересечения границ геозон
			Intent intent = new Intent(App.sActivity, GeofenceTransitionsIntentService.class);
			// Request code 0 with FLAG_UPDATE_CURRENT means every add reuses one PendingIntent for
			// the intent service.
			PendingIntent pendingIntent = PendingIntent.getService(App.sActivity, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			
			// Запрос на добавление геозоны
			LocationServices.GeofencingApi.addGeofences(googleApiClient, createGeofencingRequest(), pendingIntent).setResultCallback(new ResultCallback<Status>()
			{
				@Override
				public void onResult(Status status)
				{
					if (status.isSuccess())
					{
						// Only on success is the geofence added to the list and persisted under
						// its ID; an entry stored earlier with the same ID is replaced in
						// preferences.
						monitoredGeofences.add(pendingGeofence);
						
						// Сохранить геозону в сериализованном виде
						SharedPreferences.Editor editor = geofencePreferences.edit();
						editor.putString(pendingGeofence.getGeofenceID(), serializeGeofence(pendingGeofence));
						editor.commit();
					}
					else
						pendingGeofence = null;
					
					// The native side learns whether Play services added the geofence.
					NativeOnOperationFinished(nativeContext, status.isSuccess(), 1); //коллбэк о завершении операции добавления геозоны.
				}
			});
		}
	}
	
	//----------------------------------------------------------------------
	// Создание запроса геозон
	
	private GeofencingRequest createGeofencingRequest()
	{
		// The request holds only the pending geofence, so each add call sends exactly one
		// geofence.
		List<Geofence> geofences = new ArrayList<Geofence>(); //список объектов геозон
		geofences.add(pendingGeofence.toGeofence()); //добавить в этот список текущий объект геозоны
		
		GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
		builder.addGeofences(geofences);
		
		return builder.build();
	}
	
	//----------------------------------------------------------------------
	// Получить геозоны базы, отсортированные по представлению
	
	@Keep
	public SimpleGeofence[] getMonitoredRegions(String base)
	{
		// Returns null when the client has not connected. Otherwise it returns a possibly empty
		// array of the geofences whose base equals the argument, sorted by presentation with case
		// ignored.
		List<SimpleGeofence> geofences = new ArrayList<SimpleGeofence>();
		if (monitoredGeofences != null)
		{
			for (SimpleGeofence geofence : monitoredGeofences)
			{
				if (geofence.getBase().contentEquals(base))
					geofences.add(geofence);
			}
			
			//Сортировка геозон
			Collections.sort(geofences, new Comparator<SimpleGeofence>() {
				@Override
				public int compare(SimpleGeofence  lhs, SimpleGeofence  rhs)
				{
					return lhs.getGeofencePresentation().compareToIgnoreCase(rhs.getGeofencePresentation());
				}
			});
			
			SimpleGeofence[] result = new SimpleGeofence[geofences.size()];
			geofences.toArray(result);
			return result;
		}
		
		return null;
	}
	
	//----------------------------------------------------------------------
	//Получить сохраненную геозону по идентификатору
	
	@Keep
	public static SimpleGeofence getMonitoredRegion(Context context, String geofenceID)
	{
		// This is static so the intent service can read a geofence when no LocationTools instance
		// or connection exists. A missing ID gives null.
		SharedPreferences geofencePreferences =	context.getSharedPreferences("geofences.dat",Context.MODE_PRIVATE);
		return (deserializeGeofence(geofencePreferences.getString(geofenceID, null)));
	}
	
	//----------------------------------------------------------------------
	//Удалить геозоны
	
	@Keep
	public void removeMonitoredRegion(String[] geofenceIDs)
	{
		if (monitoredGeofences == null)
		{
			NativeOnOperationFinished(nativeContext, false, 1);
			return;
		}
		
		// removeGeofences hands this list to its async callback, so a new remove or clear started
		// before that callback does not change what it deletes.
		geofencesToRemove = new ArrayList<SimpleGeofence>();
		List<String> geofenceIdsToRemove = new ArrayList<String>();
		// Each requested ID is matched against the loaded list, and unknown IDs are dropped.
		// Example: IDs a and x with only a monitored send just a; if nothing matches, the empty
		// list makes removeGeofences report failure.
		for (String id : geofenceIDs)
		{
			for (SimpleGeofence geofence : monitoredGeofences)
			{
				if (id.contentEquals(geofence.getGeofenceID()))
				{
					geofenceIdsToRemove.add(id);
					geofencesToRemove.add(geofence);
				}
			}
		}
		removeGeofences(geofenceIdsToRemove);
	}
	
	//----------------------------------------------------------------------
	//Запрос на удаление геозон.
	
	private void removeGeofences(List<String> geofenceIds)
	{
		// Play services is asked only when at least one ID is left.
		if (geofenceIds.size() > 0)
		{
			final List<SimpleGeofence> removing = geofencesToRemove;
			LocationServices.GeofencingApi.removeGeofences(
			googleApiClient,
			geofenceIds
			).setResultCallback(new ResultCallback<Status>() {
				@Override
				public void onResult(Status status)
				{
					// On success the captured geofences leave both preferences and the in-memory
					// list; on failure both stay unchanged. Either way native code gets the status
					// with operation type 1.
					if (status.isSuccess())
					{
						// Удалить геозоны из сохраненных и из списка
						SharedPreferences.Editor editor = geofencePreferences.edit();
						for (SimpleGeofence geofence : removing)
						{
							editor.remove(geofence.getGeofenceID());
							monitoredGeofences.remove(geofence);
						}
						editor.commit();
					}
					NativeOnOperationFinished(nativeContext, status.isSuccess(), 1);
				}
			});
		}
		else
		{
			// An empty request fails with operation type 1 without calling Play services.
			NativeOnOperationFinished(nativeContext, false, 1);
			return;
		}
	}
	
	//----------------------------------------------------------------------
	//Удалить все геозоны базы.
	
	@Keep
	public void clearMonitoredRegions(String base)
	{
		if (monitoredGeofences == null)
		{
			NativeOnOperationFinished(nativeContext, false, 1);
			return;
		}
		
		geofencesToRemove = new ArrayList<SimpleGeofence>();
		List<String> geofenceIdsToRemove = new ArrayList<String>();
		// Selects every loaded geofence of the given base, then reuses the same removal path; a
		// base with no geofences reports failure.
		for (SimpleGeofence geofence : monitoredGeofences)
		{
			if (geofence.getBase().contentEquals(base))
			{
				geofenceIdsToRemove.add(geofence.getGeofenceID());
				geofencesToRemove.add(geofence);
			}
		}
		removeGeofences(geofenceIdsToRemove);
	}
	
	//----------------------------------------------------------------------
	//Проверка на возможность добавления
	
	@Keep
	public boolean checkRegionsAddingPossibility(int count)
	{
		if (monitoredGeofences != null)
			return ((count <= (100 - monitoredGeofences.size())) ? true : false); // не более 100 геозон одновременно
		return false;
	}
	
	//----------------------------------------------------------------------
	//Десериализация геозоны из строки Base64
	
	public static SimpleGeofence deserializeGeofence(String storedGeofence) {
		// A missing string and any decode or read failure, including bad Base64 text, result in
		// null rather than an exception.
		SimpleGeofence simpleGeofence = null;
		if (storedGeofence == null)
			return null;
		try {
			byte[] data = Base64.decode(storedGeofence, Base64.DEFAULT);
			ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(data));
			simpleGeofence = (SimpleGeofence) ois.readObject(); //читаем объект из потока
			ois.close();
		}
		catch (StreamCorruptedException e) {
			e.printStackTrace();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
		return simpleGeofence;
	}
	
	//----------------------------------------------------------------------
	//Сериализация геозоны в строку Base64
	
	private String serializeGeofence(SimpleGeofence geofence) {
		// Writes the geofence with Java serialization and encodes the bytes as Base64 text, the
		// form deserializeGeofence reads back; an IOException gives null.
		String serializedObject = null;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			ObjectOutputStream oos = new ObjectOutputStream(baos);
			oos.writeObject(geofence);
			oos.close();
			byte[] raw = baos.toByteArray();
			serializedObject = new String(Base64.encode(raw, Base64.DEFAULT));
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		return serializedObject;
	}
	
	//----------------------------------------------------------------------
	// Обработка события пересечения границы геозоны: уведомление платформы и показ уведомления пользователю
	
	public static void handleGeofenceEvent(Context context, Intent intent)
	{
		// fromIntent parses the Play services event from the service intent; events with errors
		// are ignored.
		GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
		String notifyText = "", packageName = "", geofenceData = "";
		String appName = context.getResources().getString(R.string.app_name);
		
		if (geofencingEvent != null && !geofencingEvent.hasError())
		{
			int geofenceTransition = geofencingEvent.getGeofenceTransition();
			// Dwell counts as entry below; any other transition value leaves the event unhandled.
			if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER || geofenceTransition == Geofence.GEOFENCE_TRANSITION_DWELL || geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT)
			{
				for (Geofence triggeringGeofence : geofencingEvent.getTriggeringGeofences())
				{
					String geofenceId = triggeringGeofence.getRequestId();
					boolean entered = (geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER || geofenceTransition == Geofence.GEOFENCE_TRANSITION_DWELL); //вход в геозону (0) или выход из нее (1)
					// Each triggering ID is looked up in preferences; IDs with no stored entry are
					// skipped, so geofences already removed produce nothing.
					SimpleGeofence geofence = LocationTools.getMonitoredRegion(context, geofenceId);
					if (geofence == null)
						continue;
					String geofencePresentation = geofence.getGeofencePresentation();
					String base = geofence.getBase();
					
					// With App.sActivity set, the texts come from native string tables and the
					// crossing goes straight to native code; a system notification is added only
					// when App.sActivity.started is false.
					if (App.sActivity != null)
					{
						//-----Приложение запущено
						if (entered)
							notifyText = Utils.NativeLoadStringWithParam("IDS_LOCATIONMANAGER_ENTERGEOFENCE_NOTIFICATION", geofencePresentation);
						else
							notifyText = Utils.NativeLoadStringWithParam("IDS_LOCATIONMANAGER_EXITGEOFENCE_NOTIFICATION", geofencePresentation);
						
						// Native code gets the geofence, 0 for entry or 1 for exit, and the
						// geofence's base as the last argument.
						NativeOnGeofenceBorderCrossed(nativeContext, geofence, entered?0:1, base);
						PushNotificationService.NativeProcessNotification(base, notifyText, geofenceId, true, false);
						if (!App.sActivity.started)
						{
							int notificationId = PushNotificationService.randomId();
							// Tapping this notification brings App forward with SINGLE_TOP and no
							// extras, because native code already received the event above.
							PushNotificationService.showNotification(context, notifyText, appName, "default", 0, PendingIntent.getActivity(context, notificationId, new Intent(context, App.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0), null, notificationId);
						}
					}
					else
					{
						//-----Приложение не запущено
						if (entered)
							notifyText = context.getResources().getString(R.string.IDS_LOCATIONMANAGER_ENTERGEOFENCE_NOTIFICATION);
						else
							notifyText = context.getResources().getString(R.string.IDS_LOCATIONMANAGER_EXITGEOFENCE_NOTIFICATION);
						// Without a running activity, resource strings are used and the
						// presentation is appended after a space.
						notifyText += " "+geofencePresentation;
						
						//-----Интент для открытия приложения из локального уведомления
						int notificationId = PushNotificationService.randomId();
						// The extras text, base, data, local and runid travel with the tap that
						// opens App, since no native side is available now. The random ID serves
						// as both the notification ID and the PendingIntent request code, so each
						// notification keeps its own extras.
						Intent intentToFire = (new Intent(context, App.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
						intentToFire.putExtra("text", notifyText);
						intentToFire.putExtra("base", base);
						intentToFire.putExtra("data", geofenceId);
						intentToFire.putExtra("local", true);
						intentToFire.putExtra("runid", notificationId);
						PushNotificationService.showNotification(context, notifyText, appName, "default", 0, PendingIntent.getActivity(context, notificationId, intentToFire, 0), null, notificationId);
					}
				}
			}
		}
	}
	
	// -----------------------------------------------------------------------------------------
	// Сервис для автономной работы геозон
	
	public static class GeofenceTransitionsIntentService extends IntentService {
		
		public GeofenceTransitionsIntentService() {
			// The name given to IntentService labels its worker thread.
			super("GeofenceTransitionsIntentService");
		}
		
		@Override
		protected void onHandleIntent(Intent intent) {
			// IntentService runs this on its worker thread, one intent at a time.
			handleGeofenceEvent(this, intent);
		}
		
	}
	
	// конец класса LocationTools
}
