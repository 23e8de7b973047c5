// Stand-in for the Android support library's AppCompatActivity, which no registry reachable here serves:
// its support action bar is the framework's own Activity action bar.
package android.support.v7.app;

import android.app.Activity;
import android.support.v7.widget.Toolbar;

public class AppCompatActivity extends Activity {
    public void setSupportActionBar(Toolbar toolbar) {
        setActionBar(toolbar);
    }

    /**
     * This returns the framework ActionBar, not the support library's own type.
     */
    public android.app.ActionBar getSupportActionBar() {
        return getActionBar();
    }
}
