/*
 * A loan repayment calculator screen. On start it loads a flat list of CalculatorNote options from
 * the server, sorts it, and builds a four-level cascade: product, then period, then repayment
 * method, then mortgage type. Each level's choices are the notes whose parent code equals the code
 * value of the selection above it. All levels share one bottom-sheet dialog: showBottomSheet swaps
 * that level's list and checked item into it, and onItemClick consumes the tap and clears every
 * level below a changed selection. After the options load, a script is downloaded once and cached.
 * The compute button hands that script, the amount and the four chosen notes to
 * JsBridge.calculator and shows the monthly and total figures.
 */
package com.meldatra.house.ui.main;

import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomSheetDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.TypeReference;
import com.hack.Hack;
import com.meldatra.house.R;
import com.meldatra.house.entity.CalculatorNote;
import com.meldatra.house.entity.js.CalculatorParams;
import com.meldatra.house.entity.js.CalculatorResult;
import com.meldatra.house.net.HttpResult;
import com.meldatra.house.net.NetRequest;
import com.meldatra.house.net.NullObject;
import com.meldatra.house.net.function.BusinessFunction;
import com.meldatra.house.net.function.ParserFunction;
import com.meldatra.house.net.observer.RefreshObserver;
import com.meldatra.house.ui.CommonBaseActivity;
import com.meldatra.house.utils.BusinessHelper;
import com.meldatra.house.utils.JsBridge;
import com.meldatra.house.utils.ToastBuilder;
import com.meldatra.house.widget.CountTextWatcher;
import com.meldatra.house.widget.recycler.BaseRecyclerAdapter;
import com.meldatra.house.widget.recycler.RecyclerItemClickListener;
import com.meldatra.house.widget.refresh.SwipeRefreshLayout;
import com.meldatra.house.widget.refresh.SwipeRefreshLayoutDirection;
import com.sensorsdata.analytics.android.runtime.ViewOnClickListenerAspectj;

import io.reactivex.Observable;
import io.reactivex.functions.Function;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

/**
 * This one instance is the click, refresh and list-item listener, so onClick, onRefresh and
 * onItemClick all read and write the same selection fields below.
 */
