/*
 * Holds three integer counters, common, activity and chat, as plain public fields.
 */
package com.quamedor.onedollar.models;

public class Badge {

	public int common;
	
	public int activity;

	public int chat;
}
