package androidx.credentials.playservices;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * STAND-IN: the manifest service that carries the meta-data naming the Google account provider
 * stand-in (CredentialProviderPlayServicesImpl) for androidx.credentials. It does nothing itself.
 */
public class CredentialProviderMetadataHolder extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