public class CalculatorActivity extends CommonBaseActivity implements View.OnClickListener,
        SwipeRefreshLayout.OnRefreshListener,
        RecyclerItemClickListener.OnItemClickListener {
    public CalculatorActivity() {
        if (Build.VERSION.SDK_INT < 21) {
            try {
                System.out.println(Hack.class);
            } catch (Throwable e) {
            }
        }
    }


    // Static part of the onClick join point reported to the click analytics aspect
    private static final JoinPoint.StaticPart ON_CLICK_STATIC_PART;

    static {
        Factory factory = new Factory("CalculatorActivity.java", CalculatorActivity.class);
        ON_CLICK_STATIC_PART = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "onClick", "com.meldatra.house.ui.main.CalculatorActivity", "android.view.View",
                        "v", "", "void"), 291);
    }

    private static final String TAG = CalculatorActivity.class.getSimpleName();

    /**
     * Keys naming which selection level the bottom sheet is showing. They are stored in
     * mCurrentChoiceType and switched on by showBottomSheet and onItemClick.
     */
    private static final String TYPE_PRODUCT = "product";
    private static final String TYPE_PERIOD = "period";
    private static final String TYPE_REPAYMENT_METHOD = "repayment_method";
    private static final String TYPE_MORTGAGE = "mortgage";

    private TextView mProductTypeView;
    private View mProductTypeArrowView;

    private EditText mAmountView;
    private TextView mAmountTipView;

    /**
     * Fade time in milliseconds for the amount tip. onTip also adds it to the 2000 ms hold, so the
     * fade-out starts 2300 ms after the fade-in begins and the tip stays fully visible for 2000
     * ms.
     */
    private static final long AMOUNT_TIP_ANIMATION_DURATION = 300;

    private TextView mPeriodView;
    private View mPeriodArrowView;

    private TextView mRepaymentMethodView;
    private View mRepaymentMethodArrowView;

    private TextView mMortgageTypeView;
    private View mMortgageTypeArrowView;

    private TextView mMonthlyAmountView;
    private TextView mTotalAmountView;

    private View mComputeView;


    private Resources mResources;

    /**
     * Product code value from the launching intent. When it equals a top-level note's code value,
     * initData preselects that product and fills its periods.
     */
    private String mProductType;

    /**
     * Replaced wholesale on each successful refresh and sorted by CalculatorNote's natural order.
     * The four per-level lists below are filtered out of it.
     */
    private List<CalculatorNote> mAllNotes = new ArrayList<>(); //所有面板数据来源

    private List<CalculatorNote> mProductNotes = new ArrayList<>(); //产品备选

    private List<CalculatorNote> mPeriodNotes = new ArrayList<>(); //期限备选

    private List<CalculatorNote> mRepaymentMethodNotes = new ArrayList<>(); //还款方式备选

    private List<CalculatorNote> mMortgageTypeNotes = new ArrayList<>(); //抵押类型备选

    /**
     * Backing list of ChoiceAdapter. showBottomSheet copies one level's options into it, and
     * onItemClick empties it when the sheet closes.
     */
    private List<CalculatorNote> mChoiceList = new ArrayList<>();  //列表面板显示变量

    /**
     * Downloaded calculator script text. It is fetched only while empty, so later refreshes reuse
     * it, and it is passed to JsBridge.calculator on compute.
     */
    private String mScript;

    private CalculatorNote mCurrentProductNote;

    private CalculatorNote mCurrentPeriodNote;

    private CalculatorNote mCurrentRepaymentMethodNote;

    private CalculatorNote mCurrentMortgageTypeNote;

    /**
     * Selection of the level now shown in the sheet. ChoiceAdapter compares each row to it with
     * equals to decide which check box is visible.
     */
    private CalculatorNote mCurrentNote;

    /**
     * Holds a TYPE_ key while the sheet is open through showBottomSheet, and is set back to null
     * by cancel, onItemClick and initData. onItemClick switches on it to know which level a tapped
     * row belongs to.
     */
    private String mCurrentChoiceType;

    private BottomSheetDialog mChoiceDialog;
    private TextView mChoiceTitleView;
    private RecyclerView mChoiceRecyclerView;

    private ChoiceAdapter mChoiceAdapter;

    /**
     * Renders the sheet rows from mChoiceList, with each note's code name and a check box shown
     * only on the row equal to mCurrentNote. INVISIBLE rather than GONE keeps the check box's
     * space reserved, so rows lay out alike.
     */
    private class ChoiceAdapter extends BaseRecyclerAdapter<CalculatorNote> {
        ChoiceAdapter(List<CalculatorNote> data) {
            super(data);
            if (Build.VERSION.SDK_INT < 21) {
                try {
                    System.out.println(Hack.class);
                } catch (Throwable e) {
                }
            }
        }

        @Override
        public int getLayoutId(int viewType) {
            return R.layout.item_choice;
        }

        @Override
        protected void bindData(BaseViewHolder holder, int position, int viewType) {
            CalculatorNote note = getData().get(position);

            TextView nameView = (TextView) holder.getView(R.id.name);
            nameView.setText(note.getCodeName());

            if (note.equals(mCurrentNote)) {
                holder.getView(R.id.check_box).setVisibility(View.VISIBLE);
            } else {
                holder.getView(R.id.check_box).setVisibility(View.INVISIBLE);
            }
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calculator);
        mResources = getResources();
        // Read before initViews and before the first refresh, because initData matches it against
        // the top-level notes.
        mProductType = getIntent().getStringExtra("product_type");
        initViews();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        setTitle("费率计算");

        mSwipeRefreshLayout.setOnRefreshListener(this);
        // Posted to the layout's message queue rather than called directly, so the spinner starts
        // after onPostCreate returns. The first load then runs through the same onRefresh path as
        // a user pull.
        mSwipeRefreshLayout.post(new Runnable() {
            {
                if (Build.VERSION.SDK_INT < 21) {
                    try {
                        System.out.println(Hack.class);
                    } catch (Throwable e) {
                    }
                }
            }


            @Override
            public void run() {
                mSwipeRefreshLayout.startRefreshing();
                onRefresh(SwipeRefreshLayoutDirection.TOP);
            }
        });
    }

    @Override
    public void onRefresh(SwipeRefreshLayoutDirection direction) {
        refresh();
    }

    /**
     * Locks the selectors and the compute button while a load is in flight. It restores the
     * default amount of 1000000 and moves focus to the amount field's parent, so the field loses
     * focus.
     */
    private void resetViews() {
        enableViews(false);
        mComputeView.setEnabled(false);
        mAmountView.setText("1000000");
        ((ViewGroup) mAmountView.getParent()).requestFocus();
    }

    /**
     * Fetches the option list, stores and cascades it in the BusinessFunction, then either fetches
     * the script or settles the selectors' enabled state. Finally it maps to TOP for the
     * RefreshObserver that owns the swipe layout.
     */
    private void refresh() {
        resetViews();

        NetRequest.create("https://www.lending.example/app/ajax/loan/common/repay",
                new TypeReference<HttpResult<List<CalculatorNote>>>() {
                    {
                        if (Build.VERSION.SDK_INT < 21) {
                            try {
                                System.out.println(Hack.class);
                            } catch (Throwable e) {
                            }
                        }
                    }
                })
                .noUserInfo()
                .build()

                .compose(new ParserFunction<HttpResult<List<CalculatorNote>>>())
                .map(new BusinessFunction<HttpResult<List<CalculatorNote>>, Boolean>() {
                    {
                        if (Build.VERSION.SDK_INT < 21) {
                            try {
                                System.out.println(Hack.class);
                            } catch (Throwable e) {
                            }
                        }
                    }


                    @Override
                    public Boolean onSuccess(HttpResult<List<CalculatorNote>> result) {
                        // Returns false when the response or its data is null, leaving mAllNotes
                        // and the current selections untouched. It returns true after initData has
                        // rebuilt the cascade from the new list.
                        boolean isSuccess = false;
                        if (result != null && result.getData() != null) {
                            mAllNotes = result.getData();
                            Collections.sort(mAllNotes);
                            initData();
                            isSuccess = true;
                        }
                        return isSuccess;
                    }
                })

                .flatMap(new Function<Boolean, Observable<NullObject>>() {
                    {
                        if (Build.VERSION.SDK_INT < 21) {
                            try {
                                System.out.println(Hack.class);
                            } catch (Throwable e) {
                            }
                        }
                    }


                    @Override
                    public Observable<NullObject> apply(@NonNull Boolean isSuccess) throws Exception {
                        Observable<NullObject> mUpdateScript;

                        // The script is fetched only after a successful load while none is cached.
                        // Otherwise the selectors are enabled or left disabled right here, and
                        // Observable.empty completes without emitting, so the TOP mapping below
                        // never runs on that path.
                        if (isSuccess && TextUtils.isEmpty(mScript)) {
                            mUpdateScript = updateJs();
                        } else {
                            enableViews(isSuccess);
                            mUpdateScript = Observable.empty();
                        }
                        return mUpdateScript;
                    }
                })

                .map(new Function<NullObject, SwipeRefreshLayoutDirection>() {
                    {
                        if (Build.VERSION.SDK_INT < 21) {
                            try {
                                System.out.println(Hack.class);
                            } catch (Throwable e) {
                            }
                        }
                    }


                    @Override
                    public SwipeRefreshLayoutDirection apply(@NonNull NullObject object) {
                        return SwipeRefreshLayoutDirection.TOP;
                    }
                })

                .subscribeWith(new RefreshObserver(mObservers, mSwipeRefreshLayout));
    }

    /**
     * Downloads the script text with GET and stores it in mScript. Selectors are enabled only for
     * a non-empty body; a blank script keeps them disabled, and because mScript stays empty the
     * next refresh fetches it again.
     */
    private Observable<NullObject> updateJs() {
        return NetRequest.create("https://www.lending.example/app/static/static/esposeJs/calculator.js",
                new TypeReference<String>() {
                    {
                        if (Build.VERSION.SDK_INT < 21) {
                            try {
                                System.out.println(Hack.class);
                            } catch (Throwable e) {
                            }
                        }
                    }
                })
                .method("GET")
                .build()

                .compose(new ParserFunction<String>())
                .map(new BusinessFunction<String, NullObject>() {
                    {
                        if (Build.VERSION.SDK_INT < 21) {
                            try {
                                System.out.println(Hack.class);
                            } catch (Throwable e) {
                            }
                        }
                    }


                    @Override
                    public NullObject onSuccess(String response) {
                        mScript = response;
                        enableViews(!TextUtils.isEmpty(mScript));
                        return NullObject.NULL_OBJECT;
                    }
                });
    }

    /**
     * Rebuilds the cascade from mAllNotes. It clears all four option lists and selections, resets
     * each label to the prompt text in hint color, and collects notes with an empty parent code as
     * products. Periods are filled only for a product preselected from the intent; repayment and
     * mortgage options wait for onItemClick. Example: with mProductType "A" and a top-level note
     * whose code value is "A", that note becomes the current product and the notes whose parent
     * code is "A" fill mPeriodNotes.
     */
    private void initData() {
        mProductNotes.clear();
        mPeriodNotes.clear();
        mRepaymentMethodNotes.clear();
        mMortgageTypeNotes.clear();

        mCurrentProductNote = null;
        mCurrentPeriodNote = null;
        mCurrentRepaymentMethodNote = null;
        mCurrentMortgageTypeNote = null;

        mCurrentChoiceType = null;

        mProductTypeView.setText("请选择");
        mPeriodView.setText("请选择");
        mRepaymentMethodView.setText("请选择");
        mMortgageTypeView.setText("请选择");

        mProductTypeView.setTextColor(mResources.getColor(R.color.edittext_hint_default));
        mPeriodView.setTextColor(mResources.getColor(R.color.edittext_hint_default));
        mRepaymentMethodView.setTextColor(mResources.getColor(R.color.edittext_hint_default));
        mMortgageTypeView.setTextColor(mResources.getColor(R.color.edittext_hint_default));

        for (CalculatorNote note : mAllNotes) {
            if (TextUtils.isEmpty(note.getParentCode())) {
                mProductNotes.add(note);

                if (TextUtils.equals(mProductType, note.getCodeValue())) {
                    initProductType(note);
                    fill(mPeriodNotes, note.getCodeValue());
                }
            }
        }

        Collections.sort(mProductNotes);
        // mChoiceList is not refilled here, so this only redraws whatever the sheet currently
        // holds.
        mChoiceAdapter.notifyDataSetChanged();

        // Results go back to 0.00 because every selection was just cleared.
        mMonthlyAmountView.setText("0.00");
        mTotalAmountView.setText("0.00");
    }


    /**
     * Records the product and shows its name in the selected-text color. Callers must fill or
     * clear the period list themselves.
     */
    private void initProductType(CalculatorNote note) {
        mCurrentProductNote = note;
        mProductTypeView.setText(note.getCodeName());
        mProductTypeView.setTextColor(mResources.getColor(R.color.first_text));
    }

    private void initViews() {
        mProductTypeView = (TextView) findViewById(R.id.product_type);
        mProductTypeArrowView = findViewById(R.id.product_type_arrow);

        mAmountView = (EditText) findViewById(R.id.amount);
        mAmountTipView = (TextView) findViewById(R.id.amount_tip);
        // onTip fades the amount tip in and schedules its fade-out. The alpha check skips the call
        // while the tip is fading in, showing or fading out, so repeated triggers don't stack
        // delayed runnables.
        mAmountView.addTextChangedListener(new CountTextWatcher(8, 2) {
            {
                if (Build.VERSION.SDK_INT < 21) {
                    try {
                        System.out.println(Hack.class);
                    } catch (Throwable e) {
                    }
                }
            }


            @Override
            public void onTip() {
                if (mAmountTipView.getAlpha() == 0) {
                    mAmountTipView.animate().alpha(1).setDuration(AMOUNT_TIP_ANIMATION_DURATION).start();
                    mAmountTipView.postDelayed(new Runnable() {
                        {
                            if (Build.VERSION.SDK_INT < 21) {
                                try {
                                    System.out.println(Hack.class);
                                } catch (Throwable e) {
                                }
                            }
                        }


                        @Override
                        public void run() {
                            mAmountTipView.animate().alpha(0).setDuration(AMOUNT_TIP_ANIMATION_DURATION).start();
                        }
                    }, 2 * 1000 + AMOUNT_TIP_ANIMATION_DURATION);
                }
            }
        });
        mPeriodView = (TextView) findViewById(R.id.period);
        mPeriodArrowView = findViewById(R.id.period_arrow);

        mRepaymentMethodView = (TextView) findViewById(R.id.repayment_method);
        mRepaymentMethodArrowView = findViewById(R.id.repayment_method_arrow);

        mMortgageTypeView = (TextView) findViewById(R.id.mortgage_type);
        mMortgageTypeArrowView = findViewById(R.id.mortgage_type_arrow);

        mMonthlyAmountView = (TextView) findViewById(R.id.monthly_amount);
        mTotalAmountView = (TextView) findViewById(R.id.total_amount);

        mComputeView = findViewById(R.id.compute);
        mComputeView.setOnClickListener(this);

        mProductTypeView.setOnClickListener(this);
        mProductTypeArrowView.setOnClickListener(this);

        mPeriodView.setOnClickListener(this);
        mPeriodArrowView.setOnClickListener(this);

        mRepaymentMethodView.setOnClickListener(this);
        mRepaymentMethodArrowView.setOnClickListener(this);

        mMortgageTypeView.setOnClickListener(this);
        mMortgageTypeArrowView.setOnClickListener(this);

        // The adapter is built on mChoiceList itself, so the sheet's rows change by editing that
        // list in place and calling notifyDataSetChanged.
        mChoiceAdapter = new ChoiceAdapter(mChoiceList);

        mChoiceDialog = new BottomSheetDialog(this);
        mChoiceDialog.setCanceledOnTouchOutside(true);
        mChoiceDialog.setContentView(R.layout.layout_choice);
        // The sheet's cancel button also routes to onClick, which clears mCurrentChoiceType before
        // dismissing.
        mChoiceDialog.findViewById(R.id.cancel).setOnClickListener(this);

        mChoiceTitleView = (TextView) mChoiceDialog.findViewById(R.id.choice_title);
        mChoiceRecyclerView = (RecyclerView) mChoiceDialog.findViewById(R.id.list);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        mChoiceRecyclerView.setLayoutManager(linearLayoutManager);
        // Taps arrive in onItemClick with the adapter position, which indexes mChoiceList
        // directly.
        mChoiceRecyclerView.addOnItemTouchListener(new RecyclerItemClickListener(this, this));
        mChoiceRecyclerView.setAdapter(mChoiceAdapter);
    }

    /**
     * Toggles only the four selector labels and their arrows. The compute button is handled
     * separately: resetViews disables it and onItemClick enables it once a mortgage type is
     * picked.
     */
    private void enableViews(boolean enabled) {
        mProductTypeView.setEnabled(enabled);
        mProductTypeArrowView.setEnabled(enabled);
        mPeriodView.setEnabled(enabled);
        mPeriodArrowView.setEnabled(enabled);
        mRepaymentMethodView.setEnabled(enabled);
        mRepaymentMethodArrowView.setEnabled(enabled);
        mMortgageTypeView.setEnabled(enabled);
        mMortgageTypeArrowView.setEnabled(enabled);
    }

    @Override
    public void onClick(View view) {
        try {
            // The join point is built before the handler body, so the finally block below can
            // report it even when a branch throws.
            JoinPoint joinPoint = Factory.makeJP(ON_CLICK_STATIC_PART, this, this, view);
            try {
                ((ViewGroup) mAmountView.getParent()).requestFocus();

                // Each selector opens only once the level above it is chosen; the product sheet
                // instead needs a non-empty amount. Otherwise checkInput toasts the first missing
                // item in the order amount, product, period, repayment, mortgage. Example: tapping
                // period with an amount but no product shows the product prompt.
                switch (view.getId()) {
                    case R.id.product_type:
                    case R.id.product_type_arrow:
                        if (!TextUtils.isEmpty(mAmountView.getText())) {
                            showBottomSheet(TYPE_PRODUCT);
                        } else {
                            checkInput();
                        }
                        break;
                    case R.id.period:
                    case R.id.period_arrow:
                        if (mCurrentProductNote != null) {
                            showBottomSheet(TYPE_PERIOD);
                        } else {
                            checkInput();
                        }
                        break;
                    case R.id.repayment_method:
                    case R.id.repayment_method_arrow:
                        if (mCurrentPeriodNote != null) {
                            showBottomSheet(TYPE_REPAYMENT_METHOD);
                        } else {
                            checkInput();
                        }
                        break;
                    case R.id.mortgage_type:
                    case R.id.mortgage_type_arrow:
                        if (mCurrentRepaymentMethodNote != null) {
                            showBottomSheet(TYPE_MORTGAGE);
                        } else {
                            checkInput();
                        }
                        break;
                    case R.id.cancel:
                        mCurrentChoiceType = null;
                        mChoiceDialog.dismiss();
                        break;
                    case R.id.compute:
                        if (checkInput())
                            calculator();
                        break;
                }
            } finally {
                // Report the click to the analytics aspect once the handler has run
                ViewOnClickListenerAspectj.aspectOf().onViewClickAOP(joinPoint);
            }
        } catch (Throwable thrown) {
            // sneakyThrow always throws the original throwable unchanged, so this throw statement
            // never completes with a returned value.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Returns true only when the amount is non-empty and all four notes are chosen. Otherwise it
     * shows one toast for the first missing item in cascade order and returns false.
     */
    private boolean checkInput() {
        if (TextUtils.isEmpty(mAmountView.getText())) {
            new ToastBuilder("请输入借款金额").show();
        } else if (mCurrentProductNote == null) {
            new ToastBuilder("请选择产品类型").show();
        } else if (mCurrentPeriodNote == null) {
            new ToastBuilder("请选择借款期限").show();
        } else if (mCurrentRepaymentMethodNote == null) {
            new ToastBuilder("请选择还款方式").show();
        } else if (mCurrentMortgageTypeNote == null) {
            new ToastBuilder("请选择抵押类型").show();
        } else {
            return true;
        }

        return false;
    }

    /**
     * Expects checkInput to have passed, so all four notes are non-null and the amount text is
     * non-empty. The amount goes through BigDecimal and back to a string, which normalizes it,
     * e.g. "001000" becomes "1000". Text that isn't a decimal number throws NumberFormatException.
     * The monthly rate is the mortgage-type note's getZhSpell value.
     */
    private void calculator() {
        CalculatorParams params = new CalculatorParams();
        params.setProduct(mCurrentProductNote.getCodeName2());
        BigDecimal amount = new BigDecimal(mAmountView.getText().toString());
        params.setAmount(amount.toString());
        params.setPeriod(mCurrentPeriodNote.getCodeName2());
        params.setRepayMode(mCurrentRepaymentMethodNote.getCodeName2());
        params.setMortgageMode(mCurrentMortgageTypeNote.getCodeName2());
        params.setMonthRate(mCurrentMortgageTypeNote.getZhSpell());

        CalculatorResult result = JsBridge.calculator(mScript, params);

        // A null result from JsBridge falls back to 0.00 for both figures, the same values
        // initData shows.
        if (result == null) {
            mMonthlyAmountView.setText("0.00");
            mTotalAmountView.setText("0.00");
        } else {
            mMonthlyAmountView.setText(BusinessHelper.formatAmountDecimal_2(result.getMonth()));
            mTotalAmountView.setText(BusinessHelper.formatAmountDecimal_2(result.getTotal()));
        }
    }


    /**
     * Copies the requested level's options into the shared mChoiceList, sets mCurrentNote for the
     * check mark and titles the sheet. An unknown type still shows the dialog, with an empty list,
     * the previous title and the previous mCurrentNote.
     */
    private void showBottomSheet(@NonNull String type) {
        mCurrentChoiceType = type;
        mChoiceList.clear();
        switch (type) {
            case TYPE_PRODUCT:
                mCurrentNote = mCurrentProductNote;
                mChoiceList.addAll(mProductNotes);
                mChoiceTitleView.setText("产品类型");
                break;
            case TYPE_PERIOD:
                mCurrentNote = mCurrentPeriodNote;
                mChoiceList.addAll(mPeriodNotes);
                mChoiceTitleView.setText("借款期限");
                break;
            case TYPE_REPAYMENT_METHOD:
                mCurrentNote = mCurrentRepaymentMethodNote;
                mChoiceList.addAll(mRepaymentMethodNotes);
                mChoiceTitleView.setText("还款方式");
                break;
            case TYPE_MORTGAGE:
                mCurrentNote = mCurrentMortgageTypeNote;
                mChoiceList.addAll(mMortgageTypeNotes);
                mChoiceTitleView.setText("抵押类型");
                break;
        }
        mChoiceAdapter.notifyDataSetChanged();
        mChoiceDialog.show();
    }


    /**
     * Appends, without clearing, every note in mAllNotes whose parent code equals parent, then
     * sorts the target list; callers clear it first. Notes with a null parent code never match,
     * because equals is called on parent.
     */
    private void fill(List<CalculatorNote> notes, @NonNull String parent) {
        for (CalculatorNote note : mAllNotes) {
            if (parent.equals(note.getParentCode())) {
                notes.add(note);
            }
        }
        Collections.sort(notes);
    }

    /**
     * Applies a tap to the level named by mCurrentChoiceType. Picking a different value clears
     * every lower level's selection, options and label, then fills only the next level from the
     * new note's code value; picking the same value changes nothing. Example: changing the product
     * empties period, repayment and mortgage and refills periods, while changing the repayment
     * method resets only the mortgage type.
     */
    @Override
    public void onItemClick(View view, int position) {
        // Read before the switch, because the list is cleared after the dialog closes.
        CalculatorNote note = mChoiceList.get(position);
        switch (mCurrentChoiceType) {
            case TYPE_PRODUCT:
                if (!note.equals(mCurrentProductNote)) {
                    initProductType(note);
                    mPeriodView.setText("请选择");
                    mPeriodView.setTextColor(mResources.getColor(R.color.edittext_hint_default));
                    mRepaymentMethodView.setText("请选择");
                    mRepaymentMethodView.setTextColor(mResources.getColor(R.color.edittext_hint_default));
                    mMortgageTypeView.setText("请选择");
                    mMortgageTypeView.setTextColor(mResources.getColor(R.color.edittext_hint_default));

                    mCurrentPeriodNote = null;
                    mCurrentRepaymentMethodNote = null;
                    mCurrentMortgageTypeNote = null;

                    mPeriodNotes.clear();
                    mRepaymentMethodNotes.clear();
                    mMortgageTypeNotes.clear();

                    fill(mPeriodNotes, note.getCodeValue());
                }
                break;
            case TYPE_PERIOD:
                if (!note.equals(mCurrentPeriodNote)) {
                    mPeriodView.setText(note.getCodeName());
                    mPeriodView.setTextColor(mResources.getColor(R.color.first_text));
                    mRepaymentMethodView.setText("请选择");
                    mRepaymentMethodView.setTextColor(mResources.getColor(R.color.edittext_hint_default));
                    mMortgageTypeView.setText("请选择");
                    mMortgageTypeView.setTextColor(mResources.getColor(R.color.edittext_hint_default));

                    mCurrentPeriodNote = note;

                    mCurrentRepaymentMethodNote = null;
                    mCurrentMortgageTypeNote = null;

                    mRepaymentMethodNotes.clear();
                    mMortgageTypeNotes.clear();

                    fill(mRepaymentMethodNotes, note.getCodeValue());
                }
                break;

            case TYPE_REPAYMENT_METHOD:
                if (!note.equals(mCurrentRepaymentMethodNote)) {
                    mRepaymentMethodView.setText(note.getCodeName());
                    mRepaymentMethodView.setTextColor(mResources.getColor(R.color.first_text));
                    mMortgageTypeView.setText("请选择");
                    mMortgageTypeView.setTextColor(mResources.getColor(R.color.edittext_hint_default));

                    mCurrentRepaymentMethodNote = note;
                    mCurrentMortgageTypeNote = null;

                    mMortgageTypeNotes.clear();

                    fill(mMortgageTypeNotes, note.getCodeValue());
                }
                break;

            case TYPE_MORTGAGE:
                if (!note.equals(mCurrentMortgageTypeNote)) {
                    mMortgageTypeView.setText(note.getCodeName());
                    mMortgageTypeView.setTextColor(mResources.getColor(R.color.first_text));

                    mCurrentMortgageTypeNote = note;

                    // The compute button is enabled only here, once the last level is chosen.
                    // Compute still runs checkInput before calculating.
                    mComputeView.setEnabled(true);
                }
                break;
        }
        // Dismissed and reset for every level, whether or not the selection changed, so the next
        // showBottomSheet starts from an empty list.
        mChoiceDialog.dismiss();
        mCurrentChoiceType = null;
        mChoiceList.clear();
        mChoiceAdapter.notifyDataSetChanged();
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    // Rethrows any throwable without having to declare it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
