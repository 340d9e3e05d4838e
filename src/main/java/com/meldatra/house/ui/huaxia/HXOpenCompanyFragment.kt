/*
 * Collects an enterprise's account-opening details (company name, certificate type and number,
 * legal person's name and ID number) and submits them to a server. onActivityCreated fills the
 * fields from the arguments and posts getInfo. getInfo loads the authorisation amount, the end
 * date and the certificate-type list, which feeds the bottom-sheet picker and enables the consent
 * controls. Text edits, the consent checkbox and the type picker all call setNextBtnEnabled, and
 * the next button validates locally before openAccount opens a web view with the returned address.
 * Real-name users get locked, prefilled fields, and their identity parameters are left out of the
 * request.
 */
package com.meldatra.house.ui.huaxia

import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.alibaba.fastjson.JSONObject
import com.alibaba.fastjson.TypeReference
import com.hack.Hack
import com.meldatra.android.sdk.widget.keyboard.KeyboardUtil
import com.meldatra.android.sdk.widget.keyboard.OnKeyboardFocusChangeListener
import com.meldatra.house.R
import com.meldatra.house.common.AppHelper
import com.meldatra.house.entity.huaxia.HXOpenCompanyInfoEntity
import com.meldatra.house.entity.user.User
import com.meldatra.house.net.HttpResult
import com.meldatra.house.net.NetRequest
import com.meldatra.house.net.NullObject
import com.meldatra.house.net.function.BusinessFunction
import com.meldatra.house.net.function.ParserFunction
import com.meldatra.house.net.observer.DialogFragmentObserver
import com.meldatra.house.net.observer.RefreshObserver
import com.meldatra.house.ui.CommonFragment
import com.meldatra.house.utils.ID5Helper
import com.meldatra.house.utils.ToastBuilder
import com.meldatra.house.utils.UiHelper
import com.meldatra.house.widget.BottomSheetDialog
import com.meldatra.house.widget.ClearableEditText
import com.meldatra.house.widget.recycler.BaseRecyclerAdapter
import com.meldatra.house.widget.recycler.RecyclerItemClickListener
import com.meldatra.house.widget.refresh.MultiSwipeRefreshLayout
import com.meldatra.house.widget.refresh.SwipeRefreshLayout
import com.meldatra.house.widget.refresh.SwipeRefreshLayoutDirection

import java.math.BigDecimal
import java.text.ParseException

/**
 * The fragment is itself the TextWatcher for all four input fields, so any edit goes through
 * afterTextChanged and recomputes the next button's state.
 */
class HXOpenCompanyFragment : CommonFragment(), TextWatcher {

    /**
     * On API levels below 21 this prints the Hack class reference and swallows any Throwable. The
     * same block is repeated in every anonymous object below.
     */
    init{
        if(android.os.Build.VERSION.SDK_INT < 21)
            try {
                println(Hack::class.java)
            } catch (e: Throwable) {
            }
    }


    /**
     * Casts the host activity to HXOpenAccountActivity and reuses its keyboard helper. Hosting
     * this fragment elsewhere throws ClassCastException. The first access is in initKeyboard
     * during onViewCreated, when the activity is attached.
     */
    private val mKeyboardUtil: KeyboardUtil
            by lazy {
                (activity as HXOpenAccountActivity).mKeyboardUtil
            }

    /**
     * Filled from the config response in getInfo and sent as payFeeAndRepayAuthAmt. It stays 0
     * until a config load succeeds.
     */
    private var mAuthAmt: Long = 0L

    /**
     * Epoch milliseconds from the config response, shown as yyyy.MM.dd and sent unformatted as
     * payFeeAndRepayAuthEndDate.
     */
    private var mAuthEndDateMillis: Long = 0L

    /**
     * Holds 1 while the consent checkbox is checked and 0 otherwise. setNextBtnEnabled requires 1,
     * and the value is sent as the agree parameter.
     */
    private var mAgreeAuth: Int = 0

    /**
     * Created on first use with context!!, so it must not be touched before the fragment is
     * attached. Its content and listeners are set up in onViewCreated.
     */
    private val mBottomDialog: BottomSheetDialog
            by lazy {
                BottomSheetDialog(context!!)
            }
    /**
     * The typeCode of the chosen certificate type. An empty string means nothing has been picked
     * yet, which keeps the next button disabled. It is set by a list click or from the
     * COMPANY_LICENSE_TYPE argument.
     */
    private var mSelectedLicenseType: String = ""

