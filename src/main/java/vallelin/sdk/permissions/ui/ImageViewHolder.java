/*
 * Fills one pager page for a Permission with its title, its rationale and an image that Picasso
 * loads. The image comes from a drawable resource when one is set, or from the URI otherwise.
 * Loading waits until the image view has been measured, so the image can be scaled to fit the
 * view.
 */
package vallelin.sdk.permissions.ui;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import vallelin.sdk.R;

/**
 * View holder showing a permission's title, explanation and image.
 */
class ImageViewHolder extends RequestPagerAdapter.ViewHolder {

    final Picasso mPicasso;
    final TextView mTitle;
    final ImageView mImageView;
    final TextView mExplanation;

    public ImageViewHolder(final LayoutInflater infl, final ViewGroup parent) {
        super(infl.inflate(R.layout.xapp_permission_image_page__, parent, false));

        mPicasso = Picasso.with(itemView().getContext());
        mTitle = (TextView) itemView().findViewById(R.id.txtTitle);
        mImageView = (ImageView) itemView().findViewById(R.id.imgPermPic);
        mExplanation = (TextView) itemView().findViewById(R.id.txtExplanation);
    }

    @Override
    public void onBind(final Permission perm) {
        // getName falls back to the raw permission string when no title is set.
        mTitle.setText(perm.getName());
        mExplanation.setText(perm.rationale() != null ? perm.rationale() : "");

        final RequestCreator pCreator;
        // A resource id of zero or more counts as set; the builder default of -1 selects the URI
        // branch, and that URI may be null.
        if (perm.hasResourceDrawable()) {
            pCreator = mPicasso.load(perm.imageResourceDrawable());
        } else {
            pCreator = mPicasso.load(perm.imageUri());
        }

        // Deferred so the image view has been measured before resizing.
        mImageView.post(new Runnable() {

            @Override
            public void run() {
                // Resizing to the view's measured width and height with centerInside fits the
                // image inside the view while keeping its aspect ratio.
                pCreator.centerInside()
                        .resize(mImageView.getWidth(), mImageView.getHeight())
                        .into(mImageView);
            }
        });
    }
}
