// Stand-in for Fresco SimpleDraweeView: an ImageView that shows a controller's resource image; remote addresses show nothing.
package com.facebook.drawee.view;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.facebook.drawee.backends.pipeline.PipelineDraweeController;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.imagepipeline.request.ImageRequest;

public class SimpleDraweeView extends ImageView {
    private DraweeController mController;

    public SimpleDraweeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setController(DraweeController controller) {
        mController = controller;
        ImageRequest request = controller instanceof PipelineDraweeController
                ? ((PipelineDraweeController) controller).getImageRequest() : null;
        Uri uri = request != null ? request.getSourceUri() : null;
        String scheme = uri != null ? uri.getScheme() : null;
        // The resource image is set at once and every other address clears the view, while Fresco
        // loads any address, remote ones included, asynchronously through its image pipeline.
        if ("res".equals(scheme)) {
            try {
                super.setImageResource(Integer.parseInt(uri.getLastPathSegment()));
            } catch (RuntimeException e) {
                super.setImageDrawable(null);
            }
        } else {
            super.setImageDrawable(null);
        }
    }

    public DraweeController getController() {
        return mController;
    }
}
