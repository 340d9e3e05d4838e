/*
 * Collects a person's real name and ID card number, loads authorization settings from the server,
 * and submits an account-opening request whose returned URL is opened in a web view. onViewCreated
 * wires the text fields, the agreement checkbox, pull-to-refresh and the next button, and
 * onActivityCreated pre-fills locked fields for verified users and posts the first settings load.
 * getAuthInfo stores the authorized amount and end date in fields that openAccount later sends,
 * and it enables the agreement controls. The next button is enabled only while the agreement is
 * checked and both fields hold text, and the keyboard helper comes from the host activity.
 */
package com.meldatra.house.ui.huaxia

import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.os.Bundle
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
import android.widget.RelativeLayout
import android.widget.TextView

import com.alibaba.fastjson.JSONObject
import com.alibaba.fastjson.TypeReference
import com.meldatra.house.R
import com.meldatra.android.sdk.widget.keyboard.KeyboardUtil
import com.meldatra.android.sdk.widget.keyboard.OnKeyboardFocusChangeListener
import com.meldatra.house.common.AppHelper
import com.meldatra.house.entity.user.User
import com.meldatra.house.net.HttpResult
import com.meldatra.house.net.NetRequest
import com.meldatra.house.net.NullObject
import com.meldatra.house.net.function.BusinessFunction
import com.meldatra.house.net.function.ParserFunction
import com.meldatra.house.net.observer.DialogFragmentObserver
import com.meldatra.house.ui.CommonFragment
import com.meldatra.house.utils.ID5Helper
import com.meldatra.house.utils.ToastBuilder
import com.meldatra.house.utils.UiHelper
import com.meldatra.house.widget.ClearableEditText
import com.meldatra.house.widget.refresh.SwipeRefreshLayout
import com.meldatra.house.widget.refresh.SwipeRefreshLayoutDirection

import java.math.BigDecimal
import java.text.ParseException

/**
 * Registers itself as the text watcher of both input fields, so any edit recomputes whether the
 * next button is enabled.
 */
class HXOpenPersonalFragment : CommonFragment(), TextWatcher {

  /**
   * Stays 0 until the settings request succeeds; openAccount sends whatever value is held at that
   * moment.
   */
  private var mAuthAmt = 0L
  /**
   * Epoch milliseconds from the settings response, formatted as yyyy.MM.dd for display and sent
   * unformatted in openAccount.
   */
  private var mAuthEndDateMillis = 0L
  /**
   * Holds 1 while the checkbox is checked and 0 otherwise; it is sent as "agree" and gates the
   * next button.
   */
  private var mAgreeAuth = 0

  /**
   * Requires the host activity to be HXOpenAccountActivity, or the cast throws; being lazy, it is
   * first read in initKeyboard, when the activity is attached.
   */
  private val mKeyboardUtil: KeyboardUtil by lazy {
    (activity as HXOpenAccountActivity).mKeyboardUtil
  }

