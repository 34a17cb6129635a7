package com.jalralia.view.activity;

/**
 * Result codes shared between activities and the activity that started them,
 * used with
 * {@link android.app.Activity#startActivityForResult startActivityForResult},
 * {@link android.app.Activity#setResult setResult} and
 * {@link android.app.Activity#finish finish}.
 */
public class ActivityRes
{
    /**
     * Account details updated.
     */
    public static final int ACCOUNT_UPDATED = 5700;

    /**
     * Card registration was aborted.
     */
    public static final int REGISTER_CARD_ABORTED = 5698;

    /**
     * Account creation was aborted.
     */
    public static final int CREATE_ACCOUNT_ABORTED = 5699;

    /**
     * The On My Way contact has been changed.
     */
    public static final int ON_MY_WAY_CONTACT_CHANGED = 5701;

    /**
     * Password has been reset
     */
    public static final int PASSWORD_RESET = 5702;
    
    /**
     * Job booked successfully
     */
    public static final int BOOKING_MADE = 5703;
    
    /**
     * The job booking could not be made.
     */
    public static final int BOOKING_NOT_MADE = 5704;
    
    /**
     * The job has been cancelled.
     */
    public static final int BOOKING_CANCELLED = 5705;
    
    /**
     * The passengers account has been blocked
     */
    public static final int BOOKING_ACCOUNT_BLOCKED = 5706;
    
    /**
     * There is an unpaid negative balance on the account.
     */
    public static final int BOOKING_NEGATIVE_BALANCE = 5707;
}
