/*
 * Shows one MediaItem for validation as an image plus a message. The constructor inflates the
 * layout and gives the image view the handler. setData loads the media by level, type and id and
 * sets the text.
 */
package at.meldalin.quatscha.views;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import at.meldalin.quatscha.entities.MediaItem;
import at.meldalin.quatscha.erotiknd.R;

public class ValidationRow extends LinearLayout{

    public ValidationRow(Context context, Handler h) {
        super(context);

        View v = LayoutInflater.from(context).inflate(R.layout.view_validation_row, this);
        imageView = v.findViewById(R.id.validationrow_image);
        textView = v.findViewById(R.id.validationrow_text);
        imageView.setThreadHandler(h);
    }

    /**
     * Can be called again for another item; each call passes the new level, type and media id to
     * load and replaces the text.
     */
    public void setData(MediaItem item){
        imageView.load(item.getLevel(), item.getType(), item.getMediaId());
        textView.setText(item.message);

    }

    private QuatschaImageView imageView;
    private TextView textView;
}
