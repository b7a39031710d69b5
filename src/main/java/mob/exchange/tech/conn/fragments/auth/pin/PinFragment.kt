/*
 * Runs the four-digit PIN screen for unlocking, first-time setup with a repeat entry, changing the
 * PIN and turning it off. Keypad taps add digits to pin and fill the dots in pinLayout. On the
 * fourth digit, checkPin or confirm runs, depending on state. Success either leaves through
 * goToHome, or saves the new PIN and then waits for the dialog or a 2-second runnable before
 * goNextScreen runs. Three wrong entries store a timestamp and bind the nested Timer service,
 * whose package-only broadcasts swap the dots for a countdown text until it finishes. onResume
 * registers those receivers and rebinds if a lockout is stored, and onPause unregisters them.
 */
package mob.exchange.tech.conn.fragments.auth.pin

import android.app.AlertDialog
import android.app.Service
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.os.Binder
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.IBinder
import android.os.VibrationEffect
import android.os.Vibrator
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView

import androidx.annotation.AnimRes
import androidx.biometric.BiometricPrompt
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope

import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.android.synthetic.main.fragment_pin.view.*
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.koin.androidx.viewmodel.ext.android.sharedViewModel

import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.dialogs.LogoutDialog
import mob.exchange.tech.conn.dialogs.PinDialog
import mob.exchange.tech.conn.fragments.BaseFragmentNavigation
import mob.exchange.tech.conn.models.TAG
import mob.exchange.tech.conn.models.hawk.Settings
import mob.exchange.tech.conn.network.NetworkBroadcast
import mob.exchange.tech.conn.utils.AnalyticsManager
import mob.exchange.tech.conn.utils.ErrorWrapper
import mob.exchange.tech.conn.utils.HardwareUtils
import mob.exchange.tech.conn.utils.SharedActions
import mob.exchange.tech.conn.utils.extensions.gone
import mob.exchange.tech.conn.utils.extensions.invisible
import mob.exchange.tech.conn.utils.extensions.visible
import mob.exchange.tech.conn.utils.navigation.Navigation
import mob.exchange.tech.conn.utils.navigation.flow.FlowTag

class PinFragment : BaseFragmentNavigation() {

    /**
     * Scoped to the parent fragment, so the view model is shared with it; here it is used only to
     * start logout and to report the result through onLogout.
     */
    private val viewModel: PinViewModel by sharedViewModel(from = { requireParentFragment() })

    /**
     * checkPinStatus picks the starting value and confirm and checkPin move between them. UNKNOWN
     * means a stored but empty PIN, and confirm only shakes in that state.
     */
    enum class States {
        COMMON,
        SETUP,
        CONFIRM,
        DISABLE,
        UNKNOWN,
        CHANGE
    }

    /**
     * Set in onCreateView before setupBackButton, since the back button's visibility depends on
     * it.
     */
    var state: States = States.UNKNOWN
    /**
     * Cleared only while onPinChanged swaps a dot view; onNumberClick ignores taps while it is
     * false.
     */
    private var tapEnabled = AtomicBoolean(true)
    /**
     * Digits typed so far; it is reset to empty by shake and incorrectPin, and the fourth digit
     * triggers evaluation.
     */
    var pin: String = ""
    /**
     * Gets two characters per digit (the digit and a "0"), so typing 1 then 2 gives "1020"; undo
     * and overflow therefore drop two characters.
     */
    var pinTmp: String = ""
    /**
     * First entry kept in SETUP and compared against the repeat in CONFIRM; it is cleared on
     * mismatch.
     */
    var unconfirmedPin: String = ""
    lateinit var pinText: TextView
    lateinit var keyboard: ConstraintLayout
    lateinit var pinLayout: LinearLayout
    var pinDialog: PinDialog? = null
    /**
     * Wrong-PIN count kept only in this instance; it returns to 0 when the third failure starts
     * the lockout.
     */
    var tries: Int = 0
    /**
     * Filled in by timerConnection; logout uses it to silence and finish the countdown.
     */
    private var timer: Timer? = null
    /**
     * True only when the arguments carry PIN_REQUEST; it decides back behaviour and whether a
     * snackbar or the dialog follows a saved PIN.
     */
    private var changeingPin: Boolean = false
    /**
     * Set by goNextScreen when Navigation is not attached; onResume then performs the deferred
     * navigation.
     */
    private var navigateToHome = false
    private var logoutDialog: AlertDialog? = null
    private val SPACE_WIDTH = 16


