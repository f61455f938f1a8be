/*
 * Home screen listing the user's credentials. onCreate loads them from CredentialsProvider and
 * either shows the list, or shows a spinner and asks CertRetrievalManager to fetch them.
 * onCredentialsLoaded then switches to the list or to the empty screen. listState records which of
 * the three screens is up and gates onResume and back handling. The list is a RecyclerView backed
 * by CredentialAdapter, whose long-press selection, reported through SelectionListener, swaps the
 * settings menu item for delete. Intent extras carry a PinState, whose message appears as a
 * snackbar each time showCredentials runs.
 */
package com.elrero.android.pivd.credentialinfo;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.elrero.android.pivd.R;
import com.elrero.android.pivd.qr.ScanQrActivity;
import com.elrero.android.pivd.ui.BaseActionBarActivity;
import com.elrero.android.pivd.ui.CircularProgressView;
import com.elrero.android.pivd.ui.settings.SettingsActivity;

import shared.AppInjector;
import app.core.CertRetrievalManager;
import app.core.CredentialActions;
import app.core.Credential;
import app.core.CredentialsProvider;
import app.core.DialogHelper;

import java.util.TreeSet;

import javax.inject.Inject;

public class CredentialListActivity extends BaseActionBarActivity
    implements View.OnClickListener, CertRetrievalManager.CertRetrievalListener {

    @Inject
    public CertRetrievalManager credentialManager;

    @Inject
    public CredentialsProvider credentialsProvider;

    /**
     * An inner class, so that it can update selectedCredential and the menu of the enclosing
     * activity. On a long press the adapter calls onSelectionChanged(true) first and onSelected
     * after it.
     */
    public class SelectionListener {

        public void onSelected(final Credential credential) {
            selectedCredential = credential;
        }

        /**
         * Each selection change rebuilds the menu so that onPrepareOptionsMenu can swap delete and
         * settings. Losing the selection also drops selectedCredential.
         */
        public void onSelectionChanged(final boolean hasSelection) {
            invalidateOptionsMenu();
            if (!hasSelection) {
                selectedCredential = null;
            }
        }

        public void onInfoClicked(final Credential credential) {
            CredentialInfoActivity
                .launch(CredentialListActivity.this, credential.getName(), credential.getId());
        }
    }

    public enum ListState {
        WAITING_CREDENTIALS, CREDENTIALS_LIST, NO_CREDENTIALS
    }

    /**
     * NONE holds -1 in place of a string resource. showCredentials skips the snackbar for NONE, so
     * -1 never reaches getString.
     */
    public enum PinState {
        NONE(-1), SET(R.string.set_pin_success), CHANGED(R.string.change_pin_success),
        RESET(R.string.reset_pin_success);

        private int message;

        PinState(int message) {
            this.message = message;
        }

        public int getMessage() {
            return message;
        }
    }

    /**
     * Kept in step with the adapter's selection through SelectionListener, and read by
     * deleteCredential.
     */
    public Credential selectedCredential;

    /**
     * Stays null until onCreate calls showCredentials or showWaiting.
     */
    public ListState listState;
    public View listLayout;
    public CircularProgressView progressView;
    public CredentialAdapter adapter;

    /**
     * Creates the intent that opens the credential list in a new task without a PIN message.
     *
     * @param context the context
     * @return the intent
     */
    public static Intent createHomeIntent(final Context context) {
        Intent intent = new Intent(context, CredentialListActivity.class);
        intent.putExtra("pin_state", PinState.NONE);
        // NEW_TASK together with CLEAR_TASK starts the list as the only activity in a fresh task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        return intent;
    }

    /**
     * Creates the intent that opens the credential list in a new task and reports that the PIN was set.
     *
     * @param context the context
     * @return the intent to start {@link CredentialListActivity} with
     */
    public static Intent createPinSetIntent(Context context) {
        // Builds on the home intent so that it keeps the task-clearing flags, then overwrites
        // pin_state.
        Intent intent = createHomeIntent(context);
        intent.putExtra("pin_state", PinState.SET);
        return intent;
    }

    /**
     * Creates the intent that reports that the PIN was changed.
     *
     * @param context the context
     * @return the intent to start {@link CredentialListActivity} with
     */
    public static Intent createPinChangedIntent(Context context) {
        // Unlike the home and PIN-set intents, this one sets no task flags, so the list opens in
        // the caller's task.
        Intent intent = new Intent(context, CredentialListActivity.class);
        intent.putExtra("pin_state", PinState.CHANGED);
        return intent;
    }

    /**
     * Creates the intent that reports that the PIN was reset.
     *
     * @param context the context
     * @return the intent to start {@link CredentialListActivity} with
     */
    public static Intent createPinResetIntent(Context context) {
        Intent intent = new Intent(context, CredentialListActivity.class);
        intent.putExtra("pin_state", PinState.RESET);
        return intent;
    }

    public final void confirmDelete() {
        DialogHelper.confirm(this, (dialog, which) -> deleteCredential(dialog, which)).show();
    }

    private void deleteCredential(final DialogInterface dialog, final int which) {
        // Uses the selection recorded by SelectionListener. The adapter itself is updated only
        // later, in onCredentialRemoved.
        credentialManager.getOperations(this).delete(selectedCredential.getId());
    }

    public final void showCredentials() {
        listState = ListState.CREDENTIALS_LIST;
        setupList();

        // Every factory method above sets pin_state, and NONE is the only value that has no
        // message.
        final PinState pinState = (PinState) getIntent().getSerializableExtra("pin_state");
        if (pinState != PinState.NONE) {
            showSnackbar(pinState.getMessage());
        }
    }

    public final void setupList() {
        progressView.stopAnimation();
        progressView.setVisibility(View.GONE);
        listLayout.setVisibility(View.VISIBLE);

        final FloatingActionButton fab = listLayout.findViewById(R.id.floating_scan_qr_code_button);
        fab.setOnClickListener(this);
        final RecyclerView recyclerView = listLayout.findViewById(R.id.credentials_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Each call builds a new adapter with credentials read fresh from the provider.
        adapter = new CredentialAdapter(loadCredentials(), new SelectionListener());
        recyclerView.setAdapter(adapter);
        // Hides the scan button while the list moves and shows it again once scrolling stops.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(final RecyclerView recyclerView, final int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    fab.show();
                }
            }

            @Override
            public void onScrolled(final RecyclerView recyclerView, final int dx, final int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // A callback with zero vertical movement leaves the button alone. RecyclerView
                // also sends one with zero deltas after layout.
                if (dy != 0 && fab.isShown()) {
                    fab.hide();
                }
            }
        });
    }

    public final void showSnackbar(final int stringId) {
        final Snackbar snackbar = Snackbar.make(findViewById(R.id.root_view), getString(stringId), Snackbar.LENGTH_LONG);
        snackbar.setAction(android.R.string.ok, view -> dismissSnackbar(snackbar, view)).show();
    }

    /**
     * The view argument is unused, and the OK action only dismisses the snackbar.
     */
    private static void dismissSnackbar(final Snackbar snackbar, final View view) {
        snackbar.dismiss();
    }

    public final void showNoCredentials() {
        listState = ListState.NO_CREDENTIALS;
        progressView.stopAnimation();
        progressView.setVisibility(View.GONE);

        final Button scanQrButton = findViewById(R.id.scan_qr_code_button);
        scanQrButton.setOnClickListener(this);
        findViewById(R.id.no_credentials_layout).setVisibility(View.VISIBLE);
        listLayout.setVisibility(View.GONE);
        // The empty screen also changes the root background colour.
        findViewById(R.id.root_view).setBackgroundResource(R.color.no_credentials_screen_background_color);
    }

    public final boolean showNoCredentialsIfEmpty() {
        // Counts through adapter.getCount, which includes credentials that are not activated. The
        // list can therefore show no rows and still count as non-empty.
        if (adapter.getCount() == 0) {
            showNoCredentials();
            return true;
        }
        return false;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_credential_list);
        // Injection must come before loadCredentials, which reads credentialsProvider.
        AppInjector.get().inject(this);
        setupActionBar(R.string.app_name, false);
        listLayout = findViewById(R.id.credential_list_layout);
        progressView = findViewById(R.id.retrieve_credentials_spinner);

        // A null or empty store shows the spinner and starts a fetch. The activity passes itself
        // to getOperations as the CertRetrievalListener, whose onCredentialsLoaded later picks the
        // screen.
        final TreeSet<Credential> credentials = loadCredentials();
        if (credentials != null && !credentials.isEmpty()) {
            showCredentials();
        } else {
            showWaiting();
            credentialManager.getOperations(this).fetch();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        // onPrepareOptionsMenu checks adapter for null, so setting it to null here leaves the menu
        // in its no-selection form.
        RecyclerView recyclerView = listLayout.findViewById(R.id.credentials_recycler_view);
        recyclerView.setAdapter(null);
        adapter = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Delete breaks out to the superclass call instead of returning true, unlike settings.
            case R.id.delete:
                confirmDelete();
                break;
            case R.id.settings:
                SettingsActivity.start(this);
                return true;
            default:
                Log.w("CredentialListActivity", "Unimplemented item was clicked: " + item.getTitle());
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem bluetooth = menu.findItem(R.id.bluetooth);
        bluetooth.setVisible(false);
        // Before setupList runs, adapter is null, which counts as no selection: settings is shown
        // and delete is hidden.
        if (adapter != null && adapter.hasSelection()) {
            menu.findItem(R.id.settings).setVisible(false);
            menu.findItem(R.id.delete).setVisible(true);
        } else {
            menu.findItem(R.id.settings).setVisible(true);
            menu.findItem(R.id.delete).setVisible(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only the list screen refreshes. Returning from another screen, such as
        // CredentialInfoActivity after a delete, can change the stored credentials.
        if (listState == ListState.CREDENTIALS_LIST) {
            TreeSet<Credential> credentials = loadCredentials();
            // Rebuilds only when the count changed, so a change that keeps the same number of
            // credentials leaves the list as it was.
            if (credentials.size() != adapter.getCount()) {
                // The selection is read before setCredentials because the rebuild shifts rows. It
                // is restored by credential if that credential is still present, and cleared
                // otherwise. For example, with [active header, A, B] and B selected at index 2,
                // removing A rebuilds to [active header, B], and selectCredential moves the
                // selection to index 1.
                Credential selected = adapter.getSelected();
                adapter.setCredentials(credentials);
                if (!showNoCredentialsIfEmpty() && selected != null && credentials.contains(selected)) {
                    adapter.selectCredential(selected);
                } else {
                    adapter.clearSelection();
                }
            }
            invalidateOptionsMenu();
        }
    }

    @Override
    public void onClick(final View view) {
        switch (view.getId()) {
            case R.id.scan_qr_code_button:
            case R.id.floating_scan_qr_code_button:
                // Passes whether the provider currently holds no credentials at all.
                ScanQrActivity.start(this, credentialsProvider.getCredentials().isEmpty());
                break;
            default:
                Log.w("CredentialListActivity", "Unknown view was clicked: " + view);
                break;
        }
    }

    @Override
    public void onCredentialRemoved(final Credential credential, final boolean removeLocalCopy,
                                    final boolean removeFromDevice) {
        credentialManager.unregister(this);

        // Removes the credential that was deleted, whatever is selected now.
        adapter.removeCredential(credential);
        // Switches to the empty screen if the removal left the adapter with no credentials.
        showNoCredentialsIfEmpty();

        CredentialActions.removeCredential(credential, removeLocalCopy, removeFromDevice, this,
            credentialsProvider);
    }

    @Override
    public void onCredentialsLoaded(final TreeSet<Credential> credentials) {
        credentialManager.unregister(this);

        if (credentials != null && !credentials.isEmpty()) {
            // The loaded set is stored in the provider before showCredentials, because setupList
            // reads it back through loadCredentials.
            credentialsProvider.setCredentials(credentials);
            showCredentials();
        } else {
            showNoCredentials();
        }
    }

    @Override
    public void onCredentialChanged(final Credential credential, final Credential.CredentialState newState) {
    }

    @Override
    public void onBackPressed() {
        // On the list screen, back first clears an existing selection. Only when there is no
        // selection, or another screen is up, does it go back and close every activity in the task
        // through finishAffinity.
        if (listState != ListState.CREDENTIALS_LIST || !adapter.clearSelection()) {
            super.onBackPressed();
            finishAffinity();
        }
    }

    /**
     * onCredentialsLoaded later replaces this state with the list or the empty screen.
     */
    public final void showWaiting() {
        listState = ListState.WAITING_CREDENTIALS;
        progressView.setVisibility(View.VISIBLE);
        progressView.startAnimation();
    }

    /**
     * Returns the provider's set directly; CredentialAdapter makes its own copy.
     */
    public final TreeSet<Credential> loadCredentials() {
        return credentialsProvider.getCredentials();
    }
}
