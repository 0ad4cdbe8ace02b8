/*
 * Opens every launcher activity of the app's own package under Robolectric and prints what each
 * one shows, while a RemoteHost serves files from stubs/remote-host/files for the whole run. For
 * each resolved entry it builds the activity through setup, runs the Device until it settles, and
 * prints the title and the title of each row in the R.id.recycler adapter. It then destroys the
 * activity and runs the Device again before moving to the next entry. One Device is shared by all
 * entries, so a service that is still running carries over from one entry to the next.
 */
package com.mivorio.dev842139.app1074636;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

import remotehost.RemoteHost;

/**
 * Starts the app as a device would, under Robolectric: with the remote-host stand-in up, it opens
 * each launcher entry of the manifest whose screen is built, and prints the screen's title and
 * the rows of its list.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void openEachLauncherEntry() throws Exception {
        // The host is stopped in the finally block, so it is closed even when an activity throws.
        RemoteHost remoteHost = RemoteHost.start(new File("stubs/remote-host/files"));
        try {
            Application app = RuntimeEnvironment.getApplication();
            Device device = new Device();
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
            for (ResolveInfo entry : app.getPackageManager().queryIntentActivities(launcher, 0)) {
                Class<? extends Activity> screen;
                try {
                    screen = Class.forName(entry.activityInfo.name).asSubclass(Activity.class);
                } catch (ClassNotFoundException e) {
                    // An entry whose class cannot be loaded is skipped instead of failing the run.
                    continue;
                }
                // The launch intent keeps ACTION_MAIN and CATEGORY_LAUNCHER and only gains the
                // class name, so the activity gets what a launcher would send.
                ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen,
                        new Intent(launcher).setClassName(app, entry.activityInfo.name)).setup();
                // Running the device delivers the services the activity started and finishes the
                // background work, so the rows printed next are the settled list.
                device.run();
                Activity activity = controller.get();
                System.out.println(activity.getTitle());
                RecyclerView.Adapter rows = ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
                // The null check ends the loop at once, so a screen without an adapter prints only
                // its title.
                for (int i = 0; rows != null && i < rows.getCount(); i++) {
                    System.out.println("  " + ((AudioItem) rows.getItem(i)).title);
                }
                controller.pause().stop().destroy();
                // This run lets services the screen leaves behind stop themselves and be destroyed
                // before the next entry opens.
                device.run();
            }
        } finally {
            remoteHost.stop();
        }
    }
}
