/*
 * Splash screen that shows the app version, then on every resume either checks Firebase Remote
 * Config for a required version or goes straight to MainActivity when offline. An intent extra
 * "url" opens that link and finishes, and an extra "position" is parsed and forwarded to
 * MainActivity. launchMainActivity reads favourite ids from the local DatabaseHandler, loads the
 * "station" node from Firebase Realtime Database once, sorted by "sort", marks favourites and
 * passes the list as a Parcelable extra. When the remote version is higher than the installed
 * versionCode, a non-cancellable dialog sends the user to the store or closes the screen.
 */
package com.valdafen.hinditunes;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.valdafen.hinditunes.database.DatabaseHandler;
import com.valdafen.hinditunes.pojo.Radio;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class WelcomeActivity extends AppCompatActivity {

    /**
     * Settings set in onCreate are replaced in onStart with a 12-hour minimum fetch interval.
     */
    FirebaseRemoteConfig mFirebaseRemoteConfig = null;
    ArrayList<Radio> radioArrayList = new ArrayList<>();
    /**
     * Radio ids stored locally; any station whose id is in this list gets fav 1.
     */
    ArrayList<Integer> favouriteRadios = new ArrayList<>();
    /**
     * -1 means no start position, and only values above -1 are forwarded.
     */
    int position = -1;
    String link = "";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        PackageInfo pinfo = null;
        try
        {
            pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        String versionName = pinfo.versionName;
        TextView tvVersion = findViewById(R.id.tvVersion);
        tvVersion.setText(String.format(getResources().getString(R.string.version_name), versionName));
        //If an url was provided with the intent, open it
        if(getIntent().getExtras() != null && getIntent().getExtras().containsKey("url"))
        {
            link = getIntent().getExtras().getString("url");
            startActivity(new Intent(Intent.ACTION_VIEW , Uri.parse(link)));
            finish();
        }
        //If a start position was provided with the intent
        if(getIntent().getExtras() != null && getIntent().getExtras().containsKey("position"))
        {
            // The extra is read as a String; a non-numeric value makes parseInt throw
            // NumberFormatException.
            position = Integer.parseInt(getIntent().getExtras().getString("position"));
        }

        mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder().build();
        mFirebaseRemoteConfig.setConfigSettingsAsync(configSettings);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();

        // 12 hours is 43200 seconds; fetchAndActivate within that window uses cached values rather
        // than the network.
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder().setMinimumFetchIntervalInSeconds(TimeUnit.HOURS.toSeconds(12)).build();
        mFirebaseRemoteConfig.setConfigSettingsAsync(configSettings);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // onResume runs every time the screen returns to the foreground, so the check repeats, for
        // instance after coming back from the store.
        if(isNetworkAvailable())
        {
            checkForUpdate();
        }
        else
        {
            launchMainActivity();
        }
    }

    private void checkForUpdate()
    {
        PackageInfo pinfo = null;
        try
        {
            pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }
        final PackageInfo finalPinfo = pinfo;
        // If the fetch fails, MainActivity launches anyway; the listener is registered against
        // this activity.
        mFirebaseRemoteConfig.fetchAndActivate().addOnCompleteListener(this, task ->
        {
            if (task.isSuccessful())
            {
                long version = mFirebaseRemoteConfig.getLong(getResources().getString(R.string.app_force_update_string));
                // E.g. a remote value of 12 against an installed versionCode of 11 shows the
                // update dialog.
                if (version > finalPinfo.versionCode)
                {
                    showUpdateDialog();
                }
                else
                    launchMainActivity();
            }
            else
                launchMainActivity();
        });
    }

    public void launchMainActivity()
    {
        DatabaseHandler db = new DatabaseHandler(WelcomeActivity.this);
        favouriteRadios = db.getFavouriteRadios();
        db.close();
        if(isNetworkAvailable())
        {
            FirebaseDatabase database = FirebaseDatabase.getInstance();
            DatabaseReference myRef = database.getReference("station");
            // A single-value listener reads the node once; ordering by the "sort" child fixes the
            // order stations are added.
            myRef.orderByChild("sort").addListenerForSingleValueEvent(new ValueEventListener() 
            {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) 
                {
                    radioArrayList.clear();
                    for (DataSnapshot stationSnapshot : dataSnapshot.getChildren()) 
                    {
                        Radio radio = stationSnapshot.getValue(Radio.class);
                        int fav = 0;
                        // check if radio is in favourite list
                        if(favouriteRadios.size() > 0 && favouriteRadios.contains(radio.getId()))
                            fav = 1;
                        radio.setFav(fav);
                        radioArrayList.add(radio);
                    }
                    Intent i = new Intent(WelcomeActivity.this, MainActivity.class);
                    i.putParcelableArrayListExtra("radio_array" , radioArrayList);
                    if(position > -1)
                        i.putExtra("position" , position);
                    // When MainActivity's static running flag is set, these flags clear the
                    // existing task so the new instance replaces it.
                    if(MainActivity.running)
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(i);
                    finish();
                }
                @Override
                public void onCancelled(DatabaseError databaseError) 
                {
                    // Only a toast is shown, so the user stays on this screen.
                    Toast.makeText(WelcomeActivity.this, getResources().getString(R.string.try_later), Toast.LENGTH_SHORT).show();
                }
            });
        }
        else
        {
            // Offline, the list is passed as it stands, empty unless an earlier load filled it.
            Intent i = new Intent(WelcomeActivity.this, MainActivity.class);
            i.putParcelableArrayListExtra("radio_array" , radioArrayList);
            if(position > -1)
                i.putExtra("position" , position);
            startActivity(i);
            finish();
        }
    }

    /**
     * The dialog cannot be cancelled; "update" opens the store page through the market: scheme
     * without finishing, while "later" closes this screen.
     */
    private void showUpdateDialog()
    {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(getString(R.string.update) + " " + getString(R.string.app_name))
                .setMessage(getString(R.string.version_mismatch_message))
                .setPositiveButton(R.string.update, (dialogInterface, which) -> 
                {
                    WelcomeActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
                    dialogInterface.dismiss();
                })
                .setNegativeButton(R.string.later, (dialogInterface, which) -> 
                {
                    dialogInterface.dismiss();
                    finish();
                })
                .setCancelable(false)
                .create();
        dialog.show();
    }

    /**
     * Before Marshmallow it checks the active NetworkInfo type; from Marshmallow on it checks
     * transports. Only Wi-Fi and mobile/cellular count, so other transports such as Ethernet
     * return false.
     */
    boolean isNetworkAvailable()
    {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // if no network is available networkInfo will be null, otherwise check if we are connected
        if (cm != null)
        {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            {
                NetworkInfo networkInfo = cm.getActiveNetworkInfo();
                if (networkInfo != null)
                    return networkInfo.isConnected() && (networkInfo.getType() == ConnectivityManager.TYPE_WIFI || networkInfo.getType() == ConnectivityManager.TYPE_MOBILE);
            }
            else
            {
                Network nw = cm.getActiveNetwork();
                if (nw != null)
                {
                    boolean connected = false;
                    NetworkCapabilities actNw = cm.getNetworkCapabilities(nw);
                    if(actNw.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || actNw.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR))
                        connected = true;
                    return connected;

                }
            }
        }
        return false;
    }
}
