package com.cytatra.mr_plugin;

import android.app.AlertDialog;

public final class AlertDialogTask implements Runnable {
    public final ExtendUnityPlayerActivity activity;

    public AlertDialogTask(ExtendUnityPlayerActivity playerActivity) {
        this.activity = playerActivity;
    }

    @Override
    public final void run() {
        // The dialog is built on the shared static instance, not on the activity passed in, which
        // only supplies the text and result field.
        AlertDialog.Builder builder = new AlertDialog.Builder(ExtendUnityPlayerActivity.mInst);
        builder.setTitle(this.activity.alertMessage);
        builder.setMessage(this.activity.alertTitle);
        builder.setNeutralButton("OK", new NeutralButtonListener(this));
        builder.setOnDismissListener(new DialogDismissListener(this));
        ExtendUnityPlayerActivity.myLog("Showing alert dialog: " + this.activity.alertTitle);
        builder.create().show();
    }
}
