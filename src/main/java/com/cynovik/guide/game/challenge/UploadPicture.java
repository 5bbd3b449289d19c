package com.cynovik.guide.game.challenge;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.cynovik.guide.CaptureImageActivity;
import com.cynovik.guide.R;
import com.cynovik.guide.manager.SaveToGalleryService;
import com.cynovik.guide.util.Utils;
import com.cynovik.sdk.core.util.ImageUtil;
import com.cynovik.sdk.core.util.LfyResource;

import java.io.File;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

import permissions.dispatcher.PermissionUtils;

/**
 * The "upload_picture" challenge: the player takes a photo with the capture screen and sends it
 * as the answer. Also keeps the image and video files of every challenge, one pair per game
 * instance and challenge.
 */
public class UploadPicture extends Fragment {
    private static final int REQUEST_CAPTURE_IMAGE = 1;
    private static final int REQUEST_CAMERA_PERMISSION = 2;
    private static final String[] PERMISSION_CAMERA = new String[]{Manifest.permission.CAMERA};

    private ImageView mImage;
    private View mBtnTakePicture;
    private View mBtnUpload;

    /**
     * With create false, null when the challenge has no image yet; with create true, the file to
     * write, its folder made.
     */
    public static File getImageFile(Fragment challenge, boolean create) {
        return getChallengeFile(challenge, "jpg", create);
    }

    public static File getVideoFile(Fragment challenge, boolean create) {
        return getChallengeFile(challenge, "mp4", create);
    }

    private static File getChallengeFile(Fragment challenge, String extension, boolean create) {
        ChallengeBase base = (ChallengeBase) challenge.requireActivity();
        File file = new File(LfyResource.getFilesRootPath(), String.format(Locale.US, "challenges/%d_%s.%s",
                base.mGameInstanceId, base.mChallengeId, extension));
        if (create) {
            file.getParentFile().mkdirs();
            return file;
        }
        return file.exists() ? file : null;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_upload_picture, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ChallengeBase base = (ChallengeBase) requireActivity();
        TextView text = view.findViewById(R.id.upload_picture_text);
        if (StringUtils.isNotBlank(base.getParam())) {
            text.setText(Utils.getTextOrHtml(base.getParam()));
        } else {
            text.setVisibility(View.GONE);
        }
        mImage = view.findViewById(R.id.upload_picture_image);
        mBtnTakePicture = view.findViewById(R.id.btn_take_picture);
        mBtnUpload = view.findViewById(R.id.btn_upload_picture);
        mBtnTakePicture.setOnClickListener(v -> {
            if (PermissionUtils.hasSelfPermissions(requireContext(), PERMISSION_CAMERA)) {
                openCamera();
            } else {
                requestPermissions(PERMISSION_CAMERA, REQUEST_CAMERA_PERMISSION);
            }
        });
        mBtnUpload.setOnClickListener(v -> base.showResult(true, getString(R.string.challenge_completed),
                getImageFile(this, false), null, null, false, true, null));
        showImage();

        if (base.isReadonly()) {
            mBtnTakePicture.setVisibility(View.GONE);
            mBtnUpload.setVisibility(View.GONE);
            base.showResult(base.isSuccess(), getString(base.isSuccess() ? R.string.correct_answer : R.string.wrong_answer),
                    null, null, null, false, true, null);
        }
    }

    private void showImage() {
        File image = getImageFile(this, false);
        mImage.setImageBitmap(image != null ? ImageUtil.getScaledBitmap(image, 1024, 1024) : null);
        mBtnUpload.setEnabled(image != null);
    }

    private void openCamera() {
        Intent captureIntent = new Intent(requireContext(), CaptureImageActivity.class);
        captureIntent.putExtra("CaptureImageActivity_extra_file_path", getImageFile(this, true).getAbsolutePath());
        startActivityForResult(captureIntent, REQUEST_CAPTURE_IMAGE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CAMERA_PERMISSION && PermissionUtils.verifyPermissions(grantResults)) {
            openCamera();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CAPTURE_IMAGE && resultCode == Activity.RESULT_OK) {
            showImage();
            SaveToGalleryDialog.newInstance(getImageFile(this, true)).show(getChildFragmentManager(), "save_to_gallery");
        }
    }

    /**
     * Offers to copy the photo just taken to the gallery. The dialog stays open while the storage
     * permission is asked, so the answer can still reach it.
     */
    public static class SaveToGalleryDialog extends DialogFragment {
        private static final String ARG_IMAGE_PATH = "arg_image_path";

        static SaveToGalleryDialog newInstance(File image) {
            SaveToGalleryDialog dialog = new SaveToGalleryDialog();
            Bundle args = new Bundle();
            args.putString(ARG_IMAGE_PATH, image.getAbsolutePath());
            dialog.setArguments(args);
            return dialog;
        }

        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog dialog = new AlertDialog.Builder(requireContext())
                    .setTitle(R.string.dialog_title_save_to_gallery)
                    .setPositiveButton(R.string.save, null)
                    .setNegativeButton(R.string.no, null)
                    .create();
            dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(
                    v -> SaveToGalleryDialogPermissionsDispatcher.saveCouponImageWithPermissionCheck(this)));
            return dialog;
        }

        void saveCouponImage() {
            String title = getString(R.string.app_name);
            SaveToGalleryService.saveToGallery(requireContext(), requireArguments().getString(ARG_IMAGE_PATH), title, title);
            dismiss();
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            SaveToGalleryDialogPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
        }
    }
}
