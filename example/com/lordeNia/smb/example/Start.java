package com.lordeNia.smb.example;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.provider.DocumentsContract;

import com.adobe.fre.FREByteArray;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.lordeNia.smb.SMBExtension;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import documents.FolderDocumentsProvider;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The start: does the AIR runtime's part, and no more, for one call of one function.
 * Usage: Start [--documents FOLDER] FUNCTION [ARG...]. Android is Robolectric, so the call runs
 * inside its sandbox. With --documents, the device's storage provider (its stand-in) serves FOLDER and
 * the app has persisted its tree URI, content://com.android.externalstorage.documents/tree/primary%3A,
 * as after the user picked that folder.
 */
public class Start {

    private static final String ARGS = "start.args";
    private static final List<String> BYTE_ARRAY_FUNCTIONS = Arrays.asList(
            "smbCreateFile", "smbCreateFileAsync", "smbOverwriteFile", "smbOverwriteFileAsync");

    public static void main(String[] args) {
        if (args.length == 0) {
            System.err.println("usage: [--documents FOLDER] FUNCTION [ARG...]");
            System.exit(2);
        }
        // The sandbox loads its own copy of this class: the arguments go over in the system properties.
        System.getProperties().put(ARGS, args);
        Result result = new JUnitCore().run(Runtime.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Runtime {

        @Test
        public void run() throws Exception {
            String[] args = (String[]) System.getProperties().get(ARGS);
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            if (args[0].equals("--documents")) {
                ProviderInfo info = new ProviderInfo();
                info.authority = FolderDocumentsProvider.AUTHORITY;
                Robolectric.buildContentProvider(FolderDocumentsProvider.class).create(info).get()
                        .setFolder(new File(args[1]).getAbsoluteFile());
                activity.getContentResolver().takePersistableUriPermission(
                        DocumentsContract.buildTreeDocumentUri(FolderDocumentsProvider.AUTHORITY, FolderDocumentsProvider.ROOT + ":"),
                        Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                args = Arrays.copyOfRange(args, 2, args.length);
            }
            String name = args[0];

            FREExtension extension = new SMBExtension();
            extension.initialize();
            FREContext context = extension.createContext("");
            context.setActivity(activity);
            BlockingQueue<String[]> events = new LinkedBlockingQueue<>();
            context.setStatusListener((code, level) -> events.add(new String[]{code, level}));

            FREFunction function = context.getFunctions().get(name);
            if (function == null) {
                throw new IllegalArgumentException("No function " + name);
            }
            FREObject[] freArgs = new FREObject[args.length - 1];
            for (int i = 0; i < freArgs.length; i++) {
                freArgs[i] = i == 6 && BYTE_ARRAY_FUNCTIONS.contains(name)
                        ? byteArray(args[i + 1].getBytes(StandardCharsets.UTF_8))
                        : FREObject.newObject(args[i + 1]);
            }
            print(function.call(context, freArgs));

            if (name.endsWith("Async")) {
                String[] event = events.poll(60, TimeUnit.SECONDS);
                if (event == null) {
                    throw new IllegalStateException("No status event within 60 s");
                }
                System.out.println("event " + event[0] + " " + event[1]);
                if (event[0].equals("READ")) {
                    print(context.getFunctions().get("smbBA").call(context, new FREObject[0]));
                }
            }
            context.dispose();
            extension.dispose();
        }

        /** An ActionScript ByteArray holding bytes, as the runtime hands one to a function. */
        public static FREByteArray byteArray(byte[] bytes) {
            FREByteArray array = FREByteArray.newByteArray();
            array.setProperty("length", FREObject.newObject(bytes.length));
            array.acquire();
            array.getBytes().put(bytes);
            array.release();
            return array;
        }

        /** A ByteArray's bytes as UTF-8 text. */
        public static String text(FREByteArray array) {
            array.acquire();
            ByteBuffer buffer = array.getBytes();
            byte[] bytes = new byte[(int) array.getLength()];
            buffer.get(bytes);
            array.release();
            return new String(bytes, StandardCharsets.UTF_8);
        }

        private static void print(FREObject result) {
            if (result instanceof FREByteArray) {
                System.out.println(text((FREByteArray) result));
            } else {
                System.out.println(result == null ? "null" : result.getAsString());
            }
        }
    }
}
