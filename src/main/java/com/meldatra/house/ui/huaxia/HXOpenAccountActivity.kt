/*
 * Shows one of two account-opening forms, personal or company, in a single screen, choosing by the
 * integer user-type extra that the two companion start helpers put on the intent.
 * startWithCompanyParams packs the company and representative fields into a nested Bundle under
 * "arguments" and forwards it to the company fragment. A result with request code 30001 and
 * RESULT_OK marks MyFragment's "my" page for refresh and closes this screen. The back key first
 * tries to dismiss the custom keyboard.
 */
package com.meldatra.house.ui.huaxia

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.WindowManager
import com.meldatra.android.sdk.widget.keyboard.KeyboardUtil
import com.meldatra.house.R
import com.meldatra.house.common.PageReferenceManager
import com.meldatra.house.entity.user.User
import com.meldatra.house.ui.CommonBaseActivity
import com.meldatra.house.ui.main.MyFragment
import kotlin.annotation.AnnotationRetention
import kotlin.annotation.Retention

class HXOpenAccountActivity : CommonBaseActivity() {

    /**
     * Source retention means this annotation only marks start's parameter for readers and tools;
     * at runtime any Int is accepted.
     */
    @Retention(AnnotationRetention.SOURCE)
    annotation class UserType

    companion object {
        val TAG: String = HXOpenAccountActivity::class.java.simpleName!!
        private const val USER_TYPE = "user_type"

        @JvmStatic
        fun start(context: Context?, @UserType userType: Int) {
            val intent = Intent(context, HXOpenAccountActivity::class.java)
            intent.putExtra(USER_TYPE, userType)
            context?.startActivity(intent)
        }

        @JvmStatic
        fun startWithCompanyParams(context: Context?,
                                   companyName: String?,
                                   companyLicenseType: String?,
                                   companyLicense: String?,
                                   personName: String?,
                                   personId: String?) {
            val intent = Intent(context, HXOpenAccountActivity::class.java)
            // Null arguments become empty strings, so the company fragment always finds a String
            // under each of these five keys.
            val arguments = Bundle()
            arguments.putString("company_name", companyName ?: "")
            arguments.putString("company_license_type", companyLicenseType ?: "")
            arguments.putString("company_license", companyLicense ?: "")
            arguments.putString("person_name", personName ?: "")
            arguments.putString("person_id", personId ?: "")
            intent.putExtra("arguments", arguments)
            // This path always selects the company form, whatever the caller passes.
            intent.putExtra(USER_TYPE, User.TYPE_COMPANY)
            context?.startActivity(intent)
        }
    }

    override fun getTag(): String {
        return TAG
    }

    /**
     * Created on first access, which in this class is the first key press handled by onKeyDown.
     */
    val mKeyboardUtil by lazy {
        KeyboardUtil(this, window, WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_hx_open_account)
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)

        title = "存管开户"

        // Personal account, otherwise company account; a re-created screen keeps its restored form
        if (savedInstanceState == null) supportFragmentManager.beginTransaction()
                .add(R.id.fragment_container, if(getIntent().getIntExtra(USER_TYPE, 0) == User.TYPE_PERSONAL)
                    HXOpenPersonalFragment.newInstance() else HXOpenCompanyFragment.newInstance(getIntent().getBundleExtra("arguments")))
                .commit()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Any other request code or result is ignored and the screen stays open.
        if (Activity.RESULT_OK == resultCode &&
                30001 == requestCode) {
            PageReferenceManager.setRefreshByClassNameAndCode(
                    MyFragment::class.java.simpleName,
                    "my",
                    PageReferenceManager.PageInfo.StateRefresh.NEED_TO_REFRESH)
            finish()
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // If the keyboard was showing and is hidden, the back press is consumed and the screen
            // stays.
            if (mKeyboardUtil.hideKeyboard()) {
                return true
            }
        }

        return super.onKeyDown(keyCode, event)
    }
}
