package com.cynovik.guide.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import cn.bingoogolapple.qrcode.core.QRCodeView;
import cn.bingoogolapple.qrcode.zxing.ZXingView;

import com.cynovik.guide.GuideApp;
import com.cynovik.guide.R;
import com.cynovik.guide.game.Settings;
import com.cynovik.guide.manager.EventUtil;
import com.cynovik.guide.util.AppReviewUtil;
import com.cynovik.guide.util.MaterialAlertDialogBuilder;
import com.cynovik.museum.ConfigActivity;
import com.cynovik.sdk.core.LfyMaster;
import com.cynovik.sdk.core.exception.InvalidInvitationCodeException;
import com.cynovik.sdk.core.exception.InvalidResponseCodeException;
import com.cynovik.sdk.core.model.LfyCatalogItem;
import com.cynovik.sdk.core.model.redeem.RedeemResult;
import com.cynovik.sdk.core.model.redeem.RedeemResultSingleItem;
import com.cynovik.sdk.core.model.redeem.RedeemResultVoucher;
import com.cynovik.sdk.location.beacon.BaseBeaconManager;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableSingleObserver;
import io.reactivex.schedulers.Schedulers;

import java.io.InterruptedIOException;

import org.apache.commons.lang3.StringUtils;

public class RedeemFragment extends Fragment {

    private static final String ARG_CODE = "arg_code";

    private View mBtnEnterCode;
    private View mBtnQRcode;
    private View mRedeemForm;
    private EditText mRedeemInput;
    private View mBtnRedeem;
    private ZXingView mQRScanView;

    private RedeemCallback mCallback;

    private DisposableSingleObserver<RedeemResult> mObserver;

    public static RedeemFragment newInstance(String code) {
        RedeemFragment redeemFragment = new RedeemFragment();
        Bundle arg = new Bundle();
        arg.putString(ARG_CODE, code);
        redeemFragment.setArguments(arg);
        return redeemFragment;
    }

    public boolean redeem(String inputCode) {
        if (inputCode == null) {
            return false;
        }
        if (inputCode.length() == 0) {
            return false;
        }
        if ("2009".equalsIgnoreCase(inputCode)) {
            LfyMaster.getInstance().getPaymentManager().setCouponId(inputCode);
            disableButtons();
            dismiss();
            return true;
        }
        if ("dddd".equalsIgnoreCase(inputCode)) {
            BaseBeaconManager.sDebugBeacons = !BaseBeaconManager.sDebugBeacons;
            disableButtons();
            dismiss();
            return true;
        }
        if ("cccc2009".equalsIgnoreCase(inputCode)) {
            startActivity(new Intent(getActivity(), ConfigActivity.class));
            disableButtons();
            dismiss();
            return true;
        }
        if ("reset".equals(inputCode)) {
            GuideApp.reset(requireContext());
            return true;
        }

        if ("rate".equalsIgnoreCase(inputCode)) {
            String message;
            if (AppReviewUtil.isAppReviewDone(getActivity())) {
                message = "You have rated the app.";
            } else {
                message = "You haven't rated the app";
            }
            Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
            disableButtons();
            dismiss();
            return true;
        }

        final Single<RedeemResult> redeemResultSingle = LfyMaster.getInstance().getCatalogManager().redeemCode(inputCode);
        if (redeemResultSingle != null) {
            if (mObserver != null && !mObserver.isDisposed()) {
                mObserver.dispose();
            }
            mObserver = new RedeemResultObserver(getFragmentManager(), getContext(), mCallback);
            redeemResultSingle
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnSubscribe(disposable -> disableButtons())
                    .doFinally(this::enableButtons)
                    .doOnSuccess(o -> dismiss())
                    .subscribe(mObserver);
        } else {
            Toast.makeText(getActivity(), R.string.dialog_title_invalid_code, Toast.LENGTH_SHORT).show();
        }
        return redeemResultSingle != null;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.redeem_fragment, container, false);

        mBtnEnterCode = view.findViewById(R.id.btn_enter_code);
        mBtnEnterCode.setSelected(true);

        mBtnQRcode = view.findViewById(R.id.btn_qrcode);
        mRedeemForm = view.findViewById(R.id.redeem_form);
        mRedeemInput = view.findViewById(R.id.redeem_input);
        mBtnRedeem = view.findViewById(R.id.btn_redeem_invitation);
        mQRScanView = view.findViewById(R.id.qrscan_view);
        mQRScanView.getLayoutParams().height = getResources().getDisplayMetrics().widthPixels;

