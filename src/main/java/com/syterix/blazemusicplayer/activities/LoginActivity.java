/*
 * Signs the user into Last.fm with a typed name and password. The click handler checks both
 * fields, disables the button and asks Last.fm for a mobile session in a background AsyncTask. The
 * result comes back on the main thread: without a session the button is enabled again and an error
 * is shown; with one, the session is stored, a sync of the user's details is started and the
 * screen closes.
 */
package com.syterix.blazemusicplayer.activities;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.syterix.blazemusicplayer.R;
import com.syterix.blazemusicplayer.services.LastFMService;
import com.syterix.blazemusicplayer.utilities.PrefUtils;

import de.umass.lastfm.Authenticator;
import de.umass.lastfm.CallException;
import de.umass.lastfm.Session;

/**
 * Last.fm sign-in. On success the session is stored, the user's details are synced and the screen
 * closes.
 */
public class LoginActivity extends AppCompatActivity implements View.OnClickListener {
    private EditText username, password;
    private Button signIn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        setTitle(R.string.title_login);

        username = (EditText) findViewById(R.id.login_username);
        password = (EditText) findViewById(R.id.login_password);
        signIn = (Button) findViewById(R.id.login_sign_in);
        signIn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The name is trimmed but the password is not, so spaces around a password reach Last.fm
        // as typed.
        final String user = username.getText().toString().trim();
        final String pass = password.getText().toString();
        // A name of only spaces trims to empty and is refused here, before any request is made.
        if (TextUtils.isEmpty(user) || TextUtils.isEmpty(pass)) {
            Toast.makeText(this, R.string.login_empty_field, Toast.LENGTH_SHORT).show();
            return;
        }
        // Stays disabled while the request runs so repeated taps cannot start a second sign-in;
        // onPostExecute enables it again only on failure.
        signIn.setEnabled(false);
        Toast.makeText(this, R.string.login_signing_in, Toast.LENGTH_SHORT).show();

        //noinspection deprecation
        new AsyncTask<Void, Void, Session>() {
            @Override
            protected Session doInBackground(Void... params) {
                // The key and secret PrefUtils.getSession rebuilds the session with. Null when the
                // credentials are refused; a network failure throws.
                try {
                    return Authenticator.getMobileSession(user, pass, "YOUR_LAST_FM_API_KEY", "YOUR_LAST_FM_API_SECRET");
                } catch (CallException e) {
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Session session) {
                // Runs on the main thread, so the views can be touched here.
                if (session == null) {
                    signIn.setEnabled(true);
                    Toast.makeText(LoginActivity.this, R.string.login_failed, Toast.LENGTH_LONG).show();
                    return;
                }
                PrefUtils.storeSession(LoginActivity.this, session);
                LastFMService.startSyncLastFmDetails(LoginActivity.this);
                finish();
            }
        }.execute();
    }
}
