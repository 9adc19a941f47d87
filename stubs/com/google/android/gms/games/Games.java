/*
 * Stand-in for Play Games (com.google.android.gms.games), a sign-in service that is not to be had
 * here. API's client is a plain Play services client, so it fails to connect where Play services
 * are missing, as every such client does; no player is ever signed in.
 */
package com.google.android.gms.games;

import android.app.Activity;
import android.content.Context;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.internal.ConnectionCallbacks;
import com.google.android.gms.common.api.internal.OnConnectionFailedListener;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.GmsClient;

public final class Games
{
    private static final int GAMES_SERVICE_ID = 1;

    public static final Api<Api.ApiOptions.NoOptions> API = new Api<>("Games.API",
            new Api.AbstractClientBuilder<GamesClient, Api.ApiOptions.NoOptions>()
            {
                @Override
                public GamesClient buildClient(Context context, Looper looper, ClientSettings settings, Api.ApiOptions.NoOptions options,
                                               ConnectionCallbacks callbacks, OnConnectionFailedListener listener)
                {
                    return new GamesClient(context, looper, settings, callbacks, listener);
                }
            },
            new Api.ClientKey<GamesClient>());

    public static String getCurrentAccountName(GoogleApiClient client)
    {
        // This always throws, whatever the client; the real Games.getCurrentAccountName returns
        // the selected account's name.
        throw new SecurityException("No Play Games account is signed in");
    }

    public static PlayersClient getPlayersClient(Activity activity, GoogleSignInAccount account)
    {
        // Both arguments are ignored here; the real method returns a client tied to the given
        // activity and account.
        return new PlayersClient();
    }

    static final class GamesClient extends GmsClient<IInterface>
    {
        GamesClient(Context context, Looper looper, ClientSettings settings, ConnectionCallbacks callbacks, OnConnectionFailedListener listener)
        {
            super(context, looper, GAMES_SERVICE_ID, settings, callbacks, listener);
        }

        @Override
        protected IInterface createServiceInterface(IBinder binder)
        {
            return binder.queryLocalInterface(getServiceDescriptor());
        }

        @Override
        protected String getServiceDescriptor()
        {
            return "com.google.android.gms.games.internal.IGamesService";
        }

        @Override
        protected String getStartServiceAction()
        {
            return "com.google.android.gms.games.service.START";
        }
    }
}
