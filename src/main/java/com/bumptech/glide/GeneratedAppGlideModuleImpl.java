/*
 * Glide loads this module and hands every call on to one NexusGlideModule. Options and components
 * are forwarded in the order Glide calls them, and the module's own manifest-parsing choice is
 * passed through unchanged. No classes are excluded, and every request manager Glide creates comes
 * from a factory that builds GlideRequests.
 */
package com.bumptech.glide;

import android.content.Context;

import androidx.annotation.NonNull;

import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerRetriever;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.cyrevo.stream.GlideRequests;
import com.cyrevo.stream.NexusGlideModule;

import java.util.Collections;
import java.util.Set;

/**
 * The module Glide looks up by this name. Written by hand, since Glide's annotation processor would
 * also write GlideRequest and GlideRequests again: it applies NexusGlideModule and makes
 * Glide.with(..) hand out GlideRequests.
 */
final class GeneratedAppGlideModuleImpl extends GeneratedAppGlideModule {
    /**
     * One instance serves every forwarded call, so any state it keeps between applyOptions and
     * registerComponents is shared.
     */
    private final NexusGlideModule appGlideModule = new NexusGlideModule();

    /**
     * The Context only matches the constructor shape Glide calls; nothing is kept from it.
     */
    public GeneratedAppGlideModuleImpl(Context context) {
    }

    @Override
    public void applyOptions(@NonNull Context context, @NonNull GlideBuilder builder) {
        appGlideModule.applyOptions(context, builder);
    }

    @Override
    public void registerComponents(@NonNull Context context, @NonNull Glide glide, @NonNull Registry registry) {
        appGlideModule.registerComponents(context, glide, registry);
    }

    @Override
    public boolean isManifestParsingEnabled() {
        return appGlideModule.isManifestParsingEnabled();
    }

    @NonNull
    @Override
    Set<Class<?>> getExcludedModuleClasses() {
        // Empty, so no module found through the manifest is dropped because of this one.
        return Collections.emptySet();
    }

    @Override
    RequestManagerRetriever.RequestManagerFactory getRequestManagerFactory() {
        // A fresh factory on each call; every RequestManager it builds is a GlideRequests, so
        // results of Glide.with(..) can be treated as that type.
        return new RequestManagerRetriever.RequestManagerFactory() {
            @NonNull
            @Override
            public RequestManager build(@NonNull Glide glide, @NonNull Lifecycle lifecycle,
                                        @NonNull RequestManagerTreeNode treeNode, @NonNull Context context) {
                return new GlideRequests(glide, lifecycle, treeNode, context);
            }
        };
    }
}
