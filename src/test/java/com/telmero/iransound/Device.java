/*
 * Starts the music host, then launches the activity that the package manager names as the app's
 * launcher entry. It waits until the top-music list has rows and prints the visible view tree. The
 * host is stopped in finally even when the launch or the wait throws.
 */
package com.telmero.iransound;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import musichost.MusicHost;

/**
 * The host's part, run by the README's start command and left out of the tests: starts the
 * stand-in for music-host.example, then the app as a device would (Robolectric makes the
 * Application that the manifest names), opens the activity of its MAIN/LAUNCHER entry and prints
 * what its screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Device {

    @Test
    public void start() throws Exception {
        MusicHost host = MusicHost.start();
        try {
            Context app = RuntimeEnvironment.getApplication();
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            // The launcher intent's component class is loaded and checked to be an Activity, so
            // the printed screen is whichever one the manifest names.
            Class<? extends Activity> main = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(main, launch).setup().get();

            RecyclerView list = activity.findViewById(R.id.lsvTopMusics);
            // Printing waits for an adapter and at least one laid-out row, so the list is not
            // printed before its rows arrive.
            Screens.waitFor(() -> list.getAdapter() != null && list.getChildCount() > 0);
            System.out.println("Application: " + app.getClass().getName() + ", screen: " + main.getName());
            print(activity.getWindow().getDecorView(), "");
        } finally {
            host.stop();
        }
    }

    /**
     * A TextView prints as its id entry name and its text, and any other view with an id prints as
     * its name in brackets. An invisible view is skipped together with everything inside it, and a
     * view without an id adds no indentation for its children.
     */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        // Views without an id get an empty name instead of a lookup, because looking up NO_ID
        // throws.
        String name = view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId());
        if (view instanceof TextView)
            System.out.println(indent + name + ": " + ((TextView) view).getText());
        else if (!name.isEmpty())
            System.out.println(indent + "[" + name + "]");
        if (view instanceof RecyclerView) {
            // Every row of the list, also those below its visible part.
            RecyclerView.Adapter adapter = ((RecyclerView) view).getAdapter();
            for (int i = 0; i < adapter.getItemCount(); i++) {
                // A new holder is created and bound for every position with view type 0, so rows
                // the list never laid out are printed too. The list's attached children are not
                // walked, so no row prints twice.
                RecyclerView.ViewHolder row = adapter.createViewHolder((RecyclerView) view, 0);
                adapter.bindViewHolder(row, i);
                print(row.itemView, indent + "  ");
            }
        } else if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i), name.isEmpty() ? indent : indent + "  ");
    }
}
