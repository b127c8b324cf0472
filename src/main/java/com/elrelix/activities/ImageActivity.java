/*
 * Shows one image full screen with pinch and zoom through PhotoViewAttacher, loaded by Picasso.
 * The source is either an explicit "url" extra or the extra-large avatar URL for a "user" id, and
 * the two createIntent overloads choose which extra is set. A spinner shows until the bitmap
 * arrives. A failed load shows a toast and finishes, and tapping the photo closes the screen.
 */
package com.elrelix.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.elrelix.R;
import com.elrelix.SCMBApp;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import uk.co.senab.photoview.PhotoViewAttacher;

public class ImageActivity extends Activity {

    private PhotoViewAttacher mAttacher;
    private ProgressBar mProgress;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image);

        ImageView imageView = (ImageView) findViewById(R.id.image);
        mAttacher = new PhotoViewAttacher(imageView);

        mProgress = (ProgressBar) findViewById(R.id.loading);

        mProgress.setVisibility(View.VISIBLE);

        String url;
        if (getIntent().hasExtra("url")) {
            url = getIntent().getStringExtra("url");
        } else {
            // With neither extra present the user id falls back to 0.
            int id = getIntent().getIntExtra("user", 0);
            url = SCMBApp.getProxy(this).getAvatarUrl(id, "extra_large");
        }

        CustomTarget target = new CustomTarget(imageView);
        // Picasso keeps only a weak reference to a Target, so tagging the view holds the target
        // strongly until the load finishes.
        imageView.setTag(target);
        Picasso.with(this).load(url).into(target);


        mAttacher.setOnPhotoTapListener((view, x, y) -> onPhotoTap(view, x, y));
    }

    private void onPhotoTap(View view, float x, float y) {
        close(view);
    }

    public void close(View v) {
        finish();
    }

    private class CustomTarget implements Target {

        private final ImageView mImage;

        public CustomTarget(ImageView img) {
            this.mImage = img;
        }

        @Override
        public void onBitmapFailed(Drawable errorDrawable) {
            Toast.makeText(ImageActivity.this, R.string.image_load_error, Toast.LENGTH_LONG).show();
            finish();
        }

        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            mProgress.setVisibility(View.GONE);
            mImage.setImageBitmap(bitmap);
            if (null != mAttacher) {
                // After the bitmap is swapped in, the attacher recomputes its zoom matrix for the
                // new image size.
                mAttacher.update();
            }
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {

        }
    }

    public static Intent createIntent(Context c, String url) {
        return new Intent(c, ImageActivity.class).putExtra("url", url);
    }

    public static Intent createIntent(Context c, int user) {
        return new Intent(c, ImageActivity.class).putExtra("user", user);
    }
}
