/*
 * Polls the signalling server for live rooms on a background timer and keeps the latest reply in a
 * static string that isRoomLive queries. Each new instance schedules itself every 5 seconds,
 * starting after 100ms. Each query opens a fresh WebSocket and sends either a room-list request
 * or, when singleroom is set, a roomLive request for that room. It then waits 1.2 seconds for the
 * reply and disconnects. HandleMessage stores the reply, rewriting a single-room reply that
 * contains "live" to the quoted room id.
 */
package com.zalvavik.fudtime.supnew;

import com.zalvavik.fudtime.utils.Common;

import android.util.Log;

import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketAdapter;
import com.neovisionaries.ws.client.WebSocketException;
import com.neovisionaries.ws.client.WebSocketFactory;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.ssl.SSLContext;

public class BroadcastSocket extends TimerTask {

	public static String singleroom=null;

	public static synchronized void Reset(){
		response = "";
	}

	/**
	 * Written by the timer thread and read by callers; every access goes through a synchronized
	 * static method.
	 */
	static String response = "";

	String resp_buf = "";
	/**
	 * Starts above 3 so the first tick queries at once.
	 */
	int timercnt = 5;
	Timer refreshtimer = new Timer();

	/**
	 * Matches the quoted id, so room abc finds "abc" in the reply but not "abcd".
	 */
	public static synchronized boolean isRoomLive(String roomid) {
		String rid = "\"" + roomid + "\"";
		return response != null && (response.contains(rid) || rid.equals(response));
	}


	public static synchronized void setSingleroom(String s){
		singleroom = s;
	}

	static synchronized void HandleMessage(String text){
		if(singleroom!=null){
			if(text.contains("\"live\"")) {
				response = "\""+singleroom+"\"";
				return;
			}
		}
		response = text;
	}

	/**
	 * After cancelling, run is no longer called, and the instance cannot be rescheduled because
	 * its timer is gone.
	 */
	public void StopThread(){
		refreshtimer.cancel();
		refreshtimer.purge();
		refreshtimer = null;
	}
	public BroadcastSocket(){
		refreshtimer.schedule(this,100,5000);
	}


	@Override
	public void run() {
			timercnt++;
			// Poll every tick for a single room, otherwise only every fourth tick
			if(singleroom!=null||timercnt>3){
				timercnt =0;
	WebSocket ws = null;
			try {
				Log.w("BROADCAST_INFO","Refresh");
				WebSocketFactory wsf = new WebSocketFactory();
				wsf.setConnectionTimeout(3500);
				SSLContext context = SSLContext.getDefault();
				wsf.setSSLContext(context);
				ws = wsf.createSocket(Common.WS_URL);
				ws.addExtension("permessage-deflate");
				ws.addListener(new WebSocketAdapter() {
					@Override
					public void onTextMessage(WebSocket websocket, String message) {
						// Closes after the first message, so each connection yields one reply.
						websocket.flush();
						websocket.sendClose();
						websocket.flush();
						websocket.disconnect();
						HandleMessage(message);
					}
				});
				ws.connect();

				if(singleroom!=null){

					ws.sendText("{\"id\":\"roomLive\",\"roomId\":\""+singleroom+"\"}");
				}else{
					ws.sendText("{\"id\":\"roomList\"}");
				}
				ws.flush();
				// Gives the reply time to arrive before the socket is closed.
				Thread.sleep(1200);

				ws.disconnect();
				ws = null;

			} catch (IOException e) {
				e.printStackTrace();
			} catch (WebSocketException e) {
				e.printStackTrace();
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				e.printStackTrace();
			} finally {
				if (ws != null) {
					try {
						ws.disconnect();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
}
