/*
 * Drives a pattern-lock screen where the user either confirms the stored pattern or sets a new one
 * by drawing it twice. The PatternView reports each finished drawing to onPatternDetected. That
 * method hashes the drawing with PatternUtils and branches on the state field, moving from 2 to 0
 * after a match and from 0 to 1 after a first drawing. onResume picks the starting state from
 * whether Util holds a stored pattern, so the flow restarts each time the fragment resumes.
 * Results go out through mainViewModel events for toasts, the title, going back and closing the
 * app, and a shared delayed runnable wipes the drawn pattern after feedback.
 */
package com.ixledor.screentime.feature.settings

import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.TextView

import com.ixledor.screentime.base.BaseFragment
import me.zhanghai.android.patternlock.PatternUtils
import me.zhanghai.android.patternlock.PatternView
import com.ixledor.screentime.util.Util
import com.arainyday.pubgmode.gamemodepro.R

class ChangePatternFragment : BaseFragment(), PatternView.OnPatternListener {

    // 0: draw a new pattern, 1: draw the new pattern again, 2: draw the current pattern
    private var state: Int = 0
    /**
     * Holds the hash of the first drawing made in state 0, so the second drawing in state 1 can be
     * compared with it.
     */
    var tmp = ""
    /**
     * Read from arguments in onCreate; when true, a successful confirm or set also toggles the
     * pattern or fingerprint flags in Util before going back.
     */
    protected var isEnablePattern = false
    /**
     * Read from arguments with default 0; the value 2 makes a confirmed pattern toggle the pattern
     * flag, and any other value toggles the fingerprint flag.
     */
    private var requestFrom: Int = 0

