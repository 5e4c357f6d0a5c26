/*
 * Relays FirmwareUploader transfer events to an ActivityFwUpdate screen. Each callback moves its
 * work onto the UI thread with runOnUiThread before touching the activity's progress bar, status
 * text and buttons. Callbacks can therefore arrive on any thread.
 */
package com.tcs.app;

import android.graphics.Color;
import android.view.View;

import app.core.TcsManager;

class UpdateListener implements FirmwareUploader.TransferListener {
	final private ActivityFwUpdate owner;

	UpdateListener (ActivityFwUpdate top) {
		owner = top;
	}

	/**
	 * Fills the bar, hides cancel and shows restart, leaving restart as the next action.
	 */
	private void showDone () {
		owner.progressBar.setProgress(100);
		owner.statusText.setText(owner.getString(R.string.fwUpdDone));
		owner.cancelButton.setVisibility(View.GONE);
		owner.restartButton.setVisibility(View.VISIBLE);
		TcsManager.setFirmwareUpdateStarted(true);
	}

	@Override
	public void onFinished() {
		owner.runOnUiThread(this::showDone);
	}

	/**
	 * Shows the uploader's byte code in parentheses and re-enables cancel so the user can leave;
	 * the update button stays disabled.
	 */
	private void showErrorCode (byte code) {
		owner.showError(owner.getString(R.string.fwUpdErr) + " ("+code+"): \n" + owner.getString(R.string.fwUpdErrDone));
		owner.cancelButton.setEnabled(true);
	}

	@Override
	public void onError(byte code) {
		owner.runOnUiThread(() -> {
			showErrorCode(code);
		});
	}

	private void showStart () {
		owner.showError(null);
		owner.statusText.setTextColor(Color.WHITE);
		owner.statusText.setText(owner.getString(R.string.fwUpdStarted));
		owner.progressBar.setProgress(0);
		owner.progressBar.setVisibility(View.VISIBLE);
	}

	private void showProgress (int percent) {
		owner.showError(null);
		owner.statusText.setTextColor(Color.WHITE);
		owner.progressBar.setProgress(percent);
		owner.statusText.setText(owner.getString(R.string.fwUpdDoing) + " " + percent + "%");
	}

	@Override
	public void onProgress(int percent) {
		owner.runOnUiThread(() -> {
			showProgress(percent);
		});
	}

	@Override
	public void start() {
		owner.runOnUiThread(this::showStart);
	}
}
