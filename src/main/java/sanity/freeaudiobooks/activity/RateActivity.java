/*
 * Shows a prompt to rate the app, unless the boolean "rate1" in the "RATE" preferences is already
 * true. The "rate" and "never" buttons both set that flag, so the prompt never appears again.
 * "later" closes it without writing anything, so it appears on the next launch. "feedback" opens
 * FeedbackActivity without writing anything.
 */
package sanity.freeaudiobooks.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import sanity.freeaudiobooks.R;

public class RateActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Button rate;
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to be called before setContentView, so it stays ahead of the
        // layout call below.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        SharedPreferences settings = getSharedPreferences("RATE", Context.MODE_PRIVATE);
        // Defaults to false, so the prompt appears until one of the buttons writes true.
        boolean done = settings.getBoolean("rate1", false);
        if (done) {
            // Finishes before any layout is set, so the activity closes without showing anything.
            finish();
        } else {
            setContentView(R.layout.activity_rate);
            rate = findViewById(R.id.rate);
            rate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String urlString = "market://details?id=" + getPackageName();
                    Log.i("test", "market://details?id=" + getPackageName());
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    SharedPreferences settings = getSharedPreferences("RATE", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = settings.edit();
                    // The flag is saved before the store opens, so the prompt stays suppressed
                    // even if no rating is left; this activity is not finished here.
                    editor.putBoolean("rate1", true);
                    editor.apply();
                    intent.setData(Uri.parse(urlString));
                    startActivity(intent);
                }
            });
            // The local variable rate is reused for each button in turn, and each listener is
            // attached before the next lookup.
            rate = findViewById(R.id.later);
            rate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Closes without writing the flag, so the prompt returns later.
                    finish();
                }
            });
            rate = findViewById(R.id.never);
            rate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SharedPreferences settings = getSharedPreferences("RATE", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = settings.edit();
                    // Writes the same flag as the rate button, with the same lasting effect.
                    editor.putBoolean("rate1", true);
                    editor.apply();
                    finish();
                }
            });
            rate = findViewById(R.id.feedback);
            rate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Starts FeedbackActivity and finishes this screen without setting the flag.
                    Intent intent = new Intent(RateActivity.this, FeedbackActivity.class);
                    startActivity(intent);
                    finish();
                }
            });
        }
    }
}