    /**
     * This listener is set after setupKeyboard, so if pin_confirm is a keyboard child it replaces
     * the confirm() listener with a new biometric prompt.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_pin, container, false)
        state = checkPinStatus(arguments)
        pinText = view.pin_tw
        keyboard = view.keyboard_layout
        pinLayout = view.pin_dots
        setupKeyboard(keyboard)
        setupPinLayout(pinLayout)
        setupBackButton(view.pin_back)
        setupPinDialog()
        view.pin_confirm.setOnClickListener {
            prepareFingerprintAuth()
        }

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Logged-out users get no logout link or divider, and the link is made unclickable as well
        // as hidden.
        if (!Settings.logined()) {
            requireView().log_out_tv_pin.gone()
            requireView().log_out_tv_pin.isClickable = false
            requireView().log_out_divider.gone()
        }

        requireView().log_out_tv_pin.setOnClickListener { onLogoutClicked() }
        requireView().fees_and_limits_text_pin.setOnClickListener { SharedActions.openFeesForm(context!!) }
        requireView().support_text_pin.setOnClickListener { SharedActions.openSupportForm(context!!) }

        // Only COMMON and DISABLE show the fingerprint icon; visibility is decided separately by
        // hardware support and the touch ID setting.
        requireView().pin_confirm.setImageDrawable(
            ContextCompat.getDrawable(context!!, when(state){
            States.COMMON, States.DISABLE -> R.drawable.ic_fingerprint_black_24dp
            States.CHANGE, States.SETUP, States.CONFIRM, States.UNKNOWN -> R.drawable.empty_background
        }))

        requireView().pin_confirm.visibility = if (HardwareUtils.canUseFingerprint(requireContext())
                && Settings.touchIdEnabled()) View.VISIBLE else View.GONE

        // Bound to the view lifecycle, so results stop arriving once the view is destroyed.
        viewModel.onLogout.observe(this.viewLifecycleOwner, logoutObserver)
    }

    /**
     * A first child that is not a ConstraintLayout means pinLayout holds the lockout text, so taps
     * only shake. The digit is read from the Button inside the tapped FrameLayout. Typing 1, 2, 3,
     * 4 in COMMON makes pin "1234" and calls checkPin.
     */
    fun onNumberClick(v: View) {
        if (!tapEnabled.get())
            return
        if (pinLayout.getChildAt(0) !is ConstraintLayout) {
            animate(pinLayout, R.anim.shake_animation)
            return
        }
        val value = (((v as FrameLayout).getChildAt(0)) as Button).text
        pin += value
        pinTmp += "$value"+"0"
        if (pin.length == 4) {
            onPinChanged()
            when (state) {
                States.CHANGE, States.COMMON, States.DISABLE -> checkPin()
                States.SETUP, States.CONFIRM -> confirm()
                else -> {}
            }
        } else if (pin.length > 4) {
            // A fifth digit can arrive before shake's delayed reset clears pin; it is dropped
            // along with its two pinTmp characters.
            animate(pinLayout, R.anim.shake_animation)
            vibrate(true)
            pin = pin.dropLast(1)
            pinTmp = pinTmp.dropLast(2)
            animate(keyboard.findViewById<ImageButton>(R.id.pin_confirm), R.anim.confirm_pin_animation)
        } else {
            // Digits one to three get a short click vibration and fill their dot.
            vibrate(true)
            onPinChanged()
        }
    }

