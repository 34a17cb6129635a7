/*
 * Plain data holder for a passenger account, with getters and setters and no logic; fields stay at
 * Java defaults until set.
 */
package com.jalralia.json;

public class AccountData
{
	
	private String email;

	private String name;

	private String mobile;
		
	/**
	 * Boxed, so a balance that was never set is null rather than zero; callers that unbox it must
	 * check for null.
	 */
	private Integer balance;
	
	private boolean isPasswordAccount;
	
	/**
	 * Null until setCurrentJobId is called.
	 */
	private String currentJobId;
	
	private String passengerId;
	
	/**
	 * The card flag and the card details are set separately, so cardRegistered can be true while
	 * the digits and expiry are still null and zero.
	 */
	private boolean cardRegistered;
	private String cardDigits;
	private int cardExpiresYear;
	private int cardExpiresMonth;
	
	private String postcode;

	public String getCardDigits()
	{
		return cardDigits;
	}

	public int getCardExpiresYear()
	{
		return cardExpiresYear;
	}

	public int getCardExpiresMonth()
	{
		return cardExpiresMonth;
	}

	public String getEmail()
	{
		return email;
	}

	public String getName()
	{
		return name;
	}

	public String getMobile()
	{
		return mobile;
	}

	public boolean isCardRegistered()
	{
		return cardRegistered;
	}

	public void setEmail(String email)
	{
		this.email = email;

	}

	public void setName(String name)
	{
		this.name = name;
	}

	public void setMobile(String mobile)
	{
		this.mobile = mobile;
	}

	public void setBalance(Integer balance)
	{
		this.balance = balance;
	}

	public Integer getBalance()
	{
		return this.balance;
	}

	public void setPasswordAccount(boolean isPasswordAccount)
	{
		this.isPasswordAccount = isPasswordAccount;
	}

	public boolean isPasswordAccount()
	{
		return isPasswordAccount;
	}

	public void setPassengerId(String passengerId)
	{
		this.passengerId = passengerId;
	}

	public String getPassengerId()
	{
		return passengerId;
	}

	public void setCurrentJobId(String currentJobId)
	{
		this.currentJobId = currentJobId;
	}

	public String getCurrentJobId()
	{
		return currentJobId;
	}

	public void setCardRegistered(boolean cardRegistered)
	{
		this.cardRegistered = cardRegistered;
	}

	/**
	 * Sets digits, year and month together with no validation; all three are stored exactly as
	 * given.
	 */
	public void setCardDetails(String lastFourDigits, int expiresYear, int expiresMonth)
	{
		this.cardDigits = lastFourDigits;
		this.cardExpiresYear = expiresYear;
		this.cardExpiresMonth = expiresMonth;
	}

	public String getPostcode()
	{
		return postcode;
	}

	public void setPostcode(String postcode)
	{
		this.postcode = postcode;
	}
}
