/*
 * Runs CredentialMigration.getInstance(context).migrate() on an AsyncTask worker thread; nothing
 * is passed in, reported as progress or returned to the UI thread.
 */
package com.solrator.identityGuard.mobilesc.sdk.credential;

import android.content.Context;
import android.os.AsyncTask;

class BackgroundTask extends AsyncTask<Void, Void, Void> {

    private Context context;

    public BackgroundTask(Context context) {
        this.context = context;
    }

    @Override
    protected Void doInBackground(Void... voids) {

        CredentialMigration.getInstance(this.context).migrate();

        return null;
    }
}
