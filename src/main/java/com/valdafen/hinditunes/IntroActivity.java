/*
 * Shows a series of onboarding slides built on AppIntro2, each with a title, description,
 * illustration and the dark primary color as background, and asks for phone-state, audio-recording
 * and storage permissions tied to the first slide. Pressing done on the last slide closes the
 * activity, while skip is left to the library.
 */
package com.valdafen.hinditunes;

import android.Manifest;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.github.paolorotolo.appintro.AppIntro2;
import com.github.paolorotolo.appintro.AppIntroFragment;

public class IntroActivity extends AppIntro2 {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Coloring the status bar needs API 21; older devices keep the default color.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
        }

        // The first slide explains why the permissions requested at the end of onCreate are needed
        // and shares its image with the recording slide; in every slide the nulls are the title
        // and description typefaces and the trailing zeros the title and description colors.
        Fragment intro_permission = AppIntroFragment.newInstance("Please allow Phone Calls \u0993 File access permission ",null,"When your phone is ringing the Radio need to stop. So Phone Call access is required. Also to save recorded program File Access permission is needed.",null, R.drawable.help_record, ContextCompat.getColor(this,R.color.colorPrimaryDark),0,0);
        addSlide(intro_permission);

        Fragment intro_play = AppIntroFragment.newInstance("Press button Play to start the Radio",null,"To listen your radio press ► button ",null, R.drawable.help_play_pause, ContextCompat.getColor(this,R.color.colorPrimaryDark),0,0);
        addSlide(intro_play);

        Fragment intro_search = AppIntroFragment.newInstance("Search any radio easily",null,"Press search button and write the radio name",null, R.drawable.help_search, ContextCompat.getColor(this,R.color.colorPrimaryDark),0,0);
        addSlide(intro_search);

        Fragment intro_fav = AppIntroFragment.newInstance("Make your favourite radio list",null,"To make your own favourite radio list, just press ☆ button",null, R.drawable.help_favorite, ContextCompat.getColor(this,R.color.colorPrimaryDark),0,0);
        addSlide(intro_fav);

        // Left-right swipe
        Fragment intro_swipe = AppIntroFragment.newInstance("Next/Previous Channels",null,"Swipe left-right to change the channels",null, R.drawable.help_swipe_change, ContextCompat.getColor(this,R.color.colorPrimaryDark),0,0);
        addSlide(intro_swipe);

        // Show list of radios
        Fragment intro_list = AppIntroFragment.newInstance("Show radio as list",null,"To show radio stations as list press this button",null, R.drawable.help_show_list, ContextCompat.getColor(this,R.color.colorPrimaryDark),0,0);
        addSlide(intro_list);
        // Intro record
        Fragment intro_record = AppIntroFragment.newInstance("Save your favourite program and song",null,"Record your favourite song and program and listen anytime anywhere without internet",null, R.drawable.help_record, ContextCompat.getColor(this,R.color.colorPrimaryDark),0,0);
        addSlide(intro_record);

        // Play recordings
        Fragment intro_saved = AppIntroFragment.newInstance("Play saved program",null,"To play saved/recorded program, go there",null, R.drawable.help_open_saved_file, ContextCompat.getColor(this,R.color.colorPrimaryDark),0,0);
        addSlide(intro_saved);

        // Stop from notification
        Fragment intro_stop = AppIntroFragment.newInstance("Stop radio without launching the app",null,"Stop radio from notification without launching the app",null, R.drawable.help_stop_notification, ContextCompat.getColor(this,R.color.colorPrimaryDark),0,0);
        addSlide(intro_stop);

        // Exit radio
        Fragment intro_exit = AppIntroFragment.newInstance("Exit from radio",null,"To stop and exit from app press this button",null, R.drawable.help_exit, ContextCompat.getColor(this,R.color.colorPrimaryDark),0,0);
        addSlide(intro_exit);

        // Ties the three permission requests to slide 1, so the library asks for them as the user
        // moves past the permission slide; below Android 6 they are granted at install time
        // instead.
        askForPermissions(new String[]{
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);

        // Shows the next/done progress button rather than hiding it.
        setProgressButtonEnabled(true);
    }

    @Override
    public void onSkipPressed(Fragment currentFragment) {
        // Adds nothing to the library's default handling, unlike onDonePressed, which also
        // finishes the activity.
        super.onSkipPressed(currentFragment);
    }

    @Override
    public void onDonePressed(Fragment currentFragment) {
        super.onDonePressed(currentFragment);
        // Closing the activity returns to whichever screen launched the intro.
        finish();
    }

    @Override
    public void onSlideChanged(@Nullable Fragment oldFragment, @Nullable Fragment newFragment) {
        super.onSlideChanged(oldFragment, newFragment);
    }
}
