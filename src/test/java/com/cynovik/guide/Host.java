/*
 * Drives the app under Robolectric the way the Android system would. startServer copies the sample
 * content to a temporary folder, runs the content server as a separate Java process on a free port
 * and publishes its address in a system property; the constructor then sets up media, disk and
 * sensor shadows and binds every service in the manifest. launch and start push activity
 * controllers onto a back stack whose top is current. step moves the looper's clock by real time,
 * returns from finished activities with their results, and starts what the app queued; runUntil
 * repeats it. The remaining methods read or act on the current screen and draw views to bitmaps,
 * so launch must come before them.
 */
package com.cynovik.guide;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Android's part, done the way the system would do it, for the start program and the tests: the
 * content server's stand-in (stubs/cms) on a copy of the sample content, the app's own services
 * created and bound when the app asks, the activities and services it starts started, and the main
 * looper run while the app works. It does nothing a user would do.
 */
public final class Host {

    /**
     * The content server's child process; null before startServer and after stopServer.
     */
    private static Process server;
    /** The copy of the sample content the server serves; a test may change it. */
    public static Path content;

    /**
     * The application's shadow: step reads its queues of started activities and services, and the
     * constructor registers the service bindings on it.
     */
    private final ShadowApplication shadow;
    /**
     * The activity on top of the stack; null until the first start.
     */
    private Activity current;
    /**
     * The back stack of controllers; push and peek work on the head, which is the top.
     */
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    /**
     * Request codes from startActivityForResult, keyed by the intent's filter fields (extras are
     * not compared), so back can pass the finished activity's result to the one below.
     */
    private final Map<Intent.FilterComparison, Integer> requestCodes = new HashMap<>();
    /**
     * Set at construction, so the first step advances the looper by the time elapsed since the
     * Host was made.
     */
    private long lastStep = System.currentTimeMillis();
    /** Every activity intent the app started, in order, those for other apps too. */
    public final List<Intent> startedIntents = new ArrayList<>();

    /**
     * Starts the content server on a free port of this machine and points the app at it (the
     * system property GuideApp reads). Call it before the app is created (@BeforeClass).
     */
    public static void startServer() throws Exception {
        // A fresh temporary copy for each run, so tests that edit content never change
        // stubs/cms/sample.
        content = Files.createTempDirectory("content");
        Path sample = Paths.get("stubs/cms/sample").toAbsolutePath();
        // Files.walk visits a folder before its contents, so each folder exists before files are
        // copied into it; the stream is closed to release its directory handles.
        try (Stream<Path> files = Files.walk(sample)) {
            for (Path p : (Iterable<Path>) files::iterator) {
                Path to = content.resolve(sample.relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(to);
                } else {
                    Files.copy(p, to);
                }
            }
        }
        int port;
        // Port 0 lets the system pick a free port; the socket is closed again so the server can
        // bind that port.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
        // Runs the server's single source file with this JVM's own java launcher; everything it
        // prints goes to target/content-server.log.
        server = new ProcessBuilder(java, "stubs/cms/ContentServer.java", String.valueOf(port), content.toString())
                .redirectErrorStream(true).redirectOutput(new File("target/content-server.log")).start();
        long end = System.currentTimeMillis() + 60_000;
        // Polls every 100 ms until a connection succeeds, and gives up after 60 s or as soon as
        // the process has exited.
        while (true) {
            try (Socket ignored = new Socket("127.0.0.1", port)) {
                break;
            } catch (IOException e) {
                if (System.currentTimeMillis() > end || !server.isAlive()) {
                    throw new IllegalStateException("the content server did not start: target/content-server.log");
                }
                Thread.sleep(100);
            }
        }
        // Set last, so the address is published only once the server answers.
        System.setProperty("guide.server_path", "http://127.0.0.1:" + port);
    }

    public static void stopServer() {
        // A second call does nothing, because server is cleared.
        if (server != null) {
            server.destroy();
            server = null;
        }
    }

