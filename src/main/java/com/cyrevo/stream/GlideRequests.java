/*
 * Request manager whose builders are GlideRequest instances: as() is the one place that creates
 * them, and asBitmap, asGif, asDrawable, the load overloads, download and asFile narrow the
 * superclass result, relying on the superclass creating these builders through as(). The default
 * option methods narrow their results so chaining keeps this type. setRequestOptions makes sure
 * the defaults this manager stores are GlideOptions.
 */
package com.cyrevo.stream;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RawRes;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;
import java.net.URL;

/**
 * Request manager that hands out typed GlideRequest builders (e.g. asDrawable(), load(), asBitmap())
 * and wraps default request options in GlideOptions.
 */
public class GlideRequests extends RequestManager {
    public GlideRequests(@NonNull Glide glide, @NonNull Lifecycle lifecycle, @NonNull RequestManagerTreeNode treeNode, @NonNull Context context) {
        // The superclass uses the lifecycle and tree node to start, pause and clear the requests
        // this manager tracks.
        super(glide, lifecycle, treeNode, context);
    }

    @NonNull
    @Override
    public <ResourceType> GlideRequest<ResourceType> as(@NonNull Class<ResourceType> resourceClass) {
        // Passing this manager ties each new request to its lifecycle, and the GlideRequest
        // constructor used here keeps the builder typed for chaining.
        return new GlideRequest<ResourceType>(this.glide, this, resourceClass, this.context);
    }

    @NonNull
    @Override
    public synchronized GlideRequests applyDefaultRequestOptions(@NonNull RequestOptions options) {
        // Merges the given options onto the current defaults, while setDefaultRequestOptions below
        // replaces them; both are synchronized on this manager so concurrent changes happen one at
        // a time.
        return (GlideRequests) super.applyDefaultRequestOptions(options);
    }

    @NonNull
    @Override
    public synchronized GlideRequests setDefaultRequestOptions(@NonNull RequestOptions options) {
        return (GlideRequests) super.setDefaultRequestOptions(options);
    }

    @NonNull
    @Override
    public synchronized GlideRequests clearOnStop() {
        // Makes this manager clear its requests when its lifecycle stops, instead of only pausing
        // them.
        return (GlideRequests) super.clearOnStop();
    }

    @NonNull
    @Override
    public GlideRequests addDefaultRequestListener(@NonNull RequestListener<Object> requestListener) {
        return (GlideRequests) super.addDefaultRequestListener(requestListener);
    }

    @NonNull
    @Override
    public GlideRequest<Bitmap> asBitmap() {
        return (GlideRequest<Bitmap>) super.asBitmap();
    }

    @NonNull
    @Override
    public GlideRequest<GifDrawable> asGif() {
        return (GlideRequest<GifDrawable>) super.asGif();
    }

    @NonNull
    @Override
    public GlideRequest<Drawable> asDrawable() {
        return (GlideRequest<Drawable>) super.asDrawable();
    }

    @NonNull
    @Override
    public GlideRequest<Drawable> load(@Nullable Bitmap resourceId) {
        // Without an as call first, a load starts a Drawable request, which is why every load
        // overload here returns GlideRequest<Drawable>.
        return (GlideRequest<Drawable>) super.load(resourceId);
    }

    @NonNull
    @Override
    public GlideRequest<Drawable> load(@Nullable Drawable resourceId) {
        return (GlideRequest<Drawable>) super.load(resourceId);
    }

    @NonNull
    @Override
    public GlideRequest<Drawable> load(@Nullable String resourceId) {
        return (GlideRequest<Drawable>) super.load(resourceId);
    }

    @NonNull
    @Override
    public GlideRequest<Drawable> load(@Nullable Uri resourceId) {
        return (GlideRequest<Drawable>) super.load(resourceId);
    }

    @NonNull
    @Override
    public GlideRequest<Drawable> load(@Nullable File resourceId) {
        return (GlideRequest<Drawable>) super.load(resourceId);
    }

    @NonNull
    @Override
    public GlideRequest<Drawable> load(@DrawableRes @RawRes @Nullable Integer resourceId) {
        return (GlideRequest<Drawable>) super.load(resourceId);
    }

    @NonNull
    @Deprecated
    @Override
    public GlideRequest<Drawable> load(@Nullable URL resourceId) {
        return (GlideRequest<Drawable>) super.load(resourceId);
    }

    @NonNull
    @Override
    public GlideRequest<Drawable> load(@Nullable byte[] resourceId) {
        return (GlideRequest<Drawable>) super.load(resourceId);
    }

    @NonNull
    @Override
    public GlideRequest<Drawable> load(@Nullable Object resourceId) {
        return (GlideRequest<Drawable>) super.load(resourceId);
    }

    @NonNull
    @Override
    public GlideRequest<File> downloadOnly() {
        // File requests yield the loaded data as a File, and download additionally sets the model
        // in the same call.
        return (GlideRequest<File>) super.downloadOnly();
    }

    @NonNull
    @Override
    public GlideRequest<File> download(@Nullable Object model) {
        return (GlideRequest<File>) super.download(model);
    }

    @NonNull
    @Override
    public GlideRequest<File> asFile() {
        return (GlideRequest<File>) super.asFile();
    }

    @Override
    protected void setRequestOptions(@NonNull RequestOptions requestOptions) {
        // Options that already are GlideOptions are stored as given.
        if (requestOptions instanceof GlideOptions) {
            super.setRequestOptions(requestOptions);
        } else {
            // Any other RequestOptions are copied onto a fresh GlideOptions, so for example a
            // plain RequestOptions with centerCrop is stored as a GlideOptions carrying the same
            // centerCrop setting.
            super.setRequestOptions(new GlideOptions().apply(requestOptions));
        }
    }
}
