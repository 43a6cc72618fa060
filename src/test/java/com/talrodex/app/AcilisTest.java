package com.talrodex.app;

import static org.junit.Assert.*;

import com.facebook.react.bridge.ReactContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AcilisTest {
    @Test
    public void uygulamaAcilir() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainApplication app = (MainApplication) c.get().getApplication();
        ReactContext ctx = app.getReactHost().getCurrentReactContext();
        assertNotNull(ctx);
        System.out.println(ctx.getNativeModules().size());
    }
}
