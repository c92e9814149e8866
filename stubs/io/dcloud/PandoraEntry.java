// Stand-in for the uni-app runtime (not served by any registry): the host app's entry Activity.
package io.dcloud;

import android.app.Activity;

public class PandoraEntry extends Activity {
}
