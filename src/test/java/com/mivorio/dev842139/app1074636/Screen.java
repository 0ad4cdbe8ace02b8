/*
 * Drives one screen class through a Robolectric ActivityController at user level: opening,
 * reopening, reading and scrolling the list, tapping rows, using the long-press menu and the
 * options menu, and reading text. Actions that start work call device.run() afterwards so queued
 * work settles before a test asserts; pickFromContextMenu leaves that run to its caller. The
 * device is kept for the whole life of the Screen, while controller and activity are replaced by
 * each open, so callers must read activity again after reopen.
 */
package com.mivorio.dev842139.app1074636;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

/** Drives one of the app's screens as a user would, on a Device. */
final class Screen {

    final Device device;
    final Class<? extends MivorioActivity> screenClass;
    ActivityController<? extends MivorioActivity> controller;
    MivorioActivity activity;

    /**
     * Uses a new Device and launches with no intent.
     */
    Screen(Class<? extends MivorioActivity> screenClass) {
        this(new Device(), screenClass, null);
    }

    Screen(Device device, Class<? extends MivorioActivity> screenClass, Intent launch) {
        this.device = device;
        this.screenClass = screenClass;
        open(launch);
    }

    void open(Intent launch) {
        // setup brings the activity up to a resumed, visible state, and the device run lets its
        // startup work finish.
        controller = Robolectric.buildActivity(screenClass, launch).setup();
        activity = controller.get();
        device.run();
    }

    /** Leaves the screen for good, then opens it anew. */
    void reopen() {
        // Going through pause, stop and destroy gives the screen its normal teardown, and the run
        // settles that work before a new activity is built with no launch intent.
        controller.pause().stop().destroy();
        device.run();
        open(null);
    }

    /** The list, laid out as it is now. */
    RecyclerView list() {
        // The main looper is idled and the list measured and laid out at its current size, so the
        // child views and first visible position reflect any scroll just requested.
        RecyclerView list = activity.findViewById(R.id.recycler);
        shadowOf(Looper.getMainLooper()).idle();
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        return list;
    }

    List<String> rows() {
        List<String> titles = new ArrayList<>();
        RecyclerView.Adapter adapter = list().getAdapter();
        // A null adapter gives an empty list; otherwise titles are taken in adapter order.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            titles.add(((AudioItem) adapter.getItem(i)).title);
        }
        return titles;
    }

    /** The row, scrolled to the top of the list. */
    View row(int position) {
        // The selection is made, then a second list() call lays out again so the children match
        // the new scroll; the child is found by its offset from the first visible position, so
        // selecting 2 with 2 first visible gives child 0.
        list().setSelection(position);
        RecyclerView list = list();
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    void tapRow(int position) {
        row(position).performClick();
        device.run();
    }

    AlertDialog contextMenu(int position) {
        // The menu is taken as the latest alert dialog Robolectric recorded after the long click.
        row(position).performLongClick();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static List<String> entries(AlertDialog menu) {
        List<String> entries = new ArrayList<>();
        // Titles are read in adapter order, so an index into this list is the position to click.
        for (int i = 0; i < shadowOf(menu).getAdapter().getCount(); i++) {
            entries.add(((MenuItem) shadowOf(menu).getAdapter().getItem(i)).getTitle().toString());
        }
        return entries;
    }

    List<String> contextMenuEntries(int position) {
        return entries(contextMenu(position));
    }

    /** Picks the entry, leaving the work it starts to the next run. */
    void pickFromContextMenu(int position, int entryTitleId) {
        AlertDialog menu = contextMenu(position);
        shadowOf(menu).clickOnItem(entries(menu).indexOf(activity.getString(entryTitleId)));
    }

    void chooseFromContextMenu(int position, int entryTitleId) {
        pickFromContextMenu(position, entryTitleId);
        device.run();
    }

    void click(int viewId) {
        activity.findViewById(viewId).performClick();
        device.run();
    }

    MenuItem menuItem(int itemId) {
        // Reads the options menu Robolectric captured for the current activity, which changes
        // after reopen.
        return shadowOf(activity).getOptionsMenu().findItem(itemId);
    }

    void chooseFromMenu(int itemId) {
        // Fires the item as if it were tapped, with no flags, then lets its work run.
        shadowOf(activity).getOptionsMenu().performIdentifierAction(itemId, 0);
        device.run();
    }

    String text(int viewId) {
        return ((TextView) activity.findViewById(viewId)).getText().toString();
    }

    AudioService player() {
        return device.service(AudioService.class);
    }
}
