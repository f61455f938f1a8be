package shared;

import android.app.Application;

import app.core.CredentialsProvider;

import java.util.concurrent.ExecutorService;

/**
 * A credential job, filled by the injection graph.
 */
public class CredentialJob {
    public CredentialsProvider credentialRepository;
    public Application application;
    public ExecutorService executor;
}