    /** The host of the app that Robolectric has created; binds the app's own services. */
    public Host() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadow = shadowOf(app);
        // Every other media file's duration comes from mediaInfo below.
        ShadowMediaPlayer.setMediaInfoProvider(Host::mediaInfo);
        // a new player of the platform answers a duration of 0 before it has media; Robolectric's
        // has no media info to answer from until a data source is set
        DataSource none = DataSource.toDataSource("none");
        ShadowMediaPlayer.addMediaInfo(none, new ShadowMediaPlayer.MediaInfo(0, 0));
        ShadowMediaPlayer.setCreateListener((player, shadowPlayer) -> shadowPlayer.doSetDataSource(none));
        // Every volume reports the size and free space of this machine's disk.
        File disk = new File(System.getProperty("java.io.tmpdir"));
        // StatFs takes block counts as int, so the byte counts are divided by the block size and
        // capped at Integer.MAX_VALUE.
        int free = (int) Math.min(Integer.MAX_VALUE, disk.getUsableSpace() / ShadowStatFs.BLOCK_SIZE);
        ShadowStatFs.registerStats("/", (int) Math.min(Integer.MAX_VALUE, disk.getTotalSpace() / ShadowStatFs.BLOCK_SIZE), free, free);
        // The device has an accelerometer and a magnetometer (every sensor manager sees them).
        ShadowSensorManager sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
        // GET_SERVICES fills info.services from the manifest; it is null when the app declares
        // none.
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES);
        if (info.services != null) {
            for (ServiceInfo si : info.services) {
                ComponentName name = new ComponentName(app.getPackageName(), si.name);
                // Each service is created once, here, and its onBind binder is registered for an
                // intent naming its component, so the app's bindService calls get that binder
                // without any start.
                Service service = Robolectric.buildService(serviceClass(name)).create().get();
                Intent intent = new Intent().setComponent(name);
                IBinder binder = service.onBind(intent);
                shadow.setComponentNameAndServiceForBindServiceForIntent(intent, name, binder);
            }
        }
    }

    /** Starts the activity of the manifest's LAUNCHER intent. */
    public Activity launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // Takes the first activity found; an app with no LAUNCHER activity makes get(0) throw.
        List<ResolveInfo> launchers = app.getPackageManager().queryIntentActivities(launch, 0);
        // start needs an explicit component, and the resolved activity name supplies it.
        launch.setClassName(app, launchers.get(0).activityInfo.name);
        return start(launch);
    }

    /**
     * Starts an activity as the system would for an intent that names it: on top of the current
     * one, which stops, or to the current one (onNewIntent) when that is single-top of its class.
     */
    @SuppressWarnings("unchecked")
    public Activity start(Intent intent) throws Exception {
        // The intent must name a class; step resolves implicit intents before they reach this
        // method.
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // Only the current activity's class is compared, together with the manifest's launchMode,
        // so a single-top activity lower in the stack gets a new instance.
        if (current != null && current.getClass() == cls
                && current.getPackageManager().getActivityInfo(intent.getComponent(), 0).launchMode == ActivityInfo.LAUNCH_SINGLE_TOP) {
            stack.peek().newIntent(intent);
            return current;
        }
        // Both flags must be set; either one alone leaves the stack as it is.
        int clearTask = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        if ((intent.getFlags() & clearTask) == clearTask) {
            // a new task in place of the old one: its activities are finished and destroyed
            while (!stack.isEmpty()) {
                ActivityController<? extends Activity> old = stack.pop();
                old.get().finish();
                // Only the current activity is resumed; the ones below are already stopped and
                // need only be destroyed.
                if (old.get() == current) {
                    old.pause().stop();
                }
                old.destroy();
            }
        }
        if (!stack.isEmpty()) {
            // The activity being covered pauses and stops before the new one is created.
            stack.peek().pause().stop();
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
        // The first activity on an empty stack is the task root, which the app can check with
        // isTaskRoot.
        shadowOf(controller.get()).setIsTaskRoot(stack.isEmpty());
        stack.push(controller);
        // setup runs create, start and resume, and makes the window visible.
        current = controller.setup().get();
        return current;
    }

    /** The finished current activity goes; the one below comes back, with the result it asked for. */
    private void back() {
        // Callers make sure there is an activity below; with a single entry, peek would give null.
        ActivityController<? extends Activity> done = stack.pop();
        done.pause();
        current = stack.peek().get();
        // A negative code, as Android uses for a plain startActivity, asks for no result, so none
        // is delivered.
        Integer requestCode = requestCodes.remove(new Intent.FilterComparison(done.get().getIntent()));
        if (requestCode != null && requestCode >= 0) {
            shadowOf(current).receiveResult(done.get().getIntent(), shadowOf(done.get()).getResultCode(), shadowOf(done.get()).getResultIntent());
        }
        // The activity below resumes before the finished one stops and is destroyed, in the
        // system's order.
        stack.peek().restart().resume().topActivityResumed(true);
        done.stop().destroy();
    }

    /** The user leaves the current activity (Back): it finishes, pauses, stops and is destroyed. */
    public void leave() {
        current.finish();
        // With one activity left there is nothing to return to: it is torn down, and current keeps
        // pointing at the destroyed activity.
        if (stack.size() > 1) {
            back();
        } else {
            stack.pop().pause().stop().destroy();
        }
    }

    public Activity current() {
        return current;
    }

    /**
     * Runs the main looper while the app works, starting what it asks to start, until the
     * condition holds or the time is up; answers whether it holds.
     */
    public boolean runUntil(BooleanSupplier condition, long millis) throws Exception {
        // The condition is checked after each step, so even a condition already true, or a time of
        // 0, runs one step.
        long end = System.currentTimeMillis() + millis;
        while (true) {
            step();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(50);
        }
    }

    /**
     * One turn of the host: the main looper, its clock moved on by the real time since the last
     * turn (Robolectric's clock stands still otherwise), then an activity or service the app started.
     */
    public void step() throws Exception {
        long now = System.currentTimeMillis();
        // If 120 ms passed since the last turn, the looper's clock moves 120 ms and runs whatever
        // fell due in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - lastStep));
        lastStep = now;
        if (current != null) {
            // a frame: what scrolls or slides moves on, as drawing has the views do (a drawer
            // opening or closing)
            computeScroll(current.getWindow().getDecorView());
        }
        // Only a finishing activity with another below it is popped here; leave handles the last
        // one.
        if (stack.size() > 1 && current.isFinishing()) {
            back();
        }
        // One started activity per turn; any others wait in the queue for later steps.
        Intent next = shadow.getNextStartedActivity();
        if (next != null) {
            startedIntents.add(next);
        }
        // Drains every result request of the current activity, recording its code before the
        // intent is started, so back can find it later.
        for (ShadowActivity.IntentForResult started; (started = shadowOf(current).getNextStartedActivityForResult()) != null; ) {
            requestCodes.put(new Intent.FilterComparison(started.intent), started.requestCode);
        }
        if (next != null && next.getComponent() == null) {
            // an intent without a class goes to the app's activity whose filter takes it
            ResolveInfo to = current.getPackageManager().resolveActivity(next, 0);
            // Activities of other apps are left only in startedIntents.
            if (to != null && to.activityInfo.packageName.equals(current.getPackageName())) {
                next.setClassName(to.activityInfo.packageName, to.activityInfo.name);
            }
        }
        if (next != null && next.getComponent() != null) {
            // This may change current, so the next turn works on the new screen.
            start(next);
        }
        Intent service = shadow.getNextStartedService();
        if (service != null && service.getComponent() != null) {
            // Created and sent one start command with flags 0 and start id 1; it is not kept or
            // destroyed, and one queued service is handled per turn.
            Service s = Robolectric.buildService(serviceClass(service.getComponent()), service).create().get();
            s.onStartCommand(service, 0, 1);
        }
    }

    /**
     * What the system's media player reads from a file: a WAV file's length from its header (data
     * bytes over bytes a second), ready at once; a file it can't read has none (the player refuses it).
     */
    private static ShadowMediaPlayer.MediaInfo mediaInfo(DataSource source) {
        try {
            // The path sits in a private field of DataSource and is read by reflection; a source
            // that is not a readable file fails to open and gets null.
            java.lang.reflect.Field path = DataSource.class.getDeclaredField("dataSource");
            path.setAccessible(true);
            try (RandomAccessFile file = new RandomAccessFile((String) path.get(source), "r")) {
                // In the standard 44-byte WAV header, offset 28 holds the byte rate stored
                // little-endian, so readInt's big-endian result is reversed.
                file.seek(28);
                int bytesPerSecond = Integer.reverseBytes(file.readInt());
                // A byte rate of 176400 and a file of 44 + 352800 bytes give 352800 * 1000 /
                // 176400 = 2000 ms. A rate of 0 throws ArithmeticException, which is caught below.
                return new ShadowMediaPlayer.MediaInfo((int) ((file.length() - 44) * 1000 / bytesPerSecond), 0);
            }
        } catch (ReflectiveOperationException | IOException | ArithmeticException e) {
            return null;
        }
    }

    /**
     * Visits the view and then each child, depth first, so scrollers at any depth advance by one
     * frame.
     */
    private static void computeScroll(View view) {
        view.computeScroll();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                computeScroll(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Service> serviceClass(ComponentName name) throws ClassNotFoundException {
        return (Class<? extends Service>) Class.forName(name.getClassName());
    }

    /** The texts the current screen shows, one visible view a line. */
    public String screen() {
        StringBuilder out = new StringBuilder();
        if (current.getTitle() != null) {
            out.append("[title] ").append(current.getTitle()).append('\n');
        }
        describe(current.getWindow().getDecorView(), 0, out);
        return out.toString();
    }

    /** The texts of the dialog shown last, while it shows; else empty. */
    public String dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        StringBuilder out = new StringBuilder();
        if (dialog != null && dialog.isShowing()) {
            describe(dialog.getWindow().getDecorView(), 0, out);
        }
        return out.toString();
    }

    private static void describe(View view, int depth, StringBuilder out) {
        // A hidden or gone view is skipped together with all its children, even children marked
        // visible.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // Buttons and other TextView subclasses print under their own class name, e.g. "
            // Button: OK" two levels below the root; empty texts print nothing.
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

    /** The launcher's drawer shows (it stays open when an item started another screen). */
    public void openDrawer() throws Exception {
        // runUntil with a condition that is never true just runs the host for the given time: 300
        // ms lets a drawer already moving settle, and 500 ms covers the opening after the click.
        runUntil(() -> false, 300);
        if (!((DrawerLayout) current.findViewById(R.id.drawer_layout)).isDrawerOpen(GravityCompat.START)) {
            current.findViewById(R.id.btn_menu).performClick();
            runUntil(() -> false, 500);
        }
    }

    /**
     * Taps the shown view whose text is the given text, in the dialog on top if one shows, else on
     * the screen, as a finger would: the click goes to it or, when it takes no clicks, to the
     * nearest ancestor that does. Answers whether one was found.
     */
    public boolean tap(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog counts only while it shows; if the text is not in it, the screen behind is
        // searched as well.
        View view = dialog != null && dialog.isShowing() ? find(dialog.getWindow().getDecorView(), text) : null;
        if (view == null) {
            view = find(current.getWindow().getDecorView(), text);
        }
        // Climbs until it reaches a clickable view, or the top, where the parent is no longer a
        // View.
        while (view != null && !view.isClickable()) {
            view = view.getParent() instanceof View ? (View) view.getParent() : null;
        }
        // performClick answers false when the clickable view has no click listener, so that case
        // also reads as not found.
        return view != null && view.performClick();
    }

    /** The first view of the current screen of that class, shown or not (e.g. a WebView). */
    public <T extends View> T find(Class<T> type) {
        return findAny(current.getWindow().getDecorView(), type);
    }

    /** The first view under the root (itself included) of the class, shown or not, or null. */
    public static <T extends View> T findAny(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = findAny(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * The user taps a visible text under the root: the last view showing it (a list's row after
     * its section's title) that is, or lies in, a clickable view or a row of a list.
     */
    public static void click(View root, String text) {
        List<View> views = new java.util.ArrayList<>();
        // The test always ends in !views.add(v), which is false, so find never stops early and
        // views collects every visible match in tree order, keeping only matches with a tappable
        // view at or above them.
        find(root, v -> v instanceof TextView && text.contentEquals(((TextView) v).getText()) && tapped(v, root) != null && !views.add(v));
        if (views.isEmpty()) {
            throw new AssertionError("no \"" + text + "\" to tap");
        }
        View tapped = tapped(views.get(views.size() - 1), root);
        // A row of an AdapterView is clicked through performItemClick with its position and id, so
        // the list's item listener runs as it would for a touch.
        if (tapped.getParent() instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) tapped.getParent();
            int position = list.getPositionForView(tapped);
            list.performItemClick(tapped, position, list.getItemIdAtPosition(position));
        } else {
            tapped.performClick();
        }
    }

    private static View tapped(View view, View root) {
        // Stops after the root, or where the parent is not a View, so a match never climbs out of
        // root.
        for (View v = view; v != null; v = v == root || !(v.getParent() instanceof View) ? null : (View) v.getParent()) {
            // A direct child of an AdapterView counts as tappable even when not clickable, because
            // list rows take their clicks through the list.
            if (v.isClickable() || v.getParent() instanceof AdapterView) {
                return v;
            }
        }
        return null;
    }

    /** The first visible view under the root (itself included) that shows the text, or null. */
    public static View find(View view, String text) {
        // Text is compared exactly, case included; contentEquals also handles styled text.
        return find(view, v -> v instanceof TextView && text.contentEquals(((TextView) v).getText()));
    }

    /** The first visible view under the root (itself included) of the class, or null. */
    @SuppressWarnings("unchecked")
    public static <T extends View> T find(View root, Class<T> cls) {
        return (T) find(root, cls::isInstance);
    }

    /** The first visible view under the root (itself included) that passes the test, or null. */
    public static View find(View view, java.util.function.Predicate<View> test) {
        // GONE and INVISIBLE both count as hidden, and the children of a hidden view are not
        // searched.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (test.test(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), test);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** A finger touches the view at (x, y) and lifts. */
    public static void tap(View view, float x, float y) {
        // x and y are in the view's own coordinates, as dispatchTouchEvent takes them; the lift
        // comes 50 ms after the touch on the event clock.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** The colour the view draws at (x, y). */
    public static int pixel(View view, float x, float y) {
        // The whole view is drawn at its laid-out size; a view not yet laid out has zero size and
        // createBitmap throws. A point outside the view makes getPixel throw.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap.getPixel((int) x, (int) y);
    }

    /** Saves a PNG of the current screen. */
    public void savePng(File file) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 is ignored.
            shot().compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** What the current screen shows, drawn (window coordinates). */
    public Bitmap shot() {
        View root = current.getWindow().getDecorView();
        // Clamped to 1 so that a window not yet laid out still gives a bitmap instead of an
        // exception.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        return bitmap;
    }
}