  /**
   * One params instance is reused by every refreshViews call, and each call re-adds the same BELOW
   * rule.
   */
  private val mAuthTipParams by lazy {
    RelativeLayout.LayoutParams(
        RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
  }

  override fun onCreateView(
      inflater: LayoutInflater,
      container: ViewGroup?,
      savedInstanceState: Bundle?
  ): View? {
    return inflater.inflate(R.layout.fragment_hx_open_personal, container, false)
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    // Both fields share this fragment as watcher, so only afterTextChanged reacts and checks both
    // fields together.
    view.findViewById<ClearableEditText>(R.id.person_name_edit_text).addTextChangedListener(this)
    view.findViewById<ClearableEditText>(R.id.person_id_edit_text).addTextChangedListener(this)
    view.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout)
        .setOnRefreshListener(
            object : SwipeRefreshLayout.OnRefreshListener {
              override fun onRefresh(
                  direction: SwipeRefreshLayoutDirection?
              ) {
                // A pull from either direction reloads the settings, and the doFinally in
                // getAuthInfo stops the spinner.
                getAuthInfo()
              }
            })
    view.findViewById<Button>(R.id.nextBtn).setOnClickListener {
      mKeyboardUtil.hideKeyboard()
      val realName = view.findViewById<ClearableEditText>(R.id.person_name_edit_text).text.toString().trim()
      val cardId = view.findViewById<ClearableEditText>(R.id.person_id_edit_text).text.toString().trim()
      // Verified users skip the local ID check because their fields are pre-filled and locked;
      // others must pass checkInputUserInfo before the request is sent.
      if (User.isRealName() || checkInputUserInfo(cardId)) {
        openAccount(realName, cardId)
      }
    }
    view.findViewById<CheckBox>(R.id.auth_check_box)
        .setOnCheckedChangeListener(
            object : CompoundButton.OnCheckedChangeListener {
              override fun onCheckedChanged(
                  buttonView: CompoundButton?,
                  isChecked: Boolean
              ) {
                mAgreeAuth = if (isChecked) 1 else 0
                // The hint fades only when it is fully visible after its entry animation, so later
                // toggles do not replay the fade.
                if (view.findViewById<TextView>(R.id.plsCheckTextView).alpha == 1.0f) {
                  view.findViewById<TextView>(R.id.plsCheckTextView).animate().alpha(0f).setDuration(300).start()
                }
                setNextBtnEnabled()
              }
            })
    // Tapping the label flips the checkbox, which runs the checked-change listener above just as a
    // direct tap does.
    view.findViewById<TextView>(R.id.agreeAuthTextView).setOnClickListener {
      view.findViewById<CheckBox>(R.id.auth_check_box).isChecked =
          !view.findViewById<CheckBox>(R.id.auth_check_box).isChecked
    }
    // Each tap flips the image's selected state and uses the new state to expand or collapse the
    // authorization details.
    view.findViewById<RelativeLayout>(R.id.auth_check_container).setOnClickListener {
      view.findViewById<ImageView>(R.id.auth_image_view).isSelected =
          !view.findViewById<ImageView>(R.id.auth_image_view).isSelected
      refreshViews(view.findViewById<ImageView>(R.id.auth_image_view).isSelected)
    }
    initKeyboard()
  }

