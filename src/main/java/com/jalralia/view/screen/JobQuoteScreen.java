/*
 * Runs the passenger's quote and booking screen, keeping a shared Journey model in step with the
 * map, the journey-point list, the header, the footer and the status bar; updateView redraws them
 * all whenever the Journey notifies this observer. Map pans, list picks and place searches write
 * coordinates into the Journey. checkForJobSearch then starts a PointsSetThread that geocodes
 * user-set points, fetches directions once every point is set, and finally requests a job search
 * or, for a booked job, a fresh quote. Each new search cancels the previous one, and worker
 * threads write to the Journey only inside that thread's lock while it is uncancelled. Booking,
 * account, card and support flows leave through startActivityForResult and return through
 * onActivityResult by request code.
 */
package com.jalralia.view.screen;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.View.OnClickListener;

import com.jalralia.BouncePassenger;
import com.jalralia.R;
import com.jalralia.json.ApiRequest;
import com.jalralia.json.ApiResponse;
import com.jalralia.json.ApiTask;
import com.jalralia.json.GoogleDirections;
import com.jalralia.json.PassengerApi;
import com.jalralia.model.DriverDetails;
import com.jalralia.model.JobStatus;
import com.jalralia.model.Journey;
import com.jalralia.model.Journey.EditState;
import com.jalralia.model.JourneyPoint;
import com.jalralia.model.JourneyPoint.AddressState;
import com.jalralia.model.JourneyPoint.PointType;
import com.jalralia.model.Place;
import com.jalralia.model.SearchResult;
import com.jalralia.model.UserSession;
import com.jalralia.poller.JobInProgressPoller;
import com.jalralia.utils.CancellableCountDownLatch;
import com.jalralia.utils.GlobalUtil;
import com.jalralia.view.activity.ActivityRes;
import com.jalralia.view.activity.BookingJobActivity;
import com.jalralia.view.activity.CreateAccountActivity;
import com.jalralia.view.activity.InviteFriendActivity;
import com.jalralia.view.activity.MessagingActivity;
import com.jalralia.view.activity.RegisterCardActivity;
import com.jalralia.view.activity.SearchPlaceActivity;
import com.jalralia.view.dialog.AlertDialog;
import com.jalralia.view.dialog.DriverDialog;
import com.jalralia.view.dialog.DriverDialog.DriverDialogListener;
import com.jalralia.view.widget.Footer;
import com.jalralia.view.widget.Footer.ButtonType;
import com.jalralia.view.widget.Footer.FooterButtonClickListener;
import com.jalralia.view.widget.Header;
import com.jalralia.view.widget.Header.HeaderButton;
import com.jalralia.view.widget.Header.HeaderButtonListener;
import com.jalralia.view.widget.JourneyPointsList;
import com.jalralia.view.widget.JourneyPointsList.JourneyPointListListener;
import com.jalralia.view.widget.MapAnimationContainer;
import com.jalralia.view.widget.MapWithOverlayView;
import com.jalralia.view.widget.MapWithOverlayView.OnMapTouchListener;
import com.jalralia.view.widget.MapWrapperView;
import com.jalralia.view.widget.StatusBar;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.GoogleMap.CancelableCallback;
import com.google.android.gms.maps.model.LatLng;

import java.util.Observable;
import java.util.Observer;

public class JobQuoteScreen extends BaseScreenView implements Observer {
	/**
	 * Request codes passed to startActivityForResult and matched again in onActivityResult;
	 * EMAIL_SUPPORT is also handed to the GlobalUtil email helpers.
	 */
	public static final int SEARCH_ACTIVITY = 1001;
	public static final int MAKE_BOOKING = 1002;
	public static final int UPDATE_ACCOUNT = 1003;
	public static final int EMAIL_SUPPORT = 1005;
	
	private boolean doAnimation = true;
	/**
	 * Checked once in the constructor; updateView starts the initial-location finder only when
	 * this is true.
	 */
	private boolean hasGooglePlay;
	private Activity activity;
	/**
	 * While true, updateView does nothing, so Journey notifications arriving during a pause are
	 * dropped until onResume redraws.
	 */
	private boolean isPaused;
	private PassengerApi passengerApi;
	private Journey journey;
	private UserSession session;
	/**
	 * The most recent search thread; checkForJobSearch cancels it before replacing it.
	 */
	private PointsSetThread pointsSetThread;
	/**
	 * The current initial-location finder; updateView replaces it only after it reports finished.
	 */
	private LocateMapRunnable locator;
	private InternetListener internetListener;
	private ListListener listListener = new ListListener();
	/**
	 * Set from booking results, cleared on return from the support email, and passed to the footer
	 * so it can show the matching message.
	 */
	private boolean showBlockedAccount;
	private boolean showNegativeBalance;
	/**
	 * Kept so updateView can dismiss the dialog once the passenger is on board.
	 */
	private DriverDialog driverDialog;
	