    /**
     * Replaces the dot at the last typed position, so pin "12" fills index 1.
     */
    fun onPinChanged() {
        tapEnabled.set(false)
        pinLayout.removeViewAt(pin.length - 1)
        pinLayout.addView(circle(true), pin.length - 1)
        tapEnabled.set(true)
    }

    /**
     * The dialog's callback leads to the same goNextScreen that the delayed runnable uses.
     */
    fun setupPinDialog() {
        pinDialog = PinDialog(this::goNextScreen)
    }

    /**
     * Registration here pairs with onPause. A stored incorrect-PIN time means a lockout may still
     * run, so the service is bound again and recomputes the remaining seconds; otherwise
     * onTimerFinished rebuilds the dots.
     */
    override fun onResume() {
        super.onResume()
        if (navigateToHome) {
            goToHome()
            return
        }
        pinText.text = providePinlLabel()

        prepareFingerprintAuth()

        val filter = IntentFilter("mob.exchange.tech.conn.timer")
        val finishedFilter = IntentFilter("mob.exchange.tech.conn.timer_finished")
        activity?.let {
            it.registerReceiver(timerReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
            it.registerReceiver(timerFinished, finishedFilter, Context.RECEIVER_NOT_EXPORTED)
        }
        val startTime = Settings.getIncorrectPinTime() ?: 0L
        if (startTime != 0L) {
            activity?.bindService(Intent(context, Timer::class.java), timerConnection, Context.BIND_AUTO_CREATE)
            try {
                triesOverText.text = getString(R.string.pin_tries_over, startTime)
            } catch (e: Exception) {
                ErrorWrapper.onError(e)
            }
        } else {
            onTimerFinished()
        }
    }

    /**
     * Unregister failures are passed to ErrorWrapper instead of being thrown.
     */
    override fun onPause() {
        super.onPause()
        try {
            activity?.unregisterReceiver(timerReceiver)
            activity?.unregisterReceiver(timerFinished)
        } catch (e: Exception) {
            ErrorWrapper.onError(e)
        }
    }


    /**
     * While changing the PIN, back cancels the pending navigation runnable and is allowed;
     * otherwise it asks to exit and is refused.
     */
    override fun canGoBack(): Boolean {
        if (changeingPin) {
            handler.removeCallbacks(runnable)
            return true
        } else {
            Navigation.exitWithConfirmation()
            return false
        }
    }

    fun providePinlLabel() : String{
        return when(state){
            States.COMMON, States.DISABLE, States.UNKNOWN -> resources.getString(R.string.pin_common)
            States.SETUP -> resources.getString(R.string.pin_request)
            States.CONFIRM -> resources.getString(R.string.pin_repeat)
            States.CHANGE -> resources.getString(R.string.pin_old)
        }
    }

    /**
     * Order matters: PIN_REQUEST wins, then an explicit PIN_ENABLED false (the default true means
     * a missing key never disables). Otherwise a non-empty saved PIN gives COMMON, an empty one
     * UNKNOWN and null SETUP.
     */
    fun checkPinStatus(args: Bundle?) : States{
        if (args!= null && args.getBoolean(TAG.PIN_REQUEST.tag)){
            changeingPin = true
            return States.CHANGE
        } else if (args!= null && !args.getBoolean(TAG.PIN_ENABLED.tag, true)) {
            return States.DISABLE
        } else {
            val savedPin = Settings.getPin()
            if (savedPin != null) {
                return if (savedPin.isNotEmpty()) States.COMMON else States.UNKNOWN
            }
            return States.SETUP
        }
    }

    /**
     * Every direct child gets the shared click handler; setupKeyboardBtn sorts them by type.
     */
    fun setupKeyboard(v: ConstraintLayout) {
        val childSize = v.childCount
        for (pos in 0 until childSize) {
            val child = v.getChildAt(pos)
            setupKeyboardBtn(child)
        }
    }

    /**
     * Appends four empty dots; callers clear the layout first or it grows past four.
     */
    fun setupPinLayout(v: LinearLayout) {
        for (i in 0..3){
            v.addView(circle(false))
        }
    }

    /**
     * Only CHANGE has a visible back button; other states hide it and give it an empty listener.
     */
    fun setupBackButton(btn: TextView) {
        when(state){
            States.COMMON, States.SETUP,
                States.CONFIRM, States.DISABLE, States.UNKNOWN -> {
                btn.invisible()
                btn.setOnClickListener {  }
            }
            States.CHANGE -> {
                btn.visible()
                btn.setOnClickListener {  Navigation.goBack() }
            }
        }
    }

    /**
     * FrameLayouts are digit keys; ImageButtons are matched by id to undo or confirm.
     */
    fun setupKeyboardBtn(btn: View) {
        btn.setOnClickListener {
            if (it is FrameLayout) {
                onNumberClick(it)
            }
            if (it is ImageButton) {
                if (it.id == R.id.pin_undo) {
                    undo()
                } else if (it.id == R.id.pin_confirm) {
                    confirm()
                }
            }

        }
    }

    /**
     * The dot is emptied before pin shrinks because its index comes from the current length: "123"
     * empties index 2 and then becomes "12".
     */
    fun undo() {
        if (pin.isEmpty())
            return
        vibrate(true)
        pinLayout.removeViewAt(pin.length-1)
        pinLayout.addView(circle(false), pin.length-1)
        pin = pin.dropLast(1)
        pinTmp=pinTmp.dropLast(2)
    }

    /**
     * Fewer than four digits are ignored. SETUP keeps the entry and asks for the repeat, and
     * shake(false) clears it without animating. A matching repeat shows positive dots and saves; a
     * mismatch restarts SETUP.
     */
    fun confirm() {
        if (pin.length < 4)
            return
        when(state) {
            States.SETUP -> {
                unconfirmedPin = pin
                state = States.CONFIRM
                pinText.text = providePinlLabel()
                shake(false)
            }
            States.CONFIRM -> {
                if (pin == unconfirmedPin) {
                    pinLayout.removeAllViews()
                    for (i in 0..3){
                        pinLayout.addView(positiveCircle())
                    }
                    onPinCreated(pin)
                } else {
                    unconfirmedPin = ""
                    state = States.SETUP
                    shake()
                    pinText.text = providePinlLabel()
                }
            }
            States.UNKNOWN -> {
                shake()
            }
            else -> {}
        }
    }

    private val logoutObserver = Observer<Boolean> { isLogout ->
        logout(isLogout)
    }

    /**
     * On a match, CHANGE moves to SETUP for the new PIN, DISABLE turns the PIN off and leaves, and
     * other states show positive dots and go home. A mismatch counts toward the lockout.
     */
    fun checkPin(){
        AnalyticsManager.sendEvent(AnalyticsManager.Event.PinPasswordUsed)
        if (Settings.checkPin(pin)) {
            if (state == States.CHANGE) {
                state = States.SETUP
                pinText.text = providePinlLabel()
                shake(true)
            } else if (state == States.DISABLE) {
                Settings.setPinEnabled(false)
                goToHome()
            } else {
                pinLayout.removeAllViews()
                for (i in 0..3){
                    pinLayout.addView(positiveCircle())
                }
                goToHome()
            }
        } else {
            incorrectPin()
        }
    }

    /**
     * The confirm button is made unclickable so the save is not repeated. If view is null here,
     * the method returns before posting the runnable. Otherwise navigation follows 2000 ms later
     * whether or not the dialog is used.
     */
    fun onPinCreated(pin: String) {
        keyboard.findViewById<ImageButton>(R.id.pin_confirm).isClickable = false
        Settings.setPin(pin)
        if (changeingPin) {
            SharedActions.showCustomSnackbar(
                view ?: return,
                getString(R.string.PIN_changed),
                requireActivity(),
                scope = this.lifecycleScope
            )
        } else {
            pinDialog?.getDialog(context!!, false)
            pinDialog?.show()
        }
        handler.postDelayed(runnable, 2000)
    }


    /**
     * Cancelling the runnable first keeps a dialog-triggered call from being followed by a second
     * one 2 seconds later.
     */
    private fun goNextScreen() {
        handler.removeCallbacks(runnable)
        pinDialog?.hide()
        if (Navigation.isAttached) {
            goToHome()
        } else {
            navigateToHome = true
        }
    }

    private fun circle(filled: Boolean) : ConstraintLayout {
        return layoutInflater.inflate(if (filled) R.layout.pin_active else R.layout.pin_stroke, null, false) as ConstraintLayout
    }

    private fun positiveCircle() : ConstraintLayout {
        return layoutInflater.inflate(R.layout.pin_positive, null, false) as ConstraintLayout
    }

    private fun negativeCircle() : ConstraintLayout {
        return layoutInflater.inflate(R.layout.pin_negative, null, false) as ConstraintLayout
    }

    /**
     * Acts after a 60 ms delay on the lifecycle scope. wrong shows red dots and keeps the keyboard
     * disabled for 600 ms. Either way it clears the entry, rebuilds four empty dots and re-enables
     * the keys, so incorrectPin's shake(true, true) ends with an empty pad about 660 ms later.
     */
    @JvmOverloads
    fun shake(anim: Boolean = true, wrong: Boolean = false) {
        lifecycleScope.launch {
            delay(60)
            if (wrong) {
                pinLayout.removeAllViews()
                for (i in 0..3){
                    pinLayout.addView(negativeCircle(), i)
                }
            }
            if (anim) animate(pinLayout, R.anim.shake_animation)
            vibrate(false)
            pin = ""
            pinTmp = ""
            if (wrong) {
                disableKeyboard()
                delay(600)
            }
            pinLayout.removeAllViews()
            setupPinLayout(pinLayout)
            enableKeyboard()
        }
    }

    /**
     * Unclickable children stop registering taps until enableKeyboard runs.
     */
    fun disableKeyboard() {
        val childSize = keyboard.childCount
        for (pos in 0 until childSize) {
            val child = keyboard.getChildAt(pos)
            child.isClickable = false
        }
    }

    /**
     * Only COMMON offers biometrics. Success goes straight home; errors and failures are not
     * overridden, so the keypad stays in use, and no extra confirmation tap is required.
     */
    private fun prepareFingerprintAuth() {
        if (state == States.COMMON && Settings.touchIdEnabled() && HardwareUtils.canUseFingerprint(requireContext())) {

            val executor = ContextCompat.getMainExecutor(requireContext())
            val biometricPrompt = BiometricPrompt(this, executor,
                object : BiometricPrompt.AuthenticationCallback() {
                    override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                        super.onAuthenticationSucceeded(result)
                        AnalyticsManager.sendEvent(AnalyticsManager.Event.PinTouchIdUsed)
                        goToHome()
                    }

                })

            val promptInfo = BiometricPrompt.PromptInfo.Builder()
                .setTitle(requireContext().getString(R.string.biometrics_title))
                .setSubtitle(requireContext().getString(R.string.biometrics_subtitle))
                .setNegativeButtonText(requireContext().getString(R.string.biometrics_use_pin))
                .setConfirmationRequired(false)
                .build()
            biometricPrompt.authenticate(promptInfo)
        }
    }

