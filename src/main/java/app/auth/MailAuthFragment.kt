/*
 * Runs a screen that verifies a mailed code: the user requests a code, types it in and confirms
 * it, and can also turn on a biometric toggle. onViewReady binds the views and reads the stored
 * alwaysAuth flag. loadData shows or hides the toggle based on BiometricManager's status and may
 * open a prompt. Clicks start loaders through initLoader, and createLoader builds the task for
 * each request id. onResultLoaded then hides progress, swaps the buttons, writes authKey and
 * alwaysAuth back through BasicInfoLoader and saveBasic, and either finishes the activity or shows
 * errors.
 */
package app.auth

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import app.api2.ApiLoader
import app.api2.ApiRequestTask
import app.api2.AsyncLoader
import app.base.BaseFragment
import androidx.biometric.BiometricPrompt
import androidx.biometric.BiometricManager
import app.prompt.PromptInfoBuilder
import app.crypto.BasicInfoLoader
import app.crypto.BasicInfoCache
import app.data.CallResult
import app.data.ProfileRecord
import app.data.UserInfo
import app.network.NetworkUtils
import app.network.ScreenPage
import app.network.WebHelper
import app.types.DspTypeHelper
import androidx.core.content.ContextCompat
import kotlin.jvm.internal.Ref
import util.StringUtils
import java.util.regex.Pattern
import jp.co.evvario.jrepoint.R

class MailAuthFragment : BaseFragment() {

	/**
	 * Counts failed code requests. It is reset to 0 in createView and compared with
	 * NetworkUtils.timeoutSeconds after each failed type-6 result.
	 */
	private var requestCount: Int = 0
	/**
	 * Reset to 1 after every loader result. loadData passes it through DspTypeHelper.toType to
	 * decide whether to send a code request again.
	 */
	private var state: Int = 1

	private var requestButton: TextView? = null
	private var confirmButton: TextView? = null
	private var iconView: TextView? = null
	private var secondaryView: TextView? = null
	private var hintView: TextView? = null
	/**
	 * Mirrors the toggle icon. When confirmation succeeds it is saved as alwaysAuth, "1" when on
	 * and "0" when off.
	 */
	private var biometricOn: Boolean = false
	/**
	 * Set when the stored alwaysAuth is "1". It makes the next loadData open a biometric prompt on
	 * its own, and loadData clears it afterwards.
	 */
	private var resendPending: Boolean = false
	/**
	 * Holds the last code that passed local validation. It is sent to the confirm loader as the
	 * "auth_code" extra.
	 */
	private var authCode: String? = null

	/**
	 * Only the exact stored string "1" starts the toggle on. The request button gets this fragment
	 * as its listener, while the confirm button gets none until a code request succeeds.
	 */
	override fun onViewReady(bundle: Bundle?) {
		val view = view ?: return
		val activity = requireActivity()

		var cached = BasicInfoLoader.load(activity)
		var basicData = cached?.getBasicData()

		val isVerified = StringUtils.isEqual("1", basicData?.alwaysAuth)
		biometricOn = isVerified

		iconView = view.findViewById(R.id.icon_toggle)
		secondaryView = view.findViewById(R.id.secondary_icon)
		hintView = view.findViewById(R.id.hint_text)

		clearErrors()

		val backButton = view.findViewById<View>(R.id.back_button)
		backButton?.setOnClickListener(this)

		if (isVerified) {
			resendPending = true
		}

		requestButton = view.findViewById(R.id.request_button)
		val requestButtonView = requestButton
		if (requestButtonView != null) {
			val requestLabel = getString(R.string.auth_code_req)
			WebHelper.updateButton(requestButtonView, true, requestLabel, this)
		}

		confirmButton = view.findViewById(R.id.confirm_button)
		val confirmButtonView = confirmButton
		if (confirmButtonView != null) {
			val confirmLabel = getString(R.string.mail_auth_confirm)
			WebHelper.updateButton(confirmButtonView, false, confirmLabel, null)
		}

		val faqLink = view.findViewById<TextView>(R.id.faq_link)
		faqLink?.setOnClickListener(this)

		val skipButton = view.findViewById<TextView>(R.id.skip_button)
		skipButton?.setOnClickListener(this)

		// Starts with the form visible, the over-limit panel hidden and the error button unwired.
		showErrorState(false, false)
	}

