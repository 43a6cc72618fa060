package com.talrodex.app;

import android.app.Application;
import android.content.Context;

import com.facebook.react.PackageList;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactHost;
import com.facebook.react.x_2;
import com.facebook.react.defaults.DefaultReactHost;
import com.talrodex.app.talrodex.CanliGuncelleme;
import com.talrodex.app.talrodex.CokmeYakalayici;
import com.talrodex.app.talrodex.TalrodexPaketi;

import java.util.ArrayList;

import kotlin.Lazy;

public final class MainApplication extends Application implements ReactApplication {
    private final Lazy reactHostDelegate;

    public MainApplication() {
        MainApplication application = this;
        // Built on first getReactHost call, because the application context is not yet available
        // while the constructor runs.
        this.reactHostDelegate = S5.g_2.b(() -> createReactHost(application));
    }

    private static final ReactHost createReactHost(MainApplication application) {
        DefaultReactHost defaultReactHost = DefaultReactHost.INSTANCE;
        Context applicationContext = application.getApplicationContext();
        Context applicationContext2 = application.getApplicationContext();
        String paketYolu = CanliGuncelleme.paketYolu(applicationContext2);
        ArrayList list = new PackageList(application).getPackages();
        // Appended after the autolinked packages so the Talrodex native modules are registered too.
        list.add(new TalrodexPaketi());
        return defaultReactHost.c(applicationContext, list, null, null, paketYolu, null, false, null, null, null, 1004, null);
    }

    @Override // com.facebook.react.ReactApplication
    public ReactHost getReactHost() {
        return (ReactHost) this.reactHostDelegate.getValue();
    }

    @Override // android.app.Application
    public void onCreate() {
        super.onCreate();
        // The catcher is installed before pending reports are sent, so failures during sending are
        // caught as well.
        CokmeYakalayici.INSTANCE.kur(this);
        CokmeYakalayici.INSTANCE.bekleyeniGonder(this);
        x_2.a(this);
    }
}
