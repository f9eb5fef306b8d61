/*
 * Lets the user enter the verification code for the phone number stored in Persistency, then
 * completes sign-up. The stored profile type decides whether the code goes to the wearer or the
 * monitor verification call. On success the returned secret key is stored before the app moves on.
 * A BehaviorSubject links the verify pipelines to the view and disables Next while a request runs.
 * Resend picks the matching endpoint and reports its outcome in a dialog.
 */
package com.norlero.connect.ui.onboarding

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.SpannedString
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager

import com.afollestad.materialdialogs.MaterialDialog
import com.bluelinelabs.conductor.ControllerChangeHandler
import com.bluelinelabs.conductor.ControllerChangeType
import com.norlero.connect.R
import com.norlero.connect.common.prefs.Persistency
import com.norlero.connect.features.analytic.Analytics
import com.norlero.connect.features.analytic.Event
import com.norlero.connect.features.api.Harrier
import com.norlero.connect.features.push.Firebase
import com.norlero.connect.features.tracking.Location
import com.norlero.connect.util.Font
import com.norlero.connect.util.TypefaceSpan
import com.jakewharton.rxbinding2.view.RxView

import io.michaelrocks.libphonenumber.android.PhoneNumberUtil
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.subjects.BehaviorSubject

import kotlinx.android.synthetic.main.onboarding_phone_validation.*

import org.koin.standalone.KoinComponent
import org.koin.standalone.get

class OnboardingPhoneValidationController : OnboardingController(), KoinComponent {

