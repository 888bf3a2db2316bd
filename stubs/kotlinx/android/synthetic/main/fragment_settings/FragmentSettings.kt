// Stand-in for Kotlin Android Extensions' synthetic view accessors of layout fragment_settings (the
// compiler plugin cannot run in this Maven build): each looks its view up in the fragment's view.
package kotlinx.android.synthetic.main.fragment_settings

import android.view.View

import androidx.fragment.app.Fragment

import com.arainyday.pubgmode.gamemode.R
import com.ixledor.screentime.cusview.SwitchButton

val Fragment.fingerprintContainer: View get() = requireView().findViewById(R.id.fingerprintContainer)
val Fragment.changePattern: View get() = requireView().findViewById(R.id.changePattern)
val Fragment.patternContainer: View get() = requireView().findViewById(R.id.patternContainer)
val Fragment.fingerprintCheck: SwitchButton get() = requireView().findViewById(R.id.fingerprintCheck)
val Fragment.patternCheck: SwitchButton get() = requireView().findViewById(R.id.patternCheck)
