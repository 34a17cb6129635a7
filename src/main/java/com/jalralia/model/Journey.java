/*
 * Holds the state of one taxi journey: an ordered list of points, route directions, quote and ETA,
 * booking status, final costs and the assigned driver. clear(true) leaves a start and end pair,
 * init gives them a position, and setBookedJobResponse rebuilds the points from server data.
 * saveBookedData and restoreBookedData snapshot and roll back points, quote and directions around
 * an edit. Most setters mark the object changed only when the value differs. Nothing here calls
 * notifyObservers on the journey, so observers hear of changes only when a caller notifies them.
 */
package com.jalralia.model;

import com.jalralia.BouncePassenger;
import com.jalralia.json.GoogleDirections;
import com.jalralia.json.JobResponse;
import com.jalralia.model.JourneyPoint.AddressState;
import com.jalralia.model.JourneyPoint.PointType;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class Journey extends Observable {

	/**
	 * Only NOT_EDITABLE and EDIT_CANCELABLE_ONLY block point editing in canEditPoints;
	 * clearJourneyPoint and addViaPoint set NEW_MODIFYING directly.
	 */
	public enum EditState {
		NOT_INITIALIZED,
		NOT_EDITABLE, 
		NEW_MODIFYING, 
		NEW_SEARCHING, 
		NEW_COMPLETE, 
		EDIT_MODIFYING, 
		EDIT_UPDATING,
		EDIT_COMPLETE, EDIT_CANCELABLE_ONLY}

	/**
	 * Read by getMillisUntilDestinationArrival and getMillisUntilPickUp respectively; clear resets
	 * both to null.
	 */
	public GoogleDirections inTaxiDirections;
	public GoogleDirections pickUpDirections;
	/**
	 * Snapshot filled by saveBookedData; clear(true) leaves exactly two live points, with via
	 * points later inserted between them.
	 */
	private List<JourneyPoint> savedPoints=new ArrayList<JourneyPoint>();
	private List<JourneyPoint> points=new ArrayList<JourneyPoint>();
	private DriverDetails driver;
	public Journey(){
		clear();		
	}
	/**
	 * Hidden by getEditablePoint while canEditPoints is false.
	 */
	private JourneyPoint editablePoint;
	private GoogleDirections lastDirections;
	private GoogleDirections savedDirections;
	private SearchResult lastSearch;
	/**
	 * -1 means no quote, as set by setLatestSearch(null) and clearJourneyPoint.
	 */
	private int quote;
	private int savedQuote;
	private int etaMillis;
	private EditState editState=EditState.NOT_INITIALIZED;
	private JobStatus status;
	/**
	 * -1 after clear; also the start time for the wait and arrival countdowns.
	 */
	private long timeArrived;
	private int finalCostTotal;
	private int finalCostParking;
	private int finalCostWaitTime;
	private boolean isBooked=false;
	private String bookedJobId;
	private boolean hasInitialized;
	private int blackcabPrice;
	
	public void clear(){
		clear(true);
	}
	
	/**
	 * Null-safe string comparison: two nulls count as equal.
	 */
	private static boolean equals(String arg1, String arg2){
		return arg1==null ? arg2==null : arg1.equals(arg2);
	}

	/**
	 * clear(false) resets booking, status, directions and driver but keeps points, editable point
	 * and last directions, and leaves hasInitialized set so init still throws; quote, ETA, final
	 * costs and job id are untouched either way.
	 */
	public void clear(boolean clearJourney) {
		timeArrived = -1;
		isBooked=false;
		status=null;
		editState=EditState.NOT_INITIALIZED;
		lastSearch=null;
		pickUpDirections=null;
		inTaxiDirections=null;
		blackcabPrice=-1;
		if(clearJourney){
			hasInitialized = false;
			points.clear();
			// init relies on these two sitting at indexes 0 and 1.
			points.add(new JourneyPoint(PointType.START_POINT));
			points.add(new JourneyPoint(PointType.END_POINT));
			editablePoint=null;
			lastDirections=null;
		}
		setDriver(null);
		setChanged();
	}

	/**
	 * True when the count differs, e.g. 3 points against 2 places, without comparing; otherwise
	 * true at the first index where the incoming place is not equal to the current one.
	 */
	private boolean hasPointsChanged(Place[] place) {
		boolean hasChanged=true;
		if(points.size()==place.length){
			hasChanged=false;
			for(int i=0;i<place.length;i++){
				JourneyPoint point = getJourneyPoint(i);
				Place placeA = point.getPlace();
				Place placeB = place[i];
				if(!placeB.equals(placeA)){
					hasChanged=true;
					break;
				}
			}
		}
		return hasChanged;
	}

	/**
	 * The response's job status must be non-null, because it is dereferenced after setJobStatus.
	 * When points are rebuilt there must be at least two places, because points.get(1) becomes the
	 * editable point.
	 */
	public void setBookedJobResponse(JobResponse jr){
		setJobStatus(jr.getJobStatus());
		setFinalCostTotal(jr.getTotalCost());
		setFinalCostParking(jr.getParkingCost());
		setFinalCostWaitTime(jr.getWaitTimeCost());
		setQuote(jr.getQuote());
		setEtaMillis(jr.getEtaTimeMillis());
		setTimeDriverArrived(jr.getTimeDriverArrived());
		Place[] place = jr.getPlaces();
		// Points are rebuilt only when places differ, so an unchanged response keeps the existing
		// point objects and their observers.
		if(hasPointsChanged(place)){
			points.clear();
			for(int i=0;i<place.length;i++){
				PointType type;
				// First place is START, last is END, the rest VIA: 4 places give START, VIA, VIA,
				// END.
				if(i==0){
					type=PointType.START_POINT;
				}else if(i==place.length-1) {
					type=PointType.END_POINT;
				}else{
					type=PointType.VIA_POINT;
				}
				JourneyPoint p = new JourneyPoint(type);
				// true marks the position as user-set, so hasCompletePoints and getFirstUnsetPoint
				// count the point as set.
				p.setGeoCodedPlace(place[i], true);
				p.setAddressState(AddressState.FOUND);
				p.notifyObservers();
				points.add(p);
			}
			editablePoint = points.get(1);
			setChanged();
		}
		setBooked(this.status.indicatesJobInProgress());
		setBookedJobId(jr.getJobId());
		// The first response also counts as initialization, so a later init call throws.
		if(!hasInitialized){
			hasInitialized=true;
			setChanged();
		}
	}


	public int getFinalCostParking() {
		return finalCostParking;
	}
	
	public int getFinalCostTotal() {
		return finalCostTotal;
	}


	public int getFinalCostWaitTime() {
		return finalCostWaitTime;
	}

	public void setFinalCostParking(int costParking) {
		if(finalCostParking!=costParking){
			this.finalCostParking = costParking;
			setChanged();
		}
	}
	public void setFinalCostTotal(int costTotal) {
		if(finalCostTotal!=costTotal){
			this.finalCostTotal = costTotal;
			setChanged();
		}
	}

	public void setFinalCostWaitTime(int costWaitTime) {
		if(finalCostWaitTime!=costWaitTime){
			this.finalCostWaitTime = costWaitTime;
			setChanged();
		}
	}

	public boolean hasInitialized(){
		return hasInitialized;
	}
	
	/**
	 * Needs hasInitialized false and the two points left by clear(true). The start gets a user-set
	 * position that needs geocoding, but the end gets only a display position, so
	 * getFirstUnsetPoint then returns the end.
	 */
	public void init(double lat, double lon){
		if(hasInitialized){
			throw new IllegalArgumentException("Already initialized. Call clear first");
		}
        JourneyPoint start = points.get(0);
        JourneyPoint end   = points.get(1);
        
        start.setLatLon(lat, lon);
        end.setDisplayLatLon(lat, lon);
        editablePoint=points.get(1);
        hasInitialized =true;
        setChanged();
	}
	
	public void setJobStatus(JobStatus status){
		if(this.status!=status){
			this.status=status;
			setChanged();
		}
	}

	/**
	 * Maps job status to the index of the next point. DRIVER_ARRIVED and PASSENGER_ON_BOARD give
	 * 1, and ARRIVED_VIA_n or DEPARTED_VIA_n give n+2, e.g. VIA_1 gives 3. Other statuses give 0
	 * while the passenger is on board and payment is not processed, else -1. Null gives -1.
	 */
	public int getNextInJourneyPointIndex() {
		if(status == null) return -1;
		switch(status){
		case DRIVER_ARRIVED:
		case PASSENGER_ON_BOARD:
			return 1;
		case ARRIVED_VIA_0:
		case DEPARTED_VIA_0:
			return 2;
		case ARRIVED_VIA_1:
		case DEPARTED_VIA_1:
			return 3;
			
		case ARRIVED_VIA_2:
		case DEPARTED_VIA_2:
			return 4;
			
		case ARRIVED_VIA_3:
		case DEPARTED_VIA_3:
			return 5;
			
		case ARRIVED_VIA_4:
		case DEPARTED_VIA_4:
			return 6;
			
		case ARRIVED_VIA_5:
		case DEPARTED_VIA_5:
			return 7;			

		default:
			if(status.indicatesPassengerOnBoard() && !status.indicatesPaymentProcessed()){
				return 0;
			}else{
				return -1;
			}
		}
	}
	
	public void setBookedJobId(String job){
		if(!equals(bookedJobId, job)){
			bookedJobId=job;
			setChanged();
		}
	}

	public String getBookedJobId() {
		return bookedJobId;
	}
	
	public long getTimeArrived() {
		return timeArrived;
	}

	public void setTimeDriverArrived(long time) {
		if(timeArrived != time){
			timeArrived = time;
			setChanged();
		}
	}

	/**
	 * Free waiting ends FREE_WAITING_TIME_MILLIS after timeArrived; the result is the time left
	 * until then, clamped at 0.
	 */
	public long getWaitTimeRemainingMillis(){
		long waitTimeOver = timeArrived + BouncePassenger.FREE_WAITING_TIME_MILLIS;
        return Math.max(0, waitTimeOver - System.currentTimeMillis());
	}

	public JobStatus getStatus() {
		return status;
	}

	/**
	 * Moves driverObserver from the old driver to the new one, so only the current driver's
	 * changes mark the journey changed; passing the same instance does nothing.
	 */
	public void setDriver(DriverDetails driver) {
		if(this.driver!=driver) {
			if(this.driver!=null) this.driver.deleteObserver(driverObserver);
			this.driver=driver;
			if(this.driver!=null) this.driver.addObserver(driverObserver);
			setChanged();
		}
	}

	public DriverDetails getDriver() {
		return driver;
	}

	/**
	 * Points are cloned, so later edits to the live points do not alter the snapshot.
	 */
	public void saveBookedData() {
		savedPoints.clear();
		savedQuote = quote;
		savedDirections = lastDirections;
		for(int i =0; i<points.size();i++){
			savedPoints.add(points.get(i).clone());
		}
		setChanged();
	}

	/**
	 * Requires an earlier saveBookedData with at least two points, otherwise points.get(1) throws.
	 */
	public void restoreBookedData() {
		points.clear();
		points.addAll(savedPoints);
		lastDirections= savedDirections;
		quote = savedQuote;
		editablePoint=points.get(1);
		setChanged();
	}

	public void setBooked(boolean isBooked) {
		if(this.isBooked!=isBooked){
			this.isBooked=isBooked;
			setChanged();
		}
	}

	public boolean isBooked() {
		return isBooked;
	}

	public void setQuote(int quote) {
		if(this.quote!=quote){
			this.quote=quote;
		}
	}

	/**
	 * Prefers in-taxi directions: creation time plus duration minus now, e.g. created 1,000,
	 * duration 600,000, now 301,000 gives 300,000. Otherwise timeArrived is the start with the
	 * last directions' duration. Returns -1 when neither exists, and clamps the rest at 0.
	 */
	public long getMillisUntilDestinationArrival(){
		if(inTaxiDirections!=null) {
			long time = System.currentTimeMillis();
			long timeUntilArrival = ( inTaxiDirections.getTimeCreated() - time + inTaxiDirections.getDurationMillis());
			return Math.max(0, timeUntilArrival);
		} else if(lastDirections!=null){
			long time = System.currentTimeMillis();
			long timeUntilArrival = ( timeArrived - time + lastDirections.getDurationMillis());
			return Math.max(0, timeUntilArrival);
		} else {
			return -1;
		}
	}
	
	/**
	 * Counts down from pickup directions only once booked; otherwise returns etaMillis, which is
	 * -1 after a null search.
	 */
	public long getMillisUntilPickUp(){		
		if(isBooked && pickUpDirections!=null) {
			long time = System.currentTimeMillis();
			long timeUntilPickup = ( pickUpDirections.getTimeCreated() - time + pickUpDirections.getDurationMillis());
			return Math.max(0, timeUntilPickup);			
		}else{
			return etaMillis;
		}
	}
	public GoogleDirections getPickUpDirections() {
		return pickUpDirections;
	}

	public GoogleDirections getInTaxiDirections() {
		return inTaxiDirections;
	}

	public void setInTaxiDirections(GoogleDirections inTaxi) {
		if(inTaxiDirections!=inTaxi){
			inTaxiDirections=inTaxi;
			setChanged();
		}
	}

	public void setPickUpDirections(GoogleDirections p) {
		if(pickUpDirections!=p){
			pickUpDirections=p;
			setChanged();
		}
		
	}

	public GoogleDirections getLastDirections() {
		return lastDirections;
	}

	public void setLatestDirections(GoogleDirections latestDirections) {
		if(lastDirections!=latestDirections){
			lastDirections=latestDirections;
			setChanged();
		}
	}
	/**
	 * Compared by reference; quote and ETA follow the search, and a null search sets both to -1.
	 */
	public void setLatestSearch(SearchResult result) {
		if(lastSearch!=result){
			lastSearch=result;
			quote = result==null ? -1 : result.getQuote();
			etaMillis =result==null ? -1 : result .getEtaMillis();
			setChanged();
		}
	}
	public void setEtaMillis(int etaMillis) {
		if(this.etaMillis != etaMillis){
			this.etaMillis = etaMillis;
			setChanged();
		}
	}
	public int getEtaMillis() {
		return etaMillis;
	}

	public void setEditState(EditState editState) {
		if(this.editState!=editState){
			this.editState=editState;
			setChanged();
		}
	}

	public EditState getEditState() {
		return editState;
	}

	public SearchResult getLastSearch() {
		return lastSearch;
	}

	public int getQuote() {
		return quote;
	}

	/**
	 * Resets the point to unset and drops the directions, since the route no longer holds.
	 * Clearing the start discards the whole search; another point only invalidates the quote, both
	 * in the search and here. Always sets NEW_MODIFYING and marks changed, bypassing
	 * setEditState's equality check.
	 */
	public void clearJourneyPoint(JourneyPoint p) {
		p.clearSetLatLong();
		p.setAddressState(AddressState.NOT_INITIALISED);
		// Notifies the point's own observers now; the journey is only marked changed.
		p.notifyObservers();
		setLatestDirections(null);
		if(p.getPointType() == PointType.START_POINT){
			setLatestSearch(null);
		}else{
			if(lastSearch!=null){
				lastSearch.setQuote(-1);
				quote = -1;
			}
		}
		editState = EditState.NEW_MODIFYING;
		setChanged();
	}

	public boolean canEditPoints(){
		return editState != EditState.NOT_EDITABLE && editState != EditState.EDIT_CANCELABLE_ONLY;
	}
	public JourneyPoint getEditablePoint() {
		return canEditPoints() ? editablePoint : null;
	}

	public void setEditablePoint(JourneyPoint editablePoint) {
		if(this.editablePoint!=editablePoint){
			this.editablePoint=editablePoint;
			setChanged();
		}
	}
	
	/**
	 * Inserts before the last point, e.g. [start, end] becomes [start, via, end], copying
	 * editablePoint's position for display, so editablePoint must be non-null. The position is not
	 * user-set, so getFirstUnsetPoint and hasCompletePoints treat the new point as unset, and the
	 * editable point stays as it was.
	 */
	public JourneyPoint addViaPoint(){
		JourneyPoint p = new JourneyPoint(PointType.VIA_POINT);
		p.setDisplayLatLon(editablePoint.getLat(), editablePoint.getLon()); 
		points.add(points.size()-1,p);
		editState = EditState.NEW_MODIFYING ;
		setChanged();
		return p;
	}

	public int getNumJourneyPoints() {
		return points.size();
	}

	public JourneyPoint getJourneyPoint(int i) {
		return points.get(i);
	}

	/**
	 * True when every point other than ignore, matched by identity, has a user-set position and a
	 * place; an empty list gives true.
	 */
	public boolean hasCompletePoints(JourneyPoint ignore) {
		for(int i =0;i< points.size();i++){
			JourneyPoint jp = points.get(i);
			if(jp == ignore) continue;
			if(!jp.hasUserSetLonLat() || jp.getPlace() == null){
				return false;
			}
		}
		return true;
	}

	public boolean hasUserSetFromPoint(){
		JourneyPoint j = getJourneyPoint(0);
		return j.hasUserSetLonLat();
	}
	
	/**
	 * First point in list order without a user-set position, or null when all are set.
	 */
	public JourneyPoint getFirstUnsetPoint() {
		for(int i =0;i< points.size();i++){
			JourneyPoint jp = points.get(i);
			if(!jp.hasUserSetLonLat()){
				return jp;
			}
		}
		return null;
	}
	
	/**
	 * Relays any driver change as a change of the journey, without notifying.
	 */
	private Observer driverObserver = new Observer(){

		@Override
		public void update(Observable observable, Object data) {
			Journey.this.setChanged();			
		}
		
	};

	public int getBlackcabPrice() {
		return blackcabPrice;
	}

	public void setBlackcabPrice(int blackcabPrice) {
		if(this.blackcabPrice != blackcabPrice){
			this.blackcabPrice = blackcabPrice;
			setChanged();
		}		
	}
}
