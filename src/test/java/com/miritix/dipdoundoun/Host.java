/*
 * Plays the Android system's part for Robolectric tests. start() creates each manifest service
 * once and registers its binder by component, so any bind intent for that service finds it. It
 * also resets the support library's broadcast manager and installs media info, so MediaPlayer
 * durations come from WAV headers. Tests then open screens with launch and hand recorded
 * startService intents to the live service objects with pump, idleFor or pumpUntil. The services
 * map these methods share is filled only by start, so start must run before any launch or pump.
 */
package com.miritix.dipdoundoun;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.miritix.dipdoundoun.stubs.LoopbackServer;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

/**
 * Test harness doing the Android host's part under Robolectric: real binders for the manifest's
 * services, started intents handed to the real services, the stub server and MediaPlayer media info.
 */
public final class Host {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Live service objects keyed by the manifest's class name; service() and pump look them up
     * here.
     */
    private final Map<String, Service> services = new HashMap<>();
    /** Intents bound and not yet met in the started list (Robolectric records bindService intents there too). */
    private final Set<Intent> bound = Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * Goes up by one for each onStartCommand delivery, so every start in this Host gets a distinct
     * id.
     */
    private int startId;

    /** Creates every service of the manifest, registers its binder, starts the stub server. Call in each test. */
    public static Host start() throws Exception {
        LoopbackServer.start();
        // Renames every file-descriptor source to "fd <ms> <fd>@<offset>", so mediaInfo can take
        // the duration from the name alone. A 1000 ms WAV at offset 0 becomes "fd 1000 ...@0".
        DataSource.setFileDescriptorTransform((fd, offset) -> {
            byte[] head = new byte[512];
            try {
                // Reads up to 512 bytes at the offset. A positional channel read leaves the
                // descriptor's position unchanged for the player.
                new FileInputStream(fd).getChannel().read(ByteBuffer.wrap(head), offset);
            } catch (IOException e) {
                // An empty head makes wavMillis return -1, so an unreadable descriptor plays as a
                // live stream.
                head = new byte[0];
            }
            return "fd " + wavMillis(head) + " " + fd + "@" + offset;
        });
        ShadowMediaPlayer.setMediaInfoProvider(Host::mediaInfo);
        // Robolectric resets Android's state between tests, not the support library's: a fresh broadcast manager.
        Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        broadcasts.set(null, null);
        Host host = new Host();
        // Robolectric keys its bind answers by the whole intent (action included); Android binds by component.
        // Robolectric asks this map once for each bindService, so it also notes the bound intents.
        Field byIntent = ShadowInstrumentation.class.getDeclaredField("serviceConnectionDataForIntent");
        byIntent.setAccessible(true);
        // Replaces the shadow's map of bind answers with one keyed by component. Any later bind
        // intent for a service, whatever its action or extras, then gets the binder registered
        // below.
        byIntent.set(Shadow.extract(ShadowInstrumentation.getInstrumentation()), new HashMap<Object, Object>() {
            @Override
            public Object put(Object intent, Object binding) {
                return super.put(((Intent.FilterComparison) intent).getIntent().getComponent(), binding);
            }

            @Override
            public Object getOrDefault(Object intent, Object otherwise) {
                // Every lookup is a bindService, and Robolectric also lists that intent as
                // started, so it is noted here for pump to skip.
                host.bound.add(((Intent.FilterComparison) intent).getIntent());
                return super.getOrDefault(((Intent.FilterComparison) intent).getIntent().getComponent(), otherwise);
            }
        });
        PackageManager pm = host.app.getPackageManager();
        for (ServiceInfo info : pm.getPackageInfo(host.app.getPackageName(), PackageManager.GET_SERVICES).services) {
            Class<? extends Service> cls = Class.forName(info.name).asSubclass(Service.class);
            // Builds and creates each service once; the same instance then serves binds and
            // started intents.
            Service svc = Robolectric.buildService(cls).create().get();
            host.services.put(info.name, svc);
            ComponentName name = new ComponentName(host.app, cls);
            Intent bind = new Intent().setComponent(name);
            // Calls onBind once with a component-only intent and registers that binder for the
            // component.
            IBinder binder = svc.onBind(bind);
            shadowOf(host.app).setComponentNameAndServiceForBindServiceForIntent(bind, name, binder);
        }
        return host;
    }

    /** Starts a screen as the launcher does (intent null) or with the given intent; setup() done. */
    public static <T extends Activity> ActivityController<T> launch(Class<T> cls, Intent intent) {
        // A null intent becomes the launcher's MAIN intent with the LAUNCHER category.
        if (intent == null) {
            intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        }
        intent.setClass(RuntimeEnvironment.getApplication(), cls);
        // setup() runs the activity through create, start, post-create, resume and becoming
        // visible before returning.
        return Robolectric.buildActivity(cls, intent).setup();
    }

    /** The running instance of a service. */
    public <T extends Service> T service(Class<T> cls) {
        // Null when the class is not a service of the manifest.
        return cls.cast(services.get(cls.getName()));
    }

