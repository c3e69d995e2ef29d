package incredible.apps.screen.recorder.video;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.VideoView;

/**
 * VideoView whose size can be fitted into an area while keeping the video's aspect ratio.
 */
public class ResizeVideoView extends VideoView {

    public ResizeVideoView(Context context) {
        super(context);
    }

    public ResizeVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Scales videoWidth x videoHeight to the largest size that fits areaWidth x areaHeight and
     * sets it as the layout size. Zero sizes are ignored.
     */
    public void adjustSize(int areaWidth, int areaHeight, int videoWidth, int videoHeight) {
        if (areaWidth <= 0 || areaHeight <= 0 || videoWidth <= 0 || videoHeight <= 0) {
            return;
        }
        // E.g. a 1920x1080 video in a 1080x1920 area: min(0.5625, 1.78) = 0.5625, giving 1080x608.
        float scale = Math.min((float) areaWidth / videoWidth, (float) areaHeight / videoHeight);
        ViewGroup.LayoutParams params = getLayoutParams();
        if (params == null) {
            // A view not yet attached has no layout params, so plain ones are created here.
            params = new ViewGroup.LayoutParams(0, 0);
        }
        params.width = Math.round(videoWidth * scale);
        params.height = Math.round(videoHeight * scale);
        setLayoutParams(params);
    }
}
