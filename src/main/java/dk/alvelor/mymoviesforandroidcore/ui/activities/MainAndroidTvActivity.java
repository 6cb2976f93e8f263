/*
 * Android TV entry screen: the constructor selects the TV layout for MainBaseActivity before
 * creation, and onCreate records ANDROID_TV in the shared AppSettings after the base setup has
 * run.
 */
package dk.alvelor.mymoviesforandroidcore.ui.activities;

import android.os.Bundle;

import dk.alvelor.mymovies4forandroidfree.R;
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity;
import settings.AppSettings;

public class MainAndroidTvActivity extends MainBaseActivity {

    public MainAndroidTvActivity() {
        setContentLayoutId(R.layout.main_android_tv_activity);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppSettings settings = AppSettings.INSTANCE;
        settings.setDeviceType(AppSettings.DeviceType.ANDROID_TV);
    }

}
