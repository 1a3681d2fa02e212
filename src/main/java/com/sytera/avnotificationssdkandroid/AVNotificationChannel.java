package com.sytera.avnotificationssdkandroid;

/**
 * One channel for CreateNotificationChannels, built by Unity from its three strings.
 */
public class AVNotificationChannel
{
	public String channelId;
	public String channelName;
	public String channelDescription;
	
	public AVNotificationChannel(String channelId, String channelName, String channelDescription)
	{
		this.channelId = channelId;
		this.channelName = channelName;
		this.channelDescription = channelDescription;
	}
}