	private Header header;
	private JourneyPointsList journeyPointList;
	private MapWithOverlayView mapWithOverlay;
	private MapWrapperView mapView;
	private Footer footerBar;
	private StatusBar statusBar;
	private View topAnimationZone;
	private View botAnimationZone;
	private View locationButton;
	private MapAnimationContainer container;
	
	public JobQuoteScreen(Activity activity, BouncePassenger bounce) {
		super(activity);
		this.activity = activity;
		setContentView(R.layout.scn_job_quote);
		
		passengerApi = bounce.getPassengerApi();
		journey = bounce.getJourney();
		session = bounce.getSession();
		header = (Header) findViewById(R.id.header);
		header.setLeftButton(HeaderButton.ICN_MENU);
		header.setHeaderButtonListener(new HeaderListener());
		container = (MapAnimationContainer) findViewById(R.id.animationContainer);
		journeyPointList = (JourneyPointsList) findViewById(R.id.journeyPointsList);
		mapWithOverlay = (MapWithOverlayView) findViewById(R.id.mapWrapper);
		mapView = mapWithOverlay.getMapView();
		footerBar = (Footer) findViewById(R.id.footer);
		statusBar = (StatusBar) findViewById(R.id.statusBar);
		footerBar.setOnFooterButtonClickListener(new FooterButtonListener());
		footerBar.setOnFooterDriverCallListener(new CallDriverListener());
		footerBar.setOnFooterDriverClickListener(new DriverClickedListener());
		topAnimationZone = findViewById(R.id.topAnimationZone);
		botAnimationZone = findViewById(R.id.botAnimationZone);
		locationButton = findViewById(R.id.locationButton);
		// Stays disabled until onLocationUpdate receives a non-null fresh fix.
		locationButton.setEnabled(false);
		locationButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				moveMapToCurrentLocation();
			}
		});
		journeyPointList.setJourneyPointListListener(listListener);
		mapWithOverlay.setOnMapTouchListener(new MapTouchListener(footerBar, header, topAnimationZone, botAnimationZone));
		hasGooglePlay = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity) == ConnectionResult.SUCCESS;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Built before registerReceiver; its constructor starts a background read of the current
		// network state so the footer has a value before the first broadcast.
		internetListener = new InternetListener(getContext());
		mapWithOverlay.forwardOnCreate(savedInstanceState);
		// From here on, every journey.notifyObservers call reaches update, which must be undone in
		// onDestroy.
		journey.addObserver(this);
		
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		getContext().registerReceiver(internetListener, intentFilter);
	}
	
	@Override
	public void onLowMemory() {
		super.onLowMemory();
		mapView.forwardOnLowMemory();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		mapView.forwardOnSaveInstanceState(outState);
	}
	
	@Override
	public void onResume() {
		mapView.forwardOnResume();
		isPaused = false;
		updateView();
		
		// Restarts a search only for a complete, unbooked journey with no stored result; for
		// example, a search cancelled by pausing leaves lastSearch null, so resuming runs it
		// again.
		if (journey.hasCompletePoints(null) && !journey.isBooked() && journey.getLastSearch() == null) {
			checkForJobSearch();
		}
	}
	
	@Override
	public void onPause() {
		isPaused = true;
		mapView.forwardOnPause();
	}
	
	@Override
	public void onDestroy() {
		journey.deleteObserver(this);
		journeyPointList.clearObservers();
		mapWithOverlay.forwardOnDestroy();
		statusBar.forwardOnDestroy();
		getContext().unregisterReceiver(internetListener);
	}
	
	@Override
	public void onLocationUpdate(Location lastUpdate, Location lastKnown) {
		mapView.setMyLocation(lastUpdate, lastKnown);
		// The button needs a fresh update, but a last-known location alone is still enough to wake
		// the locator below.
		locationButton.setEnabled(lastUpdate != null);
		
		if (lastKnown != null && locator != null) {
			// Ends the locator's one-second wait early so it can move the map straight to the
			// user.
			locator.locateNow();
		}
	}
	
	private void moveMapToCurrentLocation() {
		// Cancels any running search first so its late result cannot overwrite the point being
		// moved.
		cancelCurrentJobSearch();
		
		mapWithOverlay.animateToMyLocationIfKnown(new CancelableCallback() {
			@Override
			public void onFinish() {
				JourneyPoint point = journey.getEditablePoint();
				
				if (point != null && !journey.isBooked()) {
					LatLng latLng = mapWithOverlay.getTargetLatLng();
					point.setLatLon(latLng.latitude, latLng.longitude);
					journey.notifyObservers();
					checkForJobSearch();
				}
			}
			
			@Override
			public void onCancel() {
				JourneyPoint point = journey.getEditablePoint();
				
				if (point != null && !journey.isBooked()) {
					LatLng latLng = mapWithOverlay.getTargetLatLng();
					point.setLatLon(latLng.latitude, latLng.longitude);
					journey.notifyObservers();
					checkForJobSearch();
				}
			}
		});
	}
	
	@Override
	public void update(Observable observable, Object data) {
		// Notifications may come from PointsSetThread or lookup threads, so all view work is moved
		// to the UI thread. A NOT_EDITABLE state locks the journey, so any running search is
		// stopped before the redraw.
		getActivity().runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				if (journey.getEditState() == EditState.NOT_EDITABLE) {
					cancelCurrentJobSearch();
				}
				
				updateView();
			}
		});
	}
	
	/**
	 * Full redraw of every widget from the Journey; a no-op while paused.
	 */
	private void updateView() {
		if (!isPaused) {
			// Starts at most one locator at a time, and only while the Journey is uninitialized
			// and Play services are present; a finished locator may be replaced.
			if (!journey.hasInitialized() && hasGooglePlay && (locator == null || locator.isFinished())) {
				locator = new LocateMapRunnable();
				locator.start();
			}
			
			updateHeader();
			locationButton.setVisibility(journey.isBooked() ? View.INVISIBLE : View.VISIBLE);
			journeyPointList.updateList(journey);
			mapWithOverlay.updateMarkers(journey);
			footerBar.updateView(journey, showBlockedAccount, showNegativeBalance, internetListener.isNetworkAvailable());
			statusBar.updateView(journey);
			
			JobStatus status = journey.getStatus();
			
			if ((status != null) && status.indicatesPassengerOnBoard()) {
				if (driverDialog != null) {
					driverDialog.dismiss();
				}
			}
		}
	}
	
	private void updateHeader() {
		// New-job states show the menu and no title; edit states show the edit title with no left
		// button; a booked job shows a status title, with the grey button, which HeaderListener
		// treats as edit, offered only while the driver is allocated or has arrived.
		switch (journey.getEditState()) {
		case NEW_MODIFYING:
		case NOT_INITIALIZED:
		case NEW_SEARCHING:
			header.setRightButton(null);
			
			// Deliberate Fallthrough
		case NEW_COMPLETE:
			header.setHeaderText(null);
			header.setLeftButton(HeaderButton.ICN_MENU);
			
			// Hide edit button if 3 or more points
			if (journey.getNumJourneyPoints() >= 3) {
				header.setRightButton(null);
			}
			break;
		case EDIT_CANCELABLE_ONLY:
		case EDIT_MODIFYING:
		case EDIT_UPDATING:
		case EDIT_COMPLETE:
			header.setHeaderText(R.string.booking_header_edit);
			header.setLeftButton(null);
			
			// Hide edit button if 3 or more points
			if (journey.getNumJourneyPoints() >= 3) {
				header.setRightButton(null);
			}
			break;
		case NOT_EDITABLE:
			switch (journey.getStatus()) {
			case DRIVER_ALLOCATED:
				header.setHeaderText(R.string.booking_header_booked);
				header.setRightButton(HeaderButton.BUTTON_CANCEL_GREY);
				break;
			case DRIVER_ARRIVED:
				header.setHeaderText(R.string.booking_header_arrived);
				header.setRightButton(HeaderButton.BUTTON_CANCEL_GREY);
				break;
			default: // passenger on board and any other states
				header.setHeaderText(R.string.booking_header_pob);
				header.setRightButton(null);
				break;
			}
			
			header.setLeftButton(HeaderButton.ICN_MENU);
			break;
		default:
			break;
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if (requestCode == SEARCH_ACTIVITY && resultCode == Activity.RESULT_OK) {
			// A successful place search is written into the point made editable by
			// ListListener.onRefineSearch, marked FOUND, and then triggers a new search.
			Place newPlace = data.getParcelableExtra("place");
			JourneyPoint editing = journey.getEditablePoint();
			editing.setAddressState(AddressState.FOUND);
			editing.setGeoCodedPlace(newPlace, true);
			editing.notifyObservers();
			
			checkForJobSearch();
			updateView();
		}
		
		if (requestCode == MAKE_BOOKING && resultCode == ActivityRes.BOOKING_ACCOUNT_BLOCKED) {
			showBlockedAccount = true;
			updateView();
		}
		
		if (requestCode == MAKE_BOOKING && resultCode == ActivityRes.BOOKING_NEGATIVE_BALANCE) {
			showNegativeBalance = true;
			updateView();
		}
		
		// The booking screen reported a cancellation, so the job is also cancelled on the server
		// through CancelTask.
		if (requestCode == MAKE_BOOKING && resultCode == ActivityRes.BOOKING_CANCELLED) {
			CancelTask cancel = new CancelTask();
			cancel.execute(passengerApi, journey);
		}
		
		// After account creation or card registration, booking resumes straight away, but only if
		// the user now has a session and a card and no job is already booked.
		if (requestCode == UPDATE_ACCOUNT && resultCode == ActivityRes.ACCOUNT_UPDATED
				&& !journey.isBooked() && session.hasPassengerSession() && session.hasCardRegistered()) {
			Intent intent = new Intent(getContext(), BookingJobActivity.class);
			activity.startActivityForResult(intent, MAKE_BOOKING);
		}
		
		// Any return from the support email, whatever the result code, clears both account
		// warnings.
		if (requestCode == EMAIL_SUPPORT) {
			showBlockedAccount = false;
			showNegativeBalance = false;
			updateView();
		}
	}
	
	private void cancelCurrentJobSearch() {
		// Calling cancel again on an already cancelled thread changes nothing, because cancel
		// checks isCancelled first.
		if (pointsSetThread != null) {
			pointsSetThread.cancel();
		}
	}
	
	/**
	 * Always cancels first, then starts a search unless the journey is locked. The PointsSetThread
	 * constructor updates the edit state on the calling thread, so the UI shows searching before
	 * the thread runs.
	 */
	private void checkForJobSearch() {
		cancelCurrentJobSearch();
		
		if (journey.getEditState() != EditState.NOT_EDITABLE) {
			pointsSetThread = new PointsSetThread(journey);
			pointsSetThread.start();
		}
	}
	
	private class CallDriverListener implements OnClickListener {
		@Override
		public void onClick(View v) {
			String phoneNumber = journey.getDriver().getMobile();
			GlobalUtil.callDriver(activity, phoneNumber);
		}
	}
	
	private class DriverClickedListener implements OnClickListener {
		@Override
		public void onClick(View v) {
			// Stored in driverDialog so updateView can close it when the passenger boards.
			driverDialog = new DriverDialog(getContext(), journey.getDriver());
			driverDialog.setDriverDialogListener(new DriverContactListener());
			driverDialog.show();
		}
	}
	
	private class FooterButtonListener implements FooterButtonClickListener {
		@Override
		public void onClick(ButtonType buttonType) {
			switch (buttonType) {
			// With no session, account creation opens; with a session but no card, card
			// registration opens. Both use UPDATE_ACCOUNT, so an ACCOUNT_UPDATED result in
			// onActivityResult continues on to booking.
			case BOOK_TAXI:
				if (session.hasPassengerSession()) {
					if (session.hasCardRegistered()) {
						Intent intent = new Intent(getContext(), BookingJobActivity.class);
						intent.putExtra("is-for-booking", true);
						activity.startActivityForResult(intent, MAKE_BOOKING);
					} else {
						Intent intent = new Intent(getContext(), RegisterCardActivity.class);
						intent.putExtra("is-for-booking", true);
						activity.startActivityForResult(intent, UPDATE_ACCOUNT);
					}
				} else {
					Intent intent = new Intent(getContext(), CreateAccountActivity.class);
					intent.putExtra("is-for-booking", true);
					activity.startActivityForResult(intent, UPDATE_ACCOUNT);
				}
				break;
			
			case UPDATE_BOOKING:
				UpdateJobTask update = new UpdateJobTask();
				update.execute(passengerApi, journey);
				break;
			
			case SELECT_INCOMPLETE_POINT:
				// Moves editing to the first point that is still unset; the redraw happens through
				// update.
				journey.setEditablePoint(journey.getFirstUnsetPoint());
				journey.notifyObservers();
				break;
			
			case CANCEL_BOOKING:
				new CancelTask().execute(passengerApi, journey);
				break;
			
			case SEARCH_AGAIN:
			case UPDATE_AGAIN:
				checkForJobSearch();
				break;
			
			case ACCOUNT_BLOCKED:
			case NEGATIVE_BALANCE:
				boolean result = (buttonType == ButtonType.ACCOUNT_BLOCKED) ? 
						GlobalUtil.sendBlockedEmail(activity, EMAIL_SUPPORT)
						: GlobalUtil.sendBalanceEmail(activity, EMAIL_SUPPORT);

				// A false result is handled like a return from the support screen, clearing both
				// warnings here at once.
				if (!result) {
					showBlockedAccount = false;
					showNegativeBalance = false;
					updateView();
				}

				break;
			
			case SHARE:
				Intent intent = new Intent(getContext(), InviteFriendActivity.class);
				activity.startActivity(intent);
				break;
			}
		}
	}
	
	private class HeaderListener implements HeaderButtonListener {
		@Override
		public void onLeftButtonClick(HeaderButton button) {
			// Leaving edit mode restores the snapshot that onRightButtonClick saved when editing
			// began.
			if (button == HeaderButton.BUTTON_BACK) {
				journey.setEditState(EditState.NOT_EDITABLE);
				journey.restoreBookedData();
				journey.notifyObservers();
			}
			
			if (button == HeaderButton.ICN_MENU) {
				toggleMenu();
			}
		}
		
		@Override
		public void onRightButtonClick(HeaderButton button) {
			if (button == HeaderButton.BUTTON_CANCEL_GREY) { // EDIT
				header.setRightButton(HeaderButton.BUTTON_BACK_SQUARE);
				// The snapshot is taken before the state changes, so either back button can
				// restore the booked data exactly.
				journey.saveBookedData();
				journey.setEditState(EditState.EDIT_CANCELABLE_ONLY);
				journey.notifyObservers();
			}
			
			if (button == HeaderButton.BUTTON_BACK_SQUARE) {
				header.setRightButton(HeaderButton.BUTTON_CANCEL_GREY);
				journey.setEditState(EditState.NOT_EDITABLE);
				journey.restoreBookedData();
				journey.notifyObservers();
			}
		}
	}
	
	/**
	 * Tracks connectivity for the footer. The value is false until the constructor's background
	 * read finishes, and each CONNECTIVITY_ACTION broadcast then overwrites it and triggers a
	 * redraw.
	 */
	private class InternetListener extends BroadcastReceiver {
		private boolean isNetworkAvailable;
		
		public InternetListener(final Context context) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					ConnectivityManager manager;
					manager = (ConnectivityManager) context
						.getSystemService(Context.CONNECTIVITY_SERVICE);
					NetworkInfo info = manager.getActiveNetworkInfo();
					
					if (info == null) {
						isNetworkAvailable = false;
					} else {
						isNetworkAvailable = (info
							.getState() == NetworkInfo.State.CONNECTED);
					}
				}
			}).start();
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
			NetworkInfo info = intent.getExtras().getParcelable(
				ConnectivityManager.EXTRA_NETWORK_INFO);
			
			if (info == null) {
				isNetworkAvailable = false;
			} else {
				isNetworkAvailable = (info
					.getState() == NetworkInfo.State.CONNECTED);
			}
			
			updateView();
		}
		
		public boolean isNetworkAvailable() {
			return isNetworkAvailable;
		}
	}
	
	/**
	 * Finds the first pin position for a new journey. The constructor marks the journey
	 * NEW_SEARCHING. run waits up to one second on its own monitor for a location, and locateNow
	 * can cut that wait short. It then posts to the main thread, which either pins at the current
	 * map centre when there is still no fix or animates to the user and pins in onFinish or
	 * onCancel.
	 */
	private class LocateMapRunnable extends Thread implements CancelableCallback {
		private boolean hasFinished;
		
		public LocateMapRunnable() {
			journey.setEditState(EditState.NEW_SEARCHING);
		}
		
		@Override
		public void run() {
			synchronized (this) {
				if (mapView.getLastKnownLocation() == null) {
					try {
						// Example: no fix arrives within 1000 ms, so the wait times out, the
						// posted task finds no location, and setInitialPinLocation uses the
						// current map target.
						this.wait(1000);
					} catch (Exception e) {
					} // Swallow intentionally.
				}
				
				Handler handler = new Handler(Looper.getMainLooper());
				boolean placed = handler.post(new Runnable() {
					@Override
					public void run() {
						if (!hasFinished) {
							if (mapView.getLastKnownLocation() == null) {
								setInitialPinLocation();
							} else {
								mapView.animateToMyLocationIfKnown(LocateMapRunnable.this);
							}
						}
					}
				});
				
				// If the post cannot be queued, the locator marks itself finished so updateView
				// may start another.
				if (!placed) {
					hasFinished = true;
				}
			}
		}
		
		private synchronized void setInitialPinLocation() {
			// Guards against initializing twice, since onFinish, onCancel and the posted task can
			// all reach this method.
			if (!journey.hasInitialized()) {
				LatLng latLng = mapWithOverlay.getTargetLatLng();
				journey.init(latLng.latitude, latLng.longitude);
				journey.notifyObservers();
				checkForJobSearch();
				updateView();
				hasFinished = true;
			}
		}
		
		public boolean isFinished() {
			return hasFinished;
		}
		
		public synchronized void locateNow() {
			if (!hasFinished) {
				this.notify();
			}
		}
		
		@Override
		public void onCancel() {
			if (!hasFinished) {
				setInitialPinLocation();
				hasFinished = true;
			}
		}
		
		@Override
		public void onFinish() {
			if (!hasFinished) {
				setInitialPinLocation();
				hasFinished = true;
			}
		}
	}
	
	/**
	 * One search pass over the Journey. Lookups run in parallel through a cancellable latch, and
	 * the outcome decides between a job search, a quote, or marking the journey complete without
	 * either.
	 */
	private class PointsSetThread extends Thread {
		private ApiRequest<SearchResult> searchReq;
		private ApiRequest<Integer> updateReq;
		private boolean geoLookUpsComplete;
		private CancellableCountDownLatch latch = new CancellableCountDownLatch();
		private boolean isCancelled;
		private Journey journey;
		
		public PointsSetThread(Journey journey) {
			this.journey = journey;
			// When the from point is user-set, the state becomes searching or updating and old
			// directions are dropped; otherwise it becomes modifying.
			if (journey.hasUserSetFromPoint()) {
				journey.setEditState(journey.isBooked() ? EditState.EDIT_UPDATING : EditState.NEW_SEARCHING);
				journey.setLatestDirections(null);
			} else {
				journey.setEditState(journey.isBooked() ? EditState.EDIT_MODIFYING : EditState.NEW_MODIFYING);
			}
			journey.notifyObservers();
		}
		
		@Override
		public void run() {
			boolean allPointsUserSet = true;
			
			for (int i = 0; i < journey.getNumJourneyPoints(); i++) {
				JourneyPoint jp = journey.getJourneyPoint(i);
				
				// A geocode runs only for points the user placed that still need an address;
				// points the user has not set also block the directions lookup.
				if (jp.hasUserSetLonLat() && jp.requiresGeocodedAddress()) {
					latch.addRunner(new GeoLookUp(jp, latch));
				}
				if (!jp.hasUserSetLonLat()) {
					allPointsUserSet = false;
				}
			}
			if (allPointsUserSet) {// directions are only looked up once every point is set
				latch.addRunner(new DirLookUp(latch));
			}
			
			latch.startAll();
			
			try {
				// Completion counts only when await returns normally; any exception from it,
				// including after cancellation, leaves geoLookUpsComplete false.
				latch.await();
				geoLookUpsComplete = true;
			} catch (Exception e) {
				geoLookUpsComplete = false;
			}
			
			// Example: all points set, job not booked, all lookups succeed, so doJobSearch(true)
			// ends in NEW_COMPLETE. If one geocode fails, the search is cleared instead. A booked
			// job gets a quote of -1 on failure. An unbooked job with unset points still searches
			// but ends in NEW_MODIFYING.
			if (!isCancelled && journey.hasUserSetFromPoint()) {
				if (allPointsUserSet) {
					if (!journey.isBooked()) {
						if (geoLookUpsComplete) {
							doJobSearch(true);
						} else {
							synchronized (JobQuoteScreen.PointsSetThread.this) {
								if (!isCancelled) {
									journey.setLatestSearch(null);
									journey.setEditState(EditState.NEW_COMPLETE);
									journey.notifyObservers();
								}
							}
						}
					} else {
						if (geoLookUpsComplete) {
							doUpdateJobSearch();
						} else {
							synchronized (JobQuoteScreen.PointsSetThread.this) {
								if (!isCancelled) {
									journey.setQuote(-1);
									journey.setEditState(EditState.EDIT_COMPLETE);
									journey.notifyObservers();
								}
							}
						}
					}
				} else {
					if (!journey.isBooked()) {
						doJobSearch(false);
					}
				}
				
			}
		}
		
		private void doJobSearch(boolean hasCompletePoints) {
			// The request runs outside the lock so cancel can abort it mid-flight; its result is
			// applied only if no cancel happened meanwhile.
			searchReq = passengerApi.newJobSearchReq(journey);
			ApiResponse<SearchResult> result = searchReq.execute();
			
			synchronized (JobQuoteScreen.PointsSetThread.this) {
				if (!isCancelled) {
					// An error stores a null search, so the footer shows no quote rather than a
					// stale one.
					journey.setLatestSearch(result.hasError() ? null : result.getResponseObject());
					journey.notifyObservers();
					if (hasCompletePoints) {
						journey.setEditState(EditState.NEW_COMPLETE);
					} else {
						journey.setEditState(EditState.NEW_MODIFYING);
					}
					journey.notifyObservers();
				}
			}
		}
		
		private void doUpdateJobSearch() {
			updateReq = passengerApi.newQuoteReq(journey);
			ApiResponse<Integer> result = updateReq.execute();
			
			synchronized (JobQuoteScreen.PointsSetThread.this) {
				if (!isCancelled) {
					if (!result.hasError()) {
						journey.setQuote(result.getResponseObject());
						journey.setEditState(EditState.EDIT_COMPLETE);
					} else {
						// Both branches finish editing; -1 is stored as the quote when the request
						// fails.
						journey.setQuote(-1);
						journey.setEditState(EditState.EDIT_COMPLETE);
					}
					journey.notifyObservers();
				}
			}
		}
		
		/**
		 * Shares the lock with every result block, so once this returns no further Journey writes
		 * come from this pass. Requests not yet created are still null and are skipped.
		 */
		public synchronized void cancel() {
			if (!isCancelled) {
				isCancelled = true;
				latch.cancel();
				
				if (searchReq != null) {
					searchReq.abort();
				}
				
				if (updateReq != null) {
					updateReq.abort();
				}
			}
		}
		
		public class GeoLookUp extends CancellableCountDownLatch.CancelableThread {
			private JourneyPoint journeyPoint;
			private ApiRequest<Place> request;
			private CancellableCountDownLatch doneSignal;
			
			public GeoLookUp(JourneyPoint journeyPoint, CancellableCountDownLatch doneSignal) {
				this.doneSignal = doneSignal;
				this.journeyPoint = journeyPoint;
				// The geocode request is built with the point's coordinates at construction time,
				// before the latch starts the lookup.
				this.request = passengerApi.newGeoCodeReq(getContext(), journeyPoint.getLat(), journeyPoint.getLon());
			}
			
			@Override
			public void cancel() {
				request.abort();
			}
			
			@Override
			public void run() {
				// The point shows as searching with its place cleared before the network call
				// begins.
				updateJourneyPoint(AddressState.SEARCHING, null);
				ApiResponse<Place> result = request.execute();
				
				synchronized (JobQuoteScreen.PointsSetThread.this) {
					if (!isCancelled) {
						Place place = result.getResponseObject();
						
						// Success counts the latch down. An error, a null place, or an already
						// cancelled latch marks the point FAILED and cancels the latch, so the
						// outcome step sees the lookups as incomplete.
						if (!doneSignal.isCancelled() && !result.hasError() && place != null) {
							updateJourneyPoint(AddressState.FOUND, place);
							doneSignal.countDown();
						} else {
							updateJourneyPoint(AddressState.FAILED, null);
							doneSignal.cancel();
						}
					}
				}
			}
			
			private void updateJourneyPoint(AddressState addressState, Place place) {
				journeyPoint.setGeoCodedPlace(place, false);
				journeyPoint.setAddressState(addressState);
				journeyPoint.notifyObservers();
			}
		}
		
		public class DirLookUp extends CancellableCountDownLatch.CancelableThread {
			private ApiRequest<GoogleDirections> request;
			private CancellableCountDownLatch doneSignal;
			
			public DirLookUp(CancellableCountDownLatch doneSignal) {
				this.doneSignal = doneSignal;
				// Directions are built from the journey as it stands when the lookup is created.
				this.request = passengerApi.newJourneyDirectionsReq(journey);
			}
			
			@Override
			public void cancel() {
				request.abort();
			}
			
			@Override
			public void run() {
				final ApiResponse<GoogleDirections> apiRes = request.execute();
				
				synchronized (JobQuoteScreen.PointsSetThread.this) {
					if (!isCancelled) {
						// A failure clears the route and cancels the latch, so the pass falls back
						// to the incomplete branch.
						if (apiRes.hasError()) {
							journey.setLatestDirections(null);
							journey.notifyObservers();
							doneSignal.cancel();
						} else {
							journey.setLatestDirections(apiRes.getResponseObject());
							journey.notifyObservers();
							doneSignal.countDown();
						}
					}
				}
			}
		}
	}
	
	private class UpdateJobTask extends ApiTask<Journey, Void> {
		private ProgressDialog dialog = new ProgressDialog(getContext());
		
		@Override
		protected void onPreExecute(Journey... params) {
			Resources res = getResources();
			dialog.setMessage(res.getString(R.string.progress_updating));
			dialog.show();
		}
		
		@Override
		protected ApiRequest<Void> getRequest(PassengerApi api, Journey... params) {
			return api.newUpdateJobReq(session, params[0]);
		}
		
		@Override
		protected void onPostExecute(ApiResponse<Void> result, Journey... params) {
			// The journey leaves edit mode whether or not the update succeeded, which also stops
			// any running search through update. On failure, the snapshot saved when editing began
			// is restored.
			journey.setEditState(EditState.NOT_EDITABLE);
			journey.notifyObservers();
			dialog.dismiss();
			
			if (result.hasError()) {
				journey.restoreBookedData();
				journey.notifyObservers();
				
				AlertDialog dialog = new AlertDialog(getContext());
				dialog.setTitle(R.string.dialog_updatejob_failed_title);
				dialog.setMessage(R.string.dialog_updatejob_failed_msg);
				dialog.setButton1(R.string.dialog_button_ok, null);
				dialog.show();
			}
		}
	}
	
	private class CancelTask extends ApiTask<Journey, Void> {
		private ProgressDialog dialog = new ProgressDialog(getContext());
		
		@Override
		protected void onPreExecute(Journey... params) {
			Resources res = getResources();
			dialog.setMessage(res.getString(R.string.progress_cancelling));
			dialog.show();
		}
		
		@Override
		protected ApiRequest<Void> getRequest(PassengerApi api, Journey... params) {
			return api.newCancelJobReq(journey);
		}
		
		@Override
		protected void onPostExecute(ApiResponse<Void> result, Journey... params) {
			dialog.dismiss();
			
			if (result.hasError()) {
				AlertDialog dialog = new AlertDialog(getContext());
				dialog.setTitle(R.string.dialog_cancel_failed_title);
				dialog.setMessage(R.string.dialog_cancel_failed_msg);
				dialog.setButton1(R.string.dialog_button_ok, null);
				dialog.show();
			} else {
				// After a successful cancel, the job poller stops, the journey is cleared back to
				// a new editable job, and a fresh search starts, which runs because the state is
				// no longer NOT_EDITABLE.
				BouncePassenger bounce = (BouncePassenger) getContext().getApplicationContext();
				JobInProgressPoller poller = bounce.getJobInProgressPoller();
				poller.onStop();
				journey.clear(false);
				journey.setEditState(EditState.NEW_MODIFYING);
				journey.notifyObservers();
				checkForJobSearch();
			}
		}
	}
	
	private class MapTouchListener implements OnMapTouchListener {
		public MapTouchListener(View footer, View header,
								View topAnimationZone,
								View botAnimationZone) {
			// Do nothing
		}
		
		@Override
		public void onTouchDown() {
			// A touch interrupts any search and the locator so the user's drag wins, and the route
			// is hidden while the journey is editable.
			cancelCurrentJobSearch();
			
			if (locator != null) {
				locator.onCancel();
			}
			
			if (journey.getEditState() != EditState.NOT_EDITABLE) {
				journey.setLatestDirections(null);
				journey.notifyObservers();
			}
			
			if (doAnimation) {
				container.open();
			}
		}
		
		@Override
		public void onTouchUp() {
			JourneyPoint point = mapWithOverlay.getSelectedJourneyPoint();
			
			if (point != null && journey.getEditState() != EditState.NOT_EDITABLE) {
				// The journey is shown as searching only if a job search will follow, which is
				// when the from point is already set or the start point itself is being moved.
				boolean jobSearchPending = journey.hasUserSetFromPoint()
						|| point.getPointType() == PointType.START_POINT;
				
				if (jobSearchPending) {
					journey.setEditState(journey.isBooked() ? EditState.EDIT_UPDATING : EditState.NEW_SEARCHING);
					journey.notifyObservers();
				}
				
				point.setAddressState(AddressState.SEARCHING);
				point.notifyObservers();
			}
			
			if (doAnimation) {
				container.close();
			}
		}
		
		@Override
		public void onPanEnd(final JourneyPoint point) {
			// The search starts only when panning ends, not on touch up.
			checkForJobSearch();
		}
	}
	
	private class ListListener implements JourneyPointListListener {
		@Override
		public void onRefineSearch(JourneyPoint journeyPoint) {
			// The point is made editable before the search screen opens, because onActivityResult
			// writes the chosen place into the editable point.
			journey.setEditablePoint(journeyPoint);
			journey.notifyObservers();
			
			Intent intent = new Intent(getContext(), SearchPlaceActivity.class);
			LatLng mapCenter = mapWithOverlay.getTargetLatLng();
			
			// The map centre is sent only when both coordinates are non-zero; for example,
			// latitude 0 with longitude 151.2 is not sent.
			if (mapCenter.latitude != 0d && mapCenter.longitude != 0d) {
				intent.putExtra("latlng", mapCenter);
			}
			
			activity.startActivityForResult(intent, SEARCH_ACTIVITY);
		}
		
		@Override
		public void onPointDeleted(JourneyPoint journeyPoint) {
			journey.clearJourneyPoint(journeyPoint);
			journey.notifyObservers();
		}
		
		@Override
		public void onSelected(JourneyPoint journeyPoint) {
			// For a booked job a tap only pans to a placed point; otherwise it selects the point
			// for editing.
			if (journey.isBooked() && journeyPoint.getLatLng() != null) {
				mapWithOverlay.animateTo(journeyPoint.getLatLng());
			} else {
				journey.setEditablePoint(journeyPoint);
				journey.notifyObservers();
			}
		}
	}
	
	private class DriverContactListener implements DriverDialogListener {
		@Override
		public void onCallClicked() {
			String phoneNumber = journey.getDriver().getMobile();
			GlobalUtil.callDriver(activity, phoneNumber);
		}
		
		@Override
		public void onMessageClicked() {
			DriverDetails driver = journey.getDriver();
			Intent intent = new Intent(getContext(), MessagingActivity.class);
			// The recipient id is the driver's id prefixed with "driver/"; the name is sent for
			// display.
			intent.putExtra("recipient-id", "driver/" + driver.getDriverId());
			intent.putExtra("recipient-friendly", driver.getName());
			getContext().startActivity(intent);
		}
	}
}
