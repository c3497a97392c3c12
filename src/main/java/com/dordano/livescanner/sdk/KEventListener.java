/*
 * Callbacks for recognition outcomes, pausing and resuming recognition by id, errors and
 * informational messages.
 */
package com.dordano.livescanner.sdk;

public interface KEventListener {
	public void onImageRecognized(KEvent event);
	public void onImageNotRecognized(KEvent event);
	public void onPauseDordanoRecognition(String id);
	public void onContinueDordanoRecognition(String id);
	public void onError(Exception e);
	public void onInfo(String msg);
}
