/*
 * Builds its view as the handler_fragment port with the subclass layout inserted at index 0,
 * starting in the loading state. Once the view exists, it either shows complete data through
 * initializeContent or calls the handler's loadData. The load's results come back through
 * initializeContent or showError. The three show methods set the loading view, content root and
 * error view together, and they do nothing before the view is built. ThemeBuilder colours the
 * activity's main toolbar from a palette or from explicit colours.
 */
package com.lanmetra.thechurchapp.handlers.common;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.lanmetra.thechurchapp.dataObjects.ColorPalette;
import com.lanmetra.thechurchapp.dataObjects.DisplayOptions;
import com.lanmetra.thechurchapp.seattlemediacompany.R;

/**
 * A handler's screen: its layout inside a view port that shows the loading, content or error
 * state. Once the view exists it shows the handler's data if complete, else asks the handler to load.
 */
public abstract class HandlerFragment extends Fragment {

    public NavigationHandler handler;
    protected View viewPort;
    protected View contentRootView;

    /**
     * A fragment built with this no-argument constructor has no handler, so onViewCreated loads
     * nothing and showError shows the default message.
     */
    public HandlerFragment() {
    }

    public HandlerFragment(NavigationHandler handler) {
        this.handler = handler;
    }

    public abstract int getLayoutResourceId();

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        viewPort = inflater.inflate(R.layout.handler_fragment, container, false);
        // Inflated with the port as parent for its layout params but not attached, then added at
        // index 0, ahead of the port's own loading and error children.
        contentRootView = inflater.inflate(getLayoutResourceId(), (ViewGroup) viewPort, false);
        ((ViewGroup) viewPort).addView(contentRootView, 0);
        // Content starts INVISIBLE rather than GONE, so it is still laid out while the loading
        // view shows.
        showState(View.VISIBLE, View.INVISIBLE, View.GONE);
        return viewPort;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The state is read when the view is created. A handler that finished loading before this
        // fragment's view existed, for example after its activity was recreated, shows its data at
        // once instead of fetching again.
        if (handler != null && handler.dataState == Handler2.DataState.DOWNLOAD_COMPLETE) {
            initializeContent();
        } else if (handler != null) {
            handler.loadData();
        }
    }

    /**
     * Subclasses override this to fill their views. This base version only returns to loading, and
     * nothing here calls showContent.
     */
    public void initializeContent() {
        showLoading();
    }

    // region Display State

    private void showState(int loading, int content, int error) {
        // Before onCreateView runs there is no view to change, so state changes reported early by
        // the handler are dropped.
        if (viewPort == null) {
            return;
        }
        viewPort.findViewById(R.id.handler_loading).setVisibility(loading);
        contentRootView.setVisibility(content);
        viewPort.findViewById(R.id.handler_error).setVisibility(error);
    }

    public void showLoading() {
        showState(View.VISIBLE, View.INVISIBLE, View.GONE);
    }

    public void showContent() {
        showState(View.GONE, View.VISIBLE, View.GONE);
    }

    public void showError() {
        if (viewPort != null) {
            // Only AUTH_FAILED picks the auth message; any other failure, or a missing handler,
            // shows the default title.
            boolean authFailed = handler != null && handler.loadFailure == BaseHandler.LoadFailure.AUTH_FAILED;
            ((TextView) viewPort.findViewById(R.id.handler_error)).setText(authFailed ? R.string.error_auth_failed : R.string.error_default_title);
        }
        showState(View.GONE, View.INVISIBLE, View.VISIBLE);
    }

    // endregion

    public void setTitle(String title) {
        if (getActivity() != null) {
            getActivity().setTitle(title);
        }
    }

    public View findViewById(int id) {
        // Searches only the subclass layout, not the loading or error views, and returns null
        // before the view exists.
        return contentRootView != null ? contentRootView.findViewById(id) : null;
    }

    public void setBackgroundColor(int color) {
        if (viewPort != null) {
            viewPort.setBackgroundColor(color);
        }
    }

    public boolean isActivityContextAlive() {
        Activity activity = getActivity();
        // Returns false once the fragment is detached or its activity is finishing or destroyed.
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    /**
     * Returns whether the fragment handled the back key.
     */
    public boolean onBackKeyPressed() {
        return false;
    }

    /**
     * An ActivityInfo.SCREEN_ORIENTATION_* value for the hosting activity.
     */
    public int getSupportedOrientations() {
        return ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
    }

    // region Theme

    public ThemeBuilder getThemeBuilderForTopBar() {
        // Looks up main_toolbar in the hosting activity. Without an activity the builder gets no
        // bar, and build only returns the override.
        return new ThemeBuilder(getActivity() != null ? getActivity().findViewById(R.id.main_toolbar) : null);
    }

    public ThemeBuilder getThemeBuilderForBottomBar() {
        // No bar is given, so build colours nothing and only returns the palette override.
        return new ThemeBuilder(null);
    }

    /**
     * Colours a bar (the toolbar, or none) from the palette override, else the light palette, or
     * from the colours set; build returns the palette override.
     */
    public static class ThemeBuilder {
        private final View bar;
        private ColorPalette paletteOverride;
        private Drawable backgroundOverride;
        private Integer backgroundColor;
        private Integer foregroundColor;

        ThemeBuilder(View bar) {
            this.bar = bar;
        }

        public ThemeBuilder setPaletteOverride(ColorPalette palette) {
            paletteOverride = palette;
            return this;
        }

        public ThemeBuilder setBackgroundOverride(Drawable background) {
            backgroundOverride = background;
            return this;
        }

        public ThemeBuilder setBackgroundColor(int color) {
            backgroundColor = color;
            return this;
        }

        public ThemeBuilder setForegroundColor(int color) {
            foregroundColor = color;
            return this;
        }

        public ColorPalette build() {
            // For example, with no overrides the light palette gives a 0xFFFFFFFF background and
            // 0xFF1565C0 title text.
            ColorPalette palette = paletteOverride != null ? paletteOverride : DisplayOptions.getLightThemePalette();
            // Only a Toolbar is coloured; a null or other view is left alone. A background
            // drawable takes precedence over a background colour, which takes precedence over the
            // palette's primary colour.
            if (bar instanceof Toolbar) {
                if (backgroundOverride != null) {
                    bar.setBackground(backgroundOverride);
                } else {
                    bar.setBackgroundColor(backgroundColor != null ? backgroundColor : palette.getPrimaryColor());
                }
                ((Toolbar) bar).setTitleTextColor(foregroundColor != null ? foregroundColor : palette.getPrimaryAccentColor());
            }
            // Returns the override, not the palette that was applied, so callers get null when the
            // light palette was used.
            return paletteOverride;
        }
    }

    // endregion
}
