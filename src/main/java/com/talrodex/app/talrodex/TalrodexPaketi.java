/*
 * Registers the app's native modules with React Native and adds no view managers. Each time
 * createNativeModules runs, it builds every module fresh from the given ReactApplicationContext.
 */
package com.talrodex.app.talrodex;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.uimanager.ViewManager;

import java.util.List;

import kotlin.collections.CollectionsKt;

/**
 * Talrodex ReactPackage. MainApplication'da paket listesine eklenir.
 */
public final class TalrodexPaketi implements ReactPackage {

    @Override // com.facebook.react.ReactPackage
    public List<NativeModule> createNativeModules(ReactApplicationContext tepki) {
        // Fourteen modules are created in one list. A new module must be added here to be
        // reachable from JS, and each module needs a getName that differs from all the others.
        return CollectionsKt.listOf(new ReactContextBaseJavaModule[]{new TalrodexAcilisModulu(tepki), new TalrodexAdresModulu(tepki), new TalrodexBilgiModulu(tepki), new TalrodexDikteModulu(tepki), new TalrodexKonumModulu(tepki), new TalrodexYaziOkuModulu(tepki), new TalrodexPaylasimModulu(tepki), new TalrodexPushModulu(tepki), new TalrodexGuncellemeModulu(tepki), new TalrodexSurusModulu(tepki), new TalrodexAramaModulu(tepki), new TalrodexSurusKaydiModulu(tepki), new TalrodexTelsizModulu(tepki), new TalrodexApkModulu(tepki)});
    }

    @Override // com.facebook.react.ReactPackage
    public List<ViewManager<?, ?>> createViewManagers(ReactApplicationContext tepki) {
        return CollectionsKt.emptyList();
    }
}
