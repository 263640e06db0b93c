/*
 * Serializable holder for a status reply: an error number, a message, a status and a last-seen
 * value, all strings with plain getters and setters.
 */
package com.zalvavik.fudtime.model;

import java.io.Serializable;

public class UserStatusModel implements Serializable {

	private static final long serialVersionUID = 633956855520350887L;

	private String errNum;
	private String message;
	private String Status;
	private String LastSeen;
	
	
	public String getMessage() {
		return message;
	}
	public void setMessage(String message) {
		this.message = message;
	}
	public String getErrNum() {
		return errNum;
	}
	public void setErrNum(String errNum) {
		this.errNum = errNum;
	}
	public String getStatus() {
		return Status;
	}
	public void setStatus(String status) {
		Status = status;
	}
	public String getLastSeen() {
		return LastSeen;
	}
	public void setLastSeen(String lastSeen) {
		LastSeen = lastSeen;
	}
	
	
}
