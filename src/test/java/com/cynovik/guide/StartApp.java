package com.cynovik.guide;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app the way Android would, with Robolectric as the host (not a test: the README's
 * start command runs it alone, and the build's test run leaves it out). The Application comes
 * first, then the activity of the manifest's LAUNCHER intent. The host's part is done here and
 * nothing a user would do: the app's own services are created and bound when the app asks, the
 * activities it starts are started, and the main looper runs while the app works. What the screen
 * shows is printed, and a PNG of it is saved to target/screen.png.
 *
 * Properties: guide.server_path (the content server), start.seconds (how long to run, default 30).
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowApplication host = shadowOf(app);
        bindOwnServices(app, host);

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> launchers = app.getPackageManager().queryIntentActivities(launch, 0);
        ResolveInfo launcher = launchers.get(0);
        launch.setClassName(app, launcher.activityInfo.name);
        Activity current = start(launch);

        long end = System.currentTimeMillis() + Long.getLong("start.seconds", 30) * 1000;
        String lastScreen = "";
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = host.getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                current = start(next);
            }
            Intent service = host.getNextStartedService();
            if (service != null && service.getComponent() != null) {
                Service s = Robolectric.buildService(serviceClass(service.getComponent()), service).create().get();
                s.onStartCommand(service, 0, 1);
            }
            String screen = describe(current);
            if (!screen.equals(lastScreen)) {
                System.out.println("==== screen of " + current.getClass().getName());
                System.out.println(screen);
                lastScreen = screen;
            }
            Thread.sleep(100);
        }
        savePng(current, new File("target/screen.png"));
    }

    /** Android binds the app's own services: each one the manifest declares answers bindService. */
    private void bindOwnServices(Application app, ShadowApplication host) throws Exception {
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES);
        if (info.services == null) {
            return;
        }
        for (ServiceInfo si : info.services) {
            ComponentName name = new ComponentName(app.getPackageName(), si.name);
            Service service = Robolectric.buildService(serviceClass(name)).create().get();
            IBinder binder = service.onBind(new Intent().setComponent(name));
            host.setComponentNameAndServiceForBindService(name, binder);
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Service> serviceClass(ComponentName name) throws ClassNotFoundException {
        return (Class<? extends Service>) Class.forName(name.getClassName());
    }

    @SuppressWarnings("unchecked")
    private static Activity start(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
        return controller.setup().get();
    }

    private static String describe(Activity activity) {
        StringBuilder out = new StringBuilder();
        if (activity.getTitle() != null) {
            out.append("[title] ").append(activity.getTitle()).append('\n');
        }
        describe(activity.getWindow().getDecorView(), 0, out);
        return out.toString();
    }

    private static void describe(View view, int depth, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("  ".repeat(depth)).append(view.getClass().getSimpleName()).append(": ")
                    .append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                describe(group.getChildAt(i), depth + 1, out);
            }
        }
    }

    private static void savePng(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        int width = Math.max(root.getWidth(), 1);
        int height = Math.max(root.getHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("==== saved " + file.getAbsolutePath());
    }
}
