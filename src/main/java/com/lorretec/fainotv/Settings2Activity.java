/*
 * Settings screen that lets the user pick the default video player and open the login flow. The
 * player choice is saved in the default shared preferences under "player_list", as "mx" or an
 * empty string. updateUI reads that key back to set the player description text. The login text is
 * refreshed in onResume, because login happens in another activity. The activity registers itself
 * with core as the top activity in both onCreate and onStart.
 */
package com.lorretec.fainotv;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

public class Settings2Activity extends AppCompatActivity {

    /**
     * Obtained through FainoCore.newInstance(); it is used for top-activity tracking, showing the
     * login screen and reading the login email.
     */
    FainoCore core = FainoCore.newInstance();
    TextView playerInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings2);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        core.setTopActivity(this);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        playerInfo = (TextView)findViewById(R.id.player_info);

        View button_player = findViewById(R.id.button_player);
        button_player.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final CharSequence[] options = {"MX Player", "Internal"};
                AlertDialog.Builder builder1 = new AlertDialog.Builder(Settings2Activity.this);
                builder1.setTitle("Выбор плеера");
                builder1.setItems(options, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(Settings2Activity.this);
                        SharedPreferences.Editor editor = sp.edit();

                        // Index 0 stores "mx". Any other index, here 1 for "Internal", stores the
                        // empty string, which updateUI treats exactly like an unset key: the
                        // built-in player.
                        if(which==0)editor.putString("player_list", "mx");
                        else editor.putString("player_list", "");

                        // commit writes before returning, so the preference read in the following
                        // updateUI call sees the new choice.
                        editor.commit();
                        updateUI();
                    }
                });
                builder1.show();
            }
        });

        View button_login = findViewById(R.id.button_login);
        button_login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                core.showLoginActivity(Settings2Activity.this);
            }
        });

        // Both calls must come after playerInfo is assigned above, because updateUI writes to that
        // field.
        updateUI();
        updateLoginUI();
    }

    private void updateUI() {
        String player_list = PreferenceManager.getDefaultSharedPreferences(this).getString("player_list", "");
        boolean mx = Util.cmp(player_list, "mx");

        if(mx) playerInfo.setText("Выбор плеера по умолчанию MX Player или вcтроенный.\n(Используется: MX Player)");
        else playerInfo.setText("Выбор плеера по умолчанию MX Player или вcтроенный.\n(Используется: встроенный плеер)");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-reads the login state each time the screen returns to the foreground, so a login or
        // logout done elsewhere is reflected here.
        updateLoginUI();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registers this activity again on every start, not only on creation, so core points back
        // at it after another activity was on top.
        core.setTopActivity(this);
    }

    private void updateLoginUI() {
        TextView tv1 = (TextView)findViewById(R.id.text_login1);
        TextView tv2 = (TextView)findViewById(R.id.text_login2);

        String email = core.getLoginEmail();
        // A null email is treated as logged out. The heading is the same in both branches; only
        // the second line changes.
        if(email==null){
            tv1.setText("Авторизация");
            tv2.setText("Для просмотра более 40 каналов авторизируйтесь");
        } else {
            tv1.setText("Авторизация");
            tv2.setText("Выход из учетной записи.");
        }

    }
}
