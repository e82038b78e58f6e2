package com.draroro.embeddedwebview.databinding;

import android.view.LayoutInflater;

import androidx.drawerlayout.widget.DrawerLayout;

import com.draroro.embeddedwebview.R;
import com.google.android.material.navigation.NavigationView;

/**
 * Hand-written in place of the class that Android's view binding generates from
 * layout/activity_main.xml (this Maven build has no view-binding generator).
 */
public final class ActivityMainBinding {
    private final DrawerLayout rootView;
    public final DrawerLayout drawerLayout;
    public final NavigationView navView;

    private ActivityMainBinding(DrawerLayout rootView, NavigationView navView) {
        this.rootView = rootView;
        // The layout root is the drawer itself, so both fields point to the same view.
        this.drawerLayout = rootView;
        this.navView = navView;
    }

    public DrawerLayout getRoot() {
        return rootView;
    }

    public static ActivityMainBinding inflate(LayoutInflater inflater) {
        // With no parent, the root gets no layout params here. Callers pass getRoot() to
        // setContentView.
        DrawerLayout root = (DrawerLayout) inflater.inflate(R.layout.activity_main, null, false);
        // findViewById searches the whole inflated tree, so nav_view may sit at any depth.
        return new ActivityMainBinding(root, root.findViewById(R.id.nav_view));
    }
}
