package com.facebook.react;

import android.app.Application;

import com.oblador.vectoricons.VectorIconsPackage;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The autolinked packages, as React Native's Gradle plugin generates this class into the app.
 */
public class PackageList {
    private final Application application;

    public PackageList(Application application) {
        this.application = application;
    }

    public ArrayList<ReactPackage> getPackages() {
        return new ArrayList<>(Arrays.<ReactPackage>asList(
            new VectorIconsPackage()
        ));
    }
}
