package com.lordeNia.smb.example;

import android.app.Activity;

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

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The start: does the AIR runtime's part, and no more, for one call of one function.
 * Usage: Start FUNCTION [ARG...]. Android is Robolectric, so the call runs inside its sandbox.
 */
public class Start {

    private static final String ARGS = "start.args";
    private static final List<String> BYTE_ARRAY_FUNCTIONS = Arrays.asList(
            "smbCreateFile", "smbCreateFileAsync", "smbOverwriteFile", "smbOverwriteFileAsync");

    public static void main(String[] args) {
        if (args.length == 0) {
            System.err.println("usage: FUNCTION [ARG...]");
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
            String name = args[0];

            FREExtension extension = new SMBExtension();
            extension.initialize();
            FREContext context = extension.createContext("");
            context.setActivity(Robolectric.buildActivity(Activity.class).setup().get());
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

        private static FREByteArray byteArray(byte[] bytes) {
            FREByteArray array = FREByteArray.newByteArray();
            array.setProperty("length", FREObject.newObject(bytes.length));
            array.acquire();
            array.getBytes().put(bytes);
            array.release();
            return array;
        }

        private static void print(FREObject result) {
            if (result instanceof FREByteArray) {
                FREByteArray array = (FREByteArray) result;
                array.acquire();
                ByteBuffer buffer = array.getBytes();
                byte[] bytes = new byte[(int) array.getLength()];
                buffer.get(bytes);
                array.release();
                System.out.println(new String(bytes, StandardCharsets.UTF_8));
            } else {
                System.out.println(result == null ? "null" : result.getAsString());
            }
        }
    }
}
