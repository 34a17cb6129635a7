/*
 * Maps job status strings from the server to constants. Each constant carries three flags (job in
 * progress, passenger aboard, payment processed) and a running-order rank. isInRunningOrder
 * compares ranks to decide whether a new status moves the job forward. Rank -1 marks
 * cancellations, a no-show and an exceptional completion, and these are accepted after any status.
 */
package com.jalralia.model;

public enum JobStatus {
	/**
	 * NO_DRIVERS_FOUND and DRIVER_ALLOCATED share rank 1. Either can follow FINDING_DRIVERS, but
	 * neither can follow the other.
	 */
	FINDING_DRIVERS ("finding_drivers", false, false, false, 0), 
	NO_DRIVERS_FOUND ("no_drivers_found", false, false, false, 1), // allocate at least 2 spaces for each via point ...
	DRIVER_ALLOCATED("driver_allocated", true, false, false, 1),
	DRIVER_ARRIVED("driver_arrived", true, false, false, 2),
	PASSENGER_ON_BOARD("passenger_on_board", true, true, false, 3),
	/**
	 * Each via point takes two consecutive ranks, arrival then departure, for via points 0 to 5.
	 */
	ARRIVED_VIA_0("arrived_via_0", true, true, false, 4),
	DEPARTED_VIA_0("departed_via_0", true, true, false, 5),
	ARRIVED_VIA_1("arrived_via_1", true, true, false, 6),
	DEPARTED_VIA_1("departed_via_1", true, true, false, 7),
	
	ARRIVED_VIA_2("arrived_via_2", true, true, false, 8),
	DEPARTED_VIA_2("departed_via_2", true, true, false, 9),
	
	ARRIVED_VIA_3("arrived_via_3", true, true, false, 10),
	DEPARTED_VIA_3("departed_via_3", true, true, false, 11),
	
	ARRIVED_VIA_4("arrived_via_4", true, true, false, 12),
	DEPARTED_VIA_4("departed_via_4", true, true, false, 13),
	
	ARRIVED_VIA_5("arrived_via_5", true, true, false, 14),
	DEPARTED_VIA_5("departed_via_5", true, true, false, 15),
	
	ARRIVED_DESTINATION("arrived_destination", true, false, false, 16),
	/**
	 * The three payment states share rank 17, so once one is reached none of the others is
	 * accepted as a later step.
	 */
	PAYMENT_RECEIVED("payment_received", false, false, true, 17),
	PAYMENT_CONFIRMED("payment_confirmed", false, false, true, 17),
	PAYMENT_NOT_RECEIVED("payment_not_received", false, false, true, 17),
	
	PASSENGER_NO_SHOW("passenger_no_show", false, false, false, -1),
	CANCELLED_BY_DRIVER("cancelled_by_driver", false, false, false, -1),
	CANCELLED_BY_ADMIN("cancelled_by_admin", false, false, false, -1),
	CANCELLED_BY_PASSENGER("cancelled_by_passenger", false, false, false, -1),
	COMPLETED_EXCEPTIONAL("completed_exceptional", false, false, true, -1);

	
	private String serverString;
	private boolean indicatesJobInProgress;
	private boolean indicatesPassengerOnBoard;
	private boolean indicatesPaymentProcessed;
	private int runningOrder;
	
	private JobStatus(String serverString, boolean indicatesJobInProgress, boolean indicatesPassengerOnBoard, boolean indicatesPaymentProcessed, int runningOrder) {
		this.serverString = serverString;
		this.indicatesJobInProgress = indicatesJobInProgress;
		this.indicatesPaymentProcessed = indicatesPaymentProcessed;
		this.indicatesPassengerOnBoard = indicatesPassengerOnBoard;
		this.runningOrder = runningOrder;
	}
	public String getServerString() {
		return serverString;
	}
	public boolean indicatesJobInProgress() {
		return this.indicatesJobInProgress;
	}
	public boolean indicatesPaymentProcessed() {
		return this.indicatesPaymentProcessed;
	}
	public boolean indicatesPassengerOnBoard() {
		return indicatesPassengerOnBoard;
	}
	public static JobStatus getByServerString(String value) {
		for (JobStatus s : JobStatus.values()) {
			// A null or unknown string matches no constant and gives null.
			if (s.serverString.equals(value)) return s; 
		}
		return null;
	}
	public boolean isInRunningOrder(JobStatus jobStatus) {
		// Only a strictly higher rank counts as forward. From DRIVER_ARRIVED (2),
		// PASSENGER_ON_BOARD (3) is true, DRIVER_ALLOCATED (1) is false, and CANCELLED_BY_DRIVER
		// (-1) is true. A current status of rank -1 is below every rank, so anything follows it.
		return jobStatus.runningOrder == -1 || jobStatus.runningOrder > this.runningOrder;
	}
}