    /**
     * Lists the certificate types in the bottom sheet and marks the one whose typeCode matches
     * mSelectedLicenseType.
     */
    private inner class LicenseAdapter(data: MutableList<HXOpenCompanyInfoEntity.CompanyCertTypeEntity>)
        : BaseRecyclerAdapter<HXOpenCompanyInfoEntity.CompanyCertTypeEntity>(data) {

        init{
            if(android.os.Build.VERSION.SDK_INT < 21)
                try {
                    println(Hack::class.java)
                } catch (e: Throwable) {
                }
        }


        /**
         * Every row uses the same layout whatever the cell type.
         */
        override fun getLayoutId(cellType: Int): Int {
            return R.layout.item_choice
        }

        override fun bindData(holder: BaseRecyclerAdapter.BaseViewHolder, position: Int, cellType: Int) {
            val item = data[position]
            (holder.getView(R.id.name) as TextView).text = item.typeValue
            // INVISIBLE rather than GONE keeps the check mark's space reserved, so rows don't
            // shift when the selection moves. The mark only moves after notifyDataSetChanged
            // rebinds the rows.
            holder.getView(R.id.check_box).visibility = if (this@HXOpenCompanyFragment.mSelectedLicenseType == item.typeCode) View.VISIBLE else View.INVISIBLE
        }
    }

    /**
     * Starts empty and is filled by refresh once getInfo succeeds.
     */
    private val mLicenseAdapter: LicenseAdapter by lazy { LicenseAdapter(mutableListOf()) }