    /**
     * Starts at false so Next is enabled on first bind, and as a BehaviorSubject it hands its
     * latest value to a re-created view at once.
     */
    private var requestingValidation: BehaviorSubject<Boolean> = BehaviorSubject.createDefault(false)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup, savedState: Bundle?): View {
        return inflater.inflate(R.layout.onboarding_phone_validation, container, false)
    }

    override fun onViewCreated(view: View) {
        super.onViewCreated(view)

        val context = view.context

        RxView.clicks(onboard_btn_resend).map { Unit }.subscribeWithView { resendCode() }
        RxView.clicks(onboard_btn_next).map { Unit }.subscribeWithView {
            validateCodeAndContinue(onboard_edit_code.text.toString())
        }
        // Next stays disabled from doOnSubscribe to doFinally of a verify call, so taps cannot
        // start a second verification while one is pending.
        requestingValidation.observeOn(AndroidSchedulers.mainThread()).subscribeWithView { requestingValidation ->
            onboard_btn_next.isEnabled = !requestingValidation
        }

        onboard_phone_toolbar.setNavigationOnClickListener { router.handleBack() }

        // In the normal flow wearers see page 3 and monitors page 2; in the re-pairing flow the
        // indicator shrinks to two pages and shows page 1.
        if (!Persistency.needsRepairing()) {
            val currentPage = if (Persistency.isWearerProfile) {
                3
            } else {
                2
            }

            onboard_pager_indicator.setCurrentPage(currentPage, false)
        } else {
            onboard_pager_indicator.setCurrentPage(1, false)
            onboard_pager_indicator.setPageCount(2)
        }

        val phoneUtil = PhoneNumberUtil.createInstance(applicationContext)
        var phone = Persistency.profilePhone
        try {
            // With a null region, parse only succeeds for numbers written with a leading + and
            // country code; any other input throws, and the stored text is shown unchanged.
            phone = phoneUtil.format(phoneUtil.parse(phone, null), PhoneNumberUtil.PhoneNumberFormat.NATIONAL)
        } catch (ignored: Exception) {
            // keep the stored number as is when it can't be parsed
        }

        // The prompt is semibold and the phone heavy, with a leading space; SpannedString takes an
        // immutable copy for the TextView.
        onboard_txt_digit_code.text = SpannableStringBuilder()
                .append(
                        context.getString(R.string.sent_you_code),
                        TypefaceSpan(Font.SFPro.semibold),
                        Spanned.SPAN_INCLUSIVE_EXCLUSIVE
                )
                .append(
                        " $phone",
                        TypefaceSpan(Font.SFPro.heavy),
                        Spanned.SPAN_INCLUSIVE_EXCLUSIVE
                )
                .let { SpannedString(it) }

        onboard_edit_code.typeface = Font.OpenSans.light
        onboard_edit_code.showKeyboardOnFocus()
    }

    override fun onAttach(view: View) {
        super.onAttach(view)
        Analytics.logEvent(Event.Screens.onboardingVerification)
    }

    override fun onChangeStarted(handler: ControllerChangeHandler, type: ControllerChangeType) {
        super.onChangeStarted(handler, type)
        // Only on exit transitions, the keyboard opened by showKeyboardOnFocus is hidden; if there
        // is no activity or no InputMethodManager, nothing happens.
        if (!type.isEnter) {
            (activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)
                    ?.hideSoftInputFromWindow(onboard_edit_code.windowToken, 0)
        }
    }

    /**
     * The code is passed exactly as typed, with no trimming or length check.
     */
    private fun validateCodeAndContinue(code: String) {
        if (Persistency.isWearerProfile) {
            verifyWearer(code)
        } else {
            verifyMonitor(code)
        }
    }

    @SuppressLint("CheckResult")
    private fun verifyWearer(code: String) {
        // Sends the raw stored phone, not the formatted one on screen; any error, whatever its
        // cause, shows the same generic dialog.
        Persistency.profilePhone
                .let { phone -> Harrier.verifyWearerAccount(phone, code) }
                .doOnSubscribe { requestingValidation.onNext(true) }
                .doFinally { requestingValidation.onNext(false) }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        { completeRegistration(it.result.secretKey) },
                        { showValidationErrorDialog() }
                )
    }

    @SuppressLint("CheckResult")
    private fun verifyMonitor(code: String) {
        // Mirrors verifyWearer against the monitor endpoint; keep the two pipelines in step.
        Persistency.profilePhone
                .let { phone -> Harrier.verifyMonitorAccount(phone, code) }
                .doOnSubscribe { requestingValidation.onNext(true) }
                .doFinally { requestingValidation.onNext(false) }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        { completeRegistration(it.result.secretKey) },
                        { showValidationErrorDialog() }
                )
    }

    @SuppressLint("CheckResult")
    private fun resendCode() {
        val wearerProfile = Persistency.isWearerProfile
        val profilePhone = Persistency.profilePhone
        // Resend does not update requestingValidation, so it leaves the Next button's state alone.
        val responseObservable = if (wearerProfile) Harrier.resendVerificationCodeWearer(profilePhone)
        else Harrier.resendVerificationCodeMonitor(profilePhone)

        responseObservable.observeOn(AndroidSchedulers.mainThread()).subscribe(
                { showCodeResentDialog() },
                { showCodeResendErrorDialog() }
        )
    }

    private fun completeRegistration(secretKey: String) {
        // The key is stored before sign-up is marked finished. Only wearers clear the repairing
        // flag, which ends the shortened flow chosen in onViewCreated.
        Persistency.secretKey = secretKey
        Persistency.setSignUpFinished()
        if (Persistency.isWearerProfile) {
            Persistency.setNeedsRepairing(false)
        }
        Firebase.sendTokenToServerIfNeeded()
        get<Location>().setLowPower()
        showNextScreen()
    }

    private fun showValidationErrorDialog() {
        // Each dialog needs an activity; if the controller is detached when the response arrives,
        // no dialog is shown.
        activity?.let {
            MaterialDialog.Builder(it)
                    .content(R.string.something_went_wrong)
                    .positiveText(android.R.string.ok)
                    .show()
        }
    }

    private fun showCodeResentDialog() {
        activity?.let {
            MaterialDialog.Builder(it)
                    .content(R.string.verification_code_resent)
                    .positiveText(android.R.string.ok)
                    .show()
        }
    }

    private fun showCodeResendErrorDialog() {
        activity?.let {
            MaterialDialog.Builder(it)
                    .content(R.string.verification_code_resent_error)
                    .positiveText(android.R.string.ok)
                    .show()
        }
    }

}