        mRedeemInput.append(Settings.getInstance().getInvitationCode());

        view.findViewById(R.id.input_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mRedeemForm.getVisibility() == View.VISIBLE) {
                    mRedeemInput.requestFocus();
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(mRedeemInput, 0);
                }
            }
        });

        view.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        initViews();
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null && StringUtils.isNotBlank(bundle.getString(ARG_CODE, null))) {
            mRedeemInput.setText(bundle.getString(ARG_CODE, null));
            mBtnRedeem.performClick();
        }
    }

    private void dismiss() {
        getFragmentManager().beginTransaction()
                .remove(RedeemFragment.this)
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE)
                .commitAllowingStateLoss();
    }

    private void enableButtons() {
        if (mRedeemForm != null) {
            mRedeemInput.setEnabled(true);
            mBtnEnterCode.setEnabled(true);
            mBtnQRcode.setEnabled(true);
            mBtnRedeem.setEnabled(true);
            if (mQRScanView.getVisibility() == View.VISIBLE) {
                mQRScanView.startCamera();
                mQRScanView.startSpotAndShowRect();
            } else {
                mRedeemInput.requestFocus();
            }
        }
    }

    private void disableButtons() {
        if (mRedeemForm != null) {
            mRedeemInput.setEnabled(false);
            mBtnEnterCode.setEnabled(false);
            mBtnQRcode.setEnabled(false);
            mBtnRedeem.setEnabled(false);
        }
    }

    private void initViews() {
        mRedeemInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    redeem(v.getText().toString());
                    return true;
                }
                return false;
            }
        });

        mBtnEnterCode.setOnClickListener(v -> {
            if (mRedeemForm != null && mRedeemForm.getVisibility() != View.VISIBLE) {
                mRedeemInput.setEnabled(true);
                mBtnEnterCode.setSelected(true);
                mBtnQRcode.setSelected(false);
                mQRScanView.setVisibility(View.GONE);
                mRedeemForm.setVisibility(View.VISIBLE);
                mQRScanView.stopCamera();
            }
            mRedeemInput.performClick();
        });

        mBtnQRcode.setOnClickListener(v -> {
            if (mQRScanView.getVisibility() != View.VISIBLE) {
                RedeemFragmentPermissionsDispatcher.showQRCodeWithPermissionCheck(RedeemFragment.this);
            }
        });

        mBtnRedeem.setOnClickListener(v -> {
            if (mRedeemInput.getText().length() != 0) {
                redeem(mRedeemInput.getText().toString());
            }
        });

        mQRScanView.setDelegate(new QRCodeView.Delegate() {
            @Override
            public void onScanQRCodeSuccess(String result) {
                redeem(result);
            }

            public void onCameraAmbientBrightnessChanged(boolean isDark) {
            }

            @Override
            public void onScanQRCodeOpenCameraError() {
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        RedeemFragmentPermissionsDispatcher.onRequestPermissionsResult(RedeemFragment.this, requestCode, grantResults);
    }

    void showQRCode() {
        mRedeemInput.setEnabled(false);
        mQRScanView.startCamera();
        mQRScanView.startSpotAndShowRect();
        mBtnEnterCode.setSelected(false);
        mBtnQRcode.setSelected(true);
        mQRScanView.setVisibility(View.VISIBLE);
        mRedeemForm.setVisibility(View.GONE);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mRedeemInput.setEnabled(false);
        if (mQRScanView.getVisibility() == View.VISIBLE) {
            mQRScanView.stopCamera();
            mQRScanView.onDestroy();
        }

        mBtnEnterCode = null;
        mBtnQRcode = null;
        mRedeemForm = null;
        mRedeemInput = null;
        mBtnRedeem = null;
        mQRScanView = null;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        mCallback = (RedeemCallback) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallback.onRedeemDetach();
        mCallback = null;
        if (mObserver != null && !mObserver.isDisposed()) {
            mObserver.dispose();
        }
    }

    public static class RedeemResultObserver extends DisposableSingleObserver<RedeemResult> {

        private final FragmentManager mFragmentManager;
        private final Context mContext;
        private final RedeemCallback mRedeemCallback;

        public RedeemResultObserver(FragmentManager fragmentManager, Context context, RedeemCallback callback) {
            this.mFragmentManager = fragmentManager;
            this.mContext = context;
            this.mRedeemCallback = callback;
        }

        @Override
        public void onSuccess(RedeemResult redeemResult) {
            /*
                Two result types are handled:
                - a single item
                - a voucher holding a list of tours
             */
            if (redeemResult instanceof RedeemResultSingleItem) {
                final RedeemResultSingleItem result = (RedeemResultSingleItem) redeemResult;
                final LfyCatalogItem item = result.item;
                if (item.getTestCode() != null && LfyMaster.getInstance().getDownloadManager().isDownloadedItem(item)) {
                    Settings.getInstance().saveInvitationCode(redeemResult.code);
                    if (mFragmentManager.findFragmentByTag("remove_tour_dialog") == null) {
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("arg_remove_tour", item);
                        RemoveTourDialog dialog = new RemoveTourDialog();
                        dialog.setArguments(bundle);
                        dialog.show(mFragmentManager, "remove_tour_dialog");
                    }
                } else if (item.getGameInfo() != null && StringUtils.equalsIgnoreCase(item.getGameInfo().gameStatus, "FINISHED") && item.getGameInfo().teamId == 0) {
                    Toast.makeText(mContext, R.string.dialog_title_invalid_code, Toast.LENGTH_SHORT).show();
                } else {
                    if (item.getGameInfo() != null && item.getGameInfo().invitationCode != null) {
                        EventUtil.logRedeemGameCode(mContext, item.getGameInfo().invitationCode, true);
                    }
                    Settings.getInstance().saveInvitationCode(redeemResult.code);
                    mRedeemCallback.openRedeemGuide(item);
                }
            } else if (redeemResult instanceof RedeemResultVoucher) {
                EventUtil.logRedeemVoucherCode(mContext, redeemResult.code, true);
                RedeemResultVoucher result = (RedeemResultVoucher) redeemResult;
                if (result.tours.size() == 1) {
                    mRedeemCallback.openRedeemGuide(result.tours.get(0));
                }
            } else {
                Toast.makeText(mContext, R.string.dialog_title_invalid_code, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onError(Throwable e) {
            if (e instanceof InvalidInvitationCodeException || e instanceof InvalidResponseCodeException) {
                EventUtil.logRedeemGameCode(mContext, null, false);
                Toast.makeText(mContext, R.string.dialog_title_invalid_code, Toast.LENGTH_SHORT).show();
                return;
            }

            if (e instanceof InterruptedIOException) {
                return;
            }

            e.printStackTrace();
            try {
                // a failure to show the dialog is ignored
                new NetworkErrorDialog().show(mFragmentManager, "error_dialog");
            } catch (Exception ex) {
            }
        }
    }

    public static class RemoveTourDialog extends DialogFragment {
        private static final String ARG_REMOVE_TOUR = "arg_remove_tour";

        private LfyCatalogItem mRemoveTour;

        private void testTour() {
            if (getActivity() instanceof RedeemCallback) {
                ((RedeemCallback) getActivity()).openRedeemGuide(mRemoveTour);
            }
        }

        @NonNull
        @Override
        public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
            return new MaterialAlertDialogBuilder(requireActivity())
                    .setTitle(R.string.dialog_title_remove_tour)
                    .setMessage(R.string.dialog_message_remove_tour)
                    .setNegativeButton(R.string.btn_remove_tour, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (mRemoveTour != null) {
                                LfyMaster.getInstance().getDownloadManager().removeCacheForGuide(mRemoveTour);
                                testTour();
                            }
                        }
                    })
                    .setPositiveButton(R.string.btn_reuse, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            testTour();
                        }
                    })
                    .setCancelOnTouchOutside(false)
                    .create();
        }

        @Override
        public void onAttach(@NonNull Context context) {
            super.onAttach(context);
            try {
                mRemoveTour = (LfyCatalogItem) getArguments().getSerializable(ARG_REMOVE_TOUR);
            } catch (Exception e) {
                e.printStackTrace();
                dismiss();
            }
        }

        @Override
        public void onDetach() {
            super.onDetach();
            mRemoveTour = null;
        }

        @Override
        public void onPause() {
            super.onPause();
            dismissAllowingStateLoss();
        }
    }

    public interface RedeemCallback {
        void onRedeemDetach();

        void openRedeemGuide(LfyCatalogItem item);
    }
}
