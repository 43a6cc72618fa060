/*
 * Builds the React activity and passes the current intent to the share module and then to the
 * search module, both at creation and on each new intent, so launch intents and intents sent to a
 * running instance take the same path. Before the React activity is created it applies
 * TalrodexTema, installs the splash screen and sets up the opening module's timer. onStart calls
 * TalrodexBalon.goster with false, and onStop calls it with true only when etkinMi returns true.
 */
package com.talrodex.app;

import android.content.Intent;
import android.os.Bundle;

import androidx.core.splashscreen.SplashScreen;

import com.facebook.react.ReactActivity;
import com.facebook.react.ReactActivityDelegate;
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint;
import com.facebook.react.defaults.DefaultReactActivityDelegate;
import com.talrodex.app.talrodex.TalrodexAcilisModulu;
import com.talrodex.app.talrodex.TalrodexAramaModulu;
import com.talrodex.app.talrodex.TalrodexBalon;
import com.talrodex.app.talrodex.TalrodexPaylasimModulu;
import com.talrodex.app.talrodex.TalrodexTema;

/**
 * Entry activity hosting the "Talrodex" React component, and it also routes share and search
 * intents to their modules.
 */
public final class MainActivity extends ReactActivity {
    @Override // com.facebook.react.ReactActivity
    protected ReactActivityDelegate createReactActivityDelegate() {
        // Fabric is switched on or off by whatever
        // DefaultNewArchitectureEntryPoint.getFabricEnabled() returns.
        return new DefaultReactActivityDelegate(this, getMainComponentName(), DefaultNewArchitectureEntryPoint.getFabricEnabled());
    }

    protected String getMainComponentName() {
        return "Talrodex";
    }

    @Override // com.facebook.react.ReactActivity, android.app.Activity
    protected void onCreate(Bundle bundle) {
        // Called ahead of installSplashScreen and super.onCreate, so any theme it sets is in place
        // before either of them runs.
        TalrodexTema.INSTANCE.uygula(this);
        SplashScreen splashScreen = SplashScreen.installSplashScreen(this);
        TalrodexAcilisModulu.Companion.zamanlayiciyiKur();
        // Açılış modülü tutuldukça açılış ekranı kalır
        splashScreen.setKeepOnScreenCondition(() -> TalrodexAcilisModulu.Companion.getTutuluyor());
        // Kaydedilmiş durum geri yüklenmez
        super.onCreate(null);
        TalrodexPaylasimModulu.Companion.intentiIsle(getIntent());
        TalrodexAramaModulu.Companion.niyetiIsle(this, getIntent());
    }

    @Override // com.facebook.react.ReactActivity, android.app.Activity
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so that later getIntent() calls return this one instead of
        // the launch intent.
        setIntent(intent);
        TalrodexPaylasimModulu.Companion.intentiIsle(intent);
        TalrodexAramaModulu.Companion.niyetiIsle(this, intent);
    }

    @Override // com.facebook.react.ReactActivity, android.app.Activity
    protected void onStart() {
        super.onStart();
        TalrodexBalon.INSTANCE.goster(this, false);
    }

    @Override // com.facebook.react.ReactActivity, android.app.Activity
    protected void onStop() {
        super.onStop();
        TalrodexBalon balon = TalrodexBalon.INSTANCE;
        if (balon.etkinMi(this)) {
            balon.goster(this, true);
        }
    }
}