    /**
     * One params object is shared by every refreshTipViews call, and each call adds the same BELOW
     * rule to it again.
     */
    private val mAuthTipParams by lazy { RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT) }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
       // attachToRoot is false because the fragment manager attaches the returned view to the
       // container itself.
       return inflater.inflate(R.layout.fragment_hx_open_company,container,false)
    }

    // The support library's Fragment (28.0.0) has no requireView().
    private fun requireView(): View = view!!

    /**
     * Wires the refresh, input, consent and picker listeners, builds the bottom sheet, hooks the
     * keyboard, and finally locks the inputs for real-name users.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<MultiSwipeRefreshLayout>(R.id.swipe_refresh_layout).setSwipeableChildren(R.id.scroll_view)
        // A pull-to-refresh reloads the config through getInfo.
        view.findViewById<MultiSwipeRefreshLayout>(R.id.swipe_refresh_layout).setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {

            init{
                if(android.os.Build.VERSION.SDK_INT < 21)
                    try {
                        println(Hack::class.java)
                    } catch (e: Throwable) {
                    }
            }


            override fun onRefresh(direction: SwipeRefreshLayoutDirection?) {
                getInfo()
            }
        })

        // All four fields report to this fragment's afterTextChanged.
        view.findViewById<ClearableEditText>(R.id.company_name_edit_text).addTextChangedListener(this)

        view.findViewById<ClearableEditText>(R.id.company_id_edit_text).addTextChangedListener(this)

        view.findViewById<ClearableEditText>(R.id.person_name_edit_text).addTextChangedListener(this)

        view.findViewById<ClearableEditText>(R.id.person_id_edit_text).addTextChangedListener(this)

        view.findViewById<Button>(R.id.nextBtn).setOnClickListener(object : View.OnClickListener {

            init{
                if(android.os.Build.VERSION.SDK_INT < 21)
                    try {
                        println(Hack::class.java)
                    } catch (e: Throwable) {
                    }
            }


            // Hides the custom keyboard and reads the four trimmed field values. Only users who
            // are not real-name go through the local checks, since real-name users cannot edit
            // these fields.
            override fun onClick(v: View?) {
                mKeyboardUtil.hideKeyboard()
                val companyName = requireView().findViewById<ClearableEditText>(R.id.company_name_edit_text).text.toString().trim()
                val companyId = requireView().findViewById<ClearableEditText>(R.id.company_id_edit_text).text.toString().trim()
                val personName = requireView().findViewById<ClearableEditText>(R.id.person_name_edit_text).text.toString().trim()
                val personId = requireView().findViewById<ClearableEditText>(R.id.person_id_edit_text).text.toString().trim()
                if (!User.isRealName() && !checkInputUserInfo(companyId, personId)) {
                    return
                }
                // The selected typeCode is sent, not the label shown on screen.
                openAccount(companyName, mSelectedLicenseType, companyId, personName, personId)
            }
        })

        view.findViewById<CheckBox>(R.id.auth_check_box).setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            init{
                if(android.os.Build.VERSION.SDK_INT < 21)
                    try {
                        println(Hack::class.java)
                    } catch (e: Throwable) {
                    }
            }


            override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                // Records consent and fades out the "please check" hint.
                this@HXOpenCompanyFragment.mAgreeAuth = if (isChecked) 1 else 0
                // The fade only starts when the hint is fully visible (alpha 1 after its entry
                // animation), so it runs once and does not cut the entry animation short.
                if (this@HXOpenCompanyFragment.requireView().findViewById<TextView>(R.id.plsCheckTextView).alpha == 1f)
                    this@HXOpenCompanyFragment.requireView().findViewById<TextView>(R.id.plsCheckTextView).animate().alpha(0f).setDuration(300).start()
                // Rechecks the enable conditions now that mAgreeAuth has changed.
                this@HXOpenCompanyFragment.setNextBtnEnabled()
            }
        })

        view.findViewById<TextView>(R.id.agreeAuthTextView).setOnClickListener(object : View.OnClickListener {

            init{
                if(android.os.Build.VERSION.SDK_INT < 21)
                    try {
                        println(Hack::class.java)
                    } catch (e: Throwable) {
                    }
            }

            override fun onClick(v: View?) {
                // Tapping the label toggles the checkbox, which fires onCheckedChanged, so the
                // flag and the button state are updated in one place.
                this@HXOpenCompanyFragment.requireView().findViewById<CheckBox>(R.id.auth_check_box)
                        .setChecked(!this@HXOpenCompanyFragment.requireView().findViewById<CheckBox>(R.id.auth_check_box).isChecked)
            }
        })

        view.findViewById<RelativeLayout>(R.id.auth_check_container).setOnClickListener(object : View.OnClickListener {

            init{
                if(android.os.Build.VERSION.SDK_INT < 21)
                    try {
                        println(Hack::class.java)
                    } catch (e: Throwable) {
                    }
            }

            override fun onClick(v: View?) {
                // The image's selected state acts as the expand flag for the authorisation
                // details. It is flipped and then passed to refreshTipViews.
                this@HXOpenCompanyFragment.requireView() .findViewById<ImageView>(R.id.auth_image_view).isSelected = !this@HXOpenCompanyFragment.requireView()
                        .findViewById<ImageView>(R.id.auth_image_view).isSelected
                this@HXOpenCompanyFragment.refreshTipViews(this@HXOpenCompanyFragment.requireView()
                        .findViewById<ImageView>(R.id.auth_image_view).isSelected)
            }
        })

        view.findViewById<LinearLayout>(R.id.choice_card_type_view).setOnClickListener(object : View.OnClickListener {

            init{
                if(android.os.Build.VERSION.SDK_INT < 21)
                    try {
                        println(Hack::class.java)
                    } catch (e: Throwable) {
                    }
            }
            override fun onClick(v: View?) {
                // The sheet lists whatever the adapter holds, which is empty until getInfo has
                // succeeded.
                mBottomDialog.show()
            }
        })
        // The sheet is configured here once per view creation and closes on an outside touch.
        mBottomDialog.setCanceledOnTouchOutside(true)

        mBottomDialog.setContentView(R.layout.layout_choice)

        mBottomDialog.findViewById<View>(R.id.cancel)!!
                .setOnClickListener(object : View.OnClickListener {
                    init{
                        if(android.os.Build.VERSION.SDK_INT < 21)
                            try {
                                println(Hack::class.java)
                            } catch (e: Throwable) {
                            }
                    }


                    override fun onClick(v: View?) {
                        // Cancel closes the sheet without changing the current selection.
                        this@HXOpenCompanyFragment.mBottomDialog.dismiss()
                    }
                })

        (mBottomDialog.findViewById<View>(R.id.choice_title)!! as TextView)
                .setText("选择证件类型")

        (mBottomDialog.findViewById<View>(R.id.list)!! as RecyclerView).layoutManager = LinearLayoutManager(context)

        (mBottomDialog.findViewById<View>(R.id.list) as RecyclerView).addOnItemTouchListener(RecyclerItemClickListener(
                context, object : RecyclerItemClickListener.OnItemClickListener {
            init{
                if(android.os.Build.VERSION.SDK_INT < 21)
                    try {
                        println(Hack::class.java)
                    } catch (e: Throwable) {
                    }
            }


            override fun onItemClick(view: View?, position: Int) {
                // The position indexes mLicenseAdapter.data, the same list the sheet is showing.
                this@HXOpenCompanyFragment.mSelectedLicenseType = this@HXOpenCompanyFragment.mLicenseAdapter.data[position].typeCode
                this@HXOpenCompanyFragment.requireView()
                        .findViewById<TextView>(R.id.choice_card_type_text_view)
                        .text = this@HXOpenCompanyFragment.mLicenseAdapter.data[position].typeValue.toString()
                // Switches the label from its initial colour to first_text to show that a real
                // choice has been made.
                this@HXOpenCompanyFragment.requireView()
                        .findViewById<TextView>(R.id.choice_card_type_text_view)
                        .setTextColor(this@HXOpenCompanyFragment.resources.getColor(R.color.first_text))
                // Rebinds the rows so the check mark moves to the new selection.
                this@HXOpenCompanyFragment.mLicenseAdapter.notifyDataSetChanged()
                this@HXOpenCompanyFragment.mBottomDialog.dismiss()
                // A type has now been picked, so the enable conditions are checked again.
                this@HXOpenCompanyFragment.setNextBtnEnabled()
            }
        }))

        (mBottomDialog.findViewById<View>(R.id.list) as RecyclerView).adapter = mLicenseAdapter

        // Must run after inflation, because initKeyboard looks up the four fields in the view.
        initKeyboard()

        // Real-name users cannot edit their identity: the inputs and picker are disabled, and the
        // clear icons and arrow are hidden. Their values come from the arguments in
        // onActivityCreated.
        if (User.isRealName()) {
            view.findViewById<ClearableEditText>(R.id.company_name_edit_text)
                    .isEnabled = false
            view.findViewById<ClearableEditText>(R.id.company_id_edit_text)
                    .isEnabled = false
            view.findViewById<ClearableEditText>(R.id.person_name_edit_text)
                    .isEnabled = false
            view.findViewById<ClearableEditText>(R.id.person_id_edit_text)
                    .isEnabled = false
            view.findViewById<LinearLayout>(R.id.choice_card_type_view)
                    .isEnabled = false
            view.findViewById<ClearableEditText>(R.id.company_name_edit_text)
                    .setShowClear(false)
            view.findViewById<ClearableEditText>(R.id.company_id_edit_text)
                    .setShowClear(false)
            view.
                    findViewById<ClearableEditText>(R.id.person_name_edit_text)
                    .setShowClear(false)
            view.findViewById<ClearableEditText>(R.id.person_id_edit_text)
                    .setShowClear(false)
            view.findViewById<ImageView>(R.id.right_arrow)
                    .visibility = View.GONE
        }
    }

    /**
     * Prefills the fields from the arguments. Each setText goes through the text watcher, so the
     * button state follows.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        if (arguments != null) {
            requireView().findViewById<ClearableEditText>(R.id.company_name_edit_text)
                    .setText(arguments!!.getString(COMPANY_NAME))
            requireView().findViewById<ClearableEditText>(R.id.company_id_edit_text)
                    .setText(arguments!!.getString(COMPANY_LICENSE))
            requireView().findViewById<ClearableEditText>(R.id.person_name_edit_text)
                    .setText(arguments!!.getString(PERSON_NAME))
            requireView().findViewById<ClearableEditText>(R.id.person_id_edit_text)
                    .setText(arguments!!.getString(PERSON_ID))
            // When arguments exist, COMPANY_LICENSE_TYPE must be present in them, or !! throws
            // NullPointerException.
            this.mSelectedLicenseType = arguments!!.getString(COMPANY_LICENSE_TYPE)!!
        }
        // Posting defers the work until after layout, so plsCheckTextView has a measured height.
        // For example, a height of 40 px starts the hint at translationY 20 and slides it to 0
        // while fading it in over 500 ms.
        requireView().findViewById<MultiSwipeRefreshLayout>(R.id.swipe_refresh_layout).post(object : Runnable {

            init{
                if(android.os.Build.VERSION.SDK_INT < 21)
                    try {
                        println(Hack::class.java)
                    } catch (e: Throwable) {
                    }
            }


            override fun run() {
                // The first config load also runs here, not only on pull-to-refresh.
                getInfo()

                val translationY = PropertyValuesHolder.ofFloat("translationY", this@HXOpenCompanyFragment.requireView().findViewById<TextView>(R.id.plsCheckTextView).height.div(2).toFloat(), 0f)
                val alpha = PropertyValuesHolder.ofFloat("alpha", 0f, 1f)
                ObjectAnimator.ofPropertyValuesHolder(this@HXOpenCompanyFragment.requireView().findViewById<TextView>(R.id.plsCheckTextView), alpha, translationY)
                        .setDuration(500)
                        .start()
            }
        })
    }




    /**
     * Attaches the custom keyboard to the inner edit text of each field. The first three fields
     * use the normal listener.
     */
    private fun initKeyboard() {
        requireView().findViewById<ClearableEditText>(R.id.company_name_edit_text).setEditTextOnFocusChangeListener(OnKeyboardFocusChangeListener.getNormalListener(mKeyboardUtil,requireView().findViewById<ClearableEditText>(R.id.company_name_edit_text).inputEditText))
        requireView().findViewById<ClearableEditText>(R.id.company_id_edit_text).setEditTextOnFocusChangeListener(OnKeyboardFocusChangeListener.getNormalListener(mKeyboardUtil,requireView().findViewById<ClearableEditText>(R.id.company_id_edit_text).inputEditText))
        requireView().findViewById<ClearableEditText>(R.id.person_name_edit_text).setEditTextOnFocusChangeListener(OnKeyboardFocusChangeListener.getNormalListener(mKeyboardUtil,requireView().findViewById<ClearableEditText>(R.id.person_name_edit_text).inputEditText))
        // ID card number field uses the special keyboard type 4
        requireView().findViewById<ClearableEditText>(R.id.person_id_edit_text).setEditTextOnFocusChangeListener(OnKeyboardFocusChangeListener.getSpecialListener(mKeyboardUtil,requireView().findViewById<ClearableEditText>(R.id.person_id_edit_text).inputEditText,4))
    }


    /**
     * With showTip true, the authorisation info is shown and the tip text gets a 45dip top
     * padding. With false, the info is gone and the top padding is 0. The left padding stays 13dip
     * and the bottom 9dip in both cases.
     */
    private fun refreshTipViews(showTip: Boolean) {
        requireView().findViewById<TextView>(R.id.authInfoTextView).visibility = if (showTip) {
            View.VISIBLE
        } else View.GONE
        requireView().findViewById<TextView>(R.id.authTipTextView).setPadding(resources.getDimensionPixelSize(R.dimen.dimen_13_dip),
                if (showTip) {
                    resources
                            .getDimensionPixelSize(R.dimen.dimen_45_dip)
                } else {
                    0
                },
                0,
                resources
                        .getDimensionPixelSize(R.dimen.dimen_9_dip))
        // Keeps the tip laid out below the consent row whether or not the info is shown.
        mAuthTipParams.addRule(RelativeLayout.BELOW, R.id.auth_check_container)
        requireView().findViewById<TextView>(R.id.authTipTextView).layoutParams = mAuthTipParams
    }

    /**
     * Enables the next button only when all four trimmed fields are non-empty, a certificate type
     * is chosen and consent is given. A field holding only spaces counts as empty.
     */
    private fun setNextBtnEnabled() {
        requireView().findViewById<Button>(R.id.nextBtn).isEnabled = !TextUtils.isEmpty(requireView().findViewById<ClearableEditText>(R.id.company_name_edit_text).text.toString().trim()) &&
                !TextUtils.isEmpty(requireView().findViewById<ClearableEditText>(R.id.company_id_edit_text).text.toString().trim()) &&
                !TextUtils.isEmpty(requireView().findViewById<ClearableEditText>(R.id.person_name_edit_text).text.toString().trim()) &&
                !TextUtils.isEmpty(requireView().findViewById<ClearableEditText>(R.id.person_id_edit_text).text.toString().trim()) &&
                !TextUtils.isEmpty(mSelectedLicenseType) && mAgreeAuth == 1
    }

    /**
     * Submits the opening request. The five fixed parameters are always sent; the identity fields
     * are sent only for users who are not real-name. The result is driven by
     * DialogFragmentObserver, which is registered in mObservers.
     */
    private fun openAccount(companyName: String, companyLicenseType: String, companyLicense: String, personName: String, personId: String) {
        NetRequest.create("https://www.lending-app.example/app/ajax/hx/accout/enterprise/open"
                , object : TypeReference<HttpResult<JSONObject>>() {
            init{
                if(android.os.Build.VERSION.SDK_INT < 21)
                    try {
                        println(Hack::class.java)
                    } catch (e: Throwable) {
                    }
            }
        })
                .addParameter("backUrlAddress", "cmd=newAccount")
                .addParameter("agree", mAgreeAuth.toString())
                .addParameter("payFeeAndRepayAuthAmt", mAuthAmt.toString())
                .addParameter("payFeeAndRepayAuthEndDate", mAuthEndDateMillis.toString())
                .addParameter("userRole", "1")
                .apply {
                    // apply lets the identity parameters be added conditionally on the same
                    // builder chain.
                    if (!User.isRealName()) {
                        addParameter("userName", companyName)
                                .addParameter("certType", companyLicenseType)
                                .addParameter("certNo", companyLicense)
                                .addParameter("legalName", personName)
                                .addParameter("legalCertNo", personId)
                    }
                }
                .build()
                .compose(ParserFunction())
                .map(object : BusinessFunction<HttpResult<JSONObject>, NullObject>() {

                    init{
                            if(android.os.Build.VERSION.SDK_INT < 21)
                                try {
                                    println(Hack::class.java)
                                } catch (e: Throwable) {
                                }
                    }

                    // On errorCode 0, a non-empty urlAddress opens the web view with request code
                    // 30001; an empty one shows the response's desc text as a toast. Any other
                    // error code shows the generic error. NULL_OBJECT is returned because nothing
                    // downstream uses a value.
                    override fun onSuccess(httpResult: HttpResult<JSONObject>): NullObject {
                        if (httpResult.errorCode == 0) {
                            val jsonObject = httpResult.data
                            val urlAddress = jsonObject.getString("urlAddress")
                            if (!TextUtils.isEmpty(urlAddress)) {
                                AppHelper.startHXWebView(activity, urlAddress, 30001)
                            } else ToastBuilder(jsonObject.getString("desc"))
                                    .show()
                        } else toastErrorMessage()
                        return NullObject.NULL_OBJECT
                    }
                })
                .subscribe(DialogFragmentObserver<NullObject>(mObservers, activity))
    }

    /**
     * Returns false after showing a dialog at the first failed check. The 18-character rule
     * applies only when the displayed label equals the unified social credit code text, so a
     * 17-character number under that label fails. Other certificate types skip the length check.
     */
    private fun checkInputUserInfo(companyLicense: String, cardId: String): Boolean {
        if ((TextUtils.equals(requireView().findViewById<TextView>(R.id.choice_card_type_text_view).text.trim(), "统一社会信用代码"))) {
            if (companyLicense.length != 18) {
                UiHelper.showConfirm(context, "请检查统一社会信用代码是否18位")
                return false
            }
        }
        try {
            // An empty result from ID5Helper.validate means the ID number passed; any non-empty
            // message or a ParseException counts as invalid and shows the same dialog.
            val checkCard = ID5Helper.validate(cardId)
            if (!TextUtils.isEmpty(checkCard)) {
                showLocalCheck()
                return false
            }
        } catch (e: ParseException) {
            showLocalCheck()
            return false
        }
        return true
    }

    /**
     * Shared by both ID-number failure paths in checkInputUserInfo.
     */
    private fun showLocalCheck() {
        UiHelper.showConfirm(context,
                "信息有误。请检查身份证号是否输入错误")
    }

    /**
     * Runs for edits to any of the four fields, so the button always reflects the current text.
     */
    override fun afterTextChanged(s: Editable?) {
        setNextBtnEnabled()
    }

    /**
     * Left empty because only the final text matters.
     */
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        //do nothing
    }

    /**
     * Left empty because afterTextChanged already covers every edit.
     */
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        //do nothing
    }

    /**
     * Loads the opening config with tUserType 8. RefreshObserver, bound to the swipe layout,
     * receives the direction returned from onSuccess.
     */
    private fun getInfo() {
        NetRequest.create("https://www.lending-app.example/app/ajax/hx/accout/open/config"
                , object : TypeReference<HttpResult<HXOpenCompanyInfoEntity>>() {
            init{
                if(android.os.Build.VERSION.SDK_INT < 21)
                    try {
                        println(Hack::class.java)
                    } catch (e: Throwable) {
                    }
            }
        })
                .addParameter("tUserType", "8")
                .build()
                .compose(ParserFunction())
                .map(object : BusinessFunction<HttpResult<HXOpenCompanyInfoEntity>, SwipeRefreshLayoutDirection>() {
                    init{
                        if(android.os.Build.VERSION.SDK_INT < 21)
                            try {
                                println(Hack::class.java)
                            } catch (e: Throwable) {
                            }
                    }

                    override fun onSuccess(httpResult: HttpResult<HXOpenCompanyInfoEntity>): SwipeRefreshLayoutDirection {
                        if (httpResult.errorCode == 0) {
                            val data = httpResult.data
                            // The consent controls are enabled only after a successful config
                            // load, once the amount and date exist to agree to.
                            requireView().findViewById<CheckBox>(R.id.auth_check_box).isEnabled = true
                            requireView().findViewById<TextView>(R.id.agreeAuthTextView).isEnabled = true
                            mAuthAmt = data.authAmt
                            mAuthEndDateMillis = data.authEndDate
                            // The amount is divided by 1,000,000 and truncated by toInt. For
                            // example, 5,000,000 shows as 5 and 2,500,000 as 2, each followed by
                            // 万.
                            requireView().findViewById<TextView>(R.id.authInfoTextView).text = """
                                授权金额：${BigDecimal(mAuthAmt).divide(BigDecimal(1000000)).toInt()}万
                                授权日期：${AppHelper.getSdf("yyyy.MM.dd").format(mAuthEndDateMillis)}
                            """.trimIndent()

                            val licenseTypeList = data.companyCertTypeList
                            // A null list leaves the adapter's current contents unchanged.
                            if (licenseTypeList != null) {
                                // Real-name users cannot open the picker, so their label is filled
                                // from the list entry matching the preset type code. With no
                                // match, the label is left as it is.
                                if (User.isRealName()) {
                                    licenseTypeList.find {
                                        mSelectedLicenseType == it.typeCode
                                    }?.let {
                                        requireView().findViewById<TextView>(R.id.choice_card_type_text_view).text = it.typeValue
                                    }

                                }
                                mLicenseAdapter.refresh(licenseTypeList)
                            }
                        } else toastErrorMessage()
                        // TOP is returned for both success and error codes.
                        return SwipeRefreshLayoutDirection.TOP
                    }
                })
                .subscribe(RefreshObserver(mObservers,
                        requireView().findViewById<MultiSwipeRefreshLayout>(R.id.swipe_refresh_layout)))
    }

    /**
     * Clears the refresh and next-button listeners when the view is torn down.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        requireView().findViewById<MultiSwipeRefreshLayout>(R.id.swipe_refresh_layout).setOnRefreshListener(null)
        requireView().findViewById<Button>(R.id.nextBtn).setOnClickListener(null)
    }

    /**
     * Reports TAG as this fragment's log tag.
     */
    override fun getLogTag(): String {
        return TAG
    }

    companion object {
        /**
         * The fragment's simple class name.
         */
        var TAG: String = HXOpenCompanyFragment::class.java.simpleName!!

        /**
         * A null bundle leaves arguments null, so onActivityCreated skips the prefill and no type
         * is preselected.
         */
        fun newInstance(bundle: Bundle?): HXOpenCompanyFragment {
            val f = HXOpenCompanyFragment()
            if (null != bundle) {
                f.arguments = bundle
            }
            return f
        }

        /**
         * Argument keys read in onActivityCreated. COMPANY_LICENSE holds the certificate number
         * and COMPANY_LICENSE_TYPE its typeCode.
         */
        const val COMPANY_NAME = "company_name"
        const val COMPANY_LICENSE_TYPE = "company_license_type"
        const val COMPANY_LICENSE = "company_license"
        const val PERSON_NAME = "person_name"
        const val PERSON_ID = "person_id"
    }
}
