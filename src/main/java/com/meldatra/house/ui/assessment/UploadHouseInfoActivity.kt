/*
 * Collects a house's city, community, building number, floor, total floors, area and completion
 * year, checks them, and posts them as a form query. The city comes from SelectCityActivity
 * through onActivityResult and survives recreation through onSaveInstanceState. The year is picked
 * from a bottom-sheet list that onCreate builds from the current year down to 1980. A tap on the
 * query button runs checkInput, then query. Query's callback opens ResultQueryActivity and
 * finishes this screen only when the server returns errorCode 0.
 */
package com.meldatra.house.ui.assessment

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.support.design.widget.BottomSheetDialog
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.InputFilter
import android.text.TextUtils
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import com.alibaba.fastjson.JSONObject
import com.alibaba.fastjson.TypeReference
import com.meldatra.house.R
import com.meldatra.house.common.AppHelper
import com.meldatra.house.entity.Area
import com.meldatra.house.net.HttpResult
import com.meldatra.house.net.NetRequest
import com.meldatra.house.net.NullObject
import com.meldatra.house.net.function.BusinessFunction
import com.meldatra.house.net.function.ParserFunction
import com.meldatra.house.net.observer.ProgressObserver
import com.meldatra.house.ui.CommonBaseActivity
import com.meldatra.house.ui.common.SelectCityActivity
import com.meldatra.house.utils.ToastBuilder
import com.meldatra.house.widget.DecimalDigitsInputFilter
import com.meldatra.house.widget.recycler.BaseRecyclerAdapter
import com.meldatra.house.widget.recycler.RecyclerItemClickListener

import java.math.BigDecimal
import java.util.Calendar

class UploadHouseInfoActivity : CommonBaseActivity(), View.OnClickListener, RecyclerItemClickListener.OnItemClickListener {
    /**
     * Position indexes mChoiceList, the same list the adapter shows. The refresh at the end
     * redraws the rows so the check mark moves to the newly chosen year.
     */
    override fun onItemClick(view: View?, position: Int) {
        mSelectedYear = mChoiceList[position]
        findViewById<TextView>(R.id.yearInput).text = mSelectedYear.toString()
        findViewById<TextView>(R.id.yearInput).setTextColor(resources.getColor(R.color.first_text))
        mChoiceDialog.dismiss()
        mChoiceAdapter?.notifyDataSetChanged()
    }


    companion object {
        const val REQUEST_CITY = 1
        /**
         * Returned by getTag.
         */
        val TAG = UploadHouseInfoActivity::class.simpleName
    }

