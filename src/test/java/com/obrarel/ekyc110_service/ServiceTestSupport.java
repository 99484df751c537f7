package com.obrarel.ekyc110_service;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.obrarel.ekyc110_service.urlconnect.ResponseListener;
import com.obrarel.middleware_service.urlconnect.HttpRequest;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Random;
import java.util.concurrent.atomic.AtomicReference;

/** Shared by the service tests: run a request to its reply, and make upload inputs. */
public class ServiceTestSupport {

    /** Idles the main looper until ref is set (the request's reply comes through it). */
    public static <T> T await(AtomicReference<T> ref) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (ref.get() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return ref.get();
    }

    /** Executes the request; returns what its callback got (the reply, or the Exception given to onError). */
    public static Object run(HttpRequest request) throws InterruptedException {
        AtomicReference<Object> got = new AtomicReference<>();
        request.setCallback(new ResponseListener() {
            @Override
            public void onCompleted(Object response) {
                got.set(response == null ? "null" : response);
            }

            @Override
            public void onError(Exception e) {
                got.set(e);
            }
        }).execute();
        return await(got);
    }

    /** A "recording": random bytes of the given size. */
    public static File video(File dir, int size, long seed) throws Exception {
        byte[] bytes = new byte[size];
        new Random(seed).nextBytes(bytes);
        File f = new File(dir, "video" + seed + ".mp4");
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(bytes);
        }
        return f;
    }
}
