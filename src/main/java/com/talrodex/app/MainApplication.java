/*
 * Supplies the app's single ReactHost, built lazily from the autolinked packages plus
 * TalrodexPaketi, with the JS bundle path taken from CanliGuncelleme.paketYolu. onCreate calls
 * CokmeYakalayici.kur, then bekleyeniGonder, and only then loads React Native.
 */
package com.talrodex.app;

import android.app.Application;
import android.content.Context;

import com.facebook.react.PackageList;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactHost;
import com.facebook.react.ReactNativeApplicationEntryPoint;
import com.facebook.react.ReactPackage;
import com.facebook.react.defaults.DefaultReactHost;
import com.talrodex.app.talrodex.CanliGuncelleme;
import com.talrodex.app.talrodex.CokmeYakalayici;
import com.talrodex.app.talrodex.TalrodexPaketi;

import java.util.ArrayList;

import kotlin.Lazy;
import kotlin.LazyKt;

public final class MainApplication extends Application implements ReactApplication {
    private final Lazy<ReactHost> reactHostDelegate;

    public MainApplication() {
        // The host is built on the first getValue call, so CanliGuncelleme.paketYolu is read at
        // that point and not when the application object is constructed.
        this.reactHostDelegate = LazyKt.lazy(() -> createReactHost(this));
    }

    private static final ReactHost createReactHost(MainApplication application) {
        Context applicationContext = application.getApplicationContext();
        String paketYolu = CanliGuncelleme.paketYolu(applicationContext);
        ArrayList<ReactPackage> list = new PackageList(application).getPackages();
        // Appended after the autolinked packages so the Talrodex native modules are registered too.
        list.add(new TalrodexPaketi());
        // Here "index" is the JS main module name, "index.android.bundle" is the bundled asset
        // name, and paketYolu is passed as the bundle file path.
        return DefaultReactHost.INSTANCE.getDefaultReactHost(applicationContext, list, "index", "index.android.bundle", paketYolu);
    }

    @Override // com.facebook.react.ReactApplication
    public ReactHost getReactHost() {
        return this.reactHostDelegate.getValue();
    }

    @Override // android.app.Application
    public void onCreate() {
        super.onCreate();
        CokmeYakalayici.INSTANCE.kur(this);
        CokmeYakalayici.INSTANCE.bekleyeniGonder(this);
        ReactNativeApplicationEntryPoint.loadReactNative(this);
    }
}
