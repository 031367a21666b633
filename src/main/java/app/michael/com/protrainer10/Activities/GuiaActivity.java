/*
 * Declares an activity with no members of its own, so it behaves exactly like AppCompatActivity.
 */
package app.michael.com.protrainer10.Activities;

import android.support.v7.app.AppCompatActivity;

public class GuiaActivity extends AppCompatActivity {

}
