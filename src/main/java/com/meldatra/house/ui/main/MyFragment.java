/*
 * Builds the profile tab from one layout whose login link and user rows swap visibility with login
 * state. The tab redraws when its view is created, and again on resume if the PageReferenceManager
 * entry for mPageId says NEED_TO_REFRESH. refresh draws the cached user first, then reloads the
 * profile through BusinessHelper and records REFRESHING, DONE or NEED_TO_REFRESH in that entry.
 * After a successful reload it redraws, and for a borrower or legal person it fetches balances
 * into the header. showUser stores a role in HXDetailActivity.Companion that loadBalances sends as
 * userRole, so showUser must run before loadBalances. Clicks are routed by view id to the login,
 * account, security, assessment, repayment, loan web page and message screens.
 */
package com.meldatra.house.ui.main;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.meldatra.house.R;
import com.meldatra.house.common.AppHelper;
import com.meldatra.house.common.PageReferenceManager;
import com.meldatra.house.entity.huaxia.HXDetailEntity;
import com.meldatra.house.entity.user.User;
import com.meldatra.house.net.HttpResult;
import com.meldatra.house.net.NetRequest;
import com.meldatra.house.net.NullObject;
import com.meldatra.house.net.function.BusinessFunction;
import com.meldatra.house.net.function.ParserFunction;
import com.meldatra.house.net.observer.BaseObserver;
import com.meldatra.house.ui.SettingActivity;
import com.meldatra.house.ui.TabCommonFragment;
import com.meldatra.house.ui.assessment.AssessmentEntryActivity;
import com.meldatra.house.ui.assessment.MyAssessmentActivity;
import com.meldatra.house.ui.huaxia.HXDetailActivity;
import com.meldatra.house.ui.huaxia.HXDetailEntityTypeReference;
import com.meldatra.house.ui.huaxia.HXOpenAccountActivity;
import com.meldatra.house.ui.huaxia.HXUploadCompanyLicenseActivity;
import com.meldatra.house.ui.huaxia.MyHXOpenHeaderView;
import com.meldatra.house.ui.passport.FillUserNameActivity;
import com.meldatra.house.ui.passport.LoginActivity;
import com.meldatra.house.ui.passport.SecurityCenterActivity;
import com.meldatra.house.ui.pay.RepaymentListActivity;
import com.meldatra.house.utils.BusinessHelper;
import com.meldatra.house.utils.MenuHelper;

/**
 * 我的tab 页: a login entry when logged out; the user, the custody account and the user's pages
 * when logged in.
 */
public class MyFragment extends TabCommonFragment implements View.OnClickListener {
    public static final String TAG = MyFragment.class.getSimpleName();

    /**
     * These rows exist only for a logged-in user. onCreateView wires their clicks and showUser
     * toggles them together, so a row added here gets both.
     */
    private static final int[] USER_ROWS = {R.id.hx_account_row, R.id.real_name_row, R.id.security_row,
            R.id.assessment_row, R.id.my_assessment_row, R.id.repayment_row, R.id.my_loan_row,
            R.id.message_row};

    private View mRootView;

    /**
     * The code is stored in the arguments under "code"; nothing in this class reads it back.
     */
    public static MyFragment newInstance(String code) {
        MyFragment fragment = new MyFragment();
        Bundle b = new Bundle();
        b.putString("code", code);
        fragment.setArguments(b);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Kept in a field because refresh and the network callbacks redraw it later, and showUser
        // returns early while it is still null.
        mRootView = inflater.inflate(R.layout.fragment_my, container, false);
        mRootView.findViewById(R.id.login_tv).setOnClickListener(this);
        mRootView.findViewById(R.id.setting_row).setOnClickListener(this);
        for (int id : USER_ROWS) {
            mRootView.findViewById(id).setOnClickListener(this);
        }
        return mRootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        refresh();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Another page can mark this one stale through PageReferenceManager. With no entry, or any
        // other state, resuming does not reload.
        PageReferenceManager.PageInfo pageInfo = PageReferenceManager.getPageInfo(mPageId);
        if (pageInfo != null && pageInfo.getState() == PageReferenceManager.PageInfo.StateRefresh.NEED_TO_REFRESH) {
            refresh();
        }
    }

    /**
     * Shows what is known now, then asks the server for the profile and balances and shows them.
     */
    private void refresh() {
        // Drawing before the request shows the cached user at once, and a logged-out user sees the
        // login link without any network call.
        showUser();
        if (!User.isLogin()) {
            // When logged out there is nothing to fetch, so the entry is marked done and a later
            // resume does not try again.
            setRefreshStatus(PageReferenceManager.PageInfo.StateRefresh.DONE);
            return;
        }
        setRefreshStatus(PageReferenceManager.PageInfo.StateRefresh.REFRESHING);
        BusinessHelper.refreshProfile().subscribe(new BaseObserver<NullObject>(mObservers) {
            @Override
            public void onError(Throwable e) {
                super.onError(e);
                // Leaving the entry at NEED_TO_REFRESH makes the next onResume retry the profile.
                setRefreshStatus(PageReferenceManager.PageInfo.StateRefresh.NEED_TO_REFRESH);
                showUser();
            }

            @Override
            public void onComplete() {
                super.onComplete();
                setRefreshStatus(PageReferenceManager.PageInfo.StateRefresh.DONE);
                showUser();
                // Balances are requested only after the profile arrives, because these role checks
                // read the refreshed user.
                if (User.isBorrower() || User.isLegalPerson()) {
                    loadBalances();
                }
            }
        });
    }

    private void setRefreshStatus(PageReferenceManager.PageInfo.StateRefresh state) {
        PageReferenceManager.setRefreshByKey(mPageId, state);
    }