	override fun onClickItem(view: View?) {
		val viewId = view?.getId()
		when (viewId) {
			// Request id 6 makes createLoader build an ApiRequestTask, and its result is handled
			// in the type-6 branch of onResultLoaded.
			R.id.request_button -> {
				clearErrors()
				initLoader(6, null, this)
			}
			R.id.confirm_button -> {
				clearErrors()
				val currentView = view()
				var hasErrors = true

				if (currentView != null) {
					val codeInput = currentView.findViewById<EditText>(R.id.auth_code_input)
					val enteredCode = codeInput?.text?.toString() ?: "null"
					val codeLength = enteredCode.length
					// Both bounds come from the same resource, so the code must be exactly that
					// long. For example, if the resource is 6, only six characters pass.
					val maxLength = resources.getInteger(R.integer.mail_auth_code_length)
					val minLength = resources.getInteger(R.integer.mail_auth_code_length)

					var isValid = !StringUtils.isEmpty(enteredCode) && codeLength >= minLength && codeLength <= maxLength
					if (isValid && !StringUtils.isEmpty(enteredCode)) {
						// The range covers only the ASCII digits 0 to 9. So "123456" passes and
						// "12a456" fails.
						val pattern = Pattern.compile("^[\\u0030-\\u0039]+$")
						isValid = pattern.matcher(enteredCode).matches()
					}

					if (!isValid) {
						// An empty entry gets the required-field message, and any other failure
						// gets the code-format message.
						var errorMessage = getString(R.string.mail_auth_code_err)
						if (StringUtils.isEmpty(enteredCode)) {
							errorMessage = getString(R.string.error_msg_require)
						}

						val errorView = currentView.findViewById<TextView>(R.id.code_error_text)
						errorView?.let {
							it.text = errorMessage
							it.visibility = View.VISIBLE
						}
						highlightField(R.id.auth_code_input)
					} else {
						authCode = enteredCode
						hasErrors = false
					}
				}

				// hasErrors stays true when the view is gone, so no confirm request is sent.
				if (!hasErrors) {
					val bundle = Bundle()
					bundle.putString("auth_code", authCode)

					initLoader(7, bundle, this)
				}
			}
			// When the toggle is off, a prompt opens and the outcome goes to the callback. When it
			// is on, it is switched off only on screen and is stored later, when confirmation
			// succeeds.
			R.id.icon_toggle -> {
				val contextView = requireContext()
				if (!biometricOn) {
					authenticate(false)
				} else {
					biometricOn = false
					val iconRes = ContextCompat.getDrawable(contextView, R.drawable.ic_toggle_off)
					iconView?.setCompoundDrawablesWithIntrinsicBounds(null, null, iconRes, null)
				}
			}
			// Both buttons save mailAuthState "0" and finish the activity with result 100.
			R.id.skip_button, R.id.error_button -> {
				val contextView = requireContext()
				val cached = BasicInfoLoader.load(contextView)
				val basicData = cached?.getBasicData()

				basicData!!.mailAuthState = "0"
				cached!!.saveBasic(contextView, basicData)

				val activity = baseActivity
				activity?.finishWithResult(100)
			}
			R.id.faq_link -> {
				openLink("https://faq.example/faq/show/75")
			}
		}
	}

	/**
	 * Only canAuthenticate result 0 (BIOMETRIC_SUCCESS) shows a prompt. Results 1, 11 and 12
	 * (hardware unavailable, none enrolled, no hardware) do nothing. authResult is a box shared
	 * with FragmentAuthCallback: it starts at "0" and becomes "1" if authenticate throws.
	 */
	private fun authenticate(isAutoReturn: Boolean) {
		val authResult = Ref.ObjectRef<String?>()
		authResult.element = "0"

		val biometricHelper = BiometricManager.from(requireContext())
		val canAuth = biometricHelper.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK)

