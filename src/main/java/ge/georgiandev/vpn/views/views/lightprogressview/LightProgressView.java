/*
 * An image view that, at construction, resolves the orange color from resources and sets up an
 * anti-aliased fill paint in that color, beside an empty rectangle.
 */
package ge.georgiandev.vpn.views.views.lightprogressview;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import ge.georgiandev.vpn.R;

public class LightProgressView extends AppCompatImageView {
    public LightProgressView(Context context) {
        this(context, null);
    }

    public LightProgressView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LightProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Java runs the field initializers after super() returns and before this call, so the
        // paint and color already exist when init() applies them.
        init();
    }

    private RectF mRectF = new RectF();
    private Paint paint = new Paint();

    private int color = getResources().getColor(R.color.orange);

    private void init() {
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
    }


}
