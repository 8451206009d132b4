// Stand-in for Fresco SimpleDraweeView: an ImageView that shows a controller's resource or local image; remote addresses show nothing.
package com.facebook.drawee.view;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeController;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.imagepipeline.request.ImageRequest;

public class SimpleDraweeView extends ImageView {
    private DraweeController mController;

    public SimpleDraweeView(Context context) {
        super(context);
    }

    public SimpleDraweeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SimpleDraweeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setController(DraweeController controller) {
        mController = controller;
        ImageRequest request = controller instanceof PipelineDraweeController
                ? ((PipelineDraweeController) controller).getImageRequest() : null;
        Uri uri = request != null ? request.getSourceUri() : null;
        String scheme = uri != null ? uri.getScheme() : null;
        if ("res".equals(scheme)) {
            try {
                super.setImageResource(Integer.parseInt(uri.getLastPathSegment()));
            } catch (RuntimeException e) {
                super.setImageDrawable(null);
            }
        } else if (ContentResolver.SCHEME_ANDROID_RESOURCE.equals(scheme) || ContentResolver.SCHEME_FILE.equals(scheme)
                || ContentResolver.SCHEME_CONTENT.equals(scheme)) {
            super.setImageURI(uri);
        } else {
            super.setImageDrawable(null);
        }
    }

    public DraweeController getController() {
        return mController;
    }

    @Override
    public void setImageURI(Uri uri) {
        setController(Fresco.newDraweeControllerBuilder().setUri(uri).setOldController(mController).build());
    }

}
