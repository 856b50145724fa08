/*
 * Lets the user sign in with Facebook or Google, sign out of each, and see which accounts are
 * signed in. A Facebook login first delivers its result to the callback manager through
 * onActivityResult, then fetches the profile with a second, asynchronous Graph request. A Google
 * login comes back through onActivityResult under its own request code and is turned into a JSON
 * profile right there. Both paths save the profile through core and end in loggedIn. The callback
 * manager is created and registered in onCreate, before any result can arrive, and onResume hands
 * it to core.
 */
package com.lorretec.fainotv;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Login with Facebook or Google, and logout of each. A login saves the profile through FainoCore
 * and then makes a pending remove-ads offer.
 */
public class Login2Activity extends AppCompatActivity {

    /**
     * Lets onActivityResult tell the Google sign-in result apart; Facebook results are forwarded
     * whatever their code.
     */
    static final int RC_GOOGLE_SIGN_IN = 9001;

    FainoCore core = FainoCore.newInstance();
    CallbackManager callbackManager;
    GoogleSignInClient googleClient;
    TextView status;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login2);
        status = (TextView) findViewById(R.id.login_status);
        callbackManager = CallbackManager.Factory.create();

        // This callback only runs once onActivityResult passes the login activity's result to
        // callbackManager.
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult result) {
                // The login result carries only the access token, so the profile is fetched by
                // this request, and only its completion counts as logged in.
                GraphRequest request = GraphRequest.newMeRequest(result.getAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject object, GraphResponse response) {
                        // A null object means the Graph request failed: its error is shown and
                        // nothing is saved.
                        if (object == null) {
                            say("Facebook: " + response.getError());
                        } else {
                            core.saveFacebookDetails(Login2Activity.this, object);
                            loggedIn();
                        }
                    }
                });
                Bundle parameters = new Bundle();
                parameters.putString("fields", "id,email,name");
                request.setParameters(parameters);
                request.executeAsync();
            }

            @Override
            public void onCancel() {
                say("Вход через Facebook отменён");
            }

            @Override
            public void onError(FacebookException error) {
                say("Facebook: " + error.getMessage());
            }
        });
        findViewById(R.id.facebook_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoginManager.getInstance().logInWithReadPermissions(Login2Activity.this, Arrays.asList("public_profile", "email"));
            }
        });
        findViewById(R.id.facebook_logout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoginManager.getInstance().logOut();
                // Null clears the stored Facebook profile, so the status line drops "(Facebook)".
                core.saveFacebookDetails(Login2Activity.this, null);
                updateUI();
            }
        });

        GoogleSignInOptions options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail().build();
        googleClient = GoogleSignIn.getClient(this, options);
        findViewById(R.id.google_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(googleClient.getSignInIntent(), RC_GOOGLE_SIGN_IN);
            }
        });
        findViewById(R.id.google_logout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The sign-out task is not awaited; the stored Google profile is cleared at once.
                googleClient.signOut();
                core.saveGoogleDetails(Login2Activity.this, null);
                updateUI();
            }
        });
        updateUI();
    }

    @Override
    protected void onResume() {
        super.onResume();
        core.setTopActivity(this, callbackManager);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result goes to the Facebook callback manager first, including Google's, before the
        // request code is checked.
        callbackManager.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RC_GOOGLE_SIGN_IN) {
            try {
                // getResult throws ApiException when sign-in failed or was cancelled, and its
                // status code is shown.
                GoogleSignInAccount account = GoogleSignIn.getSignedInAccountFromIntent(data).getResult(ApiException.class);
                JSONObject json = new JSONObject();
                json.put("email", account.getEmail());
                json.put("id", account.getId());
                json.put("name", account.getDisplayName());
                // With no photo this puts null, which in org.json removes the key, so the saved
                // profile has no "photoUrl".
                json.put("photoUrl", account.getPhotoUrl() == null ? null : account.getPhotoUrl().toString());
                core.saveGoogleDetails(this, json);
                loggedIn();
            } catch (ApiException e) {
                say("Google: ошибка входа " + e.getStatusCode());
            } catch (JSONException e) {
                // Nothing is saved and loggedIn is not called.
                e.printStackTrace();
            }
        }
    }

    /**
     * Shared end of both login paths.
     */
    private void loggedIn() {
        updateUI();
        // When triggerSellAds returns true, the listener is called with a null view.
        if (core.triggerSellAds())
            core.removeAdsClickListener.onClick(null);
    }

    private void say(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Each provider with stored details adds its suffix, so someone signed in to both reads "Вы
     * вошли: <email> (Facebook) (Google)".
     */
    private void updateUI() {
        String email = core.getLoginEmail();
        if (email == null) {
            status.setText("Вы не вошли");
        } else {
            status.setText("Вы вошли: " + email
                    + (core.getFacebookDetails() != null ? " (Facebook)" : "")
                    + (core.getGoogleDetails() != null ? " (Google)" : ""));
        }
    }
}
