/*
 * Phone and tablet entry screen: the constructor selects the phone layout for MainBaseActivity
 * before creation, and onCreate records PHONE_OR_TABLET in the shared AppSettings after the base
 * setup has run.
 */
package dk.alvelor.mymoviesforandroidcore.ui.activities;

import android.os.Bundle;

import dk.alvelor.mymovies4forandroidfree.R;
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity;
import settings.AppSettings;

public class MainActivity extends MainBaseActivity {

    public MainActivity() {
        setContentLayoutId(R.layout.main_phone_activity);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppSettings settings = AppSettings.INSTANCE;
        settings.setDeviceType(AppSettings.DeviceType.PHONE_OR_TABLET);
    }
}
