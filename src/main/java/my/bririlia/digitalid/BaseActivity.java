package my.bririlia.digitalid;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Common parent of the app's screens (a Material Components AppCompatActivity).
 * Subclasses keep their own helpers (dialogs, results) private, so none is declared here.
 */
public abstract class BaseActivity extends AppCompatActivity {
}
