/*
 * Runs CredentialMigration.migrate with the Context given at construction as an Android AsyncTask.
 * doInBackground delegates to initialize, which can also be called directly to migrate on the
 * current thread; both return null.
 */
package com.solrator.identityGuard.mobilesc.sdk;

import android.content.Context;
import android.os.AsyncTask;

import com.solrator.identityGuard.mobilesc.sdk.credential.CredentialMigration;

class CredentialInitTask extends AsyncTask<Void, Void, Void> {
    private Context context;

    public CredentialInitTask(Context context) {
        this.context = context;
    }

    public Void initialize(Void... params) {
        CredentialMigration.migrate(this.context);
        return null;
    }

    @Override
    public Void doInBackground(Void... params) {
        return initialize(params);
    }
}
