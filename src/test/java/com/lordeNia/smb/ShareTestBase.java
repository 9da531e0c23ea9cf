package com.lordeNia.smb;

import android.app.Activity;

import com.adobe.fre.FREByteArray;
import com.adobe.fre.FREObject;
import com.lordeNia.smb.example.Start;

import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

/**
 * Plays the AIR runtime's part for the tests: one context from SMBExtension, an Activity, and the
 * status events queued. The share is the one scripts/samba serves; its folder is checked directly.
 */
abstract class ShareTestBase {
    static final String HOST = System.getProperty("smb.host", "localhost");
    static final String USER = System.getProperty("smb.user", "smbuser");
    static final String PASSWORD = System.getProperty("smb.password", "smbpass");
    static final String DOMAIN = System.getProperty("smb.domain", "WORKGROUP");
    static final String SHARE = System.getProperty("smb.share", "share");
    static final Path SHARE_DIR = Path.of(System.getProperty("smb.shareDir", ".samba/share"));

    SMBExtensionContext context;
    final BlockingQueue<String[]> events = new LinkedBlockingQueue<>();

    @Before
    public void startContext() throws IOException {
        try (Stream<Path> entries = Files.list(SHARE_DIR)) {
            for (Path entry : (Iterable<Path>) entries::iterator) {
                deleteTree(entry);
            }
        }
        context = (SMBExtensionContext) new SMBExtension().createContext("");
        context.setActivity(Robolectric.buildActivity(Activity.class).setup().get());
        context.setStatusListener((code, level) -> events.add(new String[]{code, level}));
    }

    /** Calls a share function with the share's settings before args. */
    FREObject callShare(String name, Object... args) {
        Object[] all = new Object[5 + args.length];
        System.arraycopy(new Object[]{HOST, USER, PASSWORD, DOMAIN, SHARE}, 0, all, 0, 5);
        System.arraycopy(args, 0, all, 5, args.length);
        return call(name, all);
    }

    /** Strings become FREObjects and byte arrays FREByteArrays, as the ActionScript side passes them. */
    FREObject call(String name, Object... args) {
        FREObject[] objects = new FREObject[args.length];
        for (int i = 0; i < args.length; i++) {
            objects[i] = args[i] instanceof byte[] ? Start.Runtime.byteArray((byte[]) args[i]) : FREObject.newObject((String) args[i]);
        }
        return context.getFunctions().get(name).call(context, objects);
    }

    static String text(FREObject byteArray) {
        return Start.Runtime.text((FREByteArray) byteArray);
    }

    static JSONObject json(FREObject result) throws Exception {
        return new JSONObject(result.getAsString());
    }

    /** The next status event as {code, level}; fails after 30 s. */
    String[] event() throws InterruptedException {
        String[] event = events.poll(30, TimeUnit.SECONDS);
        if (event == null) {
            throw new AssertionError("no status event");
        }
        return event;
    }

    /** Writes a file into the share's folder. */
    static Path put(String relative, String content) throws IOException {
        Path file = SHARE_DIR.resolve(relative);
        Files.createDirectories(file.getParent());
        return Files.writeString(file, content);
    }

    static String read(String relative) throws IOException {
        return Files.readString(SHARE_DIR.resolve(relative));
    }

    static void deleteTree(Path root) throws IOException {
        try (Stream<Path> all = Files.walk(root)) {
            all.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        }
    }
}