    /**
     * Clears the deferred flag so a later onResume does not navigate again.
     */
    private fun goToHome() {
        navigateToHome = false
        Navigation.replaceCurrentFlow(FlowTag.HOME)
    }

    fun enableKeyboard() {
        val childSize = keyboard.childCount
        for (pos in 0 until childSize) {
            val child = keyboard.getChildAt(pos)
            child.isClickable = true
        }
    }

    /**
     * API 26 and above use a one-shot VibrationEffect at default amplitude; older versions use the
     * deprecated duration call.
     */
    fun vibrate(duration: Long) {
        val v = (activity!!.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            v.vibrate(VibrationEffect.createOneShot(duration, VibrationEffect.DEFAULT_AMPLITUDE))
        } else {
            @Suppress("DEPRECATION")
            v.vibrate(duration)
        }
    }

    /**
     * Key presses vibrate for 50 ms, and errors and resets for 300 ms.
     */
    fun vibrate(click: Boolean) {
        if (click)
            vibrate(50)
        else
            vibrate(300)
    }

    fun animate(guide: View, @AnimRes anim: Int){
        guide.startAnimation(AnimationUtils.loadAnimation(guide.context, anim))
    }

    //region Pin Handler
    var handler: Handler = Handler()
    /**
     * Posted 2000 ms after a PIN is saved; it closes a showing dialog and then runs the same exit
     * path as the dialog button.
     */
    val runnable = Runnable {
        if (pinDialog?.isShowing == true)
            pinDialog?.dialog?.dismiss()
        goNextScreen()
    }
    //endregion

