/*
 * Drives the app under Robolectric in place of the system: it starts a local StreamHost on the
 * port of the app's live stream URL unless that port is busy, then builds the launcher and prints
 * its list. It wires bindService for the audio and cache services to single instances, clicks the
 * first row and builds the activity that click asked for. It then feeds started services their
 * intents and lays out and prints the track list. Binds and start commands both go through
 * service(), so each service class is created once and shares its state between the two paths. The
 * bind wiring must be in place before the screen is built, or a bind made during its setup would
 * find no service.
 */
package com.dev.app.walid.alshami;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the program under Robolectric, its host here: opens the launcher, prints its list, taps
 * the first screen and prints what that screen shows. Run with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start
{
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Robolectric hands a bound service only to an intent equal to one of these in action, data,
     * component and categories, so they must match the intents the app binds with; the same two
     * are skipped when they turn up among started services.
     */
    private final Intent[] binds = {new Intent("com.dev.app.walid.alshami.audio.action.START", null, app,
        AudioService.class), new Intent(app, AudioCacheService.class)};

    @Test
    public void start() throws Exception
    {
        StreamHost host = null;
        try
        {
            // The stub listens on the port written in the app's stream URL, so the app's requests
            // reach it unchanged; if the port is already bound, start throws IOException and the
            // run uses whatever listens there, and stop is then skipped.
            host = StreamHost.start(Uri.parse(app.getString(R.string.live_stream_url)).getPort());
        }
        catch (IOException e)
        {
            System.out.println("(the stream host's port is taken; using the host already there)");
        }
        Activity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        System.out.println(launcher.getTitle());
        for (int i = 0; i < list.getAdapter().getCount(); i++)
        {
            System.out.println("  " + list.getAdapter().getItem(i));
        }

        // The host's part: binds reach the one running instance of each service.
        for (Intent bind : binds)
        {
            // onBind runs on the single shared instance, and the binder it returns is what the
            // app's connection receives.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(),
                service(bind.getComponent().getClassName()).get().onBind(bind));
        }
        shadowOf(list).performItemClick(0);
        // The click only records the start request; building the activity from that intent passes
        // its extras to the new screen.
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        Activity screen = Robolectric.buildActivity(
            Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        runStartedServices();
        RecyclerView tracks = (RecyclerView) screen.findViewById(R.id.recycler);
        // Robolectric does not lay out views by itself, and RecyclerView creates rows only during
        // layout, so rows are bound only down to the 4000 px height used here; rows below that are
        // not printed.
        tracks.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        tracks.layout(0, 0, 480, 4000);
        System.out.println(screen.getTitle() + ": " + ((TextView) screen.findViewById(R.id.track_title)).getText());
        for (int i = 0; i < tracks.getChildCount(); i++)
        {
            View row = tracks.getChildAt(i);
            System.out.println("  " + ((TextView) row.findViewById(android.R.id.text1)).getText() + " - "
                + ((TextView) row.findViewById(android.R.id.text2)).getText());
        }
        if (host != null) host.stop();
    }

    private ServiceController<? extends Service> service(String name) throws Exception
    {
        if (!services.containsKey(name))
        {
            services.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create());
        }
        return services.get(name);
    }

    /** The host's part: hands each started intent to its service, as the system would. */
    private void runStartedServices() throws Exception
    {
        // Each round idles the main looper first, so services started by posted work or by another
        // service's work are picked up in a later round; at most 20 started intents are handled,
        // and empty rounds just pass.
        for (int round = 0; round < 20; round++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            // Robolectric lists binds among the started services; the system does not start them.
            if (intent == null || intent.filterEquals(binds[0]) || intent.filterEquals(binds[1])) continue;
            Service service = service(intent.getComponent().getClassName()).withIntent(intent)
                .startCommand(0, 1).get();
            if (service instanceof IntentService)
            {
                // An IntentService does its work on its own looper, so idling it here runs that
                // work before the next round looks for new starts.
                shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
            }
        }
    }
}
