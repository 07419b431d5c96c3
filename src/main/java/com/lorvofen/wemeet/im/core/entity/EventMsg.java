/*
 * Plain holder whose fields are all strings. Most setters use snake_case names such as
 * setAlert_msg, while every getter is camelCase. Under bean naming the property a setter writes
 * therefore differs from the one its getter reads, so renaming either side changes the key that a
 * bean-style mapper binds.
 */
package com.lorvofen.wemeet.im.core.entity;

/**
 * An official event notice (system message type 170). It is stored as JSON in the message column
 * and read back by the message list and the official event screen.
 */
public class EventMsg {
	private String title;
	private String alertMsg;
	private String redirectUri;
	private String iconUrl;
	private String eventType;
	private String grainIncome;
	private String myIncome;
	private String inviteNum;
	private String finishSend;
	private String inviteCode;

	public String getTitle() {
		return title;
	}

	/**
	 * setTitle and setEventType are the only camelCase setters, so their property names are title
	 * and eventType, unlike alert_msg or invite_code.
	 */
	public void setTitle(String title) {
		this.title = title;
	}

	public String getAlertMsg() {
		return alertMsg;
	}

	public void setAlert_msg(String alertMsg) {
		this.alertMsg = alertMsg;
	}

	public String getRedirectUri() {
		return redirectUri;
	}

	public void setRedirect_uri(String redirectUri) {
		this.redirectUri = redirectUri;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public void setIcon_url(String iconUrl) {
		this.iconUrl = iconUrl;
	}

	public String getEventType() {
		return eventType;
	}

	public void setEventType(String eventType) {
		this.eventType = eventType;
	}

	public String getGrainIncome() {
		return grainIncome;
	}

	public void setGrain_income(String grainIncome) {
		this.grainIncome = grainIncome;
	}

	public String getMyIncome() {
		return myIncome;
	}

	public void setMy_income(String myIncome) {
		this.myIncome = myIncome;
	}

	public String getInviteNum() {
		return inviteNum;
	}

	public void setInvite_num(String inviteNum) {
		this.inviteNum = inviteNum;
	}

	public String getFinishSend() {
		return finishSend;
	}

	public void setFinish_send(String finishSend) {
		this.finishSend = finishSend;
	}

	public String getInviteCode() {
		return inviteCode;
	}

	public void setInvite_code(String inviteCode) {
		this.inviteCode = inviteCode;
	}
}
