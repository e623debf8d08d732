package com.lanmetra.thechurchapp;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.common.TopBarStyle;
import com.lanmetra.thechurchapp.seattlemediacompany.R;

/**
 * Shows the fragment of the handler that its intent carries, under the toolbar.
 */
public class FullscreenFragmentActivity extends AppCompatActivity {

    protected NavigationHandler handler;
    protected HandlerFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fullscreen_activity);
        Toolbar toolbar = findViewById(R.id.main_toolbar);
        setSupportActionBar(toolbar);

        handler = getIntent().getParcelableExtra(NavigationHandler.EXTRA_HANDLER);
        if (handler == null) {
            finish();
            return;
        }
        if (handler.topBarStyle == TopBarStyle.TRANSPARENT) {
            toolbar.setBackgroundColor(Color.TRANSPARENT);
        }
        // a recreated activity gets a new fragment: the old one's views went with the old activity
        handler.resetFragment();
        fragment = handler.getFragment();
        setRequestedOrientation(fragment.getSupportedOrientations());
        // once its view exists the fragment shows the handler's data, or asks it to load
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).commit();
    }

    @Override
    protected void onResume() {
        super.onResume();
        TheChurchApp.setCurrentActivity(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (TheChurchApp.getCurrentActivity() == this) {
            TheChurchApp.setCurrentActivity(null);
        }
    }

    @Override
    public void onBackPressed() {
        if (fragment == null || !fragment.onBackKeyPressed()) {
            super.onBackPressed();
        }
    }

    /**
     * Shows the system bars, or hides them until the user swipes them in.
     */
    public void setImmersiveMode(boolean systemBarsVisible) {
        getWindow().getDecorView().setSystemUiVisibility(systemBarsVisible ? 0
                : View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    public void setToolbarVisible(boolean visible) {
        findViewById(R.id.toolbar_container).setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