    //region Pin tries over timer
    val triesOverText: TextView by lazy {
        // Built once and reused; onNumberClick and onTimerTick recognise the lockout by this
        // instance being the first child.
        TextView(context).apply {
            text = getString(R.string.pin_tries_over, Settings.secondsLeft())
            textAlignment = View.TEXT_ALIGNMENT_CENTER
            setTextSize(12f)
        }
    }

    /**
     * The third consecutive wrong entry starts the lockout instead of shaking. For example, tries
     * 2 becomes 3, limitOver runs and tries returns to 0.
     */
    fun incorrectPin() {
        pin = ""
        pinTmp = ""
        tries++
        if (tries >= 3) {
            limitOver()
            tries = 0
        } else {
            shake(true, true)
        }
    }

    /**
     * The timestamp is saved before binding because Timer.onBind computes the remaining time from
     * it.
     */
    private fun limitOver() {
        Settings.saveIncorrectPinTime(System.currentTimeMillis())
        activity?.bindService(Intent(context, Timer::class.java), timerConnection, Context.BIND_AUTO_CREATE)
    }

    /**
     * A bound service counting down a 60-second lockout. onBind takes 60 minus whole elapsed
     * seconds: a timestamp 15500 ms old gives 60 - 15 = 45. No stored time counts as zero elapsed,
     * giving 60, and zero or less finishes at once.
     */
    class Timer : Service() {