		when (canAuth) {
			0 -> {
				val promptInfo = PromptInfoBuilder()
					.setTitle(getString(R.string.service_click_load))
					.setSubtitle(getString(R.string.my_mail_auth_hint_1))
					.setNegativeButtonText("\u30ad\u30e3\u30f3\u30bb\u30eb")
					.build()

				val executor = ContextCompat.getMainExecutor(requireContext())
				val prompt = BiometricPrompt(this, executor, FragmentAuthCallback(isAutoReturn, this, authResult))

				try {
					prompt.authenticate(promptInfo)
				} catch (e: Exception) {
					authResult.element = "1"
				}
			}
			1, 11, 12 -> { /* no-op */ }
			else -> throw IllegalStateException("")
		}
	}

	/**
	 * Resetting requestCount here means each newly created view starts the request limit count
	 * from zero.
	 */
	override fun createView(inflater: LayoutInflater?, container: ViewGroup?): View? {
		requestCount = 0
		return inflater?.inflate(R.layout.fragment_my_mail_auth_register, container, false)
	}

	/**
	 * Logs the screen view, then maps canAuthenticate: 0 becomes "0", 11 becomes "2", and anything
	 * else becomes "3". "0" shows the toggle, "2" hides the toggle but shows the hint, and "3"
	 * hides all three views.
	 */
	override fun loadData() {
		WebHelper.logScreenView(ScreenPage.BARCODE_MAIL_AUTH.ordinal)

		val contextView = requireContext()
		val iconRes = if (biometricOn) R.drawable.ic_toggle_on else R.drawable.ic_toggle_off
		val activity = requireActivity()

		val biometricHelper = BiometricManager.from(activity)
		val canAuth = biometricHelper.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK)

		val state = when {
			canAuth == 0 -> "0"
			canAuth == 11 -> "2"
			else -> "3"
		}

		if (StringUtils.isEqual("0", state)) {
			iconView?.setVisibility(View.VISIBLE)
			iconView?.setOnClickListener(this)
			secondaryView?.setVisibility(View.VISIBLE)
			val drawable = ContextCompat.getDrawable(contextView, iconRes)
			iconView?.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null)
			hintView?.setVisibility(View.GONE)
			// The automatic prompt runs once, because resendPending is cleared just below.
			if (resendPending) {
				authenticate(true)
			}
		} else if (StringUtils.isEqual("2", state)) {
			iconView?.setVisibility(View.GONE)
			iconView?.setOnClickListener(null)
			secondaryView?.setVisibility(View.GONE)
			val drawable = ContextCompat.getDrawable(contextView, iconRes)
			iconView?.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null)
			hintView?.setVisibility(View.VISIBLE)
		} else {
			iconView?.setVisibility(View.GONE)
			iconView?.setOnClickListener(null)
			secondaryView?.setVisibility(View.GONE)
			hintView?.setVisibility(View.GONE)
		}

		resendPending = false
		// When the state maps to type 6, 7 or 8, a fresh code request (id 6) is sent.
		val authFlow = DspTypeHelper.toType(this.state)
		when (authFlow) {
			6 -> initLoader(6, null, this)
			7 -> initLoader(6, null, this)
			8 -> initLoader(6, null, this)
			else -> { /* no-op */ }
		}
	}

	/**
	 * When visible is true, the form is hidden and the error panel is filled and shown. Its button
	 * is wired to the same handler as the skip button.
	 */
	private fun showErrorState(visible: Boolean, confirmLimit: Boolean) {
		val formContainer = view?.findViewById<LinearLayout>(R.id.form_container)
		val errorContainer = view?.findViewById<LinearLayout>(R.id.error_container)
		val errorTitle = view?.findViewById<TextView>(R.id.error_title)
		val errorMessage = view?.findViewById<TextView>(R.id.error_message)
		val errorMessage2 = view?.findViewById<TextView>(R.id.error_message2)

		var title = getString(R.string.auth_code_err_req_over_limit)
		var message = getString(R.string.auth_code_err_req_over_limit_guide)
		var buttonText = getString(R.string.auth_code_err_req_over_limit_annotation)
		val errorButton = view?.findViewById<TextView>(R.id.error_button)

		// confirmLimit switches all three texts from the request-limit set to the confirm-limit set.
		if (confirmLimit) {
			title = getString(R.string.auth_code_err_confirm_over_limit)
			message = getString(R.string.auth_code_err_confirm_over_limit_guide)
			buttonText = getString(R.string.auth_code_err_confirm_over_limit_annotation)
		}

		if (visible) {
			errorTitle?.text = title
			errorMessage?.text = message
			errorMessage2?.text = buttonText

			formContainer?.setVisibility(View.GONE)
			errorContainer?.setVisibility(View.VISIBLE)
			errorButton?.setOnClickListener(this)
		} else {
			formContainer?.setVisibility(View.VISIBLE)
			errorContainer?.setVisibility(View.GONE)
			errorButton?.setOnClickListener(null)
		}
	}

	/**
	 * Each branch destroys its loader, hides progress and resets state to 1. A resultCode of
	 * "0000" means success, and anything else, including a null result, is a failure.
	 */
	override fun onResultLoaded(loader: AsyncLoader, callResult: CallResult?) {
		val requestId = loader.requestId
		val type = DspTypeHelper.toType(requestId)

		when (type) {
			6 -> {
				destroyLoader(loader.requestId)
				hideProgress()
				state = 1

				if (!StringUtils.isEqual(callResult?.resultCode, "0000")) {
					showServerError(callResult)
					// The post-increment compares the old count. With a threshold of 3, failures
					// see 0, 1, 2, 3 and 4, so the fifth failure clears authKey and shows the
					// request-limit panel.
					if (requestCount++ > NetworkUtils.timeoutSeconds) {
						val contextView = requireContext()
						val cached = BasicInfoLoader.load(contextView)
						val basicData = cached?.getBasicData()
						basicData!!.authKey = ""
						cached!!.saveBasic(contextView, basicData)
						showErrorState(true, false)
					}
				} else {
					// After a successful request, the request button shows the confirm label with
					// no listener, and the confirm button gets this fragment as its listener.
					val codeLabel = getString(R.string.auth_code_req_confirm)
					WebHelper.updateButton(requestButton!!, false, codeLabel, null)
					WebHelper.updateButton(confirmButton!!, true, "", this)
				}
			}
			7 -> {
				destroyLoader(loader.requestId)
				hideProgress()
				state = 1

				if (!StringUtils.isEqual(callResult?.resultCode, "0000")) {
					// "7100" switches to the confirm-limit panel. Other failures highlight the
					// input and show the server message.
					if (callResult?.resultCode == "7100") {
						showErrorState(true, true)
					} else {
						highlightField(R.id.auth_code_input)
						showServerError(callResult)
					}
				} else {
					// The result data is cast to ProfileRecord and its avatar is saved as authKey.
					// The cache is then reloaded so the toggle state can be saved as alwaysAuth,
					// and the activity finishes with result 4.
					val profileData = callResult?.data as ProfileRecord
					val contextView = requireContext()
					val avatar = profileData.avatar

					val cached = BasicInfoLoader.load(contextView)
					val basicData = cached?.getBasicData()

					basicData!!.authKey = avatar
					cached!!.saveBasic(contextView, basicData)
					val mailVerified = if (biometricOn) "1" else "0"

					val cached2 = BasicInfoLoader.load(contextView)
					val basicData2 = cached2?.getBasicData()
					basicData2!!.alwaysAuth = mailVerified

					cached2!!.saveBasic(contextView, basicData2)
					val activity = baseActivity
					activity?.finishWithResult(4)
					baseActivity?.applyFinishTransition()
				}
			}
			8 -> {
				destroyLoader(loader.requestId)
				hideProgress()
				state = 1

				// On failure the toggle is turned off, alwaysAuth is set to "0" and authKey is
				// cleared, each in its own load and save. On success the activity finishes with
				// result 4.
				if (!StringUtils.isEqual(callResult?.resultCode, "0000")) {
					updateIcon("0")
					val contextView = requireContext()
					val cached = BasicInfoLoader.load(contextView)
					val basicData = cached?.getBasicData()
					basicData!!.alwaysAuth = "0"
					cached!!.saveBasic(contextView, basicData)
					val cached2 = BasicInfoLoader.load(contextView)
					val basicData2 = cached2?.getBasicData()
					basicData2!!.authKey = ""

					cached2!!.saveBasic(contextView, basicData2)
					showServerError(callResult)
				} else {
					baseActivity?.finishWithResult(4)
					baseActivity?.applyFinishTransition()
				}
			}
		}
	}

	/**
	 * Progress is shown before each loader is built. Id 6 gives an ApiRequestTask with 0, id 7
	 * gives an ApiLoader with the auth_code extras and 1, and id 8 gives an ApiLoader with 8. Any
	 * other id returns null.
	 */
	override fun createLoader(requestId: Int, extras: Bundle?): AsyncLoader? {
		val type = DspTypeHelper.toType(requestId)
		return when (type) {
			6 -> {
				showProgress()
				ApiRequestTask(requireContext(), 0)
			}
			7 -> {
				showProgress()
				ApiLoader(requireContext(), extras, 1)
			}
			8 -> {
				showProgress()
				ApiLoader(requireContext(), extras, 8)
			}
			else -> null
		}
	}

	private fun view(): View? {
		return getView()
	}

	/**
	 * Clears and hides both error texts and resets the code input's background drawable level to
	 * 0.
	 */
	fun clearErrors() {
		val currentView = view() ?: return

		val errorText = currentView.findViewById<TextView>(R.id.error_text_view)
		errorText?.let {
			it.text = ""
			it.visibility = View.GONE
		}

		val codeErrorText = currentView.findViewById<TextView>(R.id.code_error_text)
		codeErrorText?.let {
			it.text = ""
			it.visibility = View.GONE
		}

		view()?.let { it.findViewById<EditText>(R.id.auth_code_input)!!.background.level = 0 }
	}

	/**
	 * Only "1" turns the toggle on. Any other value, including null, turns it off, and biometricOn
	 * follows the icon.
	 */
	fun updateIcon(enabled: String?) {
		val iconRes = if (StringUtils.isEqual("1", enabled)) {
			biometricOn = true
			R.drawable.ic_toggle_on
		} else {
			biometricOn = false
			R.drawable.ic_toggle_off
		}

		val contextView = requireContext()
		val drawable = ContextCompat.getDrawable(contextView, iconRes)
		iconView?.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null)
	}

	private fun showServerError(callResult: CallResult?) {
		var errorMessage = getString(R.string.mail_auth_code_err)

		// When the result carries data, it is read as a ProfileRecord and a non-empty nickname
		// replaces the generic message. With null data, the generic message is shown.
		if (callResult?.data != null) {
			val data = callResult.data as ProfileRecord
			if (StringUtils.isNotEmpty(data.nickname)) {
				errorMessage = data.nickname!!
			}
		}

		val currentView = view()
		val errorText = currentView?.findViewById<TextView>(R.id.error_text_view)
		if (errorText != null) {
			errorText.text = errorMessage
			errorText.visibility = View.VISIBLE
		}
	}
}

/**
 * Exposes basicData as a method, so callers can chain it with safe calls on a possibly null cache.
 */
private fun BasicInfoCache.getBasicData(): UserInfo? = basicData
