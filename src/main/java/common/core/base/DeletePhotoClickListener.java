package common.core.base;

import android.content.DialogInterface;
import android.view.View;

import com.sylerio.plaguemanagement.PlagueMeasureBase;

/**
 * OK button of the delete-photo dialog: deletes the photo shown by the given view (file, row and view).
 */
public class DeletePhotoClickListener implements DialogInterface.OnClickListener {
    public final PlagueMeasureBase base;
    public final View photoView;

    public DeletePhotoClickListener(PlagueMeasureBase base, View photoView) {
        this.base = base;
        this.photoView = photoView;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        base.removePhotoView(photoView, true);
    }
}
