/*
 * A chat message with sender, text, delivery status, read flag and sequence number, built only
 * through the two factories. Outbound messages start SENDING, read and with sequence 0; inbound
 * ones start DELIVERED, unread and with the given sequence.
 */
package com.jalralia.model;

import java.util.Observable;

public class Message extends Observable {
	private String from;
	private String text;
	private boolean hasRead;
	private Status status;
	private long seqNumber;
	private boolean isOutbound;
	
	
	public enum Status { SENDING, FAILED_TO_SEND, DELIVERED }
	
	private Message(String from, String text, boolean isOutbound, long seqNumber){
		this.from = from;
		this.text = text;
		this.seqNumber=seqNumber;
		this.isOutbound=isOutbound;
	}
	
	public static Message newOutboundMsg(String from, String text){
		Message m = new Message(from, text, true, 0);
		m.setStatus(Status.SENDING);
		m.hasRead=true;
		return m;
	}
	
	public static Message newInboundMsg(String from, String text, long seqNumber){
		Message m = new Message(from, text, false, seqNumber);
		m.setStatus(Status.DELIVERED);
		m.hasRead=false;
		return m;
	}
	
	public boolean isRead(){
		return hasRead;
	}

	public void setRead(boolean read){
		hasRead=read;
	}
	/**
	 * Marks changed without notifying, so MessageModel's observer hears of it only once someone
	 * calls notifyObservers.
	 */
	public void setStatus(Status status){
		this.status= status;
		setChanged();
	}
	
	public Status getStatus(){
		return status;
	}
	
	public boolean isOutbound(){
		return isOutbound;
	}
	
	/**
	 * from is read as type/id: for "a/42" getFromType gives "a" and getFromId gives "/42", slash
	 * included; with no slash the type is the whole string and the id is null.
	 */
	public String getFromId(){
		return from.indexOf("/")!=-1 ? from.substring(from.indexOf("/")) : null;
	}
	
	public String getFromType(){
		return from.indexOf("/")!=-1 ? from.substring(0, from.indexOf("/")) : from;
	}
	
	public String getFrom(){
		return from;
	}
	
	public String getText(){
		return text;
	}
	
	public long getSequenceNumber(){
		return seqNumber;
	}
}