    /** Hands every recorded started intent to its service, idling the main looper, until none are left. */
    public int pump() throws Exception {
        int delivered = 0;
        // Idles first, so work already posted to the main looper can start services before the
        // list is read.
        idle();
        // Idles after each delivery, because handling an intent may post work that starts further
        // services.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; idle()) {
            // A bound intent is dropped from the set once met, and is not counted as delivered.
            if (bound.remove(intent)) {
                continue;
            }
            Service svc = services.get(intent.getComponent().getClassName());
            if (svc instanceof IntentService) {
                // Calls onHandleIntent directly on the caller's thread, so an IntentService's work
                // is done when pump returns, without its own worker thread.
                Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(svc, intent);
            } else {
                svc.onStartCommand(intent, 0, ++startId);
            }
            delivered++;
        }
        return delivered;
    }

    /** Lets ms of the main looper's clock pass (players play on), then delivers started intents. */
    public void idleFor(long ms) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        pump();
    }

    /** Idles the main looper and sleeps until the condition holds or ms have passed; returns the condition. */
    public boolean await(BooleanSupplier condition, long ms) throws InterruptedException {
        // Polls every 10 ms of wall time, idling the looper before each check, until the budget is
        // spent.
        for (long waited = 0; waited < ms; waited += 10) {
            idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(10);
        }
        // Checks one last time after the budget, so a condition met during the final sleep still
        // counts.
        idle();
        return condition.getAsBoolean();
    }

    /** Like await, delivering started intents on every pass (downloads run on their own threads). */
    public boolean pumpUntil(BooleanSupplier condition, long ms) throws InterruptedException {
        return await(() -> {
            try {
                pump();
            } catch (Exception e) {
                // BooleanSupplier cannot throw checked exceptions, so a failed delivery surfaces
                // as an AssertionError that fails the test.
                throw new AssertionError(e);
            }
            return condition.getAsBoolean();
        }, ms);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A WAV source lasts as long as its header says; anything else plays as a live stream; unreadable fails. */
    private static MediaInfo mediaInfo(DataSource ds) {
        int ms;
        try {
            // Reads the source string from the private field, since the duration depends on what
            // the source is.
            Field f = DataSource.class.getDeclaredField("dataSource");
            f.setAccessible(true);
            String source = (String) f.get(ds);
            if (source.startsWith("fd ")) {
                // For "fd 1000 ...", the second space-separated word is "1000", the duration set
                // by the transform.
                ms = Integer.parseInt(source.split(" ")[1]);
            } else if (source.startsWith("http")) {
                HttpURLConnection c = (HttpURLConnection) new URL(source).openConnection();
                try {
                    // A non-200 reply throws into the catch below and yields the failing media
                    // info.
                    if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        throw new IOException(source + ": " + c.getResponseCode());
                    }
                    // String.valueOf turns a missing content type into "null", which is not a WAV,
                    // so the address plays as a stream.
                    boolean wav = String.valueOf(c.getContentType()).contains("wav");
                    ms = wav ? wavMillis(c.getInputStream().readNBytes(512)) : -1;
                } finally {
                    c.disconnect();
                }
            } else {
                // Accepts both a file: URI and a plain path.
                File file = source.startsWith("file:") ? new File(URI.create(source)) : new File(source);
                try (InputStream in = new FileInputStream(file)) {
                    ms = wavMillis(in.readNBytes(512));
                }
            }
        } catch (Exception e) {
            // Removes the default events and schedules an I/O error 1 ms into playback, so the
            // player reports a failure instead of playing.
            MediaInfo failing = new MediaInfo(-1, 0);
            failing.events.clear();
            failing.scheduleErrorAtOffset(1, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
            return failing;
        }
        MediaInfo info = new MediaInfo(ms, 0);
        if (ms < 0) {
            info.events.clear(); // a live stream never completes
            // Replaces the completion event with a no-op at Integer.MAX_VALUE ms, so playback
            // never reaches its end.
            info.scheduleEventAtOffset(Integer.MAX_VALUE, (mp, smp) -> { });
        }
        return info;
    }

    /** Duration of a WAV from its first bytes (fmt byte rate, data size); -1 when it is no WAV. */
    static int wavMillis(byte[] b) {
        // Needs "RIFF" at byte 0 and "WAVE" at byte 8; anything else is not a WAV.
        if (b.length < 12 || !new String(b, 0, 4).equals("RIFF") || !new String(b, 8, 4).equals("WAVE")) {
            return -1;
        }
        long byteRate = 0;
        // Walks the chunks from byte 12: each has a 4-byte id, a 4-byte little-endian size, then
        // its body. Only the first bytes read are searched, so a data chunk beyond them gives -1.
        for (int p = 12; p + 8 <= b.length; p += 8 + le(b, p + 4)) {
            String id = new String(b, p, 4);
            // The byte rate sits 8 bytes into the fmt body, at p + 16; p + 20 ensures all four of
            // its bytes were read.
            if (id.equals("fmt ") && p + 20 <= b.length) {
                byteRate = le(b, p + 16);
            } else if (id.equals("data") && byteRate > 0) {
                // Duration is the data size times 1000 over the byte rate, e.g. 16000 bytes at
                // 32000 bytes/s gives 500 ms. A data chunk met before fmt has no byte rate yet and
                // is skipped.
                return (int) (le(b, p + 4) * 1000 / byteRate);
            }
        }
        return -1;
    }

    private static long le(byte[] b, int p) {
        // Reads four bytes as an unsigned little-endian value into a long, so sizes above 2^31
        // stay positive. For example, bytes 40 1F 00 00 give 0x1F40 = 8000.
        return (b[p] & 0xffL) | (b[p + 1] & 0xffL) << 8 | (b[p + 2] & 0xffL) << 16 | (b[p + 3] & 0xffL) << 24;
    }
}
