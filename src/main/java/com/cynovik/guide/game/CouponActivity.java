/*
 * Shows a Coupon passed in the launching intent, with its image sized to the screen, title and
 * optional subtitle. Cancel, save and share buttons are wired here. Leaving the screen asks
 * whether to save the image to the gallery, unless Settings already marks that coupon id as saved.
 * Saving goes through CouponActivityPermissionsDispatcher, which calls back into saveCouponImage,
 * or into onNeverAskSaveCouponImage when the storage permission was refused for good. Both
 * callbacks mark the coupon saved and finish the activity.
 */
package com.cynovik.guide.game;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imageutils.BitmapUtil;
import com.cynovik.guide.BaseNavUpActivity;
import com.cynovik.guide.GuideApp;
import com.cynovik.guide.R;
import com.cynovik.guide.manager.SaveToGalleryService;
import com.cynovik.guide.provider.UploadPictureProvider;
import com.cynovik.sdk.core.LfyMaster;
import com.cynovik.sdk.core.model.game.Coupon;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

public class CouponActivity extends BaseNavUpActivity {
    public static final String EXTRA_COUPON = "extra_coupon";

    private Coupon mCoupon;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a coupon the screen has nothing to show, so it finishes before inflating any
        // layout.
        mCoupon = (Coupon) getIntent().getSerializableExtra(EXTRA_COUPON);
        if (mCoupon == null) {
            finish();
            return;
        }
        setContentView(R.layout.activity_coupon);
        // The test is on getImage but setupCouponImage receives getImageFile, and it returns early
        // itself when that file is null.
        if (mCoupon.getImage() != null)
            setupCouponImage(mCoupon.getImageFile());
        setTitle(mCoupon.getTitle());

        TextView titleTV = findViewById(R.id.coupon_title);
        if (titleTV != null)
            titleTV.setText(mCoupon.getTitle());

        TextView subTitleTV = findViewById(R.id.coupon_subtitle);
        String subtitle = mCoupon.getSubtitle();
        // A null or empty subtitle hides the view instead of leaving a blank line.
        if (StringUtils.isNotEmpty(subtitle))
            subTitleTV.setText(subtitle);
        else
            subTitleTV.setVisibility(View.GONE);

        View cancelV = findViewById(R.id.btn_cancel);
        if (cancelV != null) {
            cancelV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    navUp();
                }
            });
        }

        View saveToGalleryV = findViewById(R.id.btn_save_to_gallery);
        if (saveToGalleryV != null) {
            saveToGalleryV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dispatcher saves at once on Android 10 and above or when the permission
                    // is held, and otherwise requests it and saves from the result.
                    CouponActivityPermissionsDispatcher.saveCouponImageWithPermissionCheck(CouponActivity.this);
                }
            });
        }

        View shareV = findViewById(R.id.btn_share);
        if (shareV != null) {
            shareV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    File image = mCoupon.getImageFile();
                    if (image != null) {
                        shareIntent.setType("image/*");
                        // Shares a URI from UploadPictureProvider, whose authority is the package
                        // name from LfyMaster plus ".fileprovider", instead of the raw file path.
                        shareIntent.putExtra(Intent.EXTRA_STREAM, UploadPictureProvider.getUriForFile(CouponActivity.this, LfyMaster.getInstance().getPackageName() + ".fileprovider", image));
                    } else {
                        shareIntent.setType("text/plain");
                    }
                    // The title travels as text next to the image, or alone when there is no image
                    // file.
                    if (StringUtils.isNotBlank(mCoupon.getTitle()))
                        shareIntent.putExtra(Intent.EXTRA_TEXT, mCoupon.getTitle());
                    startActivity(Intent.createChooser(shareIntent, getString(R.string.share)));
                }
            });
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The dispatcher saves on a grant and, when the system will no longer ask, marks the
        // coupon saved so the exit prompt stops appearing.
        CouponActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    /**
     * Saves at most once per coupon id, and finishes whether or not anything was saved, so the
     * save button always closes the screen.
     */
    void saveCouponImage() {
        if (mCoupon != null && mCoupon.getImageFile() != null && !Settings.getInstance().isCouponSaved(mCoupon.getId())) {
            SaveToGalleryService.saveToGallery(this, mCoupon.getImageFile().getAbsolutePath(), mCoupon.getTitle(), mCoupon.getSubtitle());
            Settings.getInstance().setCouponSaved(mCoupon.getId());
        }
        finish();
    }

    /**
     * Marks the coupon saved without saving it so leaving does not prompt again, then closes.
     */
    void onNeverAskSaveCouponImage() {
        Settings.getInstance().setCouponSaved(mCoupon.getId());
        finish();
    }

    @Override
    protected void navUpInternal() {

        if (mCoupon != null && mCoupon.getImage() != null && !Settings.getInstance().isCouponSaved(mCoupon.getId())) {
            new MaterialDialog(this, MaterialDialog.getDEFAULT_BEHAVIOR())
                    .title(R.string.dialog_title_save_to_gallery, null)
                    .positiveButton(R.string.save, null, new Function1<MaterialDialog, Unit>() {
                        @Override
                        public Unit invoke(MaterialDialog materialDialog) {
                            CouponActivityPermissionsDispatcher.saveCouponImageWithPermissionCheck(CouponActivity.this);
                            return null;
                        }
                    })
                    .negativeButton(R.string.no, null, new Function1<MaterialDialog, Unit>() {
                        @Override
                        public Unit invoke(MaterialDialog materialDialog) {
                            finish();
                            return null;
                        }
                    })
                    .show();
        } else
            finish();
    }


    /**
     * Reads only the image bounds to size the view. Example: on a 1080x1920 screen, an 800x600
     * image with 16 px margins on each side gets width 1080 - 32 = 1048 and height 1080 * 600 /
     * 800 - 32 = 778. When GuideApp.isBotox() holds, the view instead receives the aspect ratio
     * 800 / 600.
     */
    private void setupCouponImage(File image) {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        SimpleDraweeView imageV = findViewById(R.id.coupon_image);
        if (image != null) {
            FileInputStream fileInputStream = null;
            try {
                fileInputStream = FileUtils.openInputStream(image);
                Pair<Integer, Integer> size = BitmapUtil.decodeDimensions(fileInputStream);
                // When the bounds cannot be decoded the view is neither resized nor given the
                // image.
                if (size != null) {
                    ViewGroup.LayoutParams vgp = imageV.getLayoutParams();
                    if (GuideApp.isBotox()) {
                        imageV.setAspectRatio((float) size.first / (float) size.second);
                    } else {
                        int width = Math.min(dm.widthPixels, dm.heightPixels);
                        int topMargin = 0;
                        int bottomMargin = 0;
                        int leftMargin = 0;
                        int rightMargin = 0;
                        if (vgp instanceof ViewGroup.MarginLayoutParams) {
                            topMargin = ((ViewGroup.MarginLayoutParams) vgp).topMargin;
                            bottomMargin = ((ViewGroup.MarginLayoutParams) vgp).bottomMargin;
                            leftMargin = ((ViewGroup.MarginLayoutParams) vgp).leftMargin;
                            rightMargin = ((ViewGroup.MarginLayoutParams) vgp).rightMargin;
                        }

                        vgp.width = width - leftMargin - rightMargin;
                        vgp.height = width * size.second / size.first - topMargin - bottomMargin;
                    }

                    imageV.setImageURI(Uri.fromFile(image));
                    imageV.requestLayout();
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Also runs when openInputStream throws, in which case the stream is still null.
                IOUtils.closeQuietly(fileInputStream);
            }
        }
    }
}
