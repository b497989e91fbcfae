package com.cytatra.mr_plugin;

import android.app.AlertDialog;

public final class AlertDialogTask implements Runnable {
    public final ExtendUnityPlayerActivity activity;
    private final String alertTitle;
    private final String alertMessage;

    public AlertDialogTask(ExtendUnityPlayerActivity playerActivity) {
        this.activity = playerActivity;
        this.alertTitle = playerActivity.alertTitle;
        this.alertMessage = playerActivity.alertMessage;
    }

    @Override
    public final void run() {
        // The dialog is built on the shared static instance, not on the activity passed in, which
        // only supplies the text (taken when the task is made) and result field.
        AlertDialog.Builder builder = new AlertDialog.Builder(ExtendUnityPlayerActivity.mInst);
        builder.setTitle(this.alertMessage);
        builder.setMessage(this.alertTitle);
        builder.setNeutralButton("OK", new NeutralButtonListener(this));
        builder.setOnDismissListener(new DialogDismissListener(this));
        ExtendUnityPlayerActivity.myLog("Showing alert dialog: " + this.alertTitle);
        builder.create().show();
    }
}