    override fun getTag(): String? {
        return TAG
    }

    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_upload_house_info)

        // Restores the city stored under "city" by onSaveInstanceState. On a first launch the
        // bundle is null, so no city is set.
        mSelectedCity = savedInstanceState?.getParcelable("city")
        // The text colour tells a chosen city (normal text colour) from the placeholder (hint
        // colour); reset and onActivityResult set the same two states.
        if (mSelectedCity == null) {
            findViewById<TextView>(R.id.cityInput).text = "请选择"
            findViewById<TextView>(R.id.cityInput).setTextColor(resources.getColor(R.color.edittext_hint_default))
        } else {
            findViewById<TextView>(R.id.cityInput).text = mSelectedCity?.name
            findViewById<TextView>(R.id.cityInput).setTextColor(resources.getColor(R.color.first_text))
        }

        // The area text must later parse both as a Float in checkInput and as a BigDecimal in
        // query.
        findViewById<EditText>(R.id.areaInput).filters = arrayOf<InputFilter>(DecimalDigitsInputFilter(2))

        findViewById<TextView>(R.id.cityInput).setOnClickListener(this)
        findViewById<TextView>(R.id.yearInput).setOnClickListener(this)
        findViewById<Button>(R.id.query).setOnClickListener(this)

        // The range runs downward and includes both ends, so if the current year is Y the list
        // holds Y, Y-1, … 1980, which is Y-1979 entries.
        mChoiceList.addAll(mYears)

        mChoiceAdapter = ChoiceAdapter(mChoiceList)
        mChoiceDialog = BottomSheetDialog(this)
        mChoiceDialog.setCanceledOnTouchOutside(true)
        mChoiceDialog.setContentView(R.layout.layout_choice)
        // The sheet's cancel button shares this activity's onClick. The !! requires layout_choice
        // to contain R.id.cancel.
        mChoiceDialog.findViewById<View>(R.id.cancel)!!.setOnClickListener(this)
        mChoiceTitleView = mChoiceDialog.findViewById(R.id.choice_title)
        mChoiceTitleView?.text = "竣工年份"
        mChoiceRecyclerView = mChoiceDialog.findViewById(R.id.list)
        val linearLayoutManager = LinearLayoutManager(this)
        linearLayoutManager.orientation = LinearLayoutManager.VERTICAL
        mChoiceRecyclerView!!.layoutManager = linearLayoutManager
        // RecyclerItemClickListener routes row taps to onItemClick with the tapped position.
        mChoiceRecyclerView!!.addOnItemTouchListener(RecyclerItemClickListener(this, this))
        mChoiceRecyclerView!!.adapter = mChoiceAdapter
        findViewById<TextView>(R.id.mResetView).setOnClickListener(this)
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        setTitle("房产询价")
    }

    /**
     * Checks the fields in a fixed order, shows a toast for the first one that fails, and returns
     * false. Text fields are trimmed before the emptiness test, but area and year are not.
     */
    private fun checkInput(): Boolean {
        if (mSelectedCity == null) {
            ToastBuilder("请选择城市").show()
            return false
        }
        var editText = findViewById<EditText>(R.id.communityInput)
        val communityName = editText.text.toString()
        if (TextUtils.isEmpty(communityName.trim())) {
            ToastBuilder("请输入小区名称").show()
            return false
        }
        editText = findViewById(R.id.buildingNumberInput)
        val buildingNumberInput = editText.text.toString()
        if (TextUtils.isEmpty(buildingNumberInput.trim())) {
            ToastBuilder("请输入楼栋号").show()
            return false
        }
        editText = findViewById(R.id.whichFloor)
        val floor = editText.text.toString()
        if (TextUtils.isEmpty(floor.trim())) {
            ToastBuilder("请输入所在楼层").show()
            return false
        }
        editText = findViewById(R.id.totalFloor)
        val totalFloor = editText.text.toString()
        if (TextUtils.isEmpty(totalFloor.trim())) {
            ToastBuilder("请输入总楼层").show()
            return false
        }

        editText = findViewById(R.id.areaInput)
        val area = editText.text.toString()
        // The area must be non-empty and parse as a Float: "85.5" passes, while "." fails
        // toFloatOrNull.
        if (TextUtils.isEmpty(area) || TextUtils.equals(area, "请选择")) {
            ToastBuilder("请输入建筑面积").show()
            return false
        } else {
            if (area.toFloatOrNull() == null) {
                ToastBuilder("建筑面积不符合规范").show()
                return false
            }
        }
        // The year field keeps the placeholder until a year is picked, so comparing against it
        // catches an unpicked year.
        var textView = findViewById<TextView>(R.id.yearInput)
        val year = textView.text.toString()
        if (TextUtils.isEmpty(year) || TextUtils.equals(year, "请选择")) {
            ToastBuilder("请输入竣工年份").show()
            return false
        } else {
            if (year.toIntOrNull() == null) {
                ToastBuilder("竣工年份不符合规范").show()
                return false
            }
        }
        return true
    }

    /**
     * Depends on checkInput having passed. Otherwise mSelectedCity!! or BigDecimal(area) would
     * throw.
     */
    private fun query() {
        val parameters = HashMap<String, String>()
        val code = mSelectedCity!!.code
        parameters["houseLocationValue"] = code
        val communityName = AppHelper.trimTextViewContent(findViewById<EditText>(R.id.communityInput))
        parameters["locationInfo"] = communityName

        val buildingNumberInput = AppHelper.trimTextViewContent(findViewById<EditText>(R.id.buildingNumberInput))
        parameters["buildingNumber"] = buildingNumberInput

        val floor = AppHelper.trimTextViewContent(findViewById<EditText>(R.id.whichFloor))
        parameters["buildingFloor"] = floor

        val totalFloor = AppHelper.trimTextViewContent(findViewById<EditText>(R.id.totalFloor))
        parameters["buildingAllFloor"] = totalFloor

        // the area is sent multiplied by 100
        val area = AppHelper.trimTextViewContent(findViewById<EditText>(R.id.areaInput))
        // For example, "85.5" times 100 gives 8550.0, and BigDecimal keeps the one decimal place,
        // so "8550.0" is sent.
        parameters["houseSize"] = BigDecimal(area).times(BigDecimal(100L)).toString()

        var textView = findViewById<TextView>(R.id.yearInput)
        val year = textView.text.toString()
        // The displayed text is sent rather than mSelectedYear. After a pick the two hold the same
        // value.
        parameters["finishTime"] = year

        // The response is parsed by ParserFunction, then handled in BusinessFunction.onSuccess,
        // and the chain is subscribed through a ProgressObserver that shares mObservers.
        NetRequest.create("https://www.service.example/app/ajax/account/xz/formQuery", object : TypeReference<HttpResult<JSONObject>>() {})
                .addParameters(parameters)
                .build()
                .compose(ParserFunction<HttpResult<JSONObject>>())
                .map(object : BusinessFunction<HttpResult<JSONObject>, NullObject>() {
                    override fun onSuccess(httpResult: HttpResult<JSONObject>): NullObject {
                        // Only errorCode 0 leads on to the result screen. Any other code calls
                        // toastErrorMessage, and the user stays on the form.
                        if (httpResult.errorCode == 0) {
                            goResult()
                        } else {
                            toastErrorMessage()
                        }
                        // Returned on both branches because map needs a value.
                        return NullObject.NULL_OBJECT
                    }
                })
                .safeSubscribe(ProgressObserver(mObservers, this))
    }

    /**
     * Opens the result screen in its pending status and finishes this one, so Back does not return
     * to the filled form.
     */
    private fun goResult() {
        val intent = Intent(this@UploadHouseInfoActivity, ResultQueryActivity::class.java)
        intent.putExtra("status", ResultQueryActivity.STATUS_PENDING)
        startActivity(intent)
        finish()
    }

    /**
     * Routes every click: the city field, the query button, the sheet's cancel button, the year
     * field and the reset view.
     */
    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.cityInput -> {
                val intent = Intent(this, SelectCityActivity::class.java)
                // Passes the current city, which may be null, under "data". The chosen city is
                // read back under the same key in onActivityResult.
                intent.putExtra("data", mSelectedCity)
                startActivityForResult(intent, REQUEST_CITY)
            }
            R.id.query -> {
                if (checkInput()) {
                    query()
                }
            }
            R.id.cancel -> {
                mChoiceDialog.dismiss()
            }
            R.id.yearInput -> {
                mChoiceDialog.show()
            }
            R.id.mResetView -> {
                reset()
            }
        }

    }

    /**
     * Restores every field to its first-launch state.
     */
    private fun reset() {
        mSelectedCity = null
        findViewById<TextView>(R.id.cityInput).text = "请选择"
        findViewById<TextView>(R.id.cityInput).setTextColor(resources.getColor(R.color.edittext_hint_default))

        findViewById<EditText>(R.id.communityInput).setText("")
        findViewById<EditText>(R.id.buildingNumberInput).setText("")
        findViewById<EditText>(R.id.whichFloor).setText("")
        findViewById<EditText>(R.id.totalFloor).setText("")
        findViewById<EditText>(R.id.areaInput).setText("")

        findViewById<TextView>(R.id.yearInput).text = "请选择"
        findViewById<TextView>(R.id.yearInput).setTextColor(resources.getColor(R.color.edittext_hint_default))
        // 0 matches no year in the list, so after the refresh no row shows a check mark.
        mSelectedYear = 0
        mChoiceAdapter?.notifyDataSetChanged()
    }

    @SuppressLint("SetTextI18n")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Any result other than RESULT_OK, such as a cancel, leaves the previous city in place.
        if (requestCode == REQUEST_CITY && resultCode == RESULT_OK) {

            // The !! requires SelectCityActivity to return an Intent with a RESULT_OK result.
            mSelectedCity = data!!.getParcelableExtra("data")
            findViewById<TextView>(R.id.cityInput).text = mSelectedCity?.name
            findViewById<TextView>(R.id.cityInput).setTextColor(resources.getColor(R.color.first_text))
        }
    }


    /**
     * The only record of the chosen city. Null means none is chosen. It is read by checkInput and
     * query and saved across recreation.
     */
    private var mSelectedCity: Area? = null

    /**
     * Assigned in onCreate. Every use comes from a listener registered there, so it always runs
     * afterward.
     */
    private lateinit var mChoiceDialog: BottomSheetDialog
    private var mChoiceTitleView: TextView? = null
    private var mChoiceRecyclerView: RecyclerView? = null
    private var mChoiceAdapter: ChoiceAdapter? = null



     /**
      * Only the city is stored in the bundle. mSelectedYear is not.
      */
     override fun onSaveInstanceState(outState: Bundle?) {
        super.onSaveInstanceState(outState)
        outState?.putParcelable("city", mSelectedCity)
    }

    /**
     * Property initializers run in declaration order at construction, before onCreate, so mYears
     * can use mCurrentYear.
     */
    private var mCurrentYear = Calendar.getInstance().get(Calendar.YEAR)
    private var mYears = mCurrentYear downTo 1980
    /**
     * Starts at 0, which equals no listed year, so the sheet first opens with no row checked.
     */
    private var mSelectedYear: Int? = 0
    private val mChoiceList = ArrayList<Int>()

    /**
     * Inner so that bindData can read the activity's mSelectedYear.
     */
    private inner class ChoiceAdapter(data: List<Int>) : BaseRecyclerAdapter<Int>(data) {
        override fun getLayoutId(itemType: Int): Int {
            return R.layout.item_choice
        }

        override fun bindData(holder: BaseRecyclerAdapter.BaseViewHolder, position: Int, itemType: Int) {
            val year = data[position]
            (holder.getView(R.id.name) as TextView).text = year.toString()
            // Compares the row's year with the nullable mSelectedYear by value. INVISIBLE, rather
            // than GONE, keeps the check mark's space so the rows stay aligned.
            if (year == mSelectedYear) {
                holder.getView(R.id.check_box).visibility = View.VISIBLE
            } else {
                holder.getView(R.id.check_box).visibility = View.INVISIBLE
            }
        }
    }
}
