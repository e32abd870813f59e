// Stand-in for uCrop's UCropActivity (com.yalantis.ucrop.UCropActivity), without a UI: reads the
// source picture, cuts the centered part of the requested aspect ratio, writes it as JPEG to the
// destination and answers RESULT_OK with the output Uri, or UCrop.RESULT_ERROR with the failure.
package com.yalantis.ucrop;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class UCropActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Unlike uCrop, which shows a screen, the whole crop runs at once inside onCreate, and the
        // activity finishes without showing anything.
        super.onCreate(savedInstanceState);
        Intent request = getIntent();
        Uri destination = request.getParcelableExtra(UCrop.EXTRA_DESTINATION);
        try {
            Bitmap picture;
            try (InputStream in = open(request.<Uri>getParcelableExtra(UCrop.EXTRA_SOURCE))) {
                picture = BitmapFactory.decodeStream(in);
            }
            if (picture == null) {
                throw new IOException("Not a picture");
            }
            float aspectX = request.getFloatExtra(UCrop.EXTRA_ASPECT_X, 0);
            float aspectY = request.getFloatExtra(UCrop.EXTRA_ASPECT_Y, 0);
            int width = picture.getWidth();
            int height = picture.getHeight();
            // uCrop lets the user move and scale the frame, while this takes the largest centered
            // area of the ratio; e.g. 4000x3000 at 1:1 gives width 3000, x 500, y 0.
            if (aspectX > 0 && aspectY > 0) {
                if (width * aspectY > height * aspectX) {
                    width = Math.max(1, Math.round(height * aspectX / aspectY));
                } else {
                    height = Math.max(1, Math.round(width * aspectY / aspectX));
                }
            }
            Bitmap cropped = Bitmap.createBitmap(picture, (picture.getWidth() - width) / 2,
                    (picture.getHeight() - height) / 2, width, height);
            try (OutputStream out = create(destination)) {
                if (!cropped.compress(Bitmap.CompressFormat.JPEG,
                        request.getIntExtra(UCrop.EXTRA_QUALITY, 90), out)) {
                    throw new IOException("JPEG not written");
                }
            }
            setResult(RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT, destination));
        } catch (Exception e) {
            setResult(UCrop.RESULT_ERROR, new Intent().putExtra(UCrop.EXTRA_ERROR, e));
        }
        finish();
    }

    private InputStream open(Uri uri) throws IOException {
        if ("file".equals(uri.getScheme())) {
            return new FileInputStream(uri.getPath());
        }
        InputStream in = getContentResolver().openInputStream(uri);
        if (in == null) {
            throw new IOException("Cannot read " + uri);
        }
        return in;
    }

    private OutputStream create(Uri uri) throws IOException {
        if ("file".equals(uri.getScheme())) {
            return new FileOutputStream(uri.getPath());
        }
        OutputStream out = getContentResolver().openOutputStream(uri);
        if (out == null) {
            throw new IOException("Cannot write " + uri);
        }
        return out;
    }
}
