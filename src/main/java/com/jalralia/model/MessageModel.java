/*
 * Keeps chat messages in lists keyed by type, and persists the highest inbound sequence number in
 * private SharedPreferences so it survives restarts. Each added message is observed, so a
 * notification from any message at once notifies the model's observers, while adds and read marks
 * only mark the model changed. Every lookup goes through getMessageList, which creates and stores
 * an empty list for an unknown key.
 */
package com.jalralia.model;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

public class MessageModel extends Observable {
	private Map<String,List<Message>> messages = new HashMap<String, List<Message>>();
	private SharedPreferences lastMsgSeqPrefs;
	public MessageModel(Context context){
		lastMsgSeqPrefs=context.getSharedPreferences("last-msg-seq", Context.MODE_PRIVATE);
	}
	private InnerObserver observer = new InnerObserver();
	/**
	 * Forwards any message notification straight to the model's observers.
	 */
	private class InnerObserver implements Observer{

		@Override
		public void update(Observable observable, Object data) {
			setChanged();
			notifyObservers();
		}
		
	}
	
	/**
	 * Same as adding each message singly, but with one setChanged at the end.
	 */
	public void add (String forType, Message[] messages){
		for(Message m : messages){
			if(!m.isOutbound()){
				setLastMessageSequenceNum(m.getSequenceNumber());
			}
			getMessageList(forType).add(m);	
			m.addObserver(observer);
		}
		setChanged();
	}

	/**
	 * Never returns null; because the list is created on a miss, read-only calls such as
	 * unreadCount, numMessages and get also store an empty entry for a new key.
	 */
	public List<Message> getMessageList(String forType) {
		List<Message> messageList = messages.get(forType);
		if(messageList==null){
			messageList = new ArrayList<Message>();
			messages.put(forType, messageList);
		}
		return messageList;
	}

	public void add(String forType, Message message) {

		if(!message.isOutbound()){			
			setLastMessageSequenceNum(message.getSequenceNumber());
		}
		getMessageList(forType).add(message);
		message.addObserver(observer);
		setChanged();
	}

	/**
	 * Marks changed only if at least one message was unread; setRead does not mark the message
	 * itself changed, so nothing is relayed.
	 */
	public void markAllAsRead(String forType){
		List<Message> msgs = getMessageList(forType);
		for(Message msg : msgs){
			if(!msg.isRead()) {
				msg.setRead(true);
				setChanged();
			}
		}
	}
	
	public void markAsRead(Message m) {
		m.setRead(true);
		setChanged();
	}
	
	/**
	 * Total unread messages across every key.
	 */
	public int unreadSize(){
		int unread =0;
		Iterator<String> keys = messages.keySet().iterator();
		while(keys.hasNext()){
			String id = keys.next();
			List<Message> messages = getMessageList(id);
			for(Message msg : messages){
				if(!msg.isRead()){
					unread++;
				}
			}			
		}
		return unread;
	}
	

	public int unreadCount(String fromId) {
		int unread =0;
		List<Message> messages = getMessageList(fromId);
		for(Message msg : messages){
			if(!msg.isRead()){
				unread++;
			}
		}
		return unread;
	}
	public int numMessages(String forType){
		return getMessageList(forType).size();
	}
	/**
	 * Linear scan returning the first match, or null; outbound messages all have sequence 0.
	 */
	public Message get(String fromId, long sequenceNumber) {
		List<Message> list = getMessageList(fromId);
		for(Message m : list){
			if(sequenceNumber==m.getSequenceNumber()){
				return m;
			}
		}
		return null;
	}
	/**
	 * Throws IndexOutOfBoundsException for an index outside the list.
	 */
	public Message get(String fromId, int index) {
		List<Message> list = getMessageList(fromId);
		return list.get(index);
	}
	
	/**
	 * Detaches the model's observer from every message before dropping the lists; the stored last
	 * sequence number is kept.
	 */
	public void clearAll(){
		Iterator<String> keys = messages.keySet().iterator();
		while(keys.hasNext()){
			String id = keys.next();
			List<Message> messages = getMessageList(id);
			for(Message msg : messages){
				msg.deleteObserver(observer);
			}			
		}
		messages.clear();
	}
	
	/**
	 * Only raises the stored value, e.g. stored 7 and seq 5 leaves 7; commit writes synchronously.
	 */
	public void setLastMessageSequenceNum(long seq){
		if(seq>getLastMessageSequenceNum()){
			SharedPreferences.Editor editor = lastMsgSeqPrefs.edit();
			editor.putLong("last-seq", seq);
			editor.commit();
		}
	}
	
	/**
	 * 0 when nothing has been stored yet.
	 */
	public long getLastMessageSequenceNum(){
		return lastMsgSeqPrefs.getLong("last-seq",0);
	}

}