        val binder = TimerBinder()
        /**
         * Set false by logout so remaining ticks stop broadcasting while the CountDownTimer keeps
         * running.
         */
        var isActive = true

        override fun onBind(intent: Intent): IBinder? {
            val currentTime = System.currentTimeMillis()
            val limitSetTime = Settings.getIncorrectPinTime() ?: currentTime
            val timeSpent = currentTime - limitSetTime
            val seconds = 60 - timeSpent / 1000
            if (seconds > 0) {
                startTimer(seconds)
            } else {
                finishTimer()
            }
            return binder
        }

        /**
         * Ticks once per second, and onFinish runs the same cleanup as an expired lockout.
         */
        private fun startTimer(startSeconds: Long) {
            object : CountDownTimer(startSeconds * 1000, 1000) {
                override fun onFinish() {
                    finishTimer()
                }
                override fun onTick(millisUntilFinished: Long) {
                    if (isActive)
                        onTimerTick((millisUntilFinished / 1000).toInt())
                }
            }.start()
        }

        /**
         * secondsLeft is only updated when a value is already stored. The broadcast is limited to
         * this package, matching the fragment's non-exported receivers.
         */
        fun onTimerTick(seconds: Int) {
            if (Settings.secondsLeft() != null) {
                Settings.setSecondsLeft(seconds)
            }
            val intent = Intent("mob.exchange.tech.conn.timer")
            intent.setPackage(packageName)
            intent.putExtra("seconds", seconds)
            sendBroadcast(intent)
        }