    private void showUser() {
        if (mRootView == null) {
            return;
        }
        boolean login = User.isLogin();
        mRootView.findViewById(R.id.login_tv).setVisibility(login ? View.GONE : View.VISIBLE);
        TextView nameView = (TextView) mRootView.findViewById(R.id.name_tv);
        nameView.setVisibility(login ? View.VISIBLE : View.GONE);
        for (int id : USER_ROWS) {
            mRootView.findViewById(id).setVisibility(login ? View.VISIBLE : View.GONE);
        }
        MyHXOpenHeaderView header = (MyHXOpenHeaderView) mRootView.findViewById(R.id.hx_header);
        // The header and the account row's wording both follow this flag. For example, a logged-in
        // user who is neither borrower nor legal person sees no header and a row offering to open
        // an account.
        boolean hxOpen = login && (User.isBorrower() || User.isLegalPerson());
        header.setVisibility(hxOpen ? View.VISIBLE : View.GONE);
        if (!login) {
            return;
        }
        nameView.setText(User.getDisplayName());
        // This runs after the loop above, so it overrides the blanket VISIBLE and hides the row
        // once the user is real-named.
        mRootView.findViewById(R.id.real_name_row).setVisibility(User.isRealName() ? View.GONE : View.VISIBLE);
        ((TextView) mRootView.findViewById(R.id.hx_account_row)).setText(hxOpen ? "存管账户" : "开通存管账户");
        if (hxOpen) {
            // The header's 取现 withdraws from the account shown, as HXDetailActivity.start sets it.
            HXDetailActivity.Companion.setUserRole(User.isBorrower() ? User.ROLE_BORROWER : User.ROLE_MERCHANT);
        }
    }

    /**
     * The header shows the custody detail's three figures of the account shown.
     */
    private void loadBalances() {
        // userRole is the value showUser stored, so this request must follow a showUser call for a
        // logged-in user with a role.
        NetRequest.create("https://www.loan-portal.example/app/ajax/account/secret/detail", new HXDetailEntityTypeReference())
                .addParameter("userRole", String.valueOf(HXDetailActivity.Companion.getUserRole()))
                .build()
                .compose(new ParserFunction<HttpResult<HXDetailEntity>>())
                .map(new BusinessFunction<HttpResult<HXDetailEntity>, NullObject>() {
                    @Override
                    public NullObject onSuccess(HttpResult<HXDetailEntity> result) {
                        // mRootView is checked again because the answer can arrive after the view
                        // is gone. A non-zero error code leaves the header as it was.
                        if (result.getErrorCode() == 0 && mRootView != null) {
                            HXDetailEntity entity = result.getData();
                            ((MyHXOpenHeaderView) mRootView.findViewById(R.id.hx_header)).showBalanceInfo(entity.getBalanceBorrower(),
                                    entity.getBlockedBalanceBorrower(), entity.getCurrentBalanceBorrower());
                        }
                        // The mapped value is only a placeholder; the result is the header update
                        // above.
                        return NullObject.NULL_OBJECT;
                    }
                })
                .subscribe(new BaseObserver<NullObject>(mObservers));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.login_tv:
                startActivity(new Intent(getContext(), LoginActivity.class));
                break;
            case R.id.hx_account_row:
                gotoHXAccount();
                break;
            case R.id.real_name_row:
                startActivity(new Intent(getContext(), FillUserNameActivity.class));
                break;
            case R.id.security_row:
                startActivity(new Intent(getContext(), SecurityCenterActivity.class));
                break;
            case R.id.setting_row:
                startActivity(new Intent(getContext(), SettingActivity.class));
                break;
            case R.id.assessment_row:
                startActivity(new Intent(getContext(), AssessmentEntryActivity.class));
                break;
            case R.id.my_assessment_row:
                startActivity(new Intent(getContext(), MyAssessmentActivity.class));
                break;
            case R.id.repayment_row:
                startActivity(new Intent(getContext(), RepaymentListActivity.class));
                break;
            case R.id.my_loan_row:
                AppHelper.startWebView(getContext(), "我的借款", "https://www.loanapp.example/app/static/#/loanlist");
                break;
            case R.id.message_row:
                MenuHelper.gotoMessageActivity(mActivity, "message");
                break;
            default:
                break;
        }
    }

    /**
     * An open account shows its details (borrower first); otherwise a company uploads its
     * licence and a person opens a personal account. A user not yet real-named picks which.
     */
    private void gotoHXAccount() {
        // The checks run in order, so a user who is both borrower and legal person opens the
        // borrower detail. The company status check comes before the real-name check.
        if (User.isBorrower()) {
            HXDetailActivity.Companion.start(getContext(), User.ROLE_BORROWER);
        } else if (User.isLegalPerson()) {
            HXDetailActivity.Companion.start(getContext(), User.ROLE_MERCHANT);
        } else if (User.getInstance().getId5Status() == User.TYPE_COMPANY) {
            startActivity(new Intent(getContext(), HXUploadCompanyLicenseActivity.class));
        } else if (User.isRealName()) {
            HXOpenAccountActivity.start(getContext(), User.TYPE_PERSONAL);
        } else {
            // Item 0 opens a personal account; any other index, here only 1, goes to the company
            // licence upload.
            new AlertDialog.Builder(getContext()).setItems(new String[]{"个人开户", "企业开户"}, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == 0) {
                        HXOpenAccountActivity.start(getContext(), User.TYPE_PERSONAL);
                    } else {
                        startActivity(new Intent(getContext(), HXUploadCompanyLicenseActivity.class));
                    }
                }
            }).show();
        }
    }

    @Override
    protected String getLogTag() {
        return TAG;
    }
}
