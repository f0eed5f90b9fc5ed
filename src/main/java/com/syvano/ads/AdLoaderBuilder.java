/*
 * Builds an ad loader by reflection. The caller gets a builder from newBuilder with the
 * Application, sets an AdManager and a NativeAdFactory through the chained setters, then calls
 * build with an AdmobAdLoader subclass. The three stored values go straight to that class's
 * constructor, so a setter that was never called passes null. build also registers the new loader
 * with AdRequests.setHandler before returning it.
 */
package com.syvano.ads;

import android.annotation.SuppressLint;
import android.app.Application;
import android.view.ViewGroup;

import androidx.annotation.CheckResult;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import ads.AdManager;
import ads.AdProvider;
import ads.AdRequests;
import ads.NativeAdFactory;

@SuppressLint("RestrictedApi")
public class AdLoaderBuilder<T extends ViewGroup> {
    private final Application application;
    private AdManager adConfig;
    private NativeAdFactory<T> adViewFactory;

    private AdLoaderBuilder(Application app) {
        this.application = app;
    }

    /**
     * Needs a public constructor taking exactly (Application, AdManager, NativeAdFactory). A class
     * without one fails with NoSuchMethodException. Every reflective failure is rethrown wrapped
     * in a RuntimeException, including an exception thrown inside the constructor.
     */
    private AdProvider<T, ?, ?> createLoader(Class<? extends AdmobAdLoader<?>> loaderClass) {
        try {
            Constructor<?> constructor = loaderClass.getConstructor(Application.class, AdManager.class, NativeAdFactory.class);

            return (AdProvider<T, ?, ?>) constructor.newInstance(application, adConfig, adViewFactory);
        } catch (NoSuchMethodException | IllegalAccessException | InstantiationException |
                 InvocationTargetException ex) {
            throw new RuntimeException(ex);
        }
    }

    @CheckResult
    public static <T extends ViewGroup> AdLoaderBuilder<T> newBuilder(Application app, Class<T> clazz) {
        return new AdLoaderBuilder<>(app);
    }

    public AdProvider<T, ?, ?> build(Class<? extends AdmobAdLoader<?>> loaderClass) {
        // Create the object
        final AdProvider<T, ?, ?> loader = createLoader(loaderClass);
        // Registration happens before the return, so the handler is set even when the caller
        // ignores the result.
        AdRequests.setHandler(loader);
        return loader;
    }

    @CheckResult
    public AdLoaderBuilder<T> setAdConfig(AdManager config) {
        this.adConfig = config;
        return this;
    }

    @CheckResult
    public AdLoaderBuilder<T> setAdViewFactory(NativeAdFactory<T> adViewFactory) {
        this.adViewFactory = adViewFactory;
        return this;
    }
}