        /**
         * Clears the stored countdown values, tells the fragment to restore the keypad and stops
         * the service.
         */
        fun finishTimer() {
            Settings.resetStartTimerSeconds()
            Settings.resetSecondsLeft()
            val intent = Intent("mob.exchange.tech.conn.timer_finished")
            intent.setPackage(packageName)
            sendBroadcast(intent)
            stopSelf()
        }

        /**
         * START_STICKY only affects a started service; the fragment only binds.
         */
        override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
            return START_STICKY
        }

        /**
         * Lets the in-process fragment reach the service instance directly.
         */
        inner class TimerBinder : Binder() {
            fun getTimer() = this@Timer
        }
    }

    /**
     * The dots are replaced by the countdown text only once; later ticks just update the text on
     * the UI thread.
     */
    fun onTimerTick(seconds: Int) {
        if (pinLayout.getChildAt(0) != triesOverText) {
            pinLayout.removeAllViews()
            pinLayout.addView(triesOverText)
        }
        activity?.runOnUiThread {
            triesOverText.text = getString(R.string.pin_tries_over, seconds)
        }
    }

    /**
     * Also runs from onResume when no lockout is stored, where unbinding a connection that is not
     * bound throws; the exception is reported and the dots are rebuilt anyway.
     */
    fun onTimerFinished() {
        try {
            activity?.unbindService(timerConnection)
        } catch (e: Exception) {
            ErrorWrapper.onError(e)
        }
        Settings.resetStartTimerSeconds()
        pinLayout.removeAllViews()
        setupPinLayout(pinLayout)
    }

    /**
     * Keeps the service instance so logout can stop the countdown.
     */
    val timerConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            timer = (service as Timer.TimerBinder).getTimer()
        }

        override fun onServiceDisconnected(name: ComponentName?) {

        }
    }

    /**
     * Uses the "seconds" extra, falling back to the stored secondsLeft and then 0.
     */
    val timerReceiver: BroadcastReceiver by lazy {
        object : BroadcastReceiver() {
            override fun onReceive(c: Context, intent: Intent?) {
                onTimerTick(intent?.getIntExtra("seconds", Settings.secondsLeft() ?: 0) ?: Settings.secondsLeft() ?: 0)
            }
        }
    }

    val timerFinished: BroadcastReceiver by lazy {
        object : BroadcastReceiver() {
            override fun onReceive(c: Context, intent: Intent?) {
                onTimerFinished()
            }
        }
    }
    //endregion

    private fun onLogoutClicked() {
        // A dialog that is already showing blocks a second one.
        if (logoutDialog?.isShowing == true)
            return
        AnalyticsManager.sendEvent(AnalyticsManager.Event.SettingsMainLogout)
        // On confirmation the countdown is silenced and finished, unbound and cleared before
        // logout starts; the result comes back through onLogout into logout().
        logoutDialog = LogoutDialog(requireActivity()) {
            timer?.isActive = false
            timer?.finishTimer()
            try {
                activity?.unbindService(timerConnection)
            } catch (e: Exception) {
                ErrorWrapper.onError(e)
            }
            onTimerFinished()
            Settings.resetStartTimerSeconds()
            viewModel.logout()
        }.customDialog
        logoutDialog?.show()
    }

    /**
     * Logout continues when the call succeeded or the network reports connected; the dialog is
     * dismissed in every case.
     */
    private fun logout(success: Boolean) {
        if (success || NetworkBroadcast.isConnected() == true){
            AnalyticsManager.sendEvent(AnalyticsManager.Event.AccountSettingsLogOutClicked)
            SharedActions.logout()
        }
        logoutDialog?.dismiss()
    }
}