  override fun onActivityCreated(savedInstanceState: Bundle?) {
    super.onActivityCreated(savedInstanceState)
    // Verified users get their stored name and ID shown read-only, without clear buttons.
    if (User.isRealName()) {
      val realName = User.getInstance().realName
      val cardId = User.getInstance().cardId
      view!!.findViewById<ClearableEditText>(R.id.person_name_edit_text).isEnabled = false
      view!!.findViewById<ClearableEditText>(R.id.person_id_edit_text).isEnabled = false
      view!!.findViewById<ClearableEditText>(R.id.person_name_edit_text).setShowClear(false)
      view!!.findViewById<ClearableEditText>(R.id.person_id_edit_text).setShowClear(false)
      // setText fires afterTextChanged, but the button stays disabled until the agreement is
      // checked.
      view!!.findViewById<ClearableEditText>(R.id.person_name_edit_text).setText(realName)
      view!!.findViewById<ClearableEditText>(R.id.person_id_edit_text).setText(cardId)
    }
    // Posting defers the work until after layout, so the hint's height is known. For example, a 40
    // px tall hint starts 20 px low and slides up to 0 while fading in over 500 ms.
    view!!.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout)
        .post(
            object : Runnable {
              override fun run() {
                getAuthInfo()
                ObjectAnimator.ofPropertyValuesHolder(
                        view!!.findViewById<TextView>(R.id.plsCheckTextView),
                        PropertyValuesHolder.ofFloat(
                            "alpha", 0f, 1f),
                        PropertyValuesHolder.ofFloat(
                            "translationY",
                            (view!!.findViewById<TextView>(R.id.plsCheckTextView).height / 2).toFloat(),
                            0f))
                    .setDuration(500)
                    .start()
              }
            })
  }

  /**
   * The name field gets the normal focus listener and the ID field gets the special variant, both
   * bound to the activity's shared keyboard helper.
   */
  private fun initKeyboard() {
    view!!.findViewById<ClearableEditText>(R.id.person_name_edit_text)
        .setEditTextOnFocusChangeListener(
            OnKeyboardFocusChangeListener.getNormalListener(
                mKeyboardUtil,
                view!!.findViewById<ClearableEditText>(R.id.person_name_edit_text).inputEditText))
    view!!.findViewById<ClearableEditText>(R.id.person_id_edit_text)
        .setEditTextOnFocusChangeListener(
            OnKeyboardFocusChangeListener.getSpecialListener(
                mKeyboardUtil,
                view!!.findViewById<ClearableEditText>(R.id.person_id_edit_text).inputEditText,
                4))
  }

  /**
   * When checked, the details are shown and the tip gets a 45 dip top padding to sit clear of
   * them; when unchecked, the details are gone and the top padding is 0.
   */
  private fun refreshViews(authCheck: Boolean) {
    view!!.findViewById<TextView>(R.id.authInfoTextView).visibility = if (authCheck) View.VISIBLE else View.GONE
    view!!.findViewById<TextView>(R.id.authTipTextView)
        .setPadding(
            resources.getDimensionPixelSize(R.dimen.dimen_13_dip),
            if (authCheck) resources.getDimensionPixelSize(R.dimen.dimen_45_dip) else 0,
            0,
            resources.getDimensionPixelSize(R.dimen.dimen_9_dip))
    mAuthTipParams.addRule(RelativeLayout.BELOW, R.id.auth_check_container)
    view!!.findViewById<TextView>(R.id.authTipTextView).layoutParams = mAuthTipParams
  }

  /**
   * Tests the raw field text, while the click handler trims before use.
   */
  private fun setNextBtnEnabled() {
    view!!.findViewById<Button>(R.id.nextBtn).isEnabled =
        mAgreeAuth == 1 &&
            !TextUtils.isEmpty(
                view!!.findViewById<ClearableEditText>(R.id.person_name_edit_text).text.toString()) &&
            !TextUtils.isEmpty(
                view!!.findViewById<ClearableEditText>(R.id.person_id_edit_text).text.toString())
  }

  /**
   * Sends the agreement flag and the stored authorization amount and end date. If errorCode is 0
   * and a URL comes back, it opens the web view with request code 30001; if the URL is empty, it
   * toasts the response's desc; any other error code shows the generic error toast.
   */
  private fun openAccount(realName: String, cardId: String) {
    val request =
        NetRequest.create<HttpResult<JSONObject>>(
            "https://www.lending.example/app/ajax/hx/accout/open",
            object : TypeReference<HttpResult<JSONObject>>() {})
            .addParameter(
                "backUrlAddress",
                "cmd=newAccount")
            .addParameter("agree", mAgreeAuth.toString())
            .addParameter("payFeeAndRepayAuthAmt", mAuthAmt.toString())
            .addParameter("payFeeAndRepayAuthEndDate", mAuthEndDateMillis.toString())
            .addParameter("userRole", "1")
    // Name and ID are sent only for users who are not yet verified, because verified users'
    // details are already on file.
    if (!User.isRealName()) {
      request.addParameter("userName", realName).addParameter("certNo", cardId)
    }
    request
        .build()
        .compose(ParserFunction())
        .map(
            object : BusinessFunction<HttpResult<JSONObject>, NullObject>() {
              override fun onSuccess(httpResult: HttpResult<JSONObject>): NullObject {
                if (httpResult.errorCode == 0) {
                  val jsonObject = httpResult.data
                  val reqUrl = jsonObject.getString("url")
                  if (!TextUtils.isEmpty(reqUrl)) {
                    AppHelper.startHXWebView(activity, reqUrl, 30001)
                  } else {
                    ToastBuilder(jsonObject.getString("desc")).show()
                  }
                } else {
                  toastErrorMessage()
                }
                return NullObject.NULL_OBJECT
              }
            })
        .subscribe(DialogFragmentObserver(mObservers, activity))
  }

  /**
   * Returns true only when ID5Helper.validate returns an empty message. A non-empty message or a
   * ParseException shows the same confirm dialog and returns false, so the request is not sent.
   */
  private fun checkInputUserInfo(cardId: String): Boolean {
    try {
      val error = ID5Helper.validate(cardId)
      if (TextUtils.isEmpty(error)) {
        return true
      } else {
        showLocalCheck()
      }
    } catch (e: ParseException) {
      showLocalCheck()
    }
    return false
  }

  private fun showLocalCheck() {
    UiHelper.showConfirm(context, "信息有误。请检查身份证号是否输入错误")
  }

  override fun afterTextChanged(s: Editable?) {
    setNextBtnEnabled()
  }

  override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

  override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

  /**
   * Fetches the authorization settings with tUserType 1. Until this succeeds, the checkbox and its
   * label stay as laid out, so the agreement cannot be toggled through them beforehand.
   */
  private fun getAuthInfo() {
    NetRequest.create<HttpResult<JSONObject>>("https://www.lending.example/app/ajax/hx/accout/open/config", object : TypeReference<HttpResult<JSONObject>>() {})
        .addParameter("tUserType", "1")
        .build()
        .compose(ParserFunction())
        .map(
            object : BusinessFunction<HttpResult<JSONObject>, NullObject>() {
              override fun onSuccess(httpResult: HttpResult<JSONObject>): NullObject {
                if (httpResult.errorCode == 0) {
                  val jsonObject: JSONObject = httpResult.data
                  view!!.findViewById<CheckBox>(R.id.auth_check_box).isEnabled = true
                  view!!.findViewById<TextView>(R.id.agreeAuthTextView).isEnabled = true
                  // For example, an authAmt of 25000000 displays as 25万, while 1500000 divides to
                  // 1.5 and toInt truncates it to 1万.
                  mAuthAmt = jsonObject.getLongValue("authAmt")
                  mAuthEndDateMillis = jsonObject.getLong("authEndDate")
                  // The amount is divided by 1000000 to be shown in units of 万
                  view!!.findViewById<TextView>(R.id.authInfoTextView).text =
                      """
                                授权金额：${BigDecimal(mAuthAmt).divide(BigDecimal(1000000)).toInt()}万
                                授权日期：${AppHelper.getSdf("yyyy.MM.dd").format(mAuthEndDateMillis)}
                            """.trimIndent()
                } else {
                  // On an error code the stored amount and date keep their previous values, which
                  // is 0 before any success.
                  toastErrorMessage()
                }
                return NullObject.NULL_OBJECT
              }
            })
        // A pull's spinner stops once the config has loaded or failed.
        .doFinally { view?.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout)?.finishRefreshing() }
        .subscribe(DialogFragmentObserver(mObservers, activity))
  }

  override fun getLogTag(): String {
    return TAG
  }

  /**
   * Detaches the refresh and click listeners so they stop holding this fragment once its view is
   * torn down.
   */
  override fun onDestroyView() {
    super.onDestroyView()
    view!!.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).setOnRefreshListener(null)
    view!!.findViewById<Button>(R.id.nextBtn).setOnClickListener(null)
  }

  companion object {
    /**
     * Holds the class's simple name and is returned by getLogTag.
     */
    var TAG: String = HXOpenPersonalFragment::class.java.simpleName!!

    /**
     * Takes no arguments; all state is loaded from the server or from User after the view is
     * created.
     */
    fun newInstance(): HXOpenPersonalFragment {
      return HXOpenPersonalFragment()
    }
  }
}
