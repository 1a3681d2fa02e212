/*
 * Declares the five host events: initialisation with its keys and session data, and a recording's
 * start, finish, upload or failure, each keyed by video UUID.
 */
package com.sytera.plugininterface.avclearview;

public interface ClearViewCallbacks
{
	void OnInitialised(String developerKey, String projectKey, String deviceId, String sessionId, int sessionNumber, String sessionTimestamp);
	
	void OnRecordingStarted(String videoUUID);
	
	void OnRecordingFinished(String videoUUID);
	
	void OnRecordingUploaded(String videoUUID);
	
	void OnRecordingFailed(String videoUUID, String errorMessage);
}