    /**
     * Posted with a 150 ms delay after each result so the Correct or Wrong display stays visible
     * briefly; onStop removes it.
     */
    private val clearPatternRunnable = Runnable {
        requireView().findViewById<PatternView>(R.id.pattern).clearPattern()
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            isEnablePattern = it.getBoolean("PASS_FRAGMENT_PATTERN_ENABLE")
            requestFrom = it.getInt("PASS_FRAGMENT_PATTERN_FROM", 0)

        }


    }

    override fun getLayoutId(): Int {
        return com.arainyday.pubgmode.gamemode.R.layout.fragment_change_pattern
    }


    override fun onResume() {
        super.onResume()

        // An empty stored pattern means none is set, so the flow begins with drawing a new one;
        // otherwise the current one must be confirmed first.
        state = if (TextUtils.isEmpty(Util.getPattern(requireContext()))) 0 else 2
        requireView().findViewById<TextView>(R.id.statusDisplay).setText(getStatusLabel(this.state))

        if (isEnablePattern) {
            mainViewModel.showTitleEvent.value = getString(com.arainyday.pubgmode.gamemode.R.string.mb_message_confirm_pattern)
        } else {
            mainViewModel.showTitleEvent.value = getString(com.arainyday.pubgmode.gamemode.R.string.mb_label_change_pattern)
        }
    }


    /**
     * Compares the hash of the drawing with the stored string; an empty input is rejected before
     * the comparison.
     */
    private fun isCorrect(pa: String): Boolean {
        if (!TextUtils.isEmpty(pa) && pa == Util.getPattern(requireContext())) {
            return true
        }
        return false
    }


    override fun onViewCreated(view: View?) {
        requireView().findViewById<PatternView>(R.id.pattern).setOnPatternListener(this)
    }


    override fun onPatternStart() {
        // Resets the look from a Wrong mode left by the previous attempt as soon as a new drawing
        // begins.
        requireView().findViewById<PatternView>(R.id.pattern).setDisplayMode(PatternView.DisplayMode.Correct)
    }

    override fun onPatternCleared() {
    }

    override fun onPatternCellAdded(pattern: List<PatternView.Cell>?) {
    }

    /**
     * Persisted count of attempts left, read as 5 when it has never been stored.
     */
    private fun getNumberFail(): Int {
        return Util.getInt(requireContext(), "NUMBER_FAIL", 5)
    }

    private fun setNumberFail(number: Int) {
        Util.setInt(requireContext(), "NUMBER_FAIL", number)
    }

    override fun onPatternDetected(patterns: List<PatternView.Cell>?) {
        // Drawings of fewer than 4 cells are rejected in every state without changing state, tmp
        // or the failure counter.
        if (patterns!!.size < 4) {
            mainViewModel.showToastEvent.value = getString(com.arainyday.pubgmode.gamemode.R.string.mb_message_connect_4_dots)
            Util.vibrate(requireContext())
            requireView().findViewById<PatternView>(R.id.pattern).setDisplayMode(PatternView.DisplayMode.Wrong)
            requireView().findViewById<PatternView>(R.id.pattern).postDelayed(clearPatternRunnable, 150)

        } else {
            // Only this hash string is compared and stored, never the cell list itself.
            val pa = PatternUtils.patternToSha1String(patterns)

            if (this.state == 2) {
                if (isCorrect(pa)) {
                    requireView().findViewById<PatternView>(R.id.pattern).postDelayed(clearPatternRunnable, 150)

                    this.state = 0
                    requireView().findViewById<TextView>(R.id.statusDisplay).setText(getStatusLabel(state))

                    // A correct drawing restores the full 5 attempts.
                    setNumberFail(5)
                    if (isEnablePattern) {
                        // From request 2 the pattern flag flips, and turning the pattern off also
                        // turns fingerprint off. Otherwise the fingerprint flag flips, and turning
                        // fingerprint on also forces the pattern on; for example, fingerprint off
                        // becomes fingerprint on with the pattern on.
                        if (requestFrom == 2) {
                            val isEnable = Util.isPatternEnable(requireContext())
                            Util.enablePattern(requireContext(), !isEnable)
                            if (isEnable) {
                                Util.enableFingerprint(requireContext(), false)
                            }
                        } else {
                            Util.log("enablePattern 1= " + Util.isPatternEnable(requireContext()))

                            val isEnable = Util.isFingerprintEnable(requireContext())
                            Util.enableFingerprint(requireContext(), !isEnable)
                            if (!isEnable) {
                                Util.enablePattern(requireContext(), true)
                            }

                            Util.log("enablePattern = " + Util.isPatternEnable(requireContext()))
                        }


                        // Only enable mode leaves the screen here; otherwise state 0 remains so
                        // the user goes on to draw a new pattern.
                        mainViewModel.backEvent.call()
                    }
                } else {

                    Util.vibrate(requireContext())
                    // The counter is persisted and starts at 5. A failure at 5 stores 4 and says 4
                    // attempts are left. At 2 it stores 1 and says "1 attempt left". At 1 the
                    // toast is shown and the app closes, as on the lock screen; the counter stays
                    // at 1.
                    val number = getNumberFail()
                    if (number == 1) {
                        mainViewModel.showToastEvent.value = getString(com.arainyday.pubgmode.gamemode.R.string.mb_message_incorrect_pattern_draw)
                        mainViewModel.finishAppEvent.call()
                    } else {
                        setNumberFail(number - 1)
                        if (number == 2) {
                            mainViewModel.showToastEvent.value = getString(com.arainyday.pubgmode.gamemode.R.string.mb_message_incorrect_pattern_draw) + " 1 " + getString(com.arainyday.pubgmode.gamemode.R.string.mb_message_attempt_left)
                        } else {
                            mainViewModel.showToastEvent.value = getString(com.arainyday.pubgmode.gamemode.R.string.mb_message_incorrect_pattern_draw) + " " + (number - 1) + " " + getString(com.arainyday.pubgmode.gamemode.R.string.mb_message_attempt_left)
                        }

                        // State is still 2 here, so the prompt to draw the current pattern is
                        // shown again.
                        requireView().findViewById<TextView>(R.id.statusDisplay).setText(getStatusLabel(state))
                        requireView().findViewById<PatternView>(R.id.pattern).setDisplayMode(PatternView.DisplayMode.Wrong)
                        requireView().findViewById<PatternView>(R.id.pattern).postDelayed(clearPatternRunnable, 150)
                    }
                }

            } else if (this.state == 0) {
                requireView().findViewById<PatternView>(R.id.pattern).postDelayed(clearPatternRunnable, 150)


                // The first drawing of a new pattern is only kept in memory; nothing is saved
                // until it is repeated.
                this.tmp = pa
                this.state = 1
                requireView().findViewById<TextView>(R.id.statusDisplay).setText(getStatusLabel(state))
            } else if (pa == this.tmp) {

                Util.setPattern(requireContext(), pa)
                if (isEnablePattern) {
                    val isEnable = Util.isPatternEnable(requireContext())
                    Util.enablePattern(requireContext(), !isEnable)
                }
                mainViewModel.backEvent.call()

            } else {
                // A mismatched repeat keeps state 1 and tmp, so the user retries the second
                // drawing rather than starting over.
                mainViewModel.showToastEvent.value = getString(com.arainyday.pubgmode.gamemode.R.string.mb_message_incorrect_pattern_draw)
                Util.vibrate(requireContext())
                requireView().findViewById<PatternView>(R.id.pattern).setDisplayMode(PatternView.DisplayMode.Wrong)
                requireView().findViewById<PatternView>(R.id.pattern).postDelayed(clearPatternRunnable, 150)

            }
        }
    }

    override fun onStop() {
        // Runs before super.onStop, so a pending clear cannot fire after the fragment stops.
        requireView().findViewById<PatternView>(R.id.pattern).removeCallbacks(clearPatternRunnable)
        super.onStop()
    }

    /**
     * Maps the state to its prompt; any value other than 0 or 2, which here is 1, gets the
     * draw-again label.
     */
    private fun getStatusLabel(state: Int): String {
        var r = ""
        if (state == 2) {
            r = getString(com.arainyday.pubgmode.gamemode.R.string.mb_label_draw_current_pattern)
        } else if (state == 0) {
            r = getString(com.arainyday.pubgmode.gamemode.R.string.mb_label_draw_new_pattern)
        } else {
            r = getString(com.arainyday.pubgmode.gamemode.R.string.mb_label_draw_pattern_again)
        }

        return r
    }
}
